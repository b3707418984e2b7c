package com.welmevio.spec.device;

/**
 * An RFID device: a reader module and an MCU board.
 */
public interface Device {
}
