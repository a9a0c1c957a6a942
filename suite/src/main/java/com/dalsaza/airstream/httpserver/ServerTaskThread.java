/*
 * Calls MediaHttpServer.createFavouriteThumb on its own thread with the path, the last token and
 * true; tokens must not be empty.
 */
package com.dalsaza.airstream.httpserver;

final class ServerTaskThread extends Thread {
	private final String path;
	private final String[] tokens;

	ServerTaskThread(MediaHttpServer httpServer, String path, String[] tokens) {
		this.path = path;
		this.tokens = tokens;
	}

	@Override
	public final void run() {
		 MediaHttpServer.createFavouriteThumb(path, tokens[tokens.length - 1], true);
	}
}
