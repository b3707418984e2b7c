package com.welmevio.agent.context;

/**
 * Code that runs in the agent's context: start() runs it and answers its result.
 */
public abstract class AgentContextExecute {

	protected abstract Object run(Object param);

	public Object start() {
		return run(AgentContextUtil.getContext());
	}
}
