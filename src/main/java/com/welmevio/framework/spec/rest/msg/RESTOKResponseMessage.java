/*
 * Success answer rendered as a "response" element holding the action (empty when null) and the
 * result OK.
 */
package com.welmevio.framework.spec.rest.msg;

import java.util.LinkedHashMap;
import java.util.Map;

public class RESTOKResponseMessage extends RESTResponseMessage {

	private final String action;

	public RESTOKResponseMessage() {
		// The no-argument form uses an empty action.
		this("");
	}

	public RESTOKResponseMessage(String action) {
		this.action = action;
	}

	public String getXMLName() {
		return "response";
	}

	public Map<String, Object> toXMap() {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("action", action == null ? "" : action);
		map.put("result", "OK");
		return map;
	}
}
