package com.welmevio.spec.conf;

import com.welmevio.framework.spec.Param;
import com.welmevio.framework.spec.ParamException;
import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.DeviceException;
import com.welmevio.util.AdvanNetUtil;
import com.welmevio.util.CodeUtil;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.ihg.util.ConfigurationHelper;
import net.ihg.util.SoftwareVersion;
import net.ihg.util.StringUtil;
import net.ihg.util.VersionMismatchException;
import net.ihg.util.log.ClassLog;

/**
 * The running configuration: the system parameters, first the defaults of the settings
 * ("system.params" names them, "system.param.<name>" gives each value), then the stored system
 * configuration over them.
 */
public class ConfRuntime {

	private static final ClassLog log = ClassLog.getClassLog("[CONF]");

	private final Map<String, String> params = new LinkedHashMap<String, String>();

	public ConfRuntime(ConfManagement confManagement) {
		resetSystemConfig();
		try {
			SystemConfig sc = confManagement.loadSystemConfig();
			if (sc != null) applyAllConfig(sc, true);
		} catch (Exception e) {
			log.warn("Unable to load the stored system configuration: " + e);
		}
	}

	public synchronized SystemConfig getRuntimeSystemConfig() {
		return new SystemConfig(AdvanNetUtil.getStatus().getVersion(), params);
	}

	/**
	 * Applies the parameters of the configuration; unless forced, its version must be the agent's.
	 */
	public synchronized boolean applyAllConfig(SystemConfig sc, boolean force) throws VersionMismatchException {
		if (!force) checkVersion("Configuration", sc.getVersion());
		params.putAll(sc.getParams());
		return true;
	}

	/**
	 * Throws unless the version of the configuration is the agent's.
	 */
	private static void checkVersion(String what, SoftwareVersion configured) throws VersionMismatchException {
		SoftwareVersion version = AdvanNetUtil.getStatus().getVersion();
		if (version == null || !version.equals(configured)) {
			throw new VersionMismatchException(what + " version " + configured + " is not " + version);
		}
	}

	/**
	 * Back to the defaults of the settings.
	 */
	public synchronized void resetSystemConfig() {
		ConfigurationHelper ch = new ConfigurationHelper("system.");
		params.clear();
		for (String name : StringUtil.toList(ch.getString("params"), ",")) {
			params.put(name, ch.getString("param." + name, ""));
		}
	}

	/**
	 * The system parameter's value, or null.
	 */
	public synchronized String getParameter(String name) {
		return params.get(name);
	}

	/**
	 * Sets the system parameter (by its name) to the value's text.
	 */
	public synchronized void setParameter(Param param, Object value) throws ParamException {
		params.put(param.toString(), String.valueOf(value));
	}

	private final Map<String, ActuatorConf> actuatorConfs = new HashMap<String, ActuatorConf>();

	/**
	 * The device's active device mode, or null.
	 */
	public DeviceMode getDeviceMode(Device d) {
		for (DeviceMode m : d.getDeviceModes()) {
			if (m.getID().equals(d.getActiveDeviceMode())) return m;
		}
		return null;
	}

	public DeviceConfig getRuntimeDeviceConfig(Device d) throws DeviceException {
		return new DeviceConfig(d);
	}

	/**
	 * Applies the device configuration; unless forced, its version must be the agent's. False when
	 * it is of another series than the device or cannot be applied.
	 */
	public boolean applyRuntimeDeviceConfig(Device d, DeviceConfig dc, boolean force) throws VersionMismatchException {
		if (!force) checkVersion("Device configuration", dc.getVersion());
		if (!CodeUtil.isTechSeries(d.getSpec(), StringUtil.getFirstPart(dc.getCode(), "."))) return false;
		try {
			dc.applyTo(d);
			return true;
		} catch (DeviceException | RuntimeException e) {
			log.warn("Device[" + d.getID() + "] configuration not applied: " + e.getMessage());
			return false;
		}
	}

	/**
	 * The actuator configuration of the device in the mode, empty at first.
	 */
	public synchronized ActuatorConf getActuatorConf(Device d, DeviceMode mode) {
		return actuatorConfs.computeIfAbsent(d.getID() + "/" + mode.getID(), k -> new ActuatorConf(d, mode));
	}

	public synchronized void setActuatorConf(Device d, DeviceMode mode, ActuatorConf ac) {
		actuatorConfs.put(d.getID() + "/" + mode.getID(), ac);
	}
}
