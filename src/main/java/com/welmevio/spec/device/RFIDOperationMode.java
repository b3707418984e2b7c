package com.welmevio.spec.device;

/**
 * SEQUENTIAL: the reader reads when an inventory is asked for. AUTONOMOUS: the reader reads all
 * the time the device is started. EPC_ALARM: as AUTONOMOUS, raising an alarm for each new tag.
 */
public enum RFIDOperationMode
{
	SEQUENTIAL, AUTONOMOUS, EPC_ALARM
}
