package com.welmevio.comm;

import java.util.regex.Pattern;

public class CommUtil {

	private static final Pattern COMM_PORT = Pattern.compile("(?i).*\\bcom\\d+|/dev/tty.*");

	/**
	 * A serial port address: a name ending in COM<n> (e.g. "22/com22") or a /dev/tty* device.
	 */
	public static boolean isCommPort(String address) {
		return address != null && COMM_PORT.matcher(address).matches();
	}
}
