package com.welmevio.spec.conf;

import java.util.List;

import net.ihg.util.ConfigurationHelper;
import net.ihg.util.StringUtil;

/**
 * A device mode: the events a device raises in it and the actions it can take on them (settings
 * "device.mode.<id>.events" and ".actions", comma-separated).
 */
public class DeviceMode {

	private final String id;

	private final List<String> availableEvents;

	private final List<String> availableActions;

	public DeviceMode(String id) {
		ConfigurationHelper ch = new ConfigurationHelper("device.mode." + id + ".");
		this.id = id;
		this.availableEvents = StringUtil.toList(ch.getString("events"), ",");
		this.availableActions = StringUtil.toList(ch.getString("actions"), ",");
	}

	public String getID() {
		return id;
	}

	public List<String> getAvailableEvents() {
		return availableEvents;
	}

	public List<String> getAvailableActions() {
		return availableActions;
	}
}
