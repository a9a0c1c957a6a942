package com.dalsaza.airstream.httpserver;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The answer to one request: status line, headers and body, written to the connection.
 */
public final class HttpResponse2 {
	private final OutputStream out;
	private final HttpHeaders headers = new HttpHeaders();
	private boolean headOnly;

	public HttpResponse2(MediaHttpServer server, OutputStream out) {
		this.out = out;
	}

	public final HttpHeaders getHeaders() {
		return headers;
	}

	public final OutputStream getOutputStream() {
		return out;
	}

	/** A HEAD request gets the headers alone. */
	public final void setHeadOnly(boolean headOnly) {
		this.headOnly = headOnly;
	}

	/** Writes the status line and headers; a body must be announced by its length or as chunked. */
	public final void sendStatus(int status) throws IOException {
		if (status >= 200 && status != 204 && status != 304 && !headers.hasHeader("Content-Length")
				&& !headers.hasHeader("Transfer-Encoding")) {
			headers.setHeader("Content-Length", "0");
		}
		if (!headers.hasHeader("Date")) {
			headers.setHeader("Date", MediaHttpServer.formatHttpDate(System.currentTimeMillis()));
		}
		out.write(("HTTP/1.1 " + status + " " + MediaHttpServer.statusTexts[status] + "\r\n").getBytes("ISO8859_1"));
		headers.writeTo(out);
		out.flush();
	}

	public final void sendText(int status, String text, boolean isJson) throws IOException {
		byte[] content = text.getBytes("UTF-8");
		headers.setHeader("Content-Type", isJson ? "application/json" : "text/html; charset=utf-8");
		headers.setHeader("Content-Length", String.valueOf(content.length));
		sendStatus(status);
		if (!headOnly) {
			out.write(content);
		}
		out.flush();
	}

	public final void sendError(int status, String message) throws IOException {
		sendText(status, "<html><head><title>" + status + " " + MediaHttpServer.statusTexts[status]
				+ "</title></head><body><h1>" + MediaHttpServer.statusTexts[status] + "</h1><p>"
				+ MediaHttpServer.escapeHtml(String.valueOf(message)) + "</p></body></html>", false);
	}

	public final void sendFailure(int status) throws IOException {
		sendError(status, MediaHttpServer.statusTexts[status]);
	}

	/**
	 * Answers a result code as JSON with its message; a code that is an HTTP status is also the
	 * response's status. Errors writing it are only printed.
	 */
	public final void sendCode(int code) {
		JsonObject json = new JsonObject();
		json.addProperty("errorCode", code);
		json.addProperty("message", (String) MediaHttpServer.errorMessages.get(code));
		try {
			sendText(code >= 200 && code < 600 ? code : 200, json.toString(), true);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Sends the headers of a file, 206 with its Content-Range when a range is asked for. */
	public final void sendFile(int status, long length, long lastModified, String etag, String contentType,
			long[] range) throws IOException {
		headers.setHeader("Content-Type", contentType);
		headers.setHeader("Last-Modified", MediaHttpServer.formatHttpDate(lastModified));
		headers.setHeader("ETag", etag);
		headers.setHeader("Accept-Ranges", "bytes");
		if (range != null) {
			status = 206;
			headers.setHeader("Content-Range", "bytes " + range[0] + "-" + range[1] + "/" + length);
			length = range[1] - range[0] + 1;
		}
		headers.setHeader("Content-Length", String.valueOf(length));
		sendStatus(status);
	}

	/** Sends the file's bytes, or those of the range. */
	public final void sendStream(InputStream in, long length, long[] range) throws IOException {
		if (headOnly) {
			return;
		}
		if (range != null) {
			for (long skip = range[0]; skip > 0;) {
				long skipped = in.skip(skip);
				if (skipped <= 0) {
					throw new IOException("unexpected end of stream");
				}
				skip -= skipped;
			}
			length = range[1] - range[0] + 1;
		}
		MediaHttpServer.copyStream(in, out, length);
	}
}
