/*
 * Models one RFID device built from a reader and an MCU board, reading its name, read timeout and
 * hold time from "device." settings when it is constructed. The reader's callback is routed to
 * whichever read mode is active, so changing activeReadMode redirects incoming tag events. read()
 * pushes a fresh reader read through that same path before taking the inventory. The antennas act
 * as a filter, because read modes drop tags whose port is not among them. Parameters are
 * dispatched by their enum type to the local map, the reader or the MCU.
 */
package com.welmevio.device.impl;

import com.welmevio.framework.spec.Param;
import com.welmevio.framework.util.ParamUtil;
import com.welmevio.reader.impl.DefaultEvent;
import com.welmevio.spec.conf.DeviceMode;
import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.DeviceController;
import com.welmevio.spec.device.DeviceException;
import com.welmevio.spec.device.DeviceParam;
import com.welmevio.spec.device.DeviceSetter;
import com.welmevio.spec.device.DeviceSpec;
import com.welmevio.spec.device.RFIDOperationMode;
import com.welmevio.spec.device.RFIDReadMode;
import com.welmevio.spec.device.calibrator.StrayTagsCalibrator;
import com.welmevio.spec.device.discovery.NetworkDevice;
import com.welmevio.spec.mcu.MCU;
import com.welmevio.spec.mcu.MCUException;
import com.welmevio.spec.mcu.MCUParam;
import com.welmevio.spec.model.Antenna;
import com.welmevio.spec.model.Inventory;
import com.welmevio.spec.op.Op;
import com.welmevio.spec.reader.RFIDDeviceCallback;
import com.welmevio.spec.reader.RFIDReader;
import com.welmevio.spec.reader.ReaderParam;
import com.welmevio.util.ReaderUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import net.ihg.util.ConfigurationHelper;
import net.ihg.util.EnumUtil;
import net.ihg.util.StringUtil;
import net.ihg.util.log.ClassLog;

/**
 * The program's RFID device: a reader module and an MCU board, with its read modes, device modes
 * (setting "device.modes"), antennas, parameters and the StrayTagsRemover calibrator. Settings
 * "device.<id>.name", ".readMode", ".mode"; "device.readTimeout", "device.holdTime".
 */
public class DefaultDevice implements Device, DeviceSetter
{
	private static final ClassLog log = ClassLog.getClassLog("[DEVICE]");
	
	private final String id;
	
	private final DeviceSpec spec;
	
	private final NetworkDevice networkDevice;
	
	private final RFIDReader reader;
	
	private final MCU mcu;
	
	/**
	 * Filled once in the constructor with three modes; getReadMode looks the active mode up here.
	 */
	private final Map<RFIDOperationMode, DefaultReadMode> readModes = new EnumMap<RFIDOperationMode, DefaultReadMode>(RFIDOperationMode.class);
	
	private RFIDOperationMode activeReadMode;
	
	private final List<DeviceMode> deviceModes = new ArrayList<DeviceMode>();
	
	private String activeDeviceMode;
	
	/**
	 * A copy-on-write list lets hasAntenna, called from reader callbacks, iterate without the lock
	 * that the setters hold.
	 */
	private final List<Antenna> antennas = new CopyOnWriteArrayList<Antenna>();
	
	/**
	 * READ_TIMEOUT and HOLD_TIME are stored as Integers, which readTimeout and the read modes cast
	 * back.
	 */
	private final Map<DeviceParam, Object> params = new EnumMap<DeviceParam, Object>(DeviceParam.class);
	
	private final StrayTagsRemover strayTagsRemover = new StrayTagsRemover();
	
	private volatile boolean started;
	
	public DefaultDevice(String id, DeviceSpec spec, NetworkDevice networkDevice, RFIDReader reader, MCU mcu)
	{
		this.id = id;
		this.spec = spec;
		this.networkDevice = networkDevice;
		this.reader = reader;
		this.mcu = mcu;
		
		ConfigurationHelper ch = new ConfigurationHelper("device.");
		// The name defaults to the ID, e.g. ID "d1" with no "device.d1.name" setting is named
		// "d1".
		params.put(DeviceParam.NAME, ch.getString(id + ".name", id));
		params.put(DeviceParam.READ_TIMEOUT, ch.getInt("readTimeout", 200));
		params.put(DeviceParam.HOLD_TIME, ch.getInt("holdTime", 5000));
		
		readModes.put(RFIDOperationMode.SEQUENTIAL, new DefaultReadMode(this, RFIDOperationMode.SEQUENTIAL));
		readModes.put(RFIDOperationMode.AUTONOMOUS, new DefaultReadMode(this, RFIDOperationMode.AUTONOMOUS));
		readModes.put(RFIDOperationMode.EPC_ALARM, new EPCAlarmReadModeSupport(this));
		RFIDOperationMode mode = EnumUtil.getEnumForString(RFIDOperationMode.class, ch.getString(id + ".readMode"));
		// When the lookup of "device.<id>.readMode" gives null, the device falls back to
		// SEQUENTIAL.
		activeReadMode = mode == null ? RFIDOperationMode.SEQUENTIAL : mode;
		
		for (String m : StringUtil.toList(ch.getString("modes"), ",")) deviceModes.add(new DeviceMode(m));
		// Without a "device.<id>.mode" setting, the first listed device mode is active, or null
		// when "device.modes" is empty; e.g. modes "a,b" make "a" active.
		activeDeviceMode = ch.getString(id + ".mode", deviceModes.isEmpty() ? null : deviceModes.get(0).getID());
		
		// The lambda looks the read mode up on each event rather than capturing it, so events
		// follow later setActiveReadMode calls.
		reader.setCallback(e -> getReadMode().callback(e));
	}
	
