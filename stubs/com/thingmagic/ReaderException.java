// Stand-in for the ThingMagic Mercury API (RFID module, not served by any registry): an error of the module.
package com.thingmagic;

public class ReaderException extends Exception {
	public ReaderException(String message) {
		super(message);
	}
}
