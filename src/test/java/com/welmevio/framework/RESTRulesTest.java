/*
 * Tests the REST connector and RESTUtil.getParams directly, with no server. Recorder keeps the
 * action and LAST_PART of a read, throws on update and returns null for create and delete, so one
 * connector covers the success, failure and empty-answer paths. Named is a small XMLMarshallable
 * that getParams builds from a body naming its class.
 */
package com.welmevio.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welmevio.framework.impl.rest.RESTServiceSupport;
import com.welmevio.framework.spec.ObjectResolved;
import com.welmevio.framework.spec.rest.RESTConnector;
import com.welmevio.framework.spec.rest.RESTService;
import com.welmevio.framework.spec.rest.Representation;
import com.welmevio.framework.spec.rest.msg.RESTOKResponseMessage;
import com.welmevio.framework.spec.rest.msg.RESTReadMessage;
import com.welmevio.framework.spec.rest.msg.RESTRequestMessage;
import com.welmevio.framework.spec.rest.msg.RESTResponseMessage;
import com.welmevio.framework.util.RESTUtil;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.ihg.util.xmap.XMLMarshallable;

import org.junit.Test;

/**
 * The rules the REST jobs rest on: the connector's context and LAST_PART handling, and how
 * RESTUtil.getParams reads a request body.
 */
public class RESTRulesTest {

	/**
	 * A service whose read records what the connector passed and answers OK; its other operations
	 * cover the error and empty-answer paths.
	 */
	static class Recorder extends RESTServiceSupport {

		String action;

		Object lastPart;

		public RESTResponseMessage read(RESTReadMessage request, Map<String, Object> ctx) {
			action = request.getAction();
			lastPart = ctx.get("LAST_PART");
			return new RESTOKResponseMessage(action);
		}

		public RESTResponseMessage update(RESTRequestMessage request, Map<String, Object> ctx) {
			// The message "broken" must reach the error document the connector returns.
			throw new IllegalStateException("broken");
		}

		/**
		 * A null answer must come back as an empty body, not an error.
		 */
		public RESTResponseMessage create(RESTRequestMessage request, Map<String, Object> ctx) {
			return null;
		}

		public RESTResponseMessage delete(RESTRequestMessage request, Map<String, Object> ctx) {
			return null;
		}
	}

	public static class Named implements XMLMarshallable {

		String name;

		/**
		 * A single key, name, is both written and read; getXMLName gives the root element, named.
		 */
		public Map<String, Object> toXMap() {
			return Collections.<String, Object>singletonMap("name", name);
		}

		public void fromXMap(Map<String, Object> map) {
			name = (String) map.get("name");
		}

		public String getXMLName() {
			return "named";
		}
	}

	/**
	 * Reads the whole representation as UTF-8.
	 */
	private static String text(Representation r) throws Exception {
		return new String(r.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	@Test
	public void connectorResolvesTheFirstSegmentAndPassesTheRest() throws Exception {
		Recorder service = new Recorder();
		Map<String, String> resolved = new HashMap<String, String>();
		RESTConnector conn = new RESTConnector();
		// The resolver for "devices" records the context it is given and always answers the
		// recorder with the relative context "inventory".
		conn.addContext("devices", context -> {
			resolved.put("context", context);
			return new ObjectResolved() {
				public String getOriginalContext() {
					return context;
				}

				public Object getObject() {
					return service;
				}

				public String getRelativeContext() {
					return "inventory";
				}
			};
		});

		// For /devices/sim1/inventory the first segment picks the resolver, which gets
		// "sim1/inventory"; the service gets the action without its leading slash, and LAST_PART
		// set to the resolver's relative context.
		Representation r = conn.handle(RESTService.Operation.READ, "/devices/sim1/inventory", null, new HashMap<String, Object>());

		assertEquals("sim1/inventory", resolved.get("context"));
		assertEquals("devices/sim1/inventory", service.action);
		assertEquals("inventory", service.lastPart);
		assertTrue(text(r).contains("<result>OK</result>"));

		// a failing service and an unknown context both come back as error documents
		assertTrue(text(conn.handle(RESTService.Operation.UPDATE, "/devices/x", null, new HashMap<String, Object>())).contains("broken"));
		// An unknown context answers an error document instead of throwing.
		assertTrue(text(conn.handle(RESTService.Operation.READ, "/other", null, new HashMap<String, Object>())).contains("<error>"));
		// a null answer is an empty body
		assertEquals(0, conn.handle(RESTService.Operation.DELETE, "/devices/x", null, new HashMap<String, Object>()).getLength());
	}

	@Test
	public void getParamsReadsMapsClassesAndText() throws Exception {
		Object map = RESTUtil.getParams(Collections.singletonList(
				new RESTRequestMessage("a", null, "<request><ip>127.0.0.2</ip></request>")));
		Map<String, Object> expected = new LinkedHashMap<String, Object>();
		expected.put("request", Collections.singletonMap("ip", "127.0.0.2"));
		assertEquals(expected, map);

		// With true and a class element, getParams builds that class and fills it from the other
		// elements.
		Object named = RESTUtil.getParams(Collections.singletonList(new RESTRequestMessage("a", null,
				"<named><class>" + Named.class.getName() + "</class><name>x</name></named>")), true);
		assertEquals("x", ((Named) named).name);

		// A body that is not XML comes back as the same string; an empty body gives null.
		assertEquals("-----BEGIN CERTIFICATE-----", RESTUtil.getParams(Collections.singletonList(
				new RESTRequestMessage("a", null, "-----BEGIN CERTIFICATE-----")), true));
		assertNull(RESTUtil.getParams(Collections.singletonList(new RESTRequestMessage("a", null, ""))));
	}
}
