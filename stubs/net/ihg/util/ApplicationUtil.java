// Stand-in for the net.ihg utility library (not served by any registry): the running application from the settings.
package net.ihg.util;

public class ApplicationUtil {
	/** From application.name, application.version, application.minorRevision; null if no name is set. */
	public static Application findApplication() {
		ConfigurationHelper ch = ConfigurationHelper.getGlobal();
		String name = ch.getString("application.name");
		if (ObjectHelper.isVoid(name)) return null;
		return new Application(name, new SoftwareVersion(ch.getString("application.version", ""), ch.getString("application.minorRevision"), null));
	}
}
