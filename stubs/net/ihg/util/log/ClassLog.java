// Stand-in for the net.ihg utility library (not served by any registry): a named logger writing to System.err.
package net.ihg.util.log;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import net.ihg.util.ConfigurationHelper;

/** Writes "time LEVEL name message" lines to System.err; debug only when the setting log.debug is true. */
public class ClassLog {
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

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

	public boolean isInfoEnabled() {
		return true;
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
			System.err.println(LocalDateTime.now().format(TIME) + " " + level + " " + name + " " + message);
			if (t != null) t.printStackTrace();
		}
	}
}
