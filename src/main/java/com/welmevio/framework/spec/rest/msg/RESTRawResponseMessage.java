package com.welmevio.framework.spec.rest.msg;

import java.util.Map;

import net.ihg.util.xmap.XMLMarshallable;
import net.ihg.util.xmap.XMLMarshallableUtil;

/**
 * An object sent as the whole XML document, with no response wrapper. A map of one entry whose
 * value is a map is the element of that name, as the import of the document reads it back.
 */
public class RESTRawResponseMessage extends RESTResponseMessage {

	private final XMLMarshallable value;

	private String name;

	private Map<String, Object> content;

	public RESTRawResponseMessage(Object value) {
		this.value = XMLMarshallableUtil.toXMLMarshallable(value);
		if (value instanceof Map && ((Map) value).size() == 1) {
			Map.Entry e = (Map.Entry) ((Map) value).entrySet().iterator().next();
			if (e.getValue() instanceof Map) {
				name = String.valueOf(e.getKey());
				content = (Map<String, Object>) e.getValue();
			}
		}
	}

	public String getXMLName() {
		return name != null ? name : value.getXMLName();
	}

	public Map<String, Object> toXMap() {
		return content != null ? content : value.toXMap();
	}
}
