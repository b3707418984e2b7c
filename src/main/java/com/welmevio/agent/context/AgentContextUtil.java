package com.welmevio.agent.context;

/**
 * Holds the agent's context once the agent has created it.
 */
public class AgentContextUtil {

	private static volatile Object context;

	public static boolean hasContext() {
		return context != null;
	}

	public static Object getContext() {
		return context;
	}

	public static void setContext(Object ctx) {
		context = ctx;
	}
}
