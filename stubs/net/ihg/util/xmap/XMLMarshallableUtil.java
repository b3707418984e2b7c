// Stand-in for the net.ihg utility library (not served by any registry): wraps any object as an XMLMarshallable.
package net.ihg.util.xmap;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class XMLMarshallableUtil {

	/**
	 * An XMLMarshallable as is; a Collection or array as "list" with {"item": [...]} (each element
	 * as text, or as its XMap when it is itself marshallable, a Map, a Collection or an array); a
	 * Map as "map" with the map as XMap; null as "value" with an empty XMap; anything else as its
	 * simple class name (first letter lower-case) with {"value": String.valueOf(o)}.
	 */
	@SuppressWarnings("unchecked")
	public static XMLMarshallable toXMLMarshallable(Object o) {
		if (o instanceof XMLMarshallable) return (XMLMarshallable) o;
		Map<String, Object> m = new LinkedHashMap<>();
		if (o == null) return new Wrapper("value", m);
		if (o instanceof Map) return new Wrapper("map", (Map<String, Object>) o);
		if (o instanceof Collection || o.getClass().isArray()) {
			List<Object> items = new ArrayList<>();
			if (o instanceof Collection) items.addAll((Collection<?>) o);
			else for (int i = 0; i < Array.getLength(o); i++) items.add(Array.get(o, i));
			items.replaceAll(e -> e instanceof XMLMarshallable || e instanceof Map || e instanceof Collection || e != null && e.getClass().isArray()
					? toXMLMarshallable(e).toXMap() : String.valueOf(e));
			m.put("item", items);
			return new Wrapper("list", m);
		}
		String n = o.getClass().getSimpleName();
		m.put("value", String.valueOf(o));
		return new Wrapper(n.isEmpty() ? "value" : Character.toLowerCase(n.charAt(0)) + n.substring(1), m);
	}

	private static class Wrapper implements XMLMarshallable {
		private final String name;
		private Map<String, Object> xmap;

		Wrapper(String name, Map<String, Object> xmap) {
			this.name = name;
			this.xmap = xmap;
		}

		public Map<String, Object> toXMap() {
			return xmap;
		}

		public void fromXMap(Map<String, Object> map) {
			xmap = map;
		}

		public String getXMLName() {
			return name;
		}
	}
}
