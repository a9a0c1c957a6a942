/*
 * Underlines a component's text while the pointer is over it, by swapping in a derived font on
 * entry and restoring the saved font on exit.
 */
package com.dalsaza.mediaserver;

import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.util.Map;

/** Event listener class used to underline the text when the mouse is over it. */
final class UnderlineMouseListener extends MouseAdapter {

	/**
	 * Set on each mouseEntered and read on mouseExited, so it holds the font of the last component
	 * entered.
	 */
	private Font originalFont;

	UnderlineMouseListener(final AirstreamWeb web) {
	}

	@Override
	public final void mouseEntered(final MouseEvent event) {
		originalFont = event.getComponent().getFont();
		final Map   attributes = originalFont.getAttributes();
		attributes.put(TextAttribute.UNDERLINE,   TextAttribute.UNDERLINE_ON);
		event.getComponent().setFont(originalFont.deriveFont(attributes));
	}

	@Override
	public final void mouseExited(final MouseEvent event) {
		event.getComponent().setFont(originalFont);
	}
}
