// Stand-in for the net.ihg utility library (not served by any registry): enum lookup by name.
package net.ihg.util;

public class EnumUtil {
	/** The constant of the enum class whose name matches s ignoring case; null if none. */
	public static <E> E getEnumForString(Class<E> c, String s) {
		if (s == null || c.getEnumConstants() == null) return null;
		for (E e : c.getEnumConstants()) {
			if (((Enum<?>) e).name().equalsIgnoreCase(s.trim())) return e;
		}
		return null;
	}
}
