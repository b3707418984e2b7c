// Stand-in for the ThingMagic Mercury API (RFID module, not served by any registry): a simulated module at
// "tmr://<host>". Its tags come from the setting "thingmagic.sim.<host>.tags", else "thingmagic.sim.tags"
// ("<EPC hex>[:<antenna>[:<rssi dBm>[:<TID hex>]]]", comma-separated), its antenna ports from
// "...antennas". It keeps its parameters and answers paramGet, records the raw commands and acts on
// them, writes EPCs into its tags, and reads continuously on a thread of its own. One module per
// URI, so what is written into its tags outlives reconnections.
package com.thingmagic;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import net.ihg.util.ConfigurationHelper;
import net.ihg.util.StringUtil;

public class Reader {
	private static final Map<String, Reader> modules = new HashMap<>();

	/** The tags whose RSSI (less the power below the maximum) is under this (dBm) are not read. */
	private static final int SENSITIVITY = -80;

	/** RF test opcodes: 0x98 test setup, 0xC1 set frequency (4 bytes, kHz), 0xC3 CW/PRBS, 0xF8 RX test. */
	private static final Set<Integer> OPCODES = Set.of(0x98, 0xC1, 0xC3, 0xF8);

	private static final Set<String> READ_ONLY = Set.of("/reader/antenna/portList", "/reader/antenna/txRxMap", "/reader/radio/powerMin",
			"/reader/radio/powerMax", "/reader/region/supportedRegions");

	private final String host;
	private final Map<String, Object> params = new LinkedHashMap<>();
	private final List<Tag> tags = new ArrayList<>();
	private final List<String> rawCommands = new ArrayList<>();
	private final List<ReadListener> readListeners = new CopyOnWriteArrayList<>();
	private final List<ReadExceptionListener> exceptionListeners = new CopyOnWriteArrayList<>();
	private boolean connected;
	private Thread reading;

	private static class Tag {
		byte[] epc;
		int antenna;
		int rssi;
		byte[] tid;
	}

	public static synchronized Reader create(String uri) throws ReaderException {
		if (!uri.startsWith("tmr://")) throw new ReaderException("Unsupported URI: " + uri);
		return modules.computeIfAbsent(uri, u -> new Reader(u.substring("tmr://".length())));
	}

	private Reader(String host) {
		this.host = host;
		int[] ports = StringUtil.toList(setting("antennas", "1,2"), ",").stream().mapToInt(Integer::parseInt).toArray();
		int[][] txRx = new int[ports.length][];
		for (int i = 0; i < ports.length; i++) txRx[i] = new int[] { ports[i], ports[i], ports[i] };
		for (String s : StringUtil.toList(setting("tags", ""), ",")) {
			String[] f = s.split(":");
			Tag t = new Tag();
			t.epc = HexFormat.of().parseHex(f[0]);
			t.antenna = f.length > 1 ? Integer.parseInt(f[1]) : ports[0];
			t.rssi = f.length > 2 ? Integer.parseInt(f[2]) : -50;
			t.tid = f.length > 3 ? HexFormat.of().parseHex(f[3]) : null;
			tags.add(t);
		}
		params.put("/reader/radio/readPower", 3000);
		params.put("/reader/radio/writePower", 3000);
		params.put("/reader/radio/powerMin", 500);
		params.put("/reader/radio/powerMax", 3150);
		params.put("/reader/region/id", "NA");
		params.put("/reader/region/supportedRegions", new String[] { "NA", "EU3", "IN", "JP", "PRC" });
		params.put("/reader/region/hopTable", new int[] { 915250 });
		params.put("/reader/gen2/session", "S0");
		params.put("/reader/gen2/accessPassword", 0);
		params.put("/reader/antenna/portList", ports);
		params.put("/reader/antenna/txRxMap", txRx);
		params.put("/reader/tagop/antenna", ports[0]);
		params.put("/reader/read/asyncOnTime", 250);
	}

	private String setting(String key, String def) {
		ConfigurationHelper ch = ConfigurationHelper.getGlobal();
		return ch.getString("thingmagic.sim." + host + "." + key, ch.getString("thingmagic.sim." + key, def));
	}

	public synchronized void connect() {
		connected = true;
	}

	public void destroy() {
		stopReading();
		synchronized (this) {
			connected = false;
			readListeners.clear();
			exceptionListeners.clear();
		}
	}

	private void checkConnected() throws ReaderException {
		if (!connected) throw new ReaderException("Module at " + host + " not connected");
	}

	public void addReadListener(ReadListener l) {
		readListeners.add(l);
	}

	public void addReadExceptionListener(ReadExceptionListener l) {
		exceptionListeners.add(l);
	}

