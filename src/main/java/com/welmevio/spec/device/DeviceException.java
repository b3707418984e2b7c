/*
 * A checked exception for device failures, with an optional cause.
 */
package com.welmevio.spec.device;

public class DeviceException extends Exception
{
	public DeviceException(String message)
	{
		super(message);
	}
	
	public DeviceException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
