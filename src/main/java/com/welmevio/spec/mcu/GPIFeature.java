package com.welmevio.spec.mcu;

/**
 * A general purpose input: reads 0 or 1.
 */
public interface GPIFeature extends MCUFeature
{
}
