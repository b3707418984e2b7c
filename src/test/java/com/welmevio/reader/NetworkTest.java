/*
 * Exercises the agent's /network REST context with GET and PUT calls made through the inherited
 * rest helper, and checks each answer body for an expected XML fragment with has. To reach the
 * negative answers, several tests change shared state: a system property, or the running Cloud
 * service. Each restores that state in a finally block, so the tests after it see the original
 * setup. The changeip test moves a device to a new address and then moves it back the same way.
 */
package com.welmevio.reader;

import static org.junit.Assert.assertTrue;

import com.welmevio.AgentTestSupport;

import net.ihg.framework.service.ServiceManager;
import net.ihg.impl.services.AbstractService;

import org.junit.Test;

/**
 * The /network context over HTTP: internet and cloud checks, host pings, device IP change.
 */
public class NetworkTest extends AgentTestSupport {

	/**
	 * Prefixes the action with /network/ and sends no body, so get("") requests /network/ itself.
	 */
	private static String get(String path) throws Exception {
		return rest("GET", "/network/" + path, null).body;
	}

	@Test
	public void haveInternetChecksTheConfiguredHost() throws Exception {
		has(get("haveInternet"), "<result>YES</result>");
		// Points the internet check at a port from freePort, so the check is expected to answer
		// NO; the finally sets the property back to restPort.
		System.setProperty("com.welmevio.internet.port", Integer.toString(freePort()));
		try {
			has(get("haveInternet"), "<result>NO</result>");
		} finally {
			System.setProperty("com.welmevio.internet.port", Integer.toString(restPort));
		}
	}

	@Test
	public void haveCloudConnectionFollowsTheCloudEndpoint() throws Exception {
		has(get("haveCloudConnection"), "<result>CONNECTED</result>");
		AbstractService cloud = (AbstractService) ServiceManager.getGlobal().getService("Cloud");
		// Stopping the Cloud service should turn the answer to DISCONNECTED; it is started again
		// in finally so the URL check below can reach it.
		cloud.stop();
		try {
			has(get("haveCloudConnection"), "<result>DISCONNECTED</result>");
		} finally {
			cloud.start();
		}
		String url = System.getProperty("com.welmevio.cloud.url");
		// An empty cloud URL is expected to give ERROR, not DISCONNECTED; the value saved just
		// above is put back afterwards.
		System.setProperty("com.welmevio.cloud.url", "");
		try {
			has(get("haveCloudConnection"), "<result>ERROR</result>");
		} finally {
			System.setProperty("com.welmevio.cloud.url", url);
		}
	}

	@Test
	public void isAlivePingsTheHost() throws Exception {
		has(get("isAlive/127.0.0.1"), "<result>true</result>");
		// The same host with a port from freePort is expected to answer false, so the path takes
		// an optional host:port.
		has(get("isAlive/127.0.0.1:" + freePort()), "<result>false</result>");
	}

	/**
	 * Builds the XML body by concatenation, with type and version fixed to READER and V2.
	 */
	private static String changeIp(String op, String oldIp, String ip, String mac) throws Exception {
		return rest("PUT", "/network/" + op, "<request><old-ip>" + oldIp + "</old-ip><ip>" + ip + "</ip><mac>" + mac
			+ "</mac><type>READER</type><version>V2</version></request>").body;
	}

	@Test
	public void changeIpMovesTheDiscoveredDevice() throws Exception {
		has(changeIp("changeip", "127.0.0.3", "127.0.0.13", "02:00:00:00:00:03"), "<result>OK</result>");
		try {
			String devices = rest("GET", "/devices", null).body;
			has(devices, "<ip>127.0.0.13</ip>");
			assertTrue(devices, !devices.contains("<ip>127.0.0.3</ip>"));
		} finally {
			changeIp("changeip", "127.0.0.13", "127.0.0.3", "02:00:00:00:00:03");
		}
	}

	@Test
	public void changeIpErrors() throws Exception {
		has(changeIp("changeip", "127.0.0.3", "10.1.2.3", "02:00:00:00:00:03"), "<code>OPERATION_NOT_EXECUTED</code>");
		has(rest("PUT", "/network/changeip", "not a map").body, "<code>INVALID_REQUEST</code>");
		has(changeIp("other", "127.0.0.3", "127.0.0.13", "02:00:00:00:00:03"), "<code>INVALID_REQUEST</code>");
	}

	@Test
	public void readErrors() throws Exception {
		// A missing host after isAlive/ is invalid, and an empty action finds no runtime object.
		has(get("isAlive/"), "<code>INVALID_REQUEST</code>");
		has(get(""), "<code>NO_RUNTIME_OBJECT_FOUND</code>");
		has(get("whatever"), "Unknwon action: whatever");
	}
}
