/*
 * Hands control back to the server with default credentials. It sets the shared
 * useDefaultCredentials flag, disposes the main frame if one is showing, then starts the server
 * for the given application.
 */
package com.dalsaza.mediaserver;

/** Thread called to exit Airstream. */
final class ExitThread extends Thread {

	ExitThread(final AirstreamWeb web1) {
		web = web1;
	}

	/** Main application reference. */
	private AirstreamWeb web;

	@Override
	public final void run() {
		AirstreamWeb.useDefaultCredentials = true;
		// The null check lets this run even when the main frame was never created.
		if (web.mainFrame != null && web.mainFrame.isVisible()) {
			web.mainFrame.dispose();
		}
		AirstreamWeb.startServerFor(this.web);
	}
}
