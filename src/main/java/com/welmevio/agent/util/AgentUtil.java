package com.welmevio.agent.util;

import net.ihg.util.Application;
import net.ihg.util.ApplicationUtil;
import net.ihg.util.ConfigurationHelper;

public class AgentUtil {

	private static AgentStatus status;

	/**
	 * The status of this agent, made once from the settings "agent.id" and the application's
	 * version.
	 */
	public static synchronized AgentStatus getStatus() {
		if (status == null) {
			Application app = ApplicationUtil.findApplication();
			status = new AgentStatus(ConfigurationHelper.getGlobal().getString("agent.id", "advannet"),
					app == null ? null : app.getVersion());
		}
		return status;
	}
}
