package com.welmevio.spec.mcu;

import com.welmevio.framework.spec.Param;

/**
 * FIRMWARE_VERSION (read only), BUZZER_VOLUME and SPEAKER_VOLUME (0-100).
 */
public enum MCUParam implements Param
{
	FIRMWARE_VERSION, BUZZER_VOLUME, SPEAKER_VOLUME
}
