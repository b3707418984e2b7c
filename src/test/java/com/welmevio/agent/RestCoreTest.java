/*
 * Checks the main REST servlet on restPort through the support class's rest helper: the agent
 * status under /context, the Atom feed under /syndicate, /aliases lookups, the root redirect, and
 * the answers to DELETE, POST and PUT. Two tests change globals (the agent context, the HttpRest
 * service) and restore them in finally or before returning, so the server is left up with its
 * context.
 */
package com.welmevio.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welmevio.AgentTestSupport;
import com.welmevio.agent.context.AgentContextUtil;

import net.ihg.framework.service.ServiceManager;
import net.ihg.impl.services.AbstractService;

import org.junit.Test;

/**
 * The REST core over HTTP: context status, syndicate feed, aliases, the servlet's own answers.
 */
public class RestCoreTest extends AgentTestSupport {

	@Test
	public void contextAnswersTheAgentStatus() throws Exception {
		Response r = rest("GET", "/context", null);
		assertEquals(200, r.status);
		assertTrue(r.body, r.body.contains("<id>advannet-sim</id>"));
		assertTrue(r.body, r.body.contains("3.0.0"));
	}

	@Test
	public void contextWithoutAgentContextAnswersItsError() throws Exception {
		// Saved so the finally block can put it back; without this, later /context calls would
		// keep answering the error.
		Object ctx = AgentContextUtil.getContext();
		AgentContextUtil.setContext(null);
		try {
			Response r = rest("GET", "/context", null);
			assertTrue(r.body, r.body.contains("ADVANNET_CONTEXT_NOT_FOUND"));
		} finally {
			AgentContextUtil.setContext(ctx);
		}
	}

	@Test
	public void syndicateAnswersAnAtomFeedWithTheStartEntry() throws Exception {
		Response r = rest("GET", "/syndicate", null);
		assertTrue(r.body, r.body.contains("<feed xmlns=\"http://www.w3.org/2005/Atom\">"));
		assertTrue(r.body, r.body.contains("<title>AdvanNet started</title>"));
	}

	@Test
	public void aliasOfARunningServiceReachesTheAdaptor() throws Exception {
		// An alias of a running service answers 200 with an empty body.
		Response r = rest("GET", "/aliases/scheduler/status", null);
		assertEquals(200, r.status);
		assertEquals("", r.body);
	}

	@Test
	public void aliasErrorsAnswerNoRuntimeObject() throws Exception {
		Response unknown = rest("GET", "/aliases/nosuchalias/status", null);
		assertTrue(unknown.body, unknown.body.contains("<code>NO_RUNTIME_OBJECT_FOUND</code>"));
		assertTrue(unknown.body, unknown.body.contains("Unable to find valid object for request: nosuchalias"));

		// An alias that is known but whose service is not running gets a different message from an
		// unknown alias.
		Response notRunning = rest("GET", "/aliases/atom/status", null);
		assertTrue(notRunning.body, notRunning.body.contains("Unable to find runtime object for request: com.welmevio"));

		// An empty alias name gets the same NO_RUNTIME_OBJECT_FOUND code.
		Response empty = rest("GET", "/aliases/", null);
		assertTrue(empty.body, empty.body.contains("<code>NO_RUNTIME_OBJECT_FOUND</code>"));
	}

	@Test
	public void servletRedirectsRootAndAnswersDeleteAndNullBodies() throws Exception {
		Response root = rest("GET", "/", null);
		assertEquals(302, root.status);
		// conn is the underlying connection; the redirect's Location header must end with
		// index.html.
		assertTrue(root.conn.getHeaderField("Location").endsWith("index.html"));

		assertEquals("Success", rest("DELETE", "/context", null).body.trim());

		// POST to /context and PUT to /syndicate both answer 200 with an empty body.
		Response post = rest("POST", "/context", "<x/>");
		assertEquals(200, post.status);
		assertEquals("", post.body);
		assertEquals("", rest("PUT", "/syndicate", "<x/>").body);
	}

	@Test
	public void unknownContextAnswersAnErrorDocument() throws Exception {
		Response r = rest("GET", "/nosuchcontext/x", null);
		// An unknown context still answers 200; the failure appears only as an error element in
		// the body.
		assertEquals(200, r.status);
		assertTrue(r.body, r.body.contains("<error>"));
	}

	@Test
	public void stoppingTheServiceStopsTheWebServer() throws Exception {
		AbstractService http = (AbstractService) ServiceManager.getGlobal().getService("HttpRest");
		http.stop();
		waitForPort(restPort, false);
		http.start();
		waitForPort(restPort, true);
		// A request after the restart shows the server is serving again, not only that the port is
		// open.
		assertEquals(200, rest("GET", "/context", null).status);
	}
}
