/*
 * Checks two configuration HTTP services side by side: the JSON service on jsonConfPort and the
 * older one on confPort. Both are driven through the support class's call and rest helpers, and
 * most tests run the same checks on both by looping over ports. Each state change is read back
 * through the same service, and the state test also reads it through /devices/sim1 on the main
 * REST port. raw writes a hand-built HTTP/1.1 request from a chosen local address, so the tests
 * see exact headers and the caller's address. Tests that touch globals (System.err, the
 * DeviceManager's private devices map, a service's running state) put them back in finally blocks
 * or before returning.
 */
package com.welmevio.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welmevio.AgentTestSupport;
import com.welmevio.agent.impl.service.HttpRestJSONConfigService;
import com.welmevio.spec.device.DeviceManager;
import com.welmevio.util.DeviceUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import net.ihg.framework.service.ServiceManager;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The JSON config API (HttpRestJSONConfig) and the older config API (HttpRestConfig, started by
 * the test support with allowRemote and only the CORS origin http://ok.example allowed), on the
 * simulated device sim1.
 */
public class JSONConfigServicesTest extends AgentTestSupport {

	/**
	 * Path prefix shared by the devicemode, readmode and state endpoints of both services.
	 */
	private static final String OP = "/config/operation/";

	/**
	 * Set once in waitForServers; loops over it run each check on the JSON service first, then on
	 * the older one.
	 */
	private static int[] ports;

	/**
	 * Runs once before any test: it fills ports and waits on both ports, so no test races a server
	 * that is still starting.
	 */
	@BeforeClass
	public static void waitForServers() throws Exception {
		ports = new int[] { jsonConfPort, confPort };
		waitForPort(jsonConfPort, true);
		waitForPort(confPort, true);
	}

	/** The body of a call with the status expected. */
	private static String call(int port, String method, String path, String body, int status) throws IOException {
		// The assertion message carries port, method, path and body, so a failure inside a loop
		// names the call that broke.
		Response r = call(port, method, path, body);
		assertEquals(port + " " + method + " " + path + " " + body, status, r.status);
		return r.body;
	}

	private static String get(int port, String path) throws IOException {
		return call(port, "GET", path, null, 200);
	}

	/** A raw request from the local address bind; the whole answer, lower case. */
	private static String raw(String bind, int port, String method, String path, String headers) throws IOException {
		// try-with-resources closes the socket even when an assertion in the caller would not be
		// reached.
		try (Socket s = new Socket()) {
			s.bind(new InetSocketAddress(bind, 0));
			s.connect(new InetSocketAddress("127.0.0.1", port));
			// The request ends with an empty line, so headers must be empty or end with \r\n
			// itself; Connection: close makes the server close the stream, which lets readAllBytes
			// return.
			s.getOutputStream().write((method + " " + path + " HTTP/1.1\r\nHost: x\r\nConnection: close\r\n" + headers + "\r\n")
				.getBytes(StandardCharsets.UTF_8));
			// The status line, headers and body are all lower-cased, so callers compare against
			// lower-case text such as "http/1.1 200".
			return new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8).toLowerCase();
		}
	}

	@Test
	public void root() throws Exception {
		// The two services answer the root with different fixed texts.
		assertEquals("hello", call(jsonConfPort, "GET", "/", null).body);
		assertEquals("The service is up and running!", call(confPort, "GET", "/", null).body);
	}

	@Test
	public void mute() throws Exception {
		for (int port : ports) {
			// Writing true and then false leaves the mute flag off on each port once the loop
			// ends.
			for (String b : new String[] { "true", "false" }) {
				call(port, "POST", "/config/alarms/mute", b, 200);
				assertEquals(b, get(port, "/config/alarms/mute"));
			}
		}
		// An empty body is refused with 400; only the JSON service is checked for this.
		call(jsonConfPort, "POST", "/config/alarms/mute", "", 400);
	}

	@Test
	public void deviceModes() throws Exception {
		for (int port : ports) {
			assertEquals("[\"standard\",\"portal\"]", get(port, OP + "devicemodes"));
			// The POST answers the mode it set; ending on standard leaves the device in the mode
			// listed first.
			for (String m : new String[] { "portal", "standard" }) {
				assertEquals(m, call(port, "POST", OP + "devicemode", m, 200));
				assertEquals(m, get(port, OP + "devicemode"));
			}
		}
	}

	@Test
	public void readModes() throws Exception {
		for (int port : ports) {
			assertEquals("[\"SEQUENTIAL\",\"AUTONOMOUS\",\"EPC_ALARM\"]", get(port, OP + "readmodes"));
			// Ending on SEQUENTIAL leaves the read mode other tests expect.
			for (String m : new String[] { "AUTONOMOUS", "SEQUENTIAL" }) {
				call(port, "POST", OP + "readmode", m, 200);
				assertEquals(m, get(port, OP + "readmode"));
			}
			// An unknown mode name and an empty body are both refused with 400.
			call(port, "POST", OP + "readmode", "NOSUCH", 400);
			call(port, "POST", OP + "readmode", "", 400);
		}
	}

	@Test
	public void state() throws Exception {
		// Each step pairs a state with the connected and started flags that the main REST port
		// must then show for sim1; the list ends on STOPPED (connected, not started).
		String[][] steps = { { "RUNNING", "<connected>true</connected><started>true</started>" },
			{ "SHUTDOWN", "<connected>false</connected><started>false</started>" },
			{ "STOPPED", "<connected>true</connected><started>false</started>" } };
		for (int port : ports) {
			for (String[] s : steps) {
				assertEquals(s[0], call(port, "POST", OP + "state", s[0], 200));
				assertEquals(s[0], get(port, OP + "state"));
				assertTrue(rest("GET", "/devices/sim1", null).body.contains(s[1]));
			}
			// UNKNOWN answers 405, while a name outside the set answers 400.
			call(port, "POST", OP + "state", "UNKNOWN", 405);
			call(port, "POST", OP + "state", "NOSUCH", 400);
		}
	}

	@Test
	public void versionAndBuild() throws Exception {
		// Version and build are checked on the JSON service only; DELETE and PUT on these paths
		// answer 405.
		assertEquals("3.0.0_1", get(jsonConfPort, "/system/advannet/version"));
		assertEquals("0", get(jsonConfPort, "/system/advannet/build"));
		call(jsonConfPort, "DELETE", "/system/advannet/version", null, 405);
		call(jsonConfPort, "PUT", "/system/advannet/build", null, 405);
	}

	@Test
	public void corsAndRemoteCallers() throws Exception {
		// the JSON service keeps its default origins (vendor.example); no service allows all by default
		String any = "Origin: http://any.example\r\n", ok = "Origin: http://ok.example\r\n", vendor = "Origin: https://vendor.example\r\n";
		// An allowed origin is echoed back in access-control-allow-origin; each service is sent
		// its own allowed origin.
		assertTrue(raw("127.0.0.1", jsonConfPort, "GET", OP + "state", vendor).contains("access-control-allow-origin: https://vendor.example"));
		assertTrue(raw("127.0.0.1", confPort, "GET", OP + "state", ok).contains("access-control-allow-origin: http://ok.example"));
		for (int port : ports) {
			// Preflight OPTIONS with the service's allowed origin must answer 200 and list the
			// POST method and the content-type header.
			String r = raw("127.0.0.1", port, "OPTIONS", OP + "readmode", port == jsonConfPort ? vendor : ok);
			assertTrue(r, r.startsWith("http/1.1 200") && r.contains("access-control-allow-methods: post") && r.contains("access-control-allow-headers: content-type"));
			// an origin out of the list, or only a part of an allowed one
			for (String origin : new String[] { any, port == jsonConfPort ? "Origin: vendor\r\n" : "Origin: ok.example\r\n" }) {
				// Both an unlisted origin and a bare host without its scheme are refused with 500
				// and the cors_request_not_authorized code, and carry no allow-origin header, so
				// the match is on the whole origin.
				r = raw("127.0.0.1", port, "GET", "/config/alarms/mute", origin);
				assertTrue(r, r.startsWith("http/1.1 500") && r.contains("cors_request_not_authorized") && !r.contains("access-control-allow-origin"));
			}
		}
		// 127.0.0.2 is no address of this host's interfaces; only the older service allows remote callers
		assertTrue(raw("127.0.0.2", jsonConfPort, "GET", OP + "state", "").startsWith("http/1.1 401"));
		assertTrue(raw("127.0.0.2", confPort, "GET", OP + "state", "").startsWith("http/1.1 200"));
	}

	@Test
	public void statsOnCron() throws Exception {
		get(jsonConfPort, OP + "readmode");
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// Captures System.err with autoflush so the callback's output is in log before the match.
		System.setErr(new PrintStream(log, true));
		try {
			((HttpRestJSONConfigService) ServiceManager.getGlobal().getService("HttpRestJSONConfig")).callback(null);
		} finally {
			// Restored in finally, so a throwing callback cannot leave System.err redirected for
			// other tests.
			System.setErr(err);
		}
		// (?s) lets .* span newlines; the request/average line must come before the HTTPD average
		// line.
		assertTrue(log.toString(), log.toString().matches("(?s).*\\[STATS\\] Requests: \\d+\\. Serving time Avg: \\d+ ns.*\\[STATS\\]\\[HTTPD\\] Serving time Avg: \\d+ ns.*"));
	}

	@Test
	public void moreThanOneDeviceFails() throws Exception {
		String id = DeviceUtil.getDeviceFromAddress("127.0.0.60", null, true).getID();
		try {
			for (int port : ports) {
				for (String path : new String[] { "devicemodes", "devicemode", "readmodes", "readmode", "state" }) {
					assertEquals("Not exactly one device managed: 2 devices", call(port, "GET", OP + path, null, 500));
				}
			}
		} finally {
			// The device map is private, so the added device is removed through reflection,
			// leaving sim1 as the only device for later tests.
			Field f = DeviceManager.class.getDeclaredField("devices");
			f.setAccessible(true);
			((Map<?, ?>) f.get(DeviceManager.getGlobal())).remove(id);
		}
	}

	@Test
	public void stoppingTheOlderServiceStopsItsServer() throws Exception {
		// Stopping must close confPort and starting must reopen it; the test ends with the service
		// running again.
		net.ihg.impl.services.AbstractService conf = (net.ihg.impl.services.AbstractService) ServiceManager.getGlobal().getService("HttpRestConfig");
		conf.stop();
		waitForPort(confPort, false);
		conf.start();
		waitForPort(confPort, true);
	}
}
