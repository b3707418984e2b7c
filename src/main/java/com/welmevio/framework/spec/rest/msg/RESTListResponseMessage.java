package com.welmevio.framework.spec.rest.msg;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.ihg.util.xmap.XMLMarshallable;
import net.ihg.util.xmap.XMLMarshallableUtil;

/**
 * A list of items under one element. An item that is an XMap with a single key is an element of
 * that name; other items are rendered through their XMap under their own name.
 */
public class RESTListResponseMessage extends RESTResponseMessage {

	private String tagName;

	private final Map<String, Object> items = new LinkedHashMap<String, Object>();

	public RESTListResponseMessage() {
		this("list");
	}

	public RESTListResponseMessage(String tagName) {
		this.tagName = tagName;
	}

	public void setTagName(String tagName) {
		this.tagName = tagName;
	}

	public void addItem(Object item) {
		String name;
		Object content;
		if (item instanceof Map && ((Map) item).size() == 1) {
			Map.Entry e = (Map.Entry) ((Map) item).entrySet().iterator().next();
			name = (String) e.getKey();
			content = e.getValue();
		} else if (item instanceof String) {
			name = "item";
			content = item;
		} else {
			XMLMarshallable x = XMLMarshallableUtil.toXMLMarshallable(item);
			name = x.getXMLName();
			content = x.toXMap();
		}
		((List<Object>) items.computeIfAbsent(name, k -> new ArrayList<Object>())).add(content);
	}

	public String getXMLName() {
		return tagName;
	}

	public Map<String, Object> toXMap() {
		if (getOp() == null) {
			return items;
		}
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("op", getOp());
		map.putAll(items);
		return map;
	}
}
