/*
 * Holds the agent's ID, version and start time, and owns its syndicate feed. The feed is created
 * in the constructor and titled with the ID. toXMap gives the XML form under the name "status" and
 * leaves the feed out.
 */
package com.welmevio.agent.util;

import com.welmevio.framework.spec.syndicate.SyndicateFeed;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import net.ihg.util.DateUtil;
import net.ihg.util.SoftwareVersion;
import net.ihg.util.xmap.XMLMarshallable;

/**
 * The agent's status: its ID, version, start time and syndicate feed.
 */
public class AgentStatus implements XMLMarshallable {

	private final String id;

	private final SoftwareVersion version;

	/**
	 * Set when the object is constructed, so it records when the status was first made.
	 */
	private final Date started = new Date();

	private final SyndicateFeed syndicate;

	AgentStatus(String id, SoftwareVersion version) {
		this.id = id;
		this.version = version;
		this.syndicate = new SyndicateFeed(id, "AdvanNet " + id);
	}

	public String getID() {
		return id;
	}

	public SoftwareVersion getVersion() {
		return version;
	}

	public SyndicateFeed getSyndicate() {
		return syndicate;
	}

	public String getXMLName() {
		return "status";
	}

	public Map<String, Object> toXMap() {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("id", id);
		// String.valueOf turns a null version into the text "null" instead of throwing.
		map.put("version", String.valueOf(version));
		map.put("started", DateUtil.toNiceDateString(started, "yyyy-MM-dd'T'HH:mm:ssZ"));
		return map;
	}

	public void fromXMap(Map<String, Object> map) {
	}
}
