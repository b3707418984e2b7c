/*
 * Gathers the readers of the devices in the global device manager. It describes one reader as a
 * nested map for XML output. It also builds antennas whose power falls back to the reader's read
 * power.
 */
package com.welmevio.util;

import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.DeviceException;
import com.welmevio.spec.device.DeviceManager;
import com.welmevio.spec.model.Antenna;
import com.welmevio.spec.reader.RFIDReader;
import com.welmevio.spec.reader.ReaderParam;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class ReaderUtil
{
	/**
	 * The readers of the managed devices.
	 */
	public static Collection<RFIDReader> getAllReaders()
	{
		Collection<RFIDReader> readers = new ArrayList<RFIDReader>();
		// One reader per managed device, in the order the manager's device collection iterates.
		for (Device d : DeviceManager.getGlobal().getManagement().getDevices()) readers.add(d.getReader());
		return readers;
	}
	
	/**
	 * {"reader": {address, module, connected}}.
	 */
	public static Map<String, Object> toXML(RFIDReader r)
	{
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("address", r.getAddress());
		m.put("module", r.getClass().getSimpleName());
		// Stored as the text "true" or "false" rather than as a Boolean.
		m.put("connected", Boolean.toString(r.isConnected()));
		
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("reader", m);
		return map;
	}
	
	/**
	 * An antenna of the reader; a power of 0 is the reader's read power.
	 */
	public static Antenna createAntenna(RFIDReader reader, int port, int mux1, int mux2, int power) throws DeviceException
	{
		// A power of 0 or below takes RF_READ_POWER from the reader, which is asked only in that
		// case; e.g. power 0 on a reader whose read power is 270 gives an antenna of power 270.
		return new Antenna(port, mux1, mux2, power > 0 ? power : (Integer) reader.getParameter(ReaderParam.RF_READ_POWER));
	}
}
