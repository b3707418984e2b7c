package com.welmevio.spec.event;

/**
 * Something that happened on a device.
 */
public interface DeviceEvent
{
	enum EventType { GPI }
	
	EventType getType();
	
	String getDeviceId();
}
