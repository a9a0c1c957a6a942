/*
 * Text field that starts out showing the given placeholder in gray and leaves focus changes to
 * PlaceholderTextFocusListener, which clears and restores it.
 */
package com.dalsaza.mediaserver;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JTextField;

public final class PlaceholderTextField extends JTextField {

	Font focusedFont = new Font("Century Gothic", Font.PLAIN, 17);
	Font placeholderFont = new Font("Century Gothic", Font.PLAIN, 17);
	
	public PlaceholderTextField(String textFieldPlaceholder) {
		setText(textFieldPlaceholder);
		setFont(this.placeholderFont);
		setForeground(Color.GRAY);
		addFocusListener(new PlaceholderTextFocusListener(this, textFieldPlaceholder));
	}
}
