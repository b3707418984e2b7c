// Stand-in for the ThingMagic Mercury API (RFID module, not served by any registry): an operation on a tag.
package com.thingmagic;

public abstract class TagOp {
}
