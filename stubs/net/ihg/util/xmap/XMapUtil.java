// Stand-in for the net.ihg utility library (not served by any registry): XML <-> XMap conversion and XMap helpers.
package net.ihg.util.xmap;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

public class XMapUtil {

	/**
	 * {rootName: content}. An element with attributes or child elements becomes a Map (attributes
	 * and children as keys, in document order; repeated child names become a List; text mixed with
	 * child elements is dropped); any other element becomes its trimmed text ("" when empty).
	 * Throws an Exception for text that is not XML.
	 */
	public static Map<String, Object> fromXML(String xml) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		DocumentBuilder b = f.newDocumentBuilder();
		b.setErrorHandler(new DefaultHandler()); // throw on errors instead of printing them
		Element root = b.parse(new InputSource(new StringReader(xml))).getDocumentElement();
		Map<String, Object> m = new LinkedHashMap<>();
		m.put(root.getTagName(), content(root));
		return m;
	}

	@SuppressWarnings("unchecked")
	private static Object content(Element e) {
		Map<String, Object> m = new LinkedHashMap<>();
		NamedNodeMap attrs = e.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) m.put(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element)) continue;
			String k = ((Element) n).getTagName();
			Object v = content((Element) n), old = m.get(k);
			if (old == null) m.put(k, v);
			else if (old instanceof List) ((List<Object>) old).add(v);
			else m.put(k, new ArrayList<>(List.of(old, v)));
		}
		return !m.isEmpty() ? m : e.getTextContent().trim();
	}

	/**
	 * The element rootName with value as content: null gives an empty element; a String or any
	 * other plain value its escaped text; a Map one child per entry in order (a Collection value
	 * repeats the child name); a Collection given directly one <item> child per element;
	 * an XMLMarshallable its toXMap() (under getXMLName() when rootName is null).
	 */
	public static String toXML(String rootName, Object value) {
		StringBuilder sb = new StringBuilder();
		write(sb, rootName, value);
		return sb.toString();
	}

	/** toXML with an XML declaration in front. */
	public static String toXMLDocument(String rootName, Object value) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + toXML(rootName, value);
	}

	private static void write(StringBuilder sb, String name, Object v) {
		if (v instanceof XMLMarshallable) {
			if (name == null) name = ((XMLMarshallable) v).getXMLName();
			v = ((XMLMarshallable) v).toXMap();
		}
		if (v == null) {
			sb.append('<').append(name).append("/>");
			return;
		}
		sb.append('<').append(name).append('>');
		if (v instanceof Map) {
			for (Map.Entry<?, ?> en : ((Map<?, ?>) v).entrySet()) {
				String k = String.valueOf(en.getKey());
				if (en.getValue() instanceof Collection) {
					for (Object o : (Collection<?>) en.getValue()) write(sb, k, o);
				} else {
					write(sb, k, en.getValue());
				}
			}
		} else if (v instanceof Collection) {
			for (Object o : (Collection<?>) v) write(sb, "item", o);
		} else {
			sb.append(escape(String.valueOf(v)));
		}
		sb.append("</").append(name).append('>');
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}

	/** The Map children parent[listName][childName] as a list (a single one wrapped); empty if missing. */
	@SuppressWarnings("rawtypes")
	public static List<Map> getMultipleChild(Map parent, String listName, String childName) {
		Object list = parent == null ? null : parent.get(listName);
		return list instanceof Map ? maps(((Map) list).get(childName)) : new ArrayList<>();
	}

	/** The Map children parent[childName], keyed by the value of each one's idKey. */
	@SuppressWarnings("rawtypes")
	public static Map<String, Object> getKeyListAsMap(Map parent, String childName, String idKey) {
		Map<String, Object> m = new LinkedHashMap<>();
		if (parent == null) return m;
		for (Map child : maps(parent.get(childName))) {
			if (child.get(idKey) != null) m.put(String.valueOf(child.get(idKey)), child);
		}
		return m;
	}

	@SuppressWarnings("rawtypes")
	private static List<Map> maps(Object o) {
		List<Map> l = new ArrayList<>();
		for (Object e : o instanceof Collection ? (Collection<?>) o : Collections.singletonList(o)) {
			if (e instanceof Map) l.add((Map) e);
		}
		return l;
	}

	/** Puts into target each entry of source whose key target lacks (or maps to null), recursing into child maps. */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static void overrideMissing(Map target, Map source) {
		if (target == null || source == null) return;
		for (Object o : source.entrySet()) {
			Map.Entry en = (Map.Entry) o;
			Object t = target.get(en.getKey());
			if (t == null) target.put(en.getKey(), en.getValue());
			else if (t instanceof Map && en.getValue() instanceof Map) overrideMissing((Map) t, (Map) en.getValue());
		}
	}
}
