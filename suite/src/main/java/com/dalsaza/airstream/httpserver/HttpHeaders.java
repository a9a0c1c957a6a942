package com.dalsaza.airstream.httpserver;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * HTTP headers in the order they were added; names are matched ignoring case.
 */
public final class HttpHeaders {
	private final Map<String, Header> headers = new LinkedHashMap<String, Header>();

	private static String key(String name) {
		return name.toLowerCase(Locale.US);
	}

	public final String getHeader(String name) {
		Header header = headers.get(key(name));
		return header == null ? null : header.getValue();
	}

	public final boolean hasHeader(String name) {
		return headers.containsKey(key(name));
	}

	public final void setHeader(String name, String value) {
		putHeader(name, value);
	}

	/** Sets the header and returns the one it replaces, or null. */
	public final Header putHeader(String name, String value) {
		return headers.put(key(name), new Header(name, value));
	}

	public final void removeHeader(String name) {
		headers.remove(key(name));
	}

	/** The header's date, or null when it is missing or not a valid HTTP date. */
	public final Date getDateHeader(String name) {
		String value = getHeader(name);
		try {
			return value == null ? null : MediaHttpServer.parseHttpDate(value);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/** Writes each header line, then the empty line that ends them. */
	public final void writeTo(OutputStream out) throws IOException {
		StringBuilder lines = new StringBuilder();
		for (Header header : headers.values()) {
			lines.append(header.getName()).append(": ").append(header.getValue()).append("\r\n");
		}
		out.write(lines.append("\r\n").toString().getBytes("ISO8859_1"));
	}

	/** Takes the trailer headers that end a chunked body. */
	public final void onTrailers(HttpHeaders trailers) {
		headers.putAll(trailers.headers);
	}
}
