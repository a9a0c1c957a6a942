package com.dalsaza.mediaserver;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/** Menu item listener that does nothing. */
final class NoOpListener implements ActionListener {

	NoOpListener(final TrayManager parentComponent) {
	}

	/*
	 * (non-Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public final void actionPerformed(final ActionEvent actionEvent) {

	}
}
