/*
 * A checked exception for failures of MCU board operations.
 */
package com.welmevio.spec.mcu;

public class MCUException extends Exception
{
	public MCUException(String message)
	{
		super(message);
	}
}
