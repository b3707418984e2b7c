// Stand-in for the ThingMagic Mercury API (RFID module, not served by any registry): the Gen2 protocol's tag data and tag operations.
package com.thingmagic;

public class Gen2 {
	public static class TagData extends com.thingmagic.TagData {
		public TagData(String hexEpc) {
			super(hexEpc);
		}
	}

	/** Writes a new EPC into the tag. */
	public static class WriteTag extends TagOp {
		public final TagData Epc;

		public WriteTag(TagData epc) {
			this.Epc = epc;
		}
	}
}
