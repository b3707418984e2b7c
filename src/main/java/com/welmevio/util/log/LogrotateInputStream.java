package com.welmevio.util.log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a file (e.g. a log that is still written or rotated) as it is when opened: up to the
 * length it had then, so that lines appended while it is sent are left for the next read.
 */
public class LogrotateInputStream extends InputStream {

	private final InputStream in;

	private long remaining;

	public LogrotateInputStream(File f) throws IOException {
		in = new FileInputStream(f);
		remaining = f.length();
	}

	@Override
	public int read() throws IOException {
		if (remaining <= 0) return -1;
		int b = in.read();
		if (b >= 0) remaining--;
		return b;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (remaining <= 0) return -1;
		int n = in.read(b, off, (int) Math.min(len, remaining));
		if (n > 0) remaining -= n;
		return n;
	}

	@Override
	public void close() throws IOException {
		in.close();
	}
}
