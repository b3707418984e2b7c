package com.welmevio.framework.spec.rest;

import java.util.HashMap;
import java.util.Map;

/**
 * Values a service hands to the front end of its protocol (HTTP_CONTENT_TYPE, HTTP_HEADER). They
 * are kept for the thread that serves the request until reset.
 */
public class RESTProtocol {

	public static final String HTTP = "HTTP";

	private final ThreadLocal<Map<String, Object>> values = ThreadLocal.withInitial(HashMap::new);

	public Object get(String key) {
		return values.get().get(key);
	}

	public void put(String key, Object value) {
		values.get().put(key, value);
	}

	public void reset() {
		values.get().clear();
	}
}
