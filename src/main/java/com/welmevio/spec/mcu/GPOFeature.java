package com.welmevio.spec.mcu;

/**
 * A general purpose output: request "value" 0 or 1.
 */
public interface GPOFeature extends MCUFeature
{
}
