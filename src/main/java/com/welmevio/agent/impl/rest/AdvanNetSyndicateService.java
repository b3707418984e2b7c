/*
 * Serves the agent's syndicate feed over REST. read takes the feed from the agent status,
 * serializes it with the formatter registered under "atom" in the global SyndicateManager, and
 * streams the resulting text back as UTF-8 bytes. The update, create and delete operations return
 * null.
 */
package com.welmevio.agent.impl.rest;

import com.welmevio.agent.context.AgentContextExecute;
import com.welmevio.agent.context.AgentContextUtil;
import com.welmevio.agent.util.AgentUtil;
import com.welmevio.framework.impl.rest.RESTServiceSupport;
import com.welmevio.framework.spec.rest.msg.RESTErrorMessage;
import com.welmevio.framework.spec.rest.msg.RESTRawStreamResponseMessage;
import com.welmevio.framework.spec.rest.msg.RESTReadMessage;
import com.welmevio.framework.spec.rest.msg.RESTRequestMessage;
import com.welmevio.framework.spec.rest.msg.RESTResponseMessage;
import com.welmevio.framework.spec.syndicate.SyndicateFeed;
import com.welmevio.framework.spec.syndicate.SyndicateFormatter;
import com.welmevio.framework.spec.syndicate.SyndicateManager;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class AdvanNetSyndicateService extends RESTServiceSupport {
	public RESTResponseMessage read(final RESTReadMessage request, final Map<String,Object> ctx)
	throws Exception {
		return (RESTResponseMessage) new AgentContextExecute() {
			protected Object run(Object param) {
                // Without an agent context the request gets an error tagged "syndicate" and no
                // feed is read.
                if (! AgentContextUtil.hasContext()) return new RESTErrorMessage("syndicate",RESTErrorMessage.Error.INTERNAL_ERROR,"ADVANNET_CONTEXT_NOT_FOUND");
				
				SyndicateFeed feed = AgentUtil.getStatus().getSyndicate();
				SyndicateFormatter formatter = SyndicateManager.getGlobal().getFormatterForId("atom");
				// The formatter produces a String, which is encoded as UTF-8 and wrapped in an
				// in-memory stream for the raw stream response.
				String post = formatter.serialize(feed);
				return new RESTRawStreamResponseMessage(new ByteArrayInputStream(post.getBytes(StandardCharsets.UTF_8)));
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
