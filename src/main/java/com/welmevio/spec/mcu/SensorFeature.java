package com.welmevio.spec.mcu;

/**
 * A sensor: reads its value.
 */
public interface SensorFeature extends MCUFeature
{
}
