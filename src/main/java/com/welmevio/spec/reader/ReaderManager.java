/*
 * Answers reader lookups by walking the device manager's devices on every call. It keeps no reader
 * list of its own, so the answers follow the devices as they are added or removed.
 */
package com.welmevio.spec.reader;

import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.DeviceManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The readers of the managed devices.
 */
public class ReaderManager implements RFIDReaderManagement
{
	private static final ReaderManager global = new ReaderManager();
	
	public static ReaderManager getGlobal()
	{
		return global;
	}
	
	public RFIDReaderManagement getManagement()
	{
		return this;
	}
	
	public RFIDReader getReaderForIP(String ip)
	{
		for (Device d : DeviceManager.getGlobal().getManagement().getDevices())
		{
			// The first device whose reader address equals ip wins; if none matches, the method
			// returns null.
			if (d.getReader().getAddress().equals(ip)) return d.getReader();
		}
		return null;
	}
	
	public Iterator<String> getReadersIPs()
	{
		List<String> ips = new ArrayList<String>();
		for (Device d : DeviceManager.getGlobal().getManagement().getDevices()) ips.add(d.getReader().getAddress());
		return ips.iterator();
	}
}
