package com.welmevio.spec.device.discovery;

import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.DeviceManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.ihg.util.InitializableBase;

/**
 * Finds the devices on the network.
 */
public abstract class DeviceDiscoverer extends InitializableBase
{
	/**
	 * The devices that answer on the network.
	 */
	protected abstract Collection<NetworkDevice> discover();
	
	private volatile boolean paused;
	
	/**
	 * Stops discovering: no candidates are found until restart().
	 */
	public void pause()
	{
		paused = true;
	}
	
	public void restart()
	{
		paused = false;
	}
	
	/**
	 * The devices found that are not managed yet.
	 */
	public Iterator<NetworkDevice> discoverCandidates()
	{
		List<NetworkDevice> candidates = new ArrayList<NetworkDevice>();
		if (paused) return candidates.iterator();
		
		Set<String> managed = new HashSet<String>();
		for (Device d : DeviceManager.getGlobal().getManagement().getDevices()) managed.add(d.getNetworkDevice().getNetwork().getAddress());
		
		for (NetworkDevice nd : discover())
		{
			if (!managed.contains(nd.getNetwork().getAddress())) candidates.add(nd);
		}
		return candidates.iterator();
	}
	
	/**
	 * The device found at the address, or null.
	 */
	public NetworkDevice getNetworkDevice(String address)
	{
		for (NetworkDevice nd : discover())
		{
			if (nd.getNetwork().getAddress().equals(address)) return nd;
		}
		return null;
	}
}
