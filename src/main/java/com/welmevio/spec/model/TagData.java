package com.welmevio.spec.model;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.ihg.util.HexStringX;
import net.ihg.util.xmap.XMLMarshallable;

/**
 * A tag read: its EPC, the antenna (reader port and multiplexer ports) of its strongest read, the
 * RSSI (dBm) of that read, the reads counted, the frequency (kHz) and phase, first and last time
 * seen, the device that read it, and data layers.
 */
public class TagData implements TagDataSetter, XMLMarshallable
{
	private final byte[] epc;
	
	private long firstSeen;
	
	private long lastSeen;
	
	private int count;
	
	private int rssi;
	
	private final int frequency;
	
	private final int phase;
	
	private int port;
	
	private int mux1;
	
	private int mux2;
	
	private String deviceId;
	
	private final List<Map<TagDataValueId, Object>> layers = new ArrayList<Map<TagDataValueId, Object>>();
	
	public TagData(byte[] epc, long time, int count, int rssi, int frequency, int phase, int port, int mux1, int mux2, String deviceId)
	{
		this.epc = epc;
		this.firstSeen = time;
		this.lastSeen = time;
		this.count = count;
		this.rssi = rssi;
		this.frequency = frequency;
		this.phase = phase;
		this.port = port;
		this.mux1 = mux1;
		this.mux2 = mux2;
		this.deviceId = deviceId;
	}
	
	protected TagData(TagData t)
	{
		this(t.epc, t.firstSeen, t.count, t.rssi, t.frequency, t.phase, t.port, t.mux1, t.mux2, t.deviceId);
		this.lastSeen = t.lastSeen;
		for (Map<TagDataValueId, Object> l : t.layers) layers.add(new EnumMap<TagDataValueId, Object>(l));
	}
	
	/**
	 * The EPC in hex.
	 */
	public String getEPC()
	{
		return HexStringX.printHex(epc);
	}
	
	/**
	 * The tag on the antenna that read it: "<EPC>@<port>.<mux1>.<mux2>".
	 */
	public String getAntennaKey()
	{
		return getEPC() + "@" + port + "." + mux1 + "." + mux2;
	}
	
	public int getPort()
	{
		return port;
	}
	
	public int getMux1()
	{
		return mux1;
	}
	
	public int getMux2()
	{
		return mux2;
	}
	
	public int getRssi()
	{
		return rssi;
	}
	
	public int getCount()
	{
		return count;
	}
	
	public long getFirstSeen()
	{
		return firstSeen;
	}
	
	public long getLastSeen()
	{
		return lastSeen;
	}
	
	public String getDeviceId()
	{
		return deviceId;
	}
	
	public void setDeviceId(String deviceId)
	{
		this.deviceId = deviceId;
	}
	
	/**
	 * Adds the reads of another read of the same tag; the stronger read gives the antenna.
	 */
	public void merge(TagData t)
	{
		count += t.count;
		firstSeen = Math.min(firstSeen, t.firstSeen);
		lastSeen = Math.max(lastSeen, t.lastSeen);
		
		if (t.rssi > rssi)
		{
			rssi = t.rssi;
			port = t.port;
			mux1 = t.mux1;
			mux2 = t.mux2;
		}
		for (int i = 0; i < t.layers.size(); i++)
		{
			for (Map.Entry<TagDataValueId, Object> e : t.layers.get(i).entrySet()) setDataInLayer(i, e.getKey(), e.getValue());
		}
	}
	
	public void setDataInLayer(int layer, TagDataValueId id, Object value)
	{
		while (layers.size() <= layer) layers.add(new EnumMap<TagDataValueId, Object>(TagDataValueId.class));
		layers.get(layer).put(id, value);
	}
	
	/**
	 * The value in the layer, or null.
	 */
	public Object getDataInLayer(int layer, TagDataValueId id)
	{
		return layer < layers.size() ? layers.get(layer).get(id) : null;
	}
	
	public String getXMLName()
	{
		return "tag";
	}
	
	public Map<String, Object> toXMap()
	{
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("epc", getEPC());
		map.put("deviceId", deviceId == null ? "" : deviceId);
		map.put("port", Integer.toString(port));
		map.put("mux1", Integer.toString(mux1));
		map.put("mux2", Integer.toString(mux2));
		map.put("rssi", Integer.toString(rssi));
		map.put("count", Integer.toString(count));
		map.put("frequency", Integer.toString(frequency));
		map.put("phase", Integer.toString(phase));
		map.put("firstSeen", Long.toString(firstSeen));
		map.put("lastSeen", Long.toString(lastSeen));
		
		for (int i = 0; i < layers.size(); i++)
		{
			for (Map.Entry<TagDataValueId, Object> e : layers.get(i).entrySet())
			{
				map.put(e.getKey().name().toLowerCase() + (i == 0 ? "" : Integer.toString(i)), String.valueOf(e.getValue()));
			}
		}
		return map;
	}
	
	public void fromXMap(Map<String, Object> map)
	{
	}
}
