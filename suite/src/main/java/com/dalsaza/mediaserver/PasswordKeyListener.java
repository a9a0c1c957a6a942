package com.dalsaza.mediaserver;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

/** Handles any keyboard activity on the password field. */
final class PasswordKeyListener implements KeyListener {

	/** Reference to the main frame. */
	private AirstreamWeb web = null;

	/**
	 * Constructs the object.
	 * 
	 * @param web1 Reference to the main application window.
	 */
	PasswordKeyListener(final AirstreamWeb web1) {
		this.web = web1;
	}

	@Override
	public final void keyTyped(final KeyEvent keyEvent) {
	}

	@Override
	public final void keyReleased(final KeyEvent keyEvent) {
		if (web.passwordField.getPassword().length == 0) {
			web.showPasswordButton.setVisible(false);
		}
		if (keyEvent.getKeyCode() == KeyEvent.VK_ENTER) {
			this.web.mainFrame.requestFocus();
			AirstreamWeb.clearLoginInProgress(this.web, false);
			this.web.createLoginThread();
			AirstreamWeb.attemptLogin(this.web);
		}
	}

	@Override
	public final void keyPressed(final KeyEvent keyEvent) {
		web.showPasswordButton.setVisible(true);
	}
}
