/*
 * Builds tag reads through one shared factory instance. The optional TID goes into data layer 0 of
 * the tag as a hex string.
 */
package com.welmevio.spec.model;

import net.ihg.util.HexStringX;

public class WelmevioObjectFactory
{
	private static final WelmevioObjectFactory global = new WelmevioObjectFactory();
	
	public static WelmevioObjectFactory getGlobal()
	{
		return global;
	}
	
	/**
	 * A tag read; the TID (may be null) goes into data layer 0.
	 */
	public TagData createTagData(byte[] epc, long time, int count, int rssi, int frequency, int phase, int port, int mux1, int mux2, byte[] tid, String deviceId)
	{
		TagData t = new TagData(epc, time, count, rssi, frequency, phase, port, mux1, mux2, deviceId);
		// Without a TID no layer is created, so getDataInLayer(0, TID) returns null.
		if (tid != null) t.setDataInLayer(0, TagDataValueId.TID, HexStringX.printHex(tid));
		return t;
	}
}
