// Stand-in for the net.ihg utility library (not served by any registry): map helpers.
package net.ihg.util;

import java.util.Map;

public class MapUtil {
	public static boolean isTheOnlyKey(Map<?, ?> m, Object key) {
		return m != null && m.size() == 1 && m.containsKey(key);
	}
}
