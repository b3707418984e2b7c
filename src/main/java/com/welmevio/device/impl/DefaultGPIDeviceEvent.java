/*
 * Mutable holder for a change on a GPI line of a device. The setters fill the event type, the
 * device and agent IDs, the line number, the edge direction and the time, and toString renders
 * them in one line.
 */
package com.welmevio.device.impl;

import com.welmevio.spec.event.DeviceEvent;

/**
 * A change of a GPI line of a device.
 */
public class DefaultGPIDeviceEvent implements DeviceEvent
{
	private EventType type;
	
	private String deviceId;
	
	private String advanNetId;
	
	private int line;
	
	private boolean lowToHigh;
	
	private long timeStamp;
	
	public EventType getType()
	{
		return type;
	}
	
	public void setType(EventType type)
	{
		this.type = type;
	}
	
	public String getDeviceId()
	{
		return deviceId;
	}
	
	public void setDeviceId(String deviceId)
	{
		this.deviceId = deviceId;
	}
	
	public void setAdvanNetId(String advanNetId)
	{
		this.advanNetId = advanNetId;
	}
	
	public void setLine(int line)
	{
		this.line = line;
	}
	
	public void setLowToHigh(boolean lowToHigh)
	{
		this.lowToHigh = lowToHigh;
	}
	
	public void setTimeStamp(long timeStamp)
	{
		this.timeStamp = timeStamp;
	}
	
	@Override
	public String toString()
	{
		return "Device[" + deviceId + "] " + type + "[" + line + "] " + (lowToHigh ? "low to high" : "high to low") + " at " + timeStamp + " (AdvanNet " + advanNetId + ")";
	}
}
