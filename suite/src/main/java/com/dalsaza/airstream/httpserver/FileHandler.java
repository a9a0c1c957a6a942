package com.dalsaza.airstream.httpserver;

import java.io.File;
import java.io.IOException;

/**
 * Serves files from the underlying file system.
 */
public class FileHandler {
	/**
	 * The canonical root to serve files from.
	 */
	protected final File root;
	/**
	 * The trailing-slash-stripped path relative to root being mapped.
	 */
	protected final String path;

	/**
	 * Creates a filesystem mapping.
	 * 
	 * @param root
	 *            the mapped filesystem root directory. May contain relative "."
	 *            and ".." segments.
	 * @param context
	 *            the path to bind to
	 * @throws IOException
	 *             if failed to canonicalize the root
	 */
	public FileHandler(File root, String context) throws IOException {
		// Canonicalizing resolves "." and ".." once, so served paths are compared against a single
		// fixed form of the root.
		this.root = root.getCanonicalFile();
		// For example, a context of "/media/" is stored as "/media".
		this.path = MediaHttpServer.stripTrailingSlashes(context, '/');
	}

	/**
	 * Responds to the request, using the root directory and resource path
	 * specified in the constructor.
	 * 
	 * @param request
	 *            the HTTP request being served
	 * @param reply
	 *            the destination of the reply
	 * @return the result of serving the file
	 * @throws IOException
	 *             on I/O errors
	 */
	public int serve(HttpRequest request, HttpResponse2 reply)
			throws IOException {
		// The result code comes straight from MediaHttpServer.serveFile.
		return MediaHttpServer.serveFile(root, path, request, reply);
	}
}
