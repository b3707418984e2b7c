package com.welmevio.spec.device.discovery;

import com.welmevio.spec.device.DeviceException;

/**
 * No device can be reached at an address.
 */
public class DeviceConnectException extends DeviceException
{
	public DeviceConnectException(String message)
	{
		super(message);
	}
}
