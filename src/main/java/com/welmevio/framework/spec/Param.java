package com.welmevio.framework.spec;

/**
 * A parameter of a device, of its reader or of its MCU (the enums DeviceParam, ReaderParam and
 * MCUParam), looked up by its name.
 */
public interface Param
{
}
