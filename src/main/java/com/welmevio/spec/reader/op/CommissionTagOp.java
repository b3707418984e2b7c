/*
 * Carries the EPC to write into a tag, moved to and from an XMap whose "class" entry names this
 * class.
 */
package com.welmevio.spec.reader.op;

import com.welmevio.spec.op.Op;

import java.util.LinkedHashMap;
import java.util.Map;

import net.ihg.util.xmap.XMLMarshallable;

/**
 * Writes a new EPC (hex, XMap "epc") into a tag.
 */
public class CommissionTagOp implements Op, XMLMarshallable
{
	private String epc;
	
	public String getEpc()
	{
		return epc;
	}
	
	public String getXMLName()
	{
		return "op";
	}
	
	public Map<String, Object> toXMap()
	{
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("class", getClass().getName());
		map.put("epc", epc);
		return map;
	}
	
	public void fromXMap(Map<String, Object> map)
	{
		// A missing "epc" entry leaves epc null, and a value that is not a String throws
		// ClassCastException.
		epc = (String) map.get("epc");
	}
}
