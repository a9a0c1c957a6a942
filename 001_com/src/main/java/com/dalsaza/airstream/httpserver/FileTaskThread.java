package com.dalsaza.airstream.httpserver;

import java.io.File;

/**
 * Deletes folder contents on its own thread, so start() returns without waiting for the deletion.
 */
final class FileTaskThread extends Thread {
	private final File files[];

	FileTaskThread(File[] files) {
		this.files = files;
	}

	@Override
	public final void run() {
		MediaHttpServer.deleteFolderContents(files);
	}

}
