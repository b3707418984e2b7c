// Stand-in for the net.ihg utility library (not served by any registry): creates objects from class names or aliases.
package net.ihg.util;

import java.util.Map;

import net.ihg.util.log.ClassLog;
import net.ihg.util.xmap.XMLMarshallable;

public class ClassFactoryManager {
	private static final ClassLog log = ClassLog.getClassLog("ClassFactoryManager");
	private static final ClassFactoryManager global = new ClassFactoryManager();

	public static ClassFactoryManager getGlobal() {
		return global;
	}

	/** A new instance (public no-arg constructor) of the class or alias; null if it cannot be made. */
	public Object getInstance(String classOrAlias) {
		if (classOrAlias == null) return null;
		String name = ClassFactoryUtil.getClassname(classOrAlias);
		if (name == null) name = classOrAlias.trim();
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		if (cl == null) cl = ClassFactoryManager.class.getClassLoader();
		try {
			return Class.forName(name, true, cl).getConstructor().newInstance();
		} catch (Exception | LinkageError e) {
			log.warn("Cannot create an instance of [" + name + "]: " + e);
			return null;
		}
	}

	/** The instance of the class named by the key "class"; an XMLMarshallable is filled with fromXMap(xmap). */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public Object getInstance(Map xmap) {
		if (xmap == null || !(xmap.get("class") instanceof String)) return null;
		Object o = getInstance((String) xmap.get("class"));
		if (o instanceof XMLMarshallable) ((XMLMarshallable) o).fromXMap(xmap);
		return o;
	}
}
