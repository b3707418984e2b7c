package com.welmevio.os;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class OSUtil {

	public static final boolean IS_LINUX = System.getProperty("os.name", "").startsWith("Linux");

	public static final boolean IS_LINUX_ARM = IS_LINUX && System.getProperty("os.arch", "").matches("arm.*|aarch64");

	/**
	 * Runs the command (no shell) and answers its output (stdout and stderr); a command that cannot
	 * start or ends with a non-zero exit code throws.
	 */
	public static String runOSCommandX(String... command) throws IOException {
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		try {
			int exit = p.waitFor();
			if (exit != 0) throw new IOException("Command " + String.join(" ", command) + " ended with " + exit + ": " + out);
		} catch (InterruptedException e) {
			p.destroy();
			throw new IOException("Interrupted running " + String.join(" ", command));
		}
		return out;
	}
}
