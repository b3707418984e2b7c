// Stand-in for the ThingMagic Mercury API (RFID module, not served by any registry): a tag's EPC; as a filter it selects the tag with that EPC.
package com.thingmagic;

import java.util.Arrays;
import java.util.HexFormat;

public class TagData implements TagFilter {
	private final byte[] epc;

	public TagData(byte[] epc) {
		this.epc = epc.clone();
	}

	/** From the EPC in hex. */
	public TagData(String hexEpc) {
		this(HexFormat.of().parseHex(hexEpc.trim()));
	}

	public byte[] epcBytes() {
		return epc.clone();
	}

	public boolean matches(TagData t) {
		return Arrays.equals(epc, t.epc);
	}
}
