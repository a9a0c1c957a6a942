/*
 * Bounds a request body at a byte limit and counts what it reads: each read returns at most
 * remaining bytes and -1 once none remain, and an early end of the underlying stream either throws
 * or just ends the body, as prematureEndIsError chooses.
 */
package com.dalsaza.airstream.httpserver;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A request body: reads at most remaining bytes from the connection and counts what it read.
 */
public class CountingInputStream extends FilterInputStream {
	protected long remaining;
	protected long bytesRead;
	private final boolean prematureEndIsError;

	public CountingInputStream(InputStream in, long limit, boolean prematureEndIsError) {
		super(in);
		this.remaining = limit;
		this.prematureEndIsError = prematureEndIsError;
	}

	@Override
	public int read() throws IOException {
		if (remaining <= 0) {
			return -1;
		}
		int b = in.read();
		counted(b == -1 ? -1 : 1);
		return b;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (remaining <= 0) {
			return -1;
		}
		// With 10 bytes remaining, a 4096-byte read asks the connection for only 10; the cast
		// can't overflow, since the minimum is at most len.
		return counted(in.read(b, off, (int) Math.min(len, remaining)));
	}

	@Override
	public int available() throws IOException {
		return (int) Math.min(in.available(), Math.max(remaining, 0));
	}

	private int counted(int n) throws IOException {
		if (n == -1) {
			if (prematureEndIsError) {
				throw new IOException("unexpected end of stream");
			}
			remaining = 0;
			return -1;
		}
		remaining -= n;
		bytesRead += n;
		return n;
	}
}
