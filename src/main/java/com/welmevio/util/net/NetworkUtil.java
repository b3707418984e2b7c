package com.welmevio.util.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.Socket;

import net.ihg.util.ConfigurationHelper;

public class NetworkUtil {

	/**
	 * An address is this host's when one of its network interfaces has it (the wildcard address too);
	 * other loopback addresses (127.0.0.2, ...) are not.
	 */
	public static boolean isHostAddress(InetAddress address) throws SocketException {
		return address.isAnyLocalAddress() || NetworkInterface.getByInetAddress(address) != null;
	}

	/**
	 * A port is taken when a connection to it on this host succeeds within the timeout.
	 */
	public static boolean isPortAvailable(int port, int timeout) {
		return !connects(new InetSocketAddress("127.0.0.1", port), timeout);
	}

	/**
	 * Whether a connection to the address succeeds within the timeout.
	 */
	private static boolean connects(InetSocketAddress address, int timeout) {
		try (Socket s = new Socket()) {
			s.connect(address, timeout);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public enum InternetAccess { YES, NO }

	/**
	 * YES when a connection to the internet check host (settings com.welmevio.internet.host and
	 * com.welmevio.internet.port) succeeds within the timeout, else NO.
	 */
	public static InternetAccess haveInternetAccess(int timeout) {
		ConfigurationHelper ch = ConfigurationHelper.getGlobal();
		try {
			InetSocketAddress address = new InetSocketAddress(ch.getString("com.welmevio.internet.host"), ch.getInt("com.welmevio.internet.port", 80));
			return connects(address, timeout) ? InternetAccess.YES : InternetAccess.NO;
		} catch (IllegalArgumentException e) {
			return InternetAccess.NO;
		}
	}

	/**
	 * Whether "host" answers an echo (InetAddress.isReachable) or "host:port" accepts a connection
	 * within the timeout.
	 */
	public static boolean ping(String host, int timeout) {
		try {
			int i = host.lastIndexOf(':');
			if (i < 0) {
				return InetAddress.getByName(host).isReachable(timeout);
			}
			return connects(new InetSocketAddress(host.substring(0, i), Integer.parseInt(host.substring(i + 1))), timeout);
		} catch (IOException | IllegalArgumentException e) {
			return false;
		}
	}

	/** The 4 bytes of a dotted IPv4 address such as "192.168.1.10". */
	public static byte[] addressFromString(String ip) {
		return parse(ip, "\\.", 4, 10);
	}

	/** The 6 bytes of a MAC address written as hex pairs, with ':' or '-' between them or none. */
	public static byte[] macFromFormattedString(String mac) {
		String hex = mac.trim().replaceAll("[:-]", "");
		return parse(hex.length() == 12 ? hex.replaceAll("(..)(?!$)", "$1:") : mac, ":", 6, 16);
	}

	private static byte[] parse(String s, String sep, int length, int radix) {
		String[] parts = s.trim().split(sep);
		if (parts.length != length) {
			throw new IllegalArgumentException("Not an address: " + s);
		}
		byte[] b = new byte[length];
		for (int i = 0; i < length; i++) {
			int v = Integer.parseInt(parts[i], radix);
			if (v < 0 || v > 255) {
				throw new IllegalArgumentException("Not an address: " + s);
			}
			b[i] = (byte) v;
		}
		return b;
	}

	/**
	 * The MAC address as hex pairs separated by ':', or by '-' when fileSafe.
	 */
	public static String toFormattedString(byte[] mac, boolean fileSafe) {
		StringBuilder sb = new StringBuilder();
		for (byte b : mac) {
			sb.append(sb.length() == 0 ? "" : fileSafe ? "-" : ":").append(String.format("%02X", b));
		}
		return sb.toString();
	}
}
