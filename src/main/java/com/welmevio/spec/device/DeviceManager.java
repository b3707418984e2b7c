/*
 * Keeps one process-wide registry of devices by ID, with a scheduler, a monitor and a discoverer
 * made on first request from the global configuration. getManagement gives the manager itself. The
 * registry methods lock the instance and return copies, so callers can iterate while devices are
 * added.
 */
package com.welmevio.spec.device;

import com.welmevio.spec.device.discovery.DeviceDiscoverer;
import com.welmevio.spec.device.scheduler.DeviceScheduler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.ihg.util.ConfigurationHelper;

/**
 * The managed devices, their discoverer (the setting "device.discoverer" names its class) and
 * their scheduler, one global instance.
 */
public class DeviceManager implements DeviceManagement
{
	private static DeviceManager global;
	
	private final Map<String, Device> devices = new LinkedHashMap<String, Device>();
	
	private final DeviceScheduler scheduler = new DeviceScheduler();
	
	private final DeviceMonitor monitor = new DeviceMonitor();
	
	private DeviceDiscoverer discoverer;
	
	public static synchronized DeviceManager getGlobal()
	{
		// Creation runs under the class lock, so concurrent first calls get the same instance.
		if (global == null) global = new DeviceManager();
		return global;
	}
	
	public DeviceManagement getManagement()
	{
		return this;
	}
	
	public synchronized DeviceDiscoverer getDeviceDiscoverer()
	{
		// Once a discoverer is found it is kept; while the setting yields null, each call looks it
		// up again.
		if (discoverer == null) discoverer = (DeviceDiscoverer) ConfigurationHelper.getGlobal().getObject("device.discoverer");
		return discoverer;
	}
	
	public DeviceScheduler getDeviceScheduler()
	{
		return scheduler;
	}
	
	/**
	 * The scheduler also keeps the devices' runtimes.
	 */
	public DeviceScheduler getDeviceRuntime()
	{
		return scheduler;
	}
	
	public DeviceMonitor getMonitor()
	{
		return monitor;
	}
	
	public synchronized Device getDeviceForID(String id)
	{
		return devices.get(id);
	}
	
	public synchronized Iterator<String> getDevicesIDs()
	{
		// The key set is copied, so the iterator is not affected by later additions.
		return new ArrayList<String>(devices.keySet()).iterator();
	}
	
	public synchronized Collection<Device> getDevices()
	{
		return new ArrayList<Device>(devices.values());
	}
	
	public synchronized void addDevice(Device d)
	{
		// A device whose ID is already present replaces the earlier one and keeps that entry's
		// place in the order.
		devices.put(d.getID(), d);
	}
}
