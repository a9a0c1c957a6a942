package com.dalsaza.mediaserver;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/** Handles hide and show functionality of the password label. */
final class ShowPasswordListener implements ActionListener {

	/** Reference to the main frame. */
	private AirstreamWeb web = null;

	ShowPasswordListener(final AirstreamWeb web1) {
		this.web = web1;
	}

	@Override
	public final void actionPerformed(final ActionEvent actionEvent) {
		if (!web.passwordHidden) {
			// Reveal the password and offer to mask it again.
			web.echoChar = web.passwordField.getEchoChar();
			web.passwordHidden = true;
			AirstreamWeb.applyButtonState(web, web.showPasswordButton, Color.DARK_GRAY, "Hide");
			web.passwordField.setEchoChar('\0');
		} else {
			// Mask the password again.
			web.passwordHidden = false;
			web.passwordField.setEchoChar(web.echoChar);
			AirstreamWeb.applyButtonState(web, web.showPasswordButton, Color.RED, "Show");
		}
	}
}
