package com.welmevio.spec.conf;

import com.welmevio.spec.advannet.AdvanNetManager;
import com.welmevio.spec.code.WelmevioCode;
import com.welmevio.util.net.NetworkUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import net.ihg.util.ConfigurationHelper;
import net.ihg.util.FileUtil;
import net.ihg.util.StringUtil;
import net.ihg.util.xmap.XMLMarshallable;
import net.ihg.util.xmap.XMapUtil;

/**
 * The stored configurations (files under the directory of the setting "conf.dir", default
 * "conf") and the system modes that the settings define.
 */
public class ConfManagement {

	private final ConfigurationHelper ch = new ConfigurationHelper("conf.");

	private Map<String, SystemMode> systemModes;

	/**
	 * The system modes named by "conf.systemModes", by name, each made from "conf.systemMode.<name>.*".
	 */
	public synchronized Map<String, SystemMode> getSystemModes() {
		if (systemModes == null) {
			systemModes = new LinkedHashMap<String, SystemMode>();
			for (String name : StringUtil.toList(ch.getString("systemModes"), ",")) {
				SystemMode mode = new SystemMode();
				mode.init(ch.getSubHelper("systemMode." + name));
				systemModes.put(name, mode);
			}
		}
		return systemModes;
	}

	/**
	 * The first system mode that covers the code, or null.
	 */
	public SystemMode getSystemModeForSpec(WelmevioCode code) {
		for (SystemMode mode : getSystemModes().values()) {
			if (mode.covers(code)) return mode;
		}
		return null;
	}

	private File getConfDir() {
		return new File(ch.getString("dir", "conf"));
	}

	private File getSystemConfigFile() {
		return new File(getConfDir(), "system.xml");
	}

	public void storeSystemConfig(SystemConfig sc) throws IOException {
		store(getSystemConfigFile(), sc);
	}

	/**
	 * The stored system configuration, or null if none is stored.
	 */
	public SystemConfig loadSystemConfig() throws Exception {
		return load(getSystemConfigFile(), new SystemConfig());
	}

	private static void store(File f, XMLMarshallable conf) throws IOException {
		FileUtil.makeSureDirectoryExists(f.getParentFile());
		Files.write(f.toPath(), XMapUtil.toXMLDocument(null, conf).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The configuration read from the file into conf, or null if there is no file.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends XMLMarshallable> T load(File f, T conf) throws Exception {
		if (!f.isFile()) return null;
		Map<String, Object> xml = XMapUtil.fromXML(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
		conf.fromXMap((Map<String, Object>) xml.values().iterator().next());
		return conf;
	}

	/**
	 * Drops the stored system configuration and returns the runtime to its defaults.
	 */
	public boolean resetSystemConfig() {
		File f = getSystemConfigFile();
		if (f.exists() && !f.delete()) return false;
		AdvanNetManager.getGlobal().getConfRuntime().resetSystemConfig();
		return true;
	}

	private File getDeviceConfigFile(byte[] mac) {
		return new File(getConfDir(), "device-" + NetworkUtil.toFormattedString(mac, true) + ".xml");
	}

	/**
	 * Stores the device configuration beside the system configuration, by the device's MAC
	 * address; false if it cannot be written.
	 */
	public boolean storeDeviceConfig(DeviceConfig dc) {
		try {
			store(getDeviceConfigFile(dc.getMac()), dc);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * The stored configuration of the device with the MAC address, or null if none is stored.
	 */
	public DeviceConfig loadDeviceConfig(byte[] mac) throws Exception {
		return load(getDeviceConfigFile(mac), new DeviceConfig());
	}

	/**
	 * Drops the stored configuration of the device with the MAC address.
	 */
	public boolean resetDeviceConfig(byte[] mac) {
		File f = getDeviceConfigFile(mac);
		return !f.exists() || f.delete();
	}
}
