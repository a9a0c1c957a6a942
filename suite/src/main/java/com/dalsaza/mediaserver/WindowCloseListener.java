/*
 * Sets Flags.secondary when closing of the attached window begins; the frame then disposes itself.
 */
package com.dalsaza.mediaserver;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class WindowCloseListener extends WindowAdapter {

	WindowCloseListener(MediaServerWindow ref) {
		super();
	}

	@Override
	public final void windowClosing(WindowEvent arg0) {

		if (!Flags.secondary) {
			Flags.secondary = true;
		}

	}
}
