/*
 * Process-wide registry of connectors by protocol name. The first call for a protocol creates its
 * connector, and later calls return that same one.
 */
package com.welmevio.framework.spec.rest;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RESTManager {

	private static final RESTManager global = new RESTManager();

	private final Map<String, RESTConnector> connectors = new ConcurrentHashMap<String, RESTConnector>();

	public static RESTManager getGlobal() {
		return global;
	}

	public RESTManager getManagement() {
		return this;
	}

	public RESTConnector getConnector(String protocol) {
		return connectors.computeIfAbsent(protocol, p -> new RESTConnector());
	}
}
