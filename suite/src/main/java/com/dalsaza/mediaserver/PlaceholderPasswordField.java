/*
 * Password field that starts out showing the given placeholder in gray and leaves focus changes to
 * PlaceholderPasswordFocusListener, which clears and restores it.
 */
package com.dalsaza.mediaserver;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JPasswordField;

public final class PlaceholderPasswordField extends JPasswordField {

	Font focusedFont = new Font("Century Gothic", Font.PLAIN, 17);
	Font placeholderFont = new Font("Century Gothic", Font.PLAIN, 17);
	
	public PlaceholderPasswordField(String passwordPlaceholder) {
		setText(passwordPlaceholder);
		setFont(this.placeholderFont);
		setForeground(Color.GRAY);
		addFocusListener(new PlaceholderPasswordFocusListener(this, passwordPlaceholder));
	}
}
