package com.welmevio.util;

public class TagUtil
{
	/**
	 * A Gen2 password given as 8 hex digits (32 bits).
	 */
	public static int getIntFromPassword(String password)
	{
		return (int) Long.parseLong(password.trim(), 16);
	}
}
