/*
 * Exits the application from the tray menu. On Windows it first calls disableStandby on the tray
 * manager, then ends the JVM with status 0.
 */
package com.dalsaza.mediaserver;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/** Handles the Exit menu item. */
final class ExitListener implements ActionListener{

	/** Main frame */

	private TrayManager mainFrame = null;

	ExitListener(final TrayManager mainFrame) {
		this.mainFrame = mainFrame;
	}

	/*(non-Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public final void actionPerformed(final ActionEvent actionEvent) {
		if (OsDetector.isWindows()) {
			this.mainFrame.disableStandby();
		}
		System.exit(0);
	}
}
