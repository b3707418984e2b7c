package com.welmevio.spec.reader;

import java.util.Iterator;

/**
 * The readers of the managed devices, by IP address.
 */
public interface RFIDReaderManagement
{
	/**
	 * The reader at the address, or null.
	 */
	RFIDReader getReaderForIP(String ip);
	
	Iterator<String> getReadersIPs();
}
