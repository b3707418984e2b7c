/*
 * Snapshots a device's settings so they can be stored as XML and later put back. The Device
 * constructor captures the agent version, the MAC as formatted text, the product code, read mode,
 * active device mode, each antenna's XMap and the PARAMS values as text. fromXMap loads the same
 * fields from XML, and applyTo pushes them into a device. toXMap and fromXMap must agree on keys
 * and shapes: empty strings stand for a null version, mac or device mode.
 */
package com.welmevio.spec.conf;

import com.welmevio.framework.spec.Param;
import com.welmevio.framework.util.ParamUtil;
import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.DeviceException;
import com.welmevio.spec.device.DeviceParam;
import com.welmevio.spec.device.DeviceSetter;
import com.welmevio.spec.device.RFIDOperationMode;
import com.welmevio.spec.model.Antenna;
import com.welmevio.spec.reader.ReaderParam;
import com.welmevio.util.AdvanNetUtil;
import com.welmevio.util.ReaderUtil;
import com.welmevio.util.net.NetworkUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.ihg.util.ObjectHelper;
import net.ihg.util.SoftwareVersion;
import net.ihg.util.xmap.XMLMarshallable;
import net.ihg.util.xmap.XMapUtil;

/**
 * The configuration of a device, stored by its MAC address: the agent's version, the device's
 * product code, read mode, device mode, antennas and parameters. Its XMap names its class, so that
 * an imported one is made again from the XML.
 */
public class DeviceConfig implements XMLMarshallable {

	/**
	 * The parameters captured and restored; their toString names become keys of params and are
	 * resolved back against DeviceParam and ReaderParam in applyTo.
	 */
	private static final Param[] PARAMS = { DeviceParam.NAME, DeviceParam.READ_TIMEOUT, DeviceParam.HOLD_TIME, ReaderParam.RF_READ_POWER,
			ReaderParam.RF_WRITE_POWER, ReaderParam.REGION, ReaderParam.GEN2_SESSION };

	private SoftwareVersion version;

	/**
	 * Held as formatted text; getMac turns it back into bytes.
	 */
	private String mac;

	private String code;

	private String readMode;

	private String deviceMode;

	private List<Map> antennas = new ArrayList<Map>();

	private final Map<String, Object> params = new LinkedHashMap<String, Object>();

	public DeviceConfig() {
	}

	public DeviceConfig(Device d) throws DeviceException {
		version = AdvanNetUtil.getStatus().getVersion();
		mac = d.getMac() == null ? null : NetworkUtil.toFormattedString(d.getMac(), false);
		code = String.valueOf(d.getSpec());
		readMode = d.getActiveReadMode().name();
		deviceMode = d.getActiveDeviceMode();
		for (Antenna a : d.getAntennas()) antennas.add(a.toXMap());
		// Each value is stored as text, so a null value becomes "null".
		for (Param p : PARAMS) params.put(p.toString(), String.valueOf(d.getParameter(p)));
	}

	public SoftwareVersion getVersion() {
		return version;
	}

	public byte[] getMac() {
		// Null when no MAC was captured.
		return mac == null ? null : NetworkUtil.macFromFormattedString(mac);
	}

	public String getCode() {
		return code;
	}

	/**
	 * Sets the device as the configuration says.
	 */
	public void applyTo(Device d) throws DeviceException {
		// The device must also be a DeviceSetter, or this cast throws.
		DeviceSetter ds = (DeviceSetter) d;
		ds.setActiveReadMode(RFIDOperationMode.valueOf(readMode));
		// A null device mode leaves the device's current mode unchanged.
		if (deviceMode != null) ds.setActiveDeviceMode(deviceMode);
		// Antennas are replaced, not merged: cleared first, then each rebuilt from its stored XMap
		// over a fresh antenna made with zeros.
		ds.clearAntennas();
		for (Map m : antennas) {
			Antenna a = ReaderUtil.createAntenna(d.getReader(), 0, 0, 0, 0);
			a.fromXMap(m);
			ds.addAntenna(a);
		}
		for (Map.Entry<String, Object> e : params.entrySet()) {
			// Parameters go last, in stored order, with the values as stored, which after a round
			// trip through XML are text.
			d.setParameter(ParamUtil.getParamForId(new Class[] { DeviceParam.class, ReaderParam.class }, e.getKey()), e.getValue());
		}
	}

	public String getXMLName() {
		return "device";
	}

	public Map<String, Object> toXMap() {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("class", getClass().getName());
		// Empty strings stand in for null and are turned back by the isVoid checks in fromXMap.
		map.put("version", version == null ? "" : version.toString());
		map.put("mac", mac == null ? "" : mac);
		map.put("code", code);
		map.put("readMode", readMode);
		map.put("deviceMode", deviceMode == null ? "" : deviceMode);
		// Antennas nest as antennas/antenna, the shape getMultipleChild reads back in fromXMap.
		map.put("antennas", new LinkedHashMap<String, Object>(Map.of("antenna", new ArrayList<Object>(antennas))));
		map.put("params", new LinkedHashMap<String, Object>(params));
		return map;
	}

	public void fromXMap(Map<String, Object> map) {
		version = ObjectHelper.isVoid(map.get("version")) ? null : new SoftwareVersion((String) map.get("version"));
		mac = ObjectHelper.isVoid(map.get("mac")) ? null : (String) map.get("mac");
		code = (String) map.get("code");
		readMode = (String) map.get("readMode");
		deviceMode = ObjectHelper.isVoid(map.get("deviceMode")) ? null : (String) map.get("deviceMode");
		antennas = XMapUtil.getMultipleChild(map, "antennas", "antenna");
		// Cleared first so a reload keeps no parameter missing from the new map; a missing or
		// non-map "params" leaves it empty.
		params.clear();
		if (map.get("params") instanceof Map) params.putAll((Map<String, Object>) map.get("params"));
	}
}
