/*
 * Decodes an HTTP chunked body: before each chunk, reads its size line from the wrapped stream and
 * lets CountingInputStream read that many bytes, tracking what is left in remaining. Both read
 * methods fetch a new header only when remaining is zero or less. A zero-size chunk ends the body,
 * and its trailer headers go to the listener if one was given.
 */
package com.dalsaza.airstream.httpserver;

import java.io.IOException;
import java.io.InputStream;

/**
 * Simple chunked transfer decoder.
 * <p>
 * Chunk extensions are ignored; trailing headers are handed to the listener.
 */
public final class ChunkedInputStream extends CountingInputStream {
	private HttpHeaders listener;
	private boolean started;

	public ChunkedInputStream(InputStream in, HttpHeaders listener) {
		super(in, 0L, true);
		this.listener = listener;
	}

	@Override
	public final int read() throws IOException {
		if (this.remaining <= 0L && readChunkHeader() < 0L) {
			return -1;
		}
		return super.read();
	}

	@Override
	public final int read(byte[] b, int offset, int length) throws IOException {
		if (this.remaining <= 0L && readChunkHeader() < 0L) {
			return -1;
		}
		return super.read(b, offset, length);
	}

	private long readChunkHeader() throws IOException {
		if (this.remaining == 0L) {
			// Each chunk after the first ends with CRLF, so an empty line must come before the
			// next size line.
			if (this.started) {
				String line = MediaHttpServer.readLine(this.in);
				if (line.length() > 0) {
					throw new IOException("chunk data must end with CRLF");
				}
			} else// first
			{
				this.started = true;
			}
			String line = MediaHttpServer.readLine(in);
			this.remaining = parseChunkSize(line);

			if (this.remaining == 0L) {
				// -1 marks the end, so later reads return -1 without touching the stream.
				this.remaining = -1L;
				HttpHeaders trailers = MediaHttpServer.readHeaders(this.in);
				if (this.listener != null) {
					this.listener.onTrailers(trailers);
				}
			}
		}
		return this.remaining;
	}

	private static long parseChunkSize(String line) {
		// From ';' on is an extension and is dropped, so "1a;x=y" becomes "1a", which is then
		// parsed with radix 16.
		int index = line.indexOf(';');

		if (index >= 0) // ignore extension
		{
			line = line.substring(0, index);
		}
		try {
			return MediaHttpServer.parseNumber(line, 16);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("invalid chunk size line: \"" + line + "\"");
		}
	}
}
