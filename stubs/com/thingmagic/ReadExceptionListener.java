// Stand-in for the ThingMagic Mercury API (RFID module, not served by any registry): takes the errors met while reading continuously.
package com.thingmagic;

public interface ReadExceptionListener {
	void tagReadException(Reader r, ReaderException re);
}
