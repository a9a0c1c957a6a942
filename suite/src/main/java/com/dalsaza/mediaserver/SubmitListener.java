/*
 * Forwards the submit button's action to loginWithDefaults on the application held by this
 * listener; the event itself is not inspected.
 */
package com.dalsaza.mediaserver;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class SubmitListener implements ActionListener {

	/** Reference to the main application window. */
	private AirstreamWeb web = null;

	SubmitListener(final AirstreamWeb web1) {
		this.web = web1;
	}

	@Override
	public final void actionPerformed(final ActionEvent actionEvent) {
		web.loginWithDefaults();
	}
}
