package com.welmevio.spec.device;

import com.welmevio.framework.spec.Param;
import com.welmevio.spec.conf.DeviceMode;
import com.welmevio.spec.device.discovery.NetworkDevice;
import com.welmevio.spec.mcu.MCU;
import com.welmevio.spec.model.Antenna;
import com.welmevio.spec.model.Inventory;
import com.welmevio.spec.op.Op;
import com.welmevio.spec.reader.RFIDReader;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An RFID device: a reader module and an MCU board.
 */
public interface Device
{
	String getID();
	
	DeviceSpec getSpec();
	
	NetworkDevice getNetworkDevice();
	
	/**
	 * The MAC address of its network, or null.
	 */
	byte[] getMac();
	
	RFIDReader getReader();
	
	MCU getMCU();
	
	List<Antenna> getAntennas();
	
	boolean isStarted();
	
	void connect() throws DeviceException;
	
	void start() throws DeviceException;
	
	/**
	 * Stops the device, and disconnects its reader if asked to.
	 */
	void shutdown(boolean disconnect);
	
	/**
	 * What keeps the device from working; empty when it is valid.
	 */
	List<String> validate();
	
	RFIDOperationMode getActiveReadMode();
	
	RFIDReadMode getReadMode();
	
	/**
	 * Its read modes, one for each RFIDOperationMode.
	 */
	Collection<RFIDReadMode> getReadModes();
	
	/**
	 * The read mode in effect: the active one.
	 */
	RFIDReadMode getEffectiveReadMode();
	
	String getActiveDeviceMode();
	
	Collection<DeviceMode> getDeviceModes();
	
	/**
	 * An inventory of its read mode; without FILTER_ONLY a read cycle runs first.
	 */
	Inventory read(Set<DeviceController.ReadOptions> options) throws DeviceException;
	
	/**
	 * The last inventory read, without reading.
	 */
	Inventory readCached();
	
	/**
	 * One read cycle of the reader as it is: no read mode, no calibrators.
	 */
	Inventory rawInventory() throws DeviceException;
	
	Object getCalibrator(String name);
	
	Object getParameter(Param p) throws DeviceException;
	
	void setParameter(Param p, Object value) throws DeviceException;
	
	Object executeOp(Op op, Map<Param, Object> params) throws DeviceException;
}
