package com.welmevio.spec.model;

import java.util.Map;

/**
 * A tag read with the location it was resolved to.
 */
public class LocatedTagData extends TagData
{
	private final String location;
	
	public LocatedTagData(TagData t, String location)
	{
		super(t);
		this.location = location;
	}
	
	public String getLocation()
	{
		return location;
	}
	
	@Override
	public Map<String, Object> toXMap()
	{
		Map<String, Object> map = super.toXMap();
		map.put("location", location);
		return map;
	}
}
