// Stand-in for the ThingMagic Mercury API (RFID module, not served by any registry): takes the tags read while reading continuously.
package com.thingmagic;

public interface ReadListener {
	void tagRead(Reader r, TagReadData t);
}
