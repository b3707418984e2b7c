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

	private static String get(String path) throws Exception {
		return rest("GET", "/network/" + path, null).body;
	}

	private static void assertHas(String body, String part) {
		assertTrue(body, body.contains(part));
	}

	@Test
	public void haveInternetChecksTheConfiguredHost() throws Exception {
		assertHas(get("haveInternet"), "<result>YES</result>");
		System.setProperty("com.welmevio.internet.port", Integer.toString(freePort()));
		try {
			assertHas(get("haveInternet"), "<result>NO</result>");
		} finally {
			System.setProperty("com.welmevio.internet.port", Integer.toString(restPort));
		}
	}

	@Test
	public void haveCloudConnectionFollowsTheCloudEndpoint() throws Exception {
		assertHas(get("haveCloudConnection"), "<result>CONNECTED</result>");
		AbstractService cloud = (AbstractService) ServiceManager.getGlobal().getService("Cloud");
		cloud.stop();
		try {
			assertHas(get("haveCloudConnection"), "<result>DISCONNECTED</result>");
		} finally {
			cloud.start();
		}
		String url = System.getProperty("com.welmevio.cloud.url");
		System.setProperty("com.welmevio.cloud.url", "");
		try {
			assertHas(get("haveCloudConnection"), "<result>ERROR</result>");
		} finally {
			System.setProperty("com.welmevio.cloud.url", url);
		}
	}

	@Test
	public void isAlivePingsTheHost() throws Exception {
		assertHas(get("isAlive/127.0.0.1"), "<result>true</result>");
		assertHas(get("isAlive/127.0.0.1:" + freePort()), "<result>false</result>");
	}

	@Test
	public void readErrors() throws Exception {
		assertHas(get("isAlive/"), "<code>INVALID_REQUEST</code>");
		assertHas(get(""), "<code>NO_RUNTIME_OBJECT_FOUND</code>");
		assertHas(get("whatever"), "Unknwon action: whatever");
	}
}
