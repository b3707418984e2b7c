package com.welmevio;

import static org.junit.Assert.assertTrue;

import com.welmevio.agent.AdvanNetMain;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;

/**
 * Starts the program once per test JVM, as its main class does, on free ports, and calls it
 * over HTTP.
 */
public abstract class AgentTestSupport {

	protected static int restPort;

	/** JSON config API and the older config API (this one with allowRemote and only the CORS origin http://ok.example). */
	protected static int jsonConfPort, confPort;

	/** Temp dir for the files the program writes (stored configuration, keystore). */
	protected static java.io.File tmpDir;

	private static boolean started;

	public static class Response {

		public int status;

		public String body;

		public HttpURLConnection conn;
	}

	@BeforeClass
	public static synchronized void startAgent() throws Exception {
		if (started) {
			return;
		}
		restPort = freePort();
		System.setProperty("service.HttpRest.port", Integer.toString(restPort));
		jsonConfPort = freePort();
		System.setProperty("service.HttpRestJSONConfig.port", Integer.toString(jsonConfPort));
		confPort = freePort();
		System.setProperty("service.HttpRestConfig.port", Integer.toString(confPort));
		System.setProperty("service.HttpRestConfig.allowRemote", "true");
		System.setProperty("service.HttpRestConfig.allowAllCorsOrigins", "false");
		System.setProperty("service.HttpRestConfig.allowedCorsOrigins", "http://ok.example");
		int cloudPort = freePort();
		System.setProperty("service.Cloud.port", Integer.toString(cloudPort));
		System.setProperty("com.welmevio.cloud.url", "http://127.0.0.1:" + cloudPort);
		System.setProperty("com.welmevio.internet.port", Integer.toString(restPort));
		tmpDir = java.nio.file.Files.createTempDirectory("advannet-test").toFile();
		System.setProperty("conf.dir", new java.io.File(tmpDir, "conf").getPath());
		System.setProperty("service.HttpRest.httpsKeyStore", new java.io.File(tmpDir, "AdvanNetKeystore").getPath());
		AdvanNetMain.start();
		waitForPort(restPort, true);
		started = true;
	}

	protected static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/**
	 * Waits until the port answers (open) or can be bound again (closed). Closed is not probed by
	 * connecting, which would keep a closing server accepting.
	 */
	protected static void waitForPort(int port, boolean open) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			try (Closeable c = open ? new Socket("127.0.0.1", port) : new ServerSocket(port)) {
				return;
			} catch (IOException e) {
				Thread.sleep(50);
			}
		}
		throw new IllegalStateException("port " + port + " not " + (open ? "open" : "closed"));
	}

	/**
	 * Asserts that the body holds each of the parts.
	 */
	protected static void has(String body, String... parts) {
		for (String p : parts) {
			assertTrue(body, body.contains(p));
		}
	}

	protected static Response rest(String method, String path, String body) throws IOException {
		return call(restPort, method, path, body);
	}

	/**
	 * A call that gets no answer within 10 s is sent once more: now and then the servlet container
	 * (Winstone 0.9.10) hands a connection to a request handler just as it goes idle, the handler
	 * misses the hand-over, and that request is never read.
	 */
	protected static Response call(int port, String method, String path, String body, String... headers)
		throws IOException {

		try {
			return send(port, method, path, body, headers);
		} catch (SocketTimeoutException e) {
			return send(port, method, path, body, headers);
		}
	}

	private static Response send(int port, String method, String path, String body, String... headers)
		throws IOException {

		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		c.setInstanceFollowRedirects(false);
		c.setReadTimeout(10000);
		c.setRequestMethod(method);
		for (int i = 0; i + 1 < headers.length; i += 2) {
			c.setRequestProperty(headers[i], headers[i + 1]);
		}
		if (body != null) {
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		Response r = new Response();
		r.conn = c;
		r.status = c.getResponseCode();
		InputStream in = r.status >= 400 ? c.getErrorStream() : c.getInputStream();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		if (in != null) {
			in.transferTo(buf);
			in.close();
		}
		r.body = buf.toString(StandardCharsets.UTF_8);
		return r;
	}
}
