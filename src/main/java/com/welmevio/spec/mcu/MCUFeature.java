package com.welmevio.spec.mcu;

import java.util.Map;

/**
 * A line of the MCU board.
 */
public interface MCUFeature
{
	/**
	 * Reads the line (null request) or acts on it as the request map says.
	 */
	Object execute(Map request) throws MCUException;
}
