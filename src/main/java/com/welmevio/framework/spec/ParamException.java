/*
 * Checked exception for parameter failures, always built with both a message and a cause.
 */
package com.welmevio.framework.spec;

public class ParamException extends Exception
{
	public ParamException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
