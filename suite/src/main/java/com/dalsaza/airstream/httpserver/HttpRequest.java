package com.dalsaza.airstream.httpserver;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * One request read from a connection: request line, headers, query parameters and body.
 */
public final class HttpRequest {
	private final MediaHttpServer server;
	private final String method;
	private final String uri;
	private final String version;
	private final HttpHeaders headers;
	private String path;
	/** The URI's query parameters, decoded. */
	public final Map<String, String> params = new HashMap<String, String>();
	/** Where serveRequest finds the AuthToken: the query parameters. */
	public final Map<String, Object> attributes;
	/** Bounded by Content-Length, or chunked. */
	public final CountingInputStream body;

	public HttpRequest(MediaHttpServer server, InputStream in) throws IOException {
		this.server = server;
		String line = MediaHttpServer.readLine(in);
		String[] tokens = line.split(" ");
		if (tokens.length < 2 || tokens.length > 3) {
			throw new IOException("invalid request line: \"" + line + "\"");
		}
		method = tokens[0];
		uri = tokens[1];
		version = tokens.length == 3 ? tokens[2] : "HTTP/0.9";
		headers = MediaHttpServer.readHeaders(in);

		int query = uri.indexOf('?');
		String rawPath = query < 0 ? uri : uri.substring(0, query);
		// "+" is a plain character in a path, unlike in the query
		path = MediaHttpServer.collapseSlashes(UrlDecoder.decode(rawPath.replace("+", "%2B")), '/');
		if (query >= 0) {
			for (String pair : MediaHttpServer.splitTrimmed(uri.substring(query + 1), '&')) {
				int equals = pair.indexOf('=');
				params.put(UrlDecoder.decode(equals < 0 ? pair : pair.substring(0, equals)),
						equals < 0 ? "" : UrlDecoder.decode(pair.substring(equals + 1)));
			}
		}
		attributes = new HashMap<String, Object>(params);

		if ("chunked".equalsIgnoreCase(headers.getHeader("Transfer-Encoding"))) {
			body = new ChunkedInputStream(in, headers);
		} else {
			String length = headers.getHeader("Content-Length");
			try {
				body = new CountingInputStream(in, length == null ? 0L : MediaHttpServer.parseNumber(length, 10), true);
			} catch (NumberFormatException e) {
				throw new IOException("invalid Content-Length: " + length);
			}
		}
	}

	public final String getMethod() {
		return method;
	}

	/** The URI as sent, query included. */
	public final String getUri() {
		return uri;
	}

	/** The decoded path, without the query. */
	public final String getPath() {
		return path;
	}

	public final void setPath(String path) {
		this.path = path;
	}

	public final String getVersion() {
		return version;
	}

	public final HttpHeaders getHeaders() {
		return headers;
	}

	public final InputStream getBodyStream() {
		return body;
	}

	/** The first and last byte of the Range header for a body of the given length, or null. */
	public final long[] getRanges(long length) {
		String range = headers.getHeader("Range");
		return range == null || !range.startsWith("bytes=") ? null : MediaHttpServer.parseRanges(range.substring(6), length);
	}

	/** The router of the requested host, or the default one. */
	public final RequestRouter getRouter() {
		String host = headers.getHeader("Host");
		RequestRouter router = host == null ? null : server.getHandler(host.replaceFirst(":\\d+$", ""));
		return router != null ? router : server.getHandler(null);
	}

	/** Reads what is left of the body, so the next request on the connection can be read. */
	public final void close() throws IOException {
		byte[] buffer = new byte[4096];
		while (body.read(buffer) != -1) {
		}
	}
}
