// Stand-in for the net.ihg utility library (not served by any registry): an application's name and version.
package net.ihg.util;

public class Application {
	private final String name;
	private final SoftwareVersion version;

	public Application(String name, SoftwareVersion version) {
		this.name = name;
		this.version = version;
	}

	public String getName() {
		return name;
	}

	public SoftwareVersion getVersion() {
		return version;
	}
}
