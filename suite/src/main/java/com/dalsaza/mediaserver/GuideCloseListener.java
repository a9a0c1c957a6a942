/*
 * Closes the guide window when its finish button is pressed. The UserGuide argument is ignored;
 * the static UserGuide.frame is disposed, which is the frame from the most recently constructed
 * guide.
 */
package com.dalsaza.mediaserver;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/** Closes the user guide frame. */
final class GuideCloseListener implements ActionListener 
{

	GuideCloseListener(final UserGuide userGuide) {
	}

	/*
	 * (non-Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public final void actionPerformed(final ActionEvent actionEvent) {
		UserGuide.frame.dispose();
	}
}
