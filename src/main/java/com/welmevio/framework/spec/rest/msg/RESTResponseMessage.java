package com.welmevio.framework.spec.rest.msg;

import java.util.LinkedHashMap;
import java.util.Map;

import net.ihg.util.xmap.XMLMarshallable;
import net.ihg.util.xmap.XMLMarshallableUtil;

/**
 * An answer; the connector renders it as the XML document of its XMap.
 */
public abstract class RESTResponseMessage implements XMLMarshallable {

	private String op;

	/**
	 * The operation that the answer is for; a list answer shows it as its "op" element.
	 */
	public void setOp(String op) {
		this.op = op;
	}

	protected String getOp() {
		return op;
	}

	/**
	 * "OK" for an answer, the error code for an error.
	 */
	public String getStatus() {
		return "OK";
	}

	public void fromXMap(Map<String, Object> map) {
	}

	/**
	 * Puts a value into an XMap: an XMLMarshallable as a child element of its own name, a Map as
	 * the content of the element named key, anything else as its XMap.
	 */
	protected static void putValue(Map<String, Object> map, String key, Object value) {
		if (value == null) {
			map.put(key, "");
		} else if (value instanceof String || value instanceof Map) {
			map.put(key, value);
		} else {
			XMLMarshallable x = XMLMarshallableUtil.toXMLMarshallable(value);
			Map<String, Object> child = new LinkedHashMap<String, Object>();
			child.put(x.getXMLName(), x.toXMap());
			map.put(key, child);
		}
	}
}
