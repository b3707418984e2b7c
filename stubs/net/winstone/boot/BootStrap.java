// Stand-in for the Winstone 1.x boot API: hands the options on to the served Winstone 0.9.10.
package net.winstone.boot;

import java.util.Map;

public class BootStrap {

	private final Map args;

	public BootStrap(Map args) {
		this.args = args;
	}

	public Server boot() {
		return new Server(args);
	}
}
