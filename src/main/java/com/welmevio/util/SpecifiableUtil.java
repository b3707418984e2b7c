/*
 * Describes a Specifiable for XML output as its class name plus one name/format map per parameter.
 */
package com.welmevio.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SpecifiableUtil {

	/**
	 * The definition: the class and one "parameter" ({name, format}) per parameter.
	 */
	public static Map<String, Object> toXMap(Specifiable spec) {
		List<Object> params = new ArrayList<Object>();
		// Parameters follow the iteration order of the specification map; an empty specification
		// gives an empty parameter list.
		for (Map.Entry<String, String> e : spec.getSpecification().entrySet()) {
			Map<String, Object> param = new LinkedHashMap<String, Object>();
			param.put("name", e.getKey());
			param.put("format", e.getValue());
			params.add(param);
		}
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("class", spec.getClass().getName());
		map.put("parameter", params);
		return map;
	}
}
