// Stand-in for the ThingMagic Mercury API (RFID module, not served by any registry): an error code the module answers.
package com.thingmagic;

public class ReaderCodeException extends ReaderException {
	private final int code;

	public ReaderCodeException(int code) {
		this(code, "Reader error code 0x" + Integer.toHexString(code).toUpperCase());
	}

	public ReaderCodeException(int code, String message) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
