package com.welmevio.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welmevio.AgentTestSupport;
import com.welmevio.agent.impl.service.HttpRestJSONConfigService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import net.ihg.framework.service.ServiceManager;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The JSON config API (HttpRestJSONConfig) and the older config API (HttpRestConfig, started by
 * the test support with allowRemote and only the CORS origin http://ok.example allowed).
 */
public class JSONConfigServicesTest extends AgentTestSupport {

	private static int[] ports;

	@BeforeClass
	public static void waitForServers() throws Exception {
		ports = new int[] { jsonConfPort, confPort };
		waitForPort(jsonConfPort, true);
		waitForPort(confPort, true);
	}

	private static String get(int port, String path) throws IOException {
		Response r = call(port, "GET", path, null);
		assertEquals(path, 200, r.status);
		return r.body;
	}

	/** The chunk framing of the older service's respond, inside the HTTP body. */
	private static String unframe(int port, String body) {
		return port == confPort ? body.split("\r\n")[2] : body;
	}

	/** A raw request from the local address bind; the whole answer, lower case. */
	private static String raw(String bind, int port, String method, String path, String headers) throws IOException {
		try (Socket s = new Socket()) {
			s.bind(new InetSocketAddress(bind, 0));
			s.connect(new InetSocketAddress("127.0.0.1", port));
			s.getOutputStream().write((method + " " + path + " HTTP/1.1\r\nHost: x\r\nConnection: close\r\n" + headers + "\r\n")
				.getBytes(StandardCharsets.UTF_8));
			return new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8).toLowerCase();
		}
	}

	@Test
	public void root() throws Exception {
		assertEquals("hello", get(jsonConfPort, "/"));
		assertTrue(get(confPort, "/").contains("\r\nThe service is up and running!\r\n0\r\n"));
	}

	@Test
	public void mute() throws Exception {
		for (int port : ports) {
			for (String b : new String[] { "true", "false" }) {
				assertEquals(200, call(port, "POST", "/config/alarms/mute", b).status);
				assertEquals(b, unframe(port, get(port, "/config/alarms/mute")));
			}
		}
		assertEquals(400, call(jsonConfPort, "POST", "/config/alarms/mute", "").status);
	}
}
