package com.welmevio.util.net;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class NetworkUtil {

	/**
	 * A port is taken when a connection to it on this host succeeds within the timeout.
	 */
	public static boolean isPortAvailable(int port, int timeout) {
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress("127.0.0.1", port), timeout);
			return false;
		} catch (IOException e) {
			return true;
		}
	}
}
