package com.dalsaza.mediaserver;

/** Updates the login widgets until the login is done. */
final class VisibilityThread extends Thread {

	/** Reference to the main application window. */
	private AirstreamWeb web = null;

	VisibilityThread(final AirstreamWeb web1) {
		this.web = web1;
	}

	@Override
	public final void run() {
		// Wait for the login to finish.
		while (!web.loginInProgress) {
			AirstreamWeb.performLogin(web);
			web.loginButton.setVisible(true);
		}
	}
}
