/*
 * Each call reads its value anew from the shared helpers, so nothing is cached here. Both GUI
 * flags are false when they are not set.
 */
package com.welmevio.util;

import com.welmevio.agent.util.AgentStatus;
import com.welmevio.agent.util.AgentUtil;
import com.welmevio.spec.advannet.AdvanNetManager;

import net.ihg.util.ConfigurationHelper;

/**
 * The GUI settings ("gui.useLogin", "gui.useSearchIp", "gui.param.<name>"), the running system
 * parameters and the agent's status.
 */
public class AdvanNetUtil {

	private static final ConfigurationHelper gui = new ConfigurationHelper("gui.");

	public static boolean isGUILoginEnabled() {
		return gui.getBoolean("useLogin", false);
	}

	public static boolean isGUISearchIpEnabled() {
		return gui.getBoolean("useSearchIp", false);
	}

	public static String getGUIParameter(String name, String def) {
		// For the name "x" this reads the setting "gui.param.x", and gives def when it is unset.
		return gui.getString("param." + name, def);
	}

	public static String getParameter(String name, String def) {
		String value = AdvanNetManager.getGlobal().getConfRuntime().getParameter(name);
		// A parameter the runtime lacks comes back as null and yields def.
		return value == null ? def : value;
	}

	public static AgentStatus getStatus() {
		return AgentUtil.getStatus();
	}
}
