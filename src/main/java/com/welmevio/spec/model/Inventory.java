package com.welmevio.spec.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.ihg.util.xmap.XMLMarshallable;

/**
 * The tags a device has read, by key: the EPC, or without noClones the EPC and antenna.
 */
public class Inventory implements XMLMarshallable
{
	private final String deviceId;
	
	private final long timestamp = System.currentTimeMillis();
	
	private final Map<String, TagData> items = new LinkedHashMap<String, TagData>();
	
	/**
	 * Holds copies of the tags; with noClones the reads of a tag by several antennas are one item.
	 */
	public Inventory(String deviceId, Collection<? extends TagData> tags, boolean noClones)
	{
		this.deviceId = deviceId;
		
		for (TagData t : tags)
		{
			String key = noClones ? t.getEPC() : t.getAntennaKey();
			TagData item = items.get(key);
			
			if (item == null) items.put(key, new TagData(t));
			else item.merge(t);
		}
	}
	
	public Map<String, TagData> getItems()
	{
		return items;
	}
	
	public String getDeviceId()
	{
		return deviceId;
	}
	
	public String getXMLName()
	{
		return "inventory";
	}
	
	public Map<String, Object> toXMap()
	{
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("deviceId", deviceId);
		map.put("timestamp", Long.toString(timestamp));
		
		List<Object> tags = new ArrayList<Object>();
		for (TagData t : items.values()) tags.add(t.toXMap());
		map.put("tag", tags);
		return map;
	}
	
	public void fromXMap(Map<String, Object> map)
	{
	}
}
