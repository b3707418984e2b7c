// Stand-in for the net.ihg utility library (not served by any registry): exception messages.
package net.ihg.util;

public class ExceptionUtil {
	/** The messages of t and its causes (at most depth of them, repeats skipped) joined by ": ". */
	public static String getMessages(Throwable t, int depth) {
		StringBuilder sb = new StringBuilder();
		String last = null;
		for (int i = 0; t != null && i < depth; t = t.getCause(), i++) {
			String m = t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName();
			if (!m.equals(last)) sb.append(sb.length() > 0 ? ": " : "").append(m);
			last = m;
		}
		return sb.toString();
	}
}
