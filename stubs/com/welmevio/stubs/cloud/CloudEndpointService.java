// Stand-in for the cloud endpoints the agent talks to (the ADCL bus and SCloud hosts): a small HTTP server on this machine.
//
// Settings:
//   services=...,Cloud                                   (listed before the services that use it)
//   service.Cloud=com.welmevio.stubs.cloud.CloudEndpointService
//   service.Cloud.host=127.0.0.1                         (listen address, default 127.0.0.1)
//   service.Cloud.port=3171                              (listen port, default 3171)
//   com.welmevio.cloud.url=http://127.0.0.1:3171         (what the program's cloud clients call)
// Paths:
//   GET <url>/ping      answers 200 "pong" (the ADCL bus state and the SCloud ping use it)
//   POST/PUT <url>/...  records "<METHOD> <path> <body>" and answers 200 with the count recorded
//   GET <url>/received  answers the records, one a line (also posted() in the same JVM)
// Stopping the service (ServiceManager.getGlobal().getService("Cloud").stop()) makes the cloud unreachable.
package com.welmevio.stubs.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.ihg.impl.services.AbstractService;
import net.ihg.util.log.ClassLog;

public class CloudEndpointService extends AbstractService {

	private static final ClassLog log = ClassLog.getClassLog("[CLOUD-STUB]");

	private static final List<String> posted = Collections.synchronizedList(new ArrayList<String>());

	private String host;

	private int port;

	private HttpServer server;

	@Override
	public void onInit() {
		super.onInit();
		host = getConfigurationHelper().getString("host", "127.0.0.1");
		port = getConfigurationHelper().getInt("port", 3171);
	}

	/** What was posted so far, oldest first. */
	public static List<String> posted() {
		synchronized (posted) {
			return new ArrayList<String>(posted);
		}
	}

	@Override
	public synchronized void start() {
		try {
			server = HttpServer.create(new InetSocketAddress(host, port), 0);
		} catch (IOException e) {
			throw new IllegalStateException("Cloud endpoint cannot listen on " + host + ":" + port + ": " + e.getMessage(), e);
		}
		server.createContext("/", this::handle);
		server.start();
		running = true;
		log.info("Cloud endpoint listening on http://" + host + ":" + port);
	}

	@Override
	public synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
		running = false;
	}

	private void handle(HttpExchange t) throws IOException {
		String method = t.getRequestMethod();
		String path = t.getRequestURI().getPath();
		String answer;
		int code = 200;
		if ("POST".equals(method) || "PUT".equals(method)) {
			String body = new String(t.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			posted.add(method + " " + path + " " + body);
			answer = Integer.toString(posted.size());
		} else if (path.endsWith("/ping")) {
			answer = "pong";
		} else if (path.endsWith("/received")) {
			answer = String.join("\n", posted());
		} else {
			code = 404;
			answer = "unknown path " + path;
		}
		byte[] b = answer.getBytes(StandardCharsets.UTF_8);
		t.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		t.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		try (OutputStream out = t.getResponseBody()) {
			if (b.length > 0) out.write(b);
		}
	}
}
