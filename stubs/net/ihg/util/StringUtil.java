// Stand-in for the net.ihg utility library (not served by any registry): string helpers.
package net.ihg.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class StringUtil {
	public static final String FILE_SEPARATOR = File.separator;
	public static final String CRLF = "\r\n";

	/** Text before the first sep; the whole string if there is none; "" for null. */
	public static String getFirstPart(String s, String sep) {
		if (s == null) return "";
		int i = s.indexOf(sep);
		return i < 0 ? s : s.substring(0, i);
	}

	/** Text after the first sep; the string unchanged if there is none. */
	public static String truncateFirstPart(String s, String sep) {
		if (s == null) return null;
		int i = s.indexOf(sep);
		return i < 0 ? s : s.substring(i + sep.length());
	}

	/** Text after the first sep; null if there is none. */
	public static String getSecondPart(String s, String sep) {
		int i = s == null ? -1 : s.indexOf(sep);
		return i < 0 ? null : s.substring(i + sep.length());
	}

	/** Text after the last sep; the string unchanged if there is none. */
	public static String getLastPart(String s, String sep) {
		if (s == null) return null;
		int i = s.lastIndexOf(sep);
		return i < 0 ? s : s.substring(i + sep.length());
	}

	public static String replaceChar(String s, char from, char to) {
		return s == null ? null : s.replace(from, to);
	}

	public static String replaceString(String s, String from, String to) {
		return s == null ? null : s.replace(from, to);
	}

	public static boolean startsWithIgnoreCase(String s, String prefix) {
		return s != null && prefix != null && s.regionMatches(true, 0, prefix, 0, prefix.length());
	}

	/** The trimmed, non-empty parts of s split at sep (literal); an empty list for null. */
	public static List<String> toList(String s, String sep) {
		List<String> l = new ArrayList<>();
		if (s == null) return l;
		for (String p : s.split(Pattern.quote(sep))) {
			p = p.trim();
			if (!p.isEmpty()) l.add(p);
		}
		return l;
	}
}
