package com.welmevio.util;

import com.welmevio.device.impl.DefaultDevice;
import com.welmevio.reader.impl.thingmagic.ThingMagicOEM;
import com.welmevio.spec.advannet.AdvanNetManager;
import com.welmevio.spec.conf.DeviceConfig;
import com.welmevio.spec.conf.DeviceMode;
import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.DeviceException;
import com.welmevio.spec.device.DeviceManager;
import com.welmevio.spec.device.DeviceMonitor;
import com.welmevio.spec.device.DeviceSetter;
import com.welmevio.spec.device.DeviceSpec;
import com.welmevio.spec.device.RFIDOperationMode;
import com.welmevio.spec.device.discovery.DeviceConnectException;
import com.welmevio.spec.device.discovery.NetworkDevice;
import com.welmevio.spec.mcu.MCU;
import com.welmevio.spec.model.Antenna;
import com.welmevio.spec.model.Inventory;
import com.welmevio.spec.model.LocatedTagData;
import com.welmevio.spec.model.TagData;
import com.welmevio.util.impl.net.DummyNetworkInterface;
import com.welmevio.util.net.NetworkUtil;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.ihg.util.ConfigurationHelper;
import net.ihg.util.ObjectHelper;
import net.ihg.util.StringUtil;
import net.ihg.util.log.ClassLog;

public class DeviceUtil
{
	private static final ClassLog log = ClassLog.getClassLog("[DEVICE_UTIL]");
	
	/**
	 * The settings of the devices: "devices" lists their IDs, "device.<id>.address", ".code"
	 * (product code), ".mac"; "device.code" is the code of a device with none; "device.mcu" the
	 * class of the MCU board.
	 */
	private static final ConfigurationHelper ch = new ConfigurationHelper("device.");
	
	public static Collection<Device> getAllDevices()
	{
		return DeviceManager.getGlobal().getManagement().getDevices();
	}
	
	/**
	 * Makes the devices that the settings list.
	 */
	public static void createDevices()
	{
		for (String id : StringUtil.toList(ConfigurationHelper.getGlobal().getString("devices"), ","))
		{
			try
			{
				getDeviceFromAddress(ch.getString(id + ".address"), null, true);
			}
			catch (DeviceConnectException e)
			{
				log.error("Device[" + id + "] not created: " + e.getMessage());
			}
		}
	}
	
	public static Device getDeviceFromAddress(InetAddress address, DeviceSpec spec, boolean simulator) throws DeviceConnectException
	{
		return getDeviceFromAddress(address.getHostAddress(), spec, simulator);
	}
	
	/**
	 * The device at the address, made and connected when it is not managed yet: the program's device
	 * over a ThingMagic module at the address and the MCU board of the settings. Without simulator
	 * the settings or the network's discoverable devices must have a device at the address. ID, MAC
	 * and code come from the settings' device of the address, else from the discovered one (the ID
	 * is then the address); the given spec wins. A configuration stored for its MAC is applied.
	 */
	public static synchronized Device getDeviceFromAddress(String address, DeviceSpec spec, boolean simulator) throws DeviceConnectException
	{
		for (Device d : getAllDevices())
		{
			if (d.getReader().getAddress().equals(address)) return d;
		}
		
		String id = null;
		for (String s : StringUtil.toList(ConfigurationHelper.getGlobal().getString("devices"), ","))
		{
			if (address.equals(ch.getString(s + ".address"))) id = s;
		}
		NetworkDevice nd = DeviceManager.getGlobal().getDeviceDiscoverer().getNetworkDevice(address);
		
		if (id == null && nd == null && !simulator) throw new DeviceConnectException("No device found at address: " + address);
		if (id != null || nd == null)
		{
			DummyNetworkInterface network = new DummyNetworkInterface();
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			m.put("ip", address);
			m.put("mac", id == null ? null : ch.getString(id + ".mac"));
			network.fromXMap(m);
			nd = new NetworkDevice(NetworkDevice.Type.READER, NetworkDevice.Version.V2, id == null ? null : ch.getString(id + ".code"), network);
		}
		
		try
		{
			if (spec == null) spec = new DeviceSpec(CodeUtil.parseCode(nd.getCode() != null ? nd.getCode() : ch.getString("code", "25.1")));
			Device d = new DefaultDevice(id != null ? id : address, spec, nd, new ThingMagicOEM(address), (MCU) ch.getObject("mcu"));
			d.connect();
			DeviceManager.getGlobal().getManagement().addDevice(d);
			log.info("Device[" + d.getID() + "] " + spec + " at " + address + (simulator ? " (simulator)" : ""));
			
			DeviceConfig dc = d.getMac() == null ? null : AdvanNetManager.getGlobal().getConfManagement().loadDeviceConfig(d.getMac());
			if (dc != null) AdvanNetManager.getGlobal().getConfRuntime().applyRuntimeDeviceConfig(d, dc, true);
			return d;
		}
		catch (Exception e)
		{
			throw new DeviceConnectException("Unable to make the device at " + address + ": " + e.getMessage());
		}
	}
	
