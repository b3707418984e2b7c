package com.welmevio.framework.util;

import com.welmevio.framework.spec.rest.msg.RESTRequestMessage;
import com.welmevio.framework.spec.rest.msg.RESTResponseMessage;
import com.welmevio.framework.spec.rest.msg.RESTSimpleResponseMessage;

import java.util.List;
import java.util.Map;

import net.ihg.util.ClassFactoryManager;
import net.ihg.util.ObjectHelper;
import net.ihg.util.xmap.XMapUtil;

public class RESTUtil {

	public static Object getParams(Object params) throws Exception {
		return getParams(params, false);
	}

	/**
	 * The body of the request message (alone or first in a list) as {rootName: childMap}. With createObjects, a
	 * body whose map names a class (key "class") becomes that object, also as the result of an answer. A body that is not XML stays
	 * a String; an empty body gives null. An element that is no request message is returned as is.
	 */
	public static Object getParams(Object params, boolean createObjects) throws Exception {
		Object p = (params instanceof List) ? (((List) params).isEmpty() ? null : ((List) params).get(0)) : params;
		if (!(p instanceof RESTRequestMessage)) {
			return p;
		}
		String body = ((RESTRequestMessage) p).getBody();
		if (ObjectHelper.isVoid(body)) {
			return null;
		}
		if (!body.trim().startsWith("<")) {
			return body;
		}
		Map<String, Object> map = XMapUtil.fromXML(body);
		if (createObjects && map.size() == 1) {
			Object content = map.values().iterator().next();
			// an answer (<response>) whose result is one element stands for that element
			if (map.containsKey("response") && content instanceof Map && ((Map) content).get("result") instanceof Map
					&& ((Map) ((Map) content).get("result")).size() == 1) {
				content = ((Map) ((Map) content).get("result")).values().iterator().next();
			}
			if (content instanceof Map && ((Map) content).containsKey("class")) {
				return ClassFactoryManager.getGlobal().getInstance((Map) content);
			}
		}
		return map;
	}

	public static RESTResponseMessage toXMLMarshallable(String action, Object value) {
		return new RESTSimpleResponseMessage(action, "2.3.0", value);
	}
}
