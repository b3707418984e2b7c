package com.welmevio.util.impl.net;

import com.welmevio.util.net.NetworkUtil;

import java.util.LinkedHashMap;
import java.util.Map;

import net.ihg.util.ObjectHelper;
import net.ihg.util.xmap.XMLMarshallable;

/**
 * The network settings of a device, kept as they are given (no interface of this machine is
 * changed). XMap: ip, netmask, gateway, dns, mac (hex pairs), dhcp, active.
 */
public class DummyNetworkInterface implements XMLMarshallable
{
	private final Map<String, Object> settings = new LinkedHashMap<String, Object>();
	
	private byte[] mac;
	
	private boolean active;
	
	public String getAddress()
	{
		return (String) settings.get("ip");
	}
	
	/**
	 * The MAC address, or null.
	 */
	public byte[] getMacAddress()
	{
		return mac;
	}
	
	public void setActive(boolean active)
	{
		this.active = active;
	}
	
	public String getXMLName()
	{
		return "network";
	}
	
	public Map<String, Object> toXMap()
	{
		Map<String, Object> map = new LinkedHashMap<String, Object>(settings);
		map.put("mac", mac == null ? "" : NetworkUtil.toFormattedString(mac, false));
		map.put("active", Boolean.toString(active));
		return map;
	}
	
	/**
	 * Takes the settings the map gives (empty ones are left as they are).
	 */
	public void fromXMap(Map<String, Object> map)
	{
		for (String key : new String[] { "ip", "netmask", "gateway", "dns", "dhcp" })
		{
			if (!ObjectHelper.isVoid(map.get(key))) settings.put(key, String.valueOf(map.get(key)).trim());
		}
		if (!ObjectHelper.isVoid(map.get("mac"))) mac = NetworkUtil.macFromFormattedString((String) map.get("mac"));
		if (!ObjectHelper.isVoid(map.get("active"))) active = ObjectHelper.figureOutBoolean(map.get("active"), active);
	}
}