	public String getID()
	{
		return id;
	}
	
	public DeviceSpec getSpec()
	{
		return spec;
	}
	
	public NetworkDevice getNetworkDevice()
	{
		return networkDevice;
	}
	
	public byte[] getMac()
	{
		return networkDevice.getNetwork().getMacAddress();
	}
	
	public RFIDReader getReader()
	{
		return reader;
	}
	
	public MCU getMCU()
	{
		return mcu;
	}
	
	public boolean isStarted()
	{
		return started;
	}
	
	/**
	 * Connects the reader; a device without antennas gets the reader's ports.
	 */
	public synchronized void connect() throws DeviceException
	{
		reader.connect();
		// Antennas set before connecting are kept; setAntennas(null) asks the now-connected reader
		// for its ports.
		if (antennas.isEmpty()) setAntennas(null);
	}
	
	/**
	 * Connects if needed; a continuous read mode starts the reader reading.
	 */
	public synchronized void start() throws DeviceException
	{
		if (!reader.isConnected()) connect();
		// Sequential mode reads on demand through read(), so only the other modes make the reader
		// read continuously.
		if (RFIDOperationMode.SEQUENTIAL != activeReadMode) reader.startReading();
		started = true;
		log.info("Device[" + id + "] started, read mode " + activeReadMode);
	}
	
	public synchronized void stop()
	{
		started = false;
		reader.stopReading();
		log.info("Device[" + id + "] stopped");
	}
	
	public void stopAsynch()
	{
		// Runs stop on its own thread, so the caller does not wait for the device lock or the
		// reader.
		new Thread(this::stop, "DeviceStop-" + id).start();
	}
	
	public synchronized void shutdown(boolean disconnect)
	{
		stop();
		// stop() runs first, so reading has ended before the reader is disconnected.
		if (disconnect) reader.disconnect();
	}
	
	public List<String> validate()
	{
		// The method runs every check rather than stopping at the first problem; an empty list
		// means none failed.
		List<String> problems = new ArrayList<String>();
		if (!reader.isConnected()) problems.add("Reader not connected");
		if (getAntennas().isEmpty()) problems.add("No antennas");
		if (mcu == null) problems.add("No MCU board");
		if (getMac() == null) problems.add("No MAC address");
		return problems;
	}
	
	public RFIDOperationMode getActiveReadMode()
	{
		return activeReadMode;
	}
	
	/**
	 * Switches the read mode; a started device is started again in the new one.
	 */
	public synchronized void setActiveReadMode(RFIDOperationMode mode) throws DeviceException
	{
		boolean wasStarted = started;
		// The device is stopped and restarted only when it is running, so the reader switches
		// between continuous and on-demand reading. A stopped device just records the mode for its
		// next start.
		if (wasStarted) stop();
		activeReadMode = mode;
		if (wasStarted) start();
	}
	
	public DefaultReadMode getReadMode()
	{
		return readModes.get(activeReadMode);
	}
	
	public Collection<RFIDReadMode> getReadModes()
	{
		return new ArrayList<RFIDReadMode>(readModes.values());
	}
	
	public DefaultReadMode getEffectiveReadMode()
	{
		return getReadMode();
	}
	
	public String getActiveDeviceMode()
	{
		return activeDeviceMode;
	}
	
	public void setActiveDeviceMode(String id)
	{
		this.activeDeviceMode = id;
	}
	
	public Collection<DeviceMode> getDeviceModes()
	{
		return deviceModes;
	}
	
	public List<Antenna> getAntennas()
	{
		// Returns a copy, so callers cannot change the device's antennas through it.
		return new ArrayList<Antenna>(antennas);
	}
	
