// Stand-in for the net.ihg utility library (not served by any registry): a named logger writing to System.err and, when the setting log.dir names a folder, to advannet.log in it.
package net.ihg.util.log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import net.ihg.util.ConfigurationHelper;

/** Writes "time LEVEL name message" lines to System.err (and <log.dir>/advannet.log); debug only when the setting log.debug is true. */
public class ClassLog {
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

	private static PrintStream file;

	private static boolean fileOpened;

	private final String name;

	protected ClassLog(String name) {
		this.name = name;
	}

	public static ClassLog getClassLog(String name) {
		return new ClassLog(name);
	}

	public boolean isDebugEnabled() {
		return ConfigurationHelper.getGlobal().getBoolean("log.debug", false);
	}

	public void debug(Object message) {
		debug(message, null);
	}

	public void debug(Object message, Throwable t) {
		if (isDebugEnabled()) write("DEBUG", message, t);
	}

	public void info(Object message) {
		write("INFO", message, null);
	}

	public void info(Object message, Throwable t) {
		write("INFO", message, t);
	}

	public void warn(Object message) {
		write("WARN", message, null);
	}

	public void warn(Object message, Throwable t) {
		write("WARN", message, t);
	}

	public void error(Object message) {
		write("ERROR", message, null);
	}

	public void error(Object message, Throwable t) {
		write("ERROR", message, t);
	}

	public void fatal(Object message) {
		write("FATAL", message, null);
	}

	public void fatal(Object message, Throwable t) {
		write("FATAL", message, t);
	}

	private void write(String level, Object message, Throwable t) {
		synchronized (System.err) {
			String line = LocalDateTime.now().format(TIME) + " " + level + " " + name + " " + message;
			System.err.println(line);
			if (t != null) t.printStackTrace();
			PrintStream f = file();
			if (f != null) {
				f.println(line);
				if (t != null) t.printStackTrace(f);
			}
		}
	}

	/** The file advannet.log in the folder of the setting log.dir (appended to); null if unset. */
	private static synchronized PrintStream file() {
		if (!fileOpened) {
			fileOpened = true;
			String dir = ConfigurationHelper.getGlobal().getString("log.dir");
			if (dir != null && !dir.isEmpty()) try {
				new File(dir).mkdirs();
				file = new PrintStream(new FileOutputStream(new File(dir, "advannet.log"), true), true);
			} catch (IOException e) {
				System.err.println("Cannot write the log in " + dir + ": " + e);
			}
		}
		return file;
	}
}
