package com.dalsaza.mediaserver;

/** This listens for clicks on the login button. */
final class LoginListener implements java.awt.event.ActionListener {

	LoginListener(final AirstreamWeb web1) {
		this.web = web1;
	}

	/** Main application reference. */
	private AirstreamWeb web;

	@Override
	public final void actionPerformed(final java.awt.event.ActionEvent actionEvent) {
		AirstreamWeb.clearLoginInProgress(this.web, false);
		this.web.createLoginThread();
		AirstreamWeb.attemptLogin(this.web);
	}
}