	boolean hasAntenna(int port)
	{
		for (Antenna a : antennas)
		{
			if (a.getPort() == port) return true;
		}
		return false;
	}
	
	public synchronized void setAntennas(List<Antenna> list) throws DeviceException
	{
		antennas.clear();
		if (list != null)
		{
			antennas.addAll(list);
			return;
		}
		// Without a list, one antenna is created for each port the reader reports, with the three
		// other values at 0.
		for (int port : (int[]) reader.getParameter(ReaderParam.ANTENNA_PORTS)) antennas.add(ReaderUtil.createAntenna(reader, port, 0, 0, 0));
	}
	
	public synchronized void clearAntennas()
	{
		antennas.clear();
	}
	
	public synchronized boolean addAntenna(Antenna antenna) throws DeviceException
	{
		// The antenna is accepted only when its port is one of the reader's ports. A port already
		// present is added again.
		for (int port : (int[]) reader.getParameter(ReaderParam.ANTENNA_PORTS))
		{
			if (port == antenna.getPort()) return antennas.add(antenna);
		}
		return false;
	}
	
	public Inventory read(Set<DeviceController.ReadOptions> options) throws DeviceException
	{
		// FILTER_ONLY skips the hardware read and only takes what the read mode has already
		// collected.
		if (!options.contains(DeviceController.ReadOptions.FILTER_ONLY))
		{
			getReadMode().callback(new DefaultEvent(RFIDDeviceCallback.Event.EventType.TAG_READ, reader.read(readTimeout())));
		}
		return getReadMode().takeInventory(options.contains(DeviceController.ReadOptions.NO_CLONES));
	}
	
	public Inventory readCached()
	{
		return getReadMode().getLastInventory();
	}
	
	public Inventory rawInventory() throws DeviceException
	{
		// Reads straight from the reader, bypassing the read mode's antenna filter, its stray-tag
		// removal and its collected tags.
		return new Inventory(id, reader.read(readTimeout()), false);
	}
	
	private long readTimeout()
	{
		// Unboxes the Integer stored in the constructor or by setParameter.
		return (Integer) params.get(DeviceParam.READ_TIMEOUT);
	}
	
	public Object getCalibrator(String name)
	{
		// Only the name "StrayTagsRemover" is known; any other name gives null.
		return "StrayTagsRemover".equals(name) ? strayTagsRemover : null;
	}
	
	boolean isStray(String epc)
	{
		return strayTagsRemover.epcs.contains(epc);
	}
	
	public Object getParameter(Param p) throws DeviceException
	{
		try
		{
			// Each enum type is checked in turn; a parameter matching none of them falls through
			// to the exception after the try.
			if (p instanceof DeviceParam) return params.get(p);
			if (p instanceof ReaderParam) return reader.getParameter(p);
			if (p instanceof MCUParam) return mcu.getParameter(p);
		}
		catch (MCUException e)
		{
			throw new DeviceException(e.getMessage(), e);
		}
		throw new DeviceException("Unknown parameter: " + p);
	}
	
	public void setParameter(Param p, Object value) throws DeviceException
	{
		try
		{
			// The new value is converted with the current value passed as the second argument. A
			// NumberFormatException from that conversion becomes a DeviceException.
			if (p instanceof DeviceParam) params.put((DeviceParam) p, ParamUtil.toValue(value, params.get(p)));
			else if (p instanceof ReaderParam) reader.setParameter(p, value);
			else if (p instanceof MCUParam) mcu.setParameter(p, value);
			else throw new DeviceException("Unknown parameter: " + p);
		}
		catch (MCUException | NumberFormatException e)
		{
			throw new DeviceException("Invalid value for " + p + ": " + e.getMessage(), e);
		}
	}
	
	public Object executeOp(Op op, Map<Param, Object> params) throws DeviceException
	{
		if (!reader.isConnected()) throw new DeviceException("Device[" + id + "] not connected");
		return reader.executeOp(op, params);
	}
	
	@Override
	public String toString()
	{
		return "Device[" + id + "]";
	}
	
	/**
	 * The stray tags that the read modes leave out of the inventories.
	 */
	public static class StrayTagsRemover implements StrayTagsCalibrator
	{
		/**
		 * setStrayTags replaces the whole set instead of changing it, so isStray can read it
		 * without locking.
		 */
		private volatile Set<String> epcs = new LinkedHashSet<String>();
		
		public Collection<String> getStrayTags()
		{
			return new ArrayList<String>(epcs);
		}
		
		public void setStrayTags(Collection<String> epcs)
		{
			// Copies the given tags, so later changes to the caller's collection don't reach the
			// device.
			this.epcs = new LinkedHashSet<String>(epcs);
		}
	}
}
