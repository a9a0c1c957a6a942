package com.dalsaza.mediaserver;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/** Enter key handler. */
final class EnterKeyListener extends KeyAdapter {

	/** Application main frame. */
	private AirstreamWeb web = null;

	/**
	 * Constructs the object.
	 *
	 * @param web1 Main application window
	 */
	EnterKeyListener(final AirstreamWeb web1) {
		this.web = web1;
	}

	@Override
	public final void keyReleased(final KeyEvent keyEvent) {
		if (keyEvent.getKeyCode() == KeyEvent.VK_ENTER) {
			this.web.mainFrame.requestFocus();
			AirstreamWeb.clearLoginInProgress(this.web, false);
			this.web.createLoginThread();
			AirstreamWeb.attemptLogin(this.web);
		}
	}
}
