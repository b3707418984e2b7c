package com.welmevio.spec.mcu;

/**
 * A speaker: request "tone" and "duration" (ms).
 */
public interface SpeakerFeature extends MCUFeature
{
}
