package com.dalsaza.mediaserver;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Creates the main {@link MediaServerWindow} the first time it is asked for.
 */
final class FirstRunListener implements ActionListener {

	FirstRunListener(final TrayManager mainFrame) {
	}

	/*
	 * (non-Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public final void actionPerformed(final ActionEvent actionEvent) {
		if(Flags.secondary){
			new MediaServerWindow();
			Flags.secondary=false;
		}
	}
}
