// Stand-in for the net.ihg utility library (not served by any registry): the application's base directory.
package net.ihg.util;

public class ApplicationNameStatic {
	/** Same as ApplicationName.getAppBaseDir(). */
	public static String getAppBaseDir() {
		return ApplicationName.getAppBaseDir();
	}
}
