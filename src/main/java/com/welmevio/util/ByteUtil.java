package com.welmevio.util;

import java.util.Arrays;

/**
 * Byte array helpers.
 */
public class ByteUtil
{
	/**
	 * Drops the leading and trailing whitespace bytes (space and control bytes, as String.trim).
	 * @param b Bytes.
	 * @return The trimmed bytes; b itself when nothing is dropped.
	 */
	public static byte[] trim(byte[] b)
	{
		int start = 0;
		int end = b.length;
		while (start < end && (b[start] & 0xFF) <= ' ')
		{
			start++;
		}
		while (end > start && (b[end - 1] & 0xFF) <= ' ')
		{
			end--;
		}
		return (start == 0 && end == b.length) ? b : Arrays.copyOfRange(b, start, end);
	}
}