	/**
	 * {"device": {id, address, code, mac, connected, started, readMode, deviceMode}}; with details
	 * also the network, antennas, reader and validation problems.
	 */
	public static Map<String, Object> toNiceXML(Device d, boolean details)
	{
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("id", d.getID());
		m.put("address", d.getReader().getAddress());
		m.put("code", String.valueOf(d.getSpec()));
		m.put("mac", d.getMac() == null ? "" : NetworkUtil.toFormattedString(d.getMac(), false));
		m.put("connected", Boolean.toString(d.getReader().isConnected()));
		m.put("started", Boolean.toString(d.isStarted()));
		m.put("readMode", String.valueOf(d.getActiveReadMode()));
		m.put("deviceMode", String.valueOf(d.getActiveDeviceMode()));
		
		if (details)
		{
			m.put("network", d.getNetworkDevice().getNetwork().toXMap());
			List<Object> antennas = new ArrayList<Object>();
			for (Antenna a : d.getAntennas()) antennas.add(a.toXMap());
			m.put("antennas", new LinkedHashMap<String, Object>(Map.of("antenna", antennas)));
			m.putAll(ReaderUtil.toXML(d.getReader()));
			m.put("problems", new LinkedHashMap<String, Object>(Map.of("problem", d.validate())));
		}
		return single("device", m);
	}
	
	/**
	 * {"networkDevice": {type, version, code, network settings}}.
	 */
	public static Map<String, Object> toXML(NetworkDevice nd)
	{
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("type", String.valueOf(nd.getType()));
		m.put("version", String.valueOf(nd.getVersion()));
		m.put("code", String.valueOf(nd.getCode()));
		m.putAll(nd.getNetwork().toXMap());
		return single("networkDevice", m);
	}
	
	/**
	 * {"device": {id, valid, problem...}}.
	 */
	public static Map<String, Object> toXML(Device d, List<String> problems)
	{
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("id", d.getID());
		m.put("valid", Boolean.toString(problems.isEmpty()));
		m.put("problem", problems);
		return single("device", m);
	}
	
	private static Map<String, Object> single(String name, Object content)
	{
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put(name, content);
		return map;
	}
	
	/**
	 * Replaces the items of the inventory, in their order, by the located ones.
	 */
	public static void updateInventory(Inventory inv, List<LocatedTagData> items)
	{
		Iterator<LocatedTagData> it = items.iterator();
		for (Map.Entry<String, TagData> e : inv.getItems().entrySet()) e.setValue(it.next());
	}
	
	/**
	 * [{"id", "address", "started", "readMode"}] of every device.
	 */
	public static String toJSONMinDevices()
	{
		StringBuilder sb = new StringBuilder("[");
		for (Device d : getAllDevices())
		{
			if (sb.length() > 1) sb.append(',');
			sb.append("{\"id\":").append(JSONUtil.quote(d.getID())).append(",\"address\":").append(JSONUtil.quote(d.getReader().getAddress()))
				.append(",\"started\":").append(d.isStarted()).append(",\"readMode\":").append(JSONUtil.quote(String.valueOf(d.getActiveReadMode()))).append('}');
		}
		return sb.append(']').toString();
	}
	
	public static byte[] getMac(Device d)
	{
		return d.getMac();
	}
	
	/**
	 * Checks the addresses of the settings and keeps them as the device's network settings.
	 */
	public static void applyNetworkSettings(Device d, DummyNetworkInterface settings) throws Exception
	{
		Map<String, Object> m = settings.toXMap();
		for (String key : new String[] { "ip", "netmask", "gateway", "dns" })
		{
			if (!ObjectHelper.isVoid(m.get(key))) NetworkUtil.addressFromString((String) m.get(key));
		}
		d.getNetworkDevice().getNetwork().fromXMap(m);
		log.info("Device[" + d.getID() + "] network settings: " + d.getNetworkDevice().getNetwork().toXMap());
	}
	
	/**
	 * A started device is reading, its RF on.
	 */
	public static boolean isRFOn(Device d)
	{
		return d.isStarted();
	}
	
	/**
	 * The managed device when there is exactly one.
	 */
	public static Device getTheOnlyDeviceOrFail() throws DeviceException
	{
		Collection<Device> all = getAllDevices();
		if (all.size() != 1) throw new DeviceException("Not exactly one device managed: " + all.size() + " devices");
		return all.iterator().next();
	}
	
	public static void switchReadMode(Device d, RFIDOperationMode mode) throws DeviceException
	{
		((DeviceSetter) d).setActiveReadMode(mode);
	}
	
	/**
	 * Switches to one of the device's modes.
	 */
	public static void switchDeviceMode(Device d, String id) throws DeviceException
	{
		for (DeviceMode m : d.getDeviceModes())
		{
			if (m.getID().equals(id))
			{
				((DeviceSetter) d).setActiveDeviceMode(id);
				return;
			}
		}
		throw new DeviceException("Unknown device mode: " + id);
	}
	
	/**
	 * RUNNING starts the device, STOPPED stops it connected, SHUTDOWN stops it and disconnects its reader.
	 */
	public static void switchRunningStatus(Device d, DeviceMonitor.RunningStatus.RunStatus rs) throws DeviceException
	{
		if (rs == DeviceMonitor.RunningStatus.RunStatus.RUNNING) d.start();
		else if (rs == DeviceMonitor.RunningStatus.RunStatus.SHUTDOWN) d.shutdown(true);
		else if (rs == DeviceMonitor.RunningStatus.RunStatus.STOPPED)
		{
			d.shutdown(false);
			if (!d.getReader().isConnected()) d.connect();
		}
	}
}
