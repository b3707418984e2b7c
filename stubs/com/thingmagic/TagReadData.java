// Stand-in for the ThingMagic Mercury API (RFID module, not served by any registry): one tag read by the simulated module.
package com.thingmagic;

public class TagReadData {
	private final TagData tag;
	private final int antenna;
	private final int rssi;
	private final int readCount;
	private final int frequency;
	private final long time;
	private final byte[] tid;

	TagReadData(TagData tag, int antenna, int rssi, int readCount, int frequency, long time, byte[] tid) {
		this.tag = tag;
		this.antenna = antenna;
		this.rssi = rssi;
		this.readCount = readCount;
		this.frequency = frequency;
		this.time = time;
		this.tid = tid;
	}

	public TagData getTag() {
		return tag;
	}

	public int getAntenna() {
		return antenna;
	}

	public int getRssi() {
		return rssi;
	}

	public int getReadCount() {
		return readCount;
	}

	/** The frequency (kHz) read on: the first of the module's hop table. */
	public int getFrequency() {
		return frequency;
	}

	/** The simulated module measures no phase: 0. */
	public int getPhase() {
		return 0;
	}

	public long getTime() {
		return time;
	}

	/** The TID memory, or null if the tag has none in the settings. */
	public byte[] getTIDMemData() {
		return tid;
	}
}
