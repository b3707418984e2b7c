/*
 * Sends queued SCloud messages to the cloud endpoint over HTTP. export() adds the current settings
 * as an XML document to an in-memory queue, and forceFlush() sends one message per POST from the
 * head until the queue is empty or a send fails. stop() flushes before marking the service
 * stopped, logging instead of throwing when that fails. The queue is guarded by the object's lock,
 * which export, forceFlush, toXMap and fromXMap share.
 */
package com.welmevio.spec.advancloud;

import com.welmevio.util.AdvanCloudUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

import net.ihg.impl.services.AbstractService;
import net.ihg.util.ObjectHelper;
import net.ihg.util.log.ClassLog;
import net.ihg.util.xmap.XMLMarshallable;
import net.ihg.util.xmap.XMapUtil;

/**
 * The SCloud client, run as a service. It queues what it sends and posts the queue to
 * <url>/scloud on forceFlush() and when it stops; ping() asks <url>/ping. Settings: url (default
 * com.welmevio.cloud.url), timeout in ms (default 1000).
 */
public class SCloudInstance extends AbstractService implements XMLMarshallable, ADCLSettingsExporter {

	private static final ClassLog log = ClassLog.getClassLog("[SCLOUD]");

	/**
	 * Oldest message at the head; a message leaves only after its POST answered 200.
	 */
	private final LinkedList<String> queue = new LinkedList<String>();

	private String url;

	/**
	 * Milliseconds used for both the connect and the read timeout of each request and for ping.
	 */
	private int timeout = 1000;

	@Override
	public void onInit() {
		super.onInit();
		url = getConfigurationHelper().getStringX("url", "com.welmevio.cloud.url", null);
		timeout = getConfigurationHelper().getInt("timeout", timeout);
	}

	@Override
	public void start() {
		// Starting sends nothing; queued messages wait for forceFlush or stop.
		running = true;
	}

	@Override
	public void stop() {
		try {
			forceFlush();
		} catch (IOException e) {
			log.error("Cannot flush the SCloud queue: " + e.getMessage());
		}
		// Marked stopped even when the flush failed; unsent messages stay in memory.
		running = false;
	}

	public boolean ping() {
		try {
			if (AdvanCloudUtil.answersPing(url, timeout)) return true;
			log.warn("SCloud ping to " + url + " failed");
		} catch (MalformedURLException e) {
			log.warn("SCloud ping to " + url + " failed: " + e.getMessage());
		}
		return false;
	}

	/**
	 * Posts the queued messages in order; the ones not sent stay queued.
	 */
	public synchronized void forceFlush() throws IOException {
		while (!queue.isEmpty()) {
			HttpURLConnection c = open("/scloud");
			try {
				c.setRequestMethod("POST");
				c.setDoOutput(true);
				try (OutputStream out = c.getOutputStream()) {
					// Reads the head without removing it, so a failed POST leaves the message
					// queued.
					out.write(queue.getFirst().getBytes(StandardCharsets.UTF_8));
				}
				// Any status other than 200 throws, ending the flush with the head still queued.
				if (c.getResponseCode() != 200) throw new IOException("SCloud answered " + c.getResponseCode());
			} finally {
				c.disconnect();
			}
			queue.removeFirst();
		}
	}

	/**
	 * Queues the settings (as XML) for SCloud.
	 */
	public synchronized void export() throws IOException {
		// toXMap runs before the add, so the "queued" count excludes this message: with 2 queued,
		// the new one says 2 and becomes the third.
		queue.add(XMapUtil.toXMLDocument(getXMLName(), toXMap()));
	}

	private HttpURLConnection open(String path) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url + path).openConnection();
		c.setConnectTimeout(timeout);
		c.setReadTimeout(timeout);
		return c;
	}

	public synchronized Map<String, Object> toXMap() {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("class", getClass().getName());
		// A null url is written as the text "null".
		m.put("url", String.valueOf(url));
		m.put("queued", Integer.toString(queue.size()));
		return m;
	}

	public synchronized void fromXMap(Map<String, Object> map) {
		// A missing or empty url keeps the current one; only the url is read back.
		if (!ObjectHelper.isVoid(map.get("url"))) url = (String) map.get("url");
	}

	public String getXMLName() {
		return "scloud";
	}
}
