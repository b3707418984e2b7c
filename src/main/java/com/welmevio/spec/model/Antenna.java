package com.welmevio.spec.model;

import java.util.LinkedHashMap;
import java.util.Map;

import net.ihg.util.ObjectHelper;
import net.ihg.util.xmap.XMLMarshallable;

/**
 * An antenna of a device: reader port, multiplexer ports, read power (cdBm) and the location it
 * covers. XMap: port, mux1, mux2, power, location.
 */
public class Antenna implements XMLMarshallable
{
	private int port;
	
	private int mux1;
	
	private int mux2;
	
	private int power;
	
	private String location = "";
	
	public Antenna(int port, int mux1, int mux2, int power)
	{
		this.port = port;
		this.mux1 = mux1;
		this.mux2 = mux2;
		this.power = power;
	}
	
	public int getPort()
	{
		return port;
	}
	
	/**
	 * The location's name, "" if none is set.
	 */
	public String getLocation()
	{
		return location;
	}
	
	public String getXMLName()
	{
		return "antenna";
	}
	
	public Map<String, Object> toXMap()
	{
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("port", Integer.toString(port));
		map.put("mux1", Integer.toString(mux1));
		map.put("mux2", Integer.toString(mux2));
		map.put("power", Integer.toString(power));
		map.put("location", location);
		return map;
	}
	
	/**
	 * Takes the values the map has.
	 */
	public void fromXMap(Map<String, Object> map)
	{
		port = ObjectHelper.figureOutInteger(map.get("port"), port);
		mux1 = ObjectHelper.figureOutInteger(map.get("mux1"), mux1);
		mux2 = ObjectHelper.figureOutInteger(map.get("mux2"), mux2);
		power = ObjectHelper.figureOutInteger(map.get("power"), power);
		if (map.get("location") instanceof String) location = (String) map.get("location");
	}
}
