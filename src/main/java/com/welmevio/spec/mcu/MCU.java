package com.welmevio.spec.mcu;

import com.welmevio.framework.spec.Param;

/**
 * The MCU board of a device: its GPI, GPO, buzzer, speaker and sensor lines.
 */
public interface MCU
{
	/**
	 * The feature of the type on the line, or null if the board lacks it.
	 */
	MCUFeature getFeature(Class<? extends MCUFeature> type, int line);
	
	Object getParameter(Param p) throws MCUException;
	
	void setParameter(Param p, Object value) throws MCUException;
}
