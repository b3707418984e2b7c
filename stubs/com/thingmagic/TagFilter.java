// Stand-in for the ThingMagic Mercury API (RFID module, not served by any registry): selects the tag a tag operation acts on.
package com.thingmagic;

public interface TagFilter {
	boolean matches(TagData t);
}
