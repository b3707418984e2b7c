// Stand-in for the Winstone 1.x server API: starts and stops a served winstone.Launcher.
package net.winstone.boot;

import java.io.IOException;
import java.util.Map;

import winstone.Launcher;

public class Server {

	private final Map args;

	private Launcher launcher;

	Server(Map args) {
		this.args = args;
	}

	public void initialize() throws IOException {
		launcher = new Launcher(args);
	}

	public void destroy() {
		if (launcher != null) {
			launcher.shutdown();
		}
	}
}