	public synchronized Object paramGet(String key) throws ReaderException {
		checkConnected();
		if (!params.containsKey(key)) throw new ReaderCodeException(0x105, "Unknown parameter: " + key);
		return params.get(key);
	}

	/** Checks the value as the module does: its type, power range, supported region, Gen2 session. */
	public synchronized void paramSet(String key, Object value) throws ReaderException {
		Object current = paramGet(key);
		if (READ_ONLY.contains(key)) throw new ReaderCodeException(0x105, "Parameter is read only: " + key);
		if (!current.getClass().isInstance(value)) throw new ReaderCodeException(0x105, "Invalid value for " + key + ": " + value);
		if (key.endsWith("Power") && ((Integer) value < (Integer) params.get("/reader/radio/powerMin") || (Integer) value > (Integer) params.get("/reader/radio/powerMax"))) {
			throw new ReaderCodeException(0x105, "Power out of range: " + value);
		}
		if (key.equals("/reader/region/id") && !Arrays.asList((String[]) params.get("/reader/region/supportedRegions")).contains(value)) {
			throw new ReaderCodeException(0x105, "Unsupported region: " + value);
		}
		if (key.equals("/reader/gen2/session") && !((String) value).matches("S[0-3]")) throw new ReaderCodeException(0x105, "Invalid session: " + value);
		params.put(key, value);
	}

	/** Records the command; 0xC1 sets the hop table to its frequency. Answers the opcode and status 0. */
	public synchronized byte[] cmdRaw(int timeout, byte... msg) throws ReaderException {
		checkConnected();
		if (msg == null || msg.length == 0) throw new ReaderCodeException(0x100, "Empty command");
		int opcode = msg[0] & 0xFF;
		if (!OPCODES.contains(opcode)) throw new ReaderCodeException(0x101, "Unimplemented opcode 0x" + Integer.toHexString(opcode).toUpperCase());
		rawCommands.add(HexFormat.of().withUpperCase().formatHex(msg));
		if (opcode == 0xC1 && msg.length >= 5) params.put("/reader/region/hopTable", new int[] { ByteBuffer.wrap(msg, 1, 4).getInt() });
		return new byte[] { msg[0], 0, 0 };
	}

	/** The raw commands received, in hex. */
	public synchronized List<String> getRawCommands() {
		return new ArrayList<>(rawCommands);
	}

	/**
	 * The tags that answer at the read power: each read once per 50 ms of the timeout, with its RSSI
	 * less the power below the maximum.
	 */
	public synchronized TagReadData[] read(long timeout) throws ReaderException {
		checkConnected();
		int loss = ((Integer) params.get("/reader/radio/powerMax") - (Integer) params.get("/reader/radio/readPower")) / 100;
		int frequency = ((int[]) params.get("/reader/region/hopTable"))[0];
		long now = System.currentTimeMillis();
		List<TagReadData> reads = new ArrayList<>();
		for (Tag t : tags) {
			if (t.rssi - loss >= SENSITIVITY) reads.add(new TagReadData(new TagData(t.epc), t.antenna, t.rssi - loss, (int) Math.max(1, timeout / 50), frequency, now, t.tid));
		}
		return reads.toArray(new TagReadData[0]);
	}

	/** Runs the operation on the first tag that the filter (if any) selects; only WriteTag is known. */
	public synchronized Object executeTagOp(TagOp op, TagFilter filter) throws ReaderException {
		checkConnected();
		for (Tag t : tags) {
			if (filter != null && !filter.matches(new TagData(t.epc))) continue;
			if (!(op instanceof Gen2.WriteTag)) throw new ReaderCodeException(0x101, "Unsupported tag operation: " + op.getClass().getSimpleName());
			t.epc = ((Gen2.WriteTag) op).Epc.epcBytes();
			return null;
		}
		throw new ReaderCodeException(0x400, "No tags found");
	}

	public synchronized void startReading() {
		if (reading != null) return;
		reading = new Thread(this::readContinuously, "tmr-" + host);
		reading.setDaemon(true);
		reading.start();
	}

	private void readContinuously() {
		while (!Thread.currentThread().isInterrupted()) {
			int onTime = 250;
			try {
				onTime = (Integer) paramGet("/reader/read/asyncOnTime");
				for (TagReadData t : read(onTime)) {
					for (ReadListener l : readListeners) l.tagRead(this, t);
				}
			} catch (ReaderException e) {
				for (ReadExceptionListener l : exceptionListeners) l.tagReadException(this, e);
			}
			try {
				Thread.sleep(onTime);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	public void stopReading() {
		Thread t;
		synchronized (this) {
			t = reading;
			reading = null;
		}
		if (t == null) return;
		t.interrupt();
		try {
			t.join(1000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
