package com.welmevio.spec.advannet;

/**
 * A configurator of the agent (e.g. "JSON", the JSON config API), holding its alarms' mute flag.
 */
public class Configurator {

	private volatile boolean mutted;

	public boolean isMutted() {
		return mutted;
	}

	public void mute(boolean mute) {
		this.mutted = mute;
	}
}
