package com.dalsaza.airstream.httpserver;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a body in chunked transfer coding: each write is one chunk, finish writes the last.
 */
public final class ChunkedOutputStream extends OutputStream {
	private final OutputStream out;

	public ChunkedOutputStream(OutputStream out) {
		this.out = out;
	}

	@Override
	public final void write(int b) throws IOException {
		write(new byte[] { (byte) b }, 0, 1);
	}

	@Override
	public final void write(byte[] b, int off, int len) throws IOException {
		if (len > 0) {
			out.write((Integer.toHexString(len) + "\r\n").getBytes("ISO8859_1"));
			out.write(b, off, len);
			out.write(MediaHttpServer.crlf);
		}
	}

	/** Writes the last chunk and the trailer headers, if any. */
	public final void finish(HttpHeaders trailers) throws IOException {
		out.write("0\r\n".getBytes("ISO8859_1"));
		if (trailers == null) {
			out.write(MediaHttpServer.crlf);
		} else {
			trailers.writeTo(out);
		}
	}
}
