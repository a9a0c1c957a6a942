package com.dalsaza.mediaserver;

import java.awt.PopupMenu;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JDialog;

/** Shows the popup menu when the icon is clicked with the left button. */
final class PopupMenuListener extends MouseAdapter {

	/** Dialog */
	private final JDialog dialog;
	/** PopupMenu */
	private final PopupMenu menu;

	
	PopupMenuListener(final TrayManager mainFrame, final JDialog dialog1, final PopupMenu popupMenu) {
		this.dialog = dialog1;
		this.menu = popupMenu;
	}

	@Override
	public final void mouseClicked(final MouseEvent e) {
		if (e.getButton() == MouseEvent.BUTTON1) {
			this.dialog.add(this.menu);
			this.menu.show(this.dialog, e.getXOnScreen(), e.getYOnScreen());
		}
	}
}
