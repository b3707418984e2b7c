package com.welmevio.spec.device;

import com.welmevio.spec.code.WelmevioCode;

/**
 * What a device is: its product code.
 */
public class DeviceSpec
{
	private final WelmevioCode code;
	
	public DeviceSpec(WelmevioCode code)
	{
		this.code = code;
	}
	
	public WelmevioCode getCode()
	{
		return code;
	}
	
	@Override
	public String toString()
	{
		return String.valueOf(code);
	}
}
