package com.welmevio.framework.spec.rest.msg;

import java.util.Map;

import net.ihg.util.xmap.XMLMarshallable;
import net.ihg.util.xmap.XMLMarshallableUtil;

/**
 * An object sent as the whole XML document, with no response wrapper.
 */
public class RESTRawResponseMessage extends RESTResponseMessage {

	private final XMLMarshallable value;

	public RESTRawResponseMessage(Object value) {
		this.value = XMLMarshallableUtil.toXMLMarshallable(value);
	}

	public String getXMLName() {
		return value.getXMLName();
	}

	public Map<String, Object> toXMap() {
		return value.toXMap();
	}
}
