// Stand-in for the net.ihg utility library (not served by any registry): class aliases and the running-instance registry.
package net.ihg.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class ClassFactoryUtil {
	private static final Map<String, Object> running = new LinkedHashMap<>();

	/** The class name set as classfactory.alias.<alias>; null if none. */
	public static String getClassname(String alias) {
		return ConfigurationHelper.getGlobal().getString("classfactory.alias." + alias);
	}

	public static synchronized void registerRunningInstance(String id, Object instance) {
		running.put(id, instance);
	}

	public static synchronized Object getRunningInstanceById(String id) {
		return running.get(id);
	}

	public static synchronized Collection<String> getRunningInstanceIds() {
		return new ArrayList<>(running.keySet());
	}

	/** The first registered instance of the named class or of a subclass/implementor of it; null if none. */
	public static synchronized Object getRunningInstance(String classname) {
		for (Object o : running.values()) {
			if (o != null && isA(o.getClass(), classname)) return o;
		}
		return null;
	}

	private static boolean isA(Class<?> c, String name) {
		if (c == null) return false;
		if (c.getName().equals(name) || isA(c.getSuperclass(), name)) return true;
		for (Class<?> i : c.getInterfaces()) {
			if (isA(i, name)) return true;
		}
		return false;
	}
}
