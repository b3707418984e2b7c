package com.welmevio.spec.device.scheduler;

import com.welmevio.spec.device.Device;

import java.util.HashMap;
import java.util.Map;

/**
 * The runtimes of the devices, with the actions scheduled on them.
 */
public class DeviceScheduler
{
	private final Map<String, DeviceRuntime> runtimes = new HashMap<String, DeviceRuntime>();
	
	public synchronized DeviceRuntime getRuntimeForDevice(Device d)
	{
		return runtimes.computeIfAbsent(d.getID(), id -> new DeviceRuntime(id));
	}
	
	/**
	 * Cancels the actions scheduled on the device.
	 */
	public synchronized void clearActions(String deviceId)
	{
		DeviceRuntime r = runtimes.get(deviceId);
		if (r != null) r.clear();
	}
}
