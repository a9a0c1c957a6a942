package com.dalsaza.airstream.httpserver;

import java.io.File;

/**
 * Makes the thumbnails of the listed videos on its own thread, so start() returns without waiting.
 */
final class FileTaskThread extends Thread {
	private final File files[];

	FileTaskThread(File[] files) {
		this.files = files;
	}

	@Override
	public final void run() {
		MediaHttpServer.createThumbnails(files);
	}

}
