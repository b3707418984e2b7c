// Stand-in for the net.ihg utility library (not served by any registry): iterator helpers.
package net.ihg.util;

import java.util.Iterator;

public class IteratorUtil {
	/**
	 * The single element of it; null if there is none or more than one (callers check the
	 * collection size themselves and answer "more than one" errors).
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getTheOnlyOne(Iterator<?> it) {
		if (it == null || !it.hasNext()) return null;
		Object o = it.next();
		return it.hasNext() ? null : (T) o;
	}
}
