// Stand-in for the net.ihg utility library (not served by any registry): the application's base directory.
package net.ihg.util;

public class ApplicationName {
	/** The setting application.baseDir, else the user.dir system property. */
	public static String getAppBaseDir() {
		return ConfigurationHelper.getGlobal().getString("application.baseDir", System.getProperty("user.dir"));
	}
}
