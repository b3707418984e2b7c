/*
 * Adds the sending AdvanNet instance's ID to a list response; toXMap writes it as the first
 * element, ahead of everything the superclass writes.
 */
package com.welmevio.spec.message;

import com.welmevio.framework.spec.rest.msg.RESTListResponseMessage;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A list answer that names the AdvanNet instance ("advanNetId" element before the items).
 */
public class RESTAdvanNetSupport extends RESTListResponseMessage implements AdvanNetMessage
{
	private String advanNetId;
	
	public RESTAdvanNetSupport(String tagName)
	{
		super(tagName);
	}
	
	public RESTAdvanNetSupport(String tagName, String op, String advanNetId)
	{
		this(tagName);
		setOp(op);
		setAdvanNetId(advanNetId);
	}
	
	public void setAdvanNetId(String id)
	{
		this.advanNetId = id;
	}
	
	@Override
	public Map<String, Object> toXMap()
	{
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		// A null ID is written as "", so the element is always present; it goes in first so it
		// leads the ordered map.
		map.put("advanNetId", advanNetId == null ? "" : advanNetId);
		map.putAll(super.toXMap());
		return map;
	}
}
