// Stand-in for the net.ihg utility library (not served by any registry): an object that converts to and from an XMap.
package net.ihg.util.xmap;

import java.util.Map;

/**
 * The XMap is the content of the object's XML element: keys are child element names, values are
 * a String (text), a Map (child element) or a List (repeated children of that name). A key
 * "class" holds the class name for ClassFactoryManager.getInstance(Map).
 */
public interface XMLMarshallable {
	Map<String, Object> toXMap();

	void fromXMap(Map<String, Object> map);

	/** The root element name. */
	String getXMLName();
}
