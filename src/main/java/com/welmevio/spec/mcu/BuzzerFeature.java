package com.welmevio.spec.mcu;

/**
 * A buzzer: request "duration" (ms).
 */
public interface BuzzerFeature extends MCUFeature
{
}
