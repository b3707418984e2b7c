package com.welmevio.spec.device;

/**
 * How a device reads.
 */
public interface RFIDReadMode
{
	RFIDOperationMode getMode();
}
