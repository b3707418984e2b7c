package com.welmevio.spec.device;

import com.welmevio.framework.spec.Param;

/**
 * NAME: the device's name. READ_TIMEOUT: the time (ms) of a read cycle. HOLD_TIME: the time (ms)
 * a tag stays in the inventory of a continuous read mode after it was last seen.
 */
public enum DeviceParam implements Param
{
	NAME, READ_TIMEOUT, HOLD_TIME
}
