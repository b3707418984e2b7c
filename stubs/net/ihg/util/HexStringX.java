// Stand-in for the net.ihg utility library (not served by any registry): hex strings.
package net.ihg.util;

import java.util.HexFormat;

public class HexStringX {
	/** Upper-case hex without separators; "" for null. */
	public static String printHex(byte[] b) {
		return b == null ? "" : HexFormat.of().withUpperCase().formatHex(b);
	}

	/** Parses hex text, ignoring white space and 0x prefixes; IllegalArgumentException if not hex. */
	public static byte[] getArrayFromHexString(String s) {
		return HexFormat.of().parseHex(s.replaceAll("\\s+|0[xX]", ""));
	}
}
