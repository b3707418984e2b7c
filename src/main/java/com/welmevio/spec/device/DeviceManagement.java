package com.welmevio.spec.device;

import java.util.Collection;
import java.util.Iterator;

/**
 * The managed devices.
 */
public interface DeviceManagement
{
	/**
	 * The device of the ID, or null.
	 */
	Device getDeviceForID(String id);
	
	Iterator<String> getDevicesIDs();
	
	Collection<Device> getDevices();
	
	void addDevice(Device d);
}
