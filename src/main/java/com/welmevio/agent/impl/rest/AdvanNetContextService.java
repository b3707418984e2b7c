/*
 * Answers a REST read with the agent status taken from AgentUtil.getStatus(), or an error tagged
 * "status" when no agent context is present. The update, create and delete operations do nothing
 * and return null.
 */
package com.welmevio.agent.impl.rest;

import com.welmevio.agent.context.AgentContextExecute;
import com.welmevio.agent.context.AgentContextUtil;
import com.welmevio.agent.util.AgentUtil;
import com.welmevio.framework.impl.rest.RESTServiceSupport;
import com.welmevio.framework.spec.rest.msg.RESTErrorMessage;
import com.welmevio.framework.spec.rest.msg.RESTReadMessage;
import com.welmevio.framework.spec.rest.msg.RESTRequestMessage;
import com.welmevio.framework.spec.rest.msg.RESTResponseMessage;
import com.welmevio.framework.spec.rest.msg.RESTStatusResponseMessage;

import java.util.Map;

public class AdvanNetContextService extends RESTServiceSupport {
	public RESTResponseMessage read(final RESTReadMessage request, final Map<String,Object> ctx)
	throws Exception {
		return (RESTResponseMessage) new AgentContextExecute() {
			protected Object run(Object param) {
                // The context check comes first, so getStatus is only called when AgentContextUtil
                // reports a context.
                if (! AgentContextUtil.hasContext()) return new RESTErrorMessage("status",RESTErrorMessage.Error.INTERNAL_ERROR,"ADVANNET_CONTEXT_NOT_FOUND");
				return new RESTStatusResponseMessage(AgentUtil.getStatus());
			}
		}.start();
	}

	public RESTResponseMessage update(RESTRequestMessage request, Map<String,Object> ctx)
	throws Exception {
		return null;
	}

	public RESTResponseMessage create(RESTRequestMessage request, Map<String,Object> ctx)
	throws Exception {
		return null;
	}

	public RESTResponseMessage delete(RESTRequestMessage request, Map<String,Object> ctx)
	throws Exception {
		return null;
	}
}
