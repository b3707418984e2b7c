package com.welmevio.framework.spec.rest.msg;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An answer with one value: text, an XMap or an object rendered through its XMap.
 */
public class RESTSimpleResponseMessage extends RESTResponseMessage {

	private final String action;

	private final String version;

	private final Object value;

	public RESTSimpleResponseMessage(String action, String version, Object value) {
		this.action = action;
		this.version = version;
		this.value = value;
	}

	public String getXMLName() {
		return "response";
	}

	public Map<String, Object> toXMap() {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("action", action == null ? "" : action);
		map.put("version", version);
		putValue(map, "result", value);
		return map;
	}
}
