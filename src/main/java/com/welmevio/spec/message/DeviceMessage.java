package com.welmevio.spec.message;

/**
 * A message about one device.
 */
public interface DeviceMessage
{
	void setDeviceId(String id);
}
