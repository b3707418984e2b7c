/*
 * Holds a response body stream and its length. The byte-array constructor wraps the data and takes
 * its length, so 12 bytes give length 12.
 */
package com.welmevio.framework.spec.rest;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * A rendered response: a stream and its length (-1 when unknown).
 */
public class Representation {

	private final InputStream in;

	private final int length;

	public Representation(byte[] data) {
		this(new ByteArrayInputStream(data), data.length);
	}

	public Representation(InputStream in, int length) {
		this.in = in;
		this.length = length;
	}

	public int getLength() {
		return length;
	}

	public InputStream getInputStream() {
		return in;
	}
}
