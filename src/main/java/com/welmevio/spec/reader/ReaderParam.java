package com.welmevio.spec.reader;

import com.welmevio.framework.spec.Param;

/**
 * OEM_COMMAND: a raw command (bytes) for the module; reads as the last one sent. RF_READ_POWER,
 * RF_WRITE_POWER (cdBm), REGION, FREQUENCY (kHz), GEN2_SESSION, GEN2_ACCESS_PASSWORD (int),
 * GEN2_FILTER (the EPC, in hex, of the tag that tag operations act on), ANTENNA_PORTS (read only).
 */
public enum ReaderParam implements Param
{
	OEM_COMMAND, RF_READ_POWER, RF_WRITE_POWER, REGION, FREQUENCY, GEN2_SESSION, GEN2_ACCESS_PASSWORD, GEN2_FILTER, ANTENNA_PORTS
}
