// Stand-in for the net.ihg utility library (not served by any registry): object inspection and reflective path calls.
package net.ihg.util;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class ObjectHelper {

	/** null, a blank string, or an empty collection, map or array. */
	public static boolean isVoid(Object o) {
		if (o == null) return true;
		if (o instanceof CharSequence) return o.toString().trim().isEmpty();
		if (o instanceof Collection) return ((Collection<?>) o).isEmpty();
		if (o instanceof Map) return ((Map<?, ?>) o).isEmpty();
		return o.getClass().isArray() && Array.getLength(o) == 0;
	}

	public static boolean isNotVoid(Object o) {
		return !isVoid(o);
	}

	/** Boolean, or text (String, byte[] as UTF-8, else toString) of true/false, 1/0, yes/no; def otherwise. */
	public static boolean figureOutBoolean(Object o, boolean def) {
		if (o instanceof Boolean) return (Boolean) o;
		if (o == null) return def;
		String s = (o instanceof byte[] ? new String((byte[]) o, StandardCharsets.UTF_8) : o.toString()).trim().toLowerCase();
		switch (s) {
			case "true": case "1": case "yes": return true;
			case "false": case "0": case "no": return false;
			default: return def;
		}
	}

	/** A Number's int value, or the trimmed text parsed as an int; def otherwise. */
	public static int figureOutInteger(Object o, int def) {
		if (o instanceof Number) return ((Number) o).intValue();
		if (o == null) return def;
		try {
			return Integer.parseInt(o.toString().trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/** Like String.valueOf, with arrays (also primitive and nested) shown as [a, b]. */
	public static String toString(Object o) {
		if (o == null || !o.getClass().isArray()) return String.valueOf(o);
		String s = Arrays.deepToString(new Object[] { o });
		return s.substring(1, s.length() - 1);
	}

	public static String printClass(Object o) {
		return o == null ? "null" : o.getClass().getName();
	}

	public static Object invokeCall(Object target, String path) {
		return invokeCall(target, path, true, true);
	}

	/**
	 * Walks a dotted path from target: a Map key; with lookIntoCollections a numeric index into a
	 * List or array; else a public no-arg method named as the segment, or (useAccessors) getX()/isX().
	 * An empty path gives target. An unknown segment throws IllegalArgumentException.
	 */
	public static Object invokeCall(Object target, String path, boolean useAccessors, boolean lookIntoCollections) {
		if (isVoid(path)) return target;
		Object cur = target;
		for (String seg : path.split("\\.")) {
			if (cur == null) throw new IllegalArgumentException("Cannot resolve [" + seg + "] of path [" + path + "]: value is null");
			if (cur instanceof Map && ((Map<?, ?>) cur).containsKey(seg)) {
				cur = ((Map<?, ?>) cur).get(seg);
				continue;
			}
			if (lookIntoCollections && !seg.isEmpty() && seg.chars().allMatch(Character::isDigit)) {
				int i = Integer.parseInt(seg);
				if (cur instanceof List) {
					cur = ((List<?>) cur).get(i);
					continue;
				}
				if (cur.getClass().isArray()) {
					cur = Array.get(cur, i);
					continue;
				}
			}
			Method m = findMethod(cur.getClass(), seg);
			if (m == null && useAccessors && !seg.isEmpty()) {
				String cap = Character.toUpperCase(seg.charAt(0)) + seg.substring(1);
				m = findMethod(cur.getClass(), "get" + cap);
				if (m == null) m = findMethod(cur.getClass(), "is" + cap);
			}
			if (m == null) throw new IllegalArgumentException("Unknown [" + seg + "] of path [" + path + "] on " + cur.getClass().getName());
			try {
				cur = m.invoke(cur);
			} catch (ReflectiveOperationException e) {
				Throwable t = e instanceof InvocationTargetException ? e.getCause() : e;
				throw new IllegalArgumentException("Call [" + seg + "] of path [" + path + "] failed: " + t, t);
			}
		}
		return cur;
	}

	/** The public no-arg method, taken from a public supertype when the class itself cannot be accessed. */
	private static Method findMethod(Class<?> c, String name) {
		if (c == null) return null;
		try {
			Method m = c.getMethod(name);
			if (Modifier.isPublic(m.getDeclaringClass().getModifiers()) || m.trySetAccessible()) return m;
		} catch (NoSuchMethodException e) {
			return null;
		}
		Method m = findMethod(c.getSuperclass(), name);
		for (Class<?> i : c.getInterfaces()) {
			if (m == null) m = findMethod(i, name);
		}
		return m;
	}
}
