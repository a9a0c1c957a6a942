/*
 * Swaps a PlaceholderTextField between its placeholder and the typed text on focus changes, using
 * the field's two font fields and gray or black text.
 */
package com.dalsaza.mediaserver;

import java.awt.Color;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

final class PlaceholderTextFocusListener extends FocusAdapter {

	private final String placeHolderString;
	private PlaceholderTextField refTextField;
	
	PlaceholderTextFocusListener(PlaceholderTextField textField, String placeHolder) {
		this.refTextField = textField;
		this.placeHolderString = placeHolder;
	}
	
	@Override
	public final void focusGained(FocusEvent e) {
		// Text equal to the placeholder is treated as empty, so typing exactly the placeholder
		// also clears it on the next focus.
		if(refTextField.getText().equals(placeHolderString))
		{
			refTextField.setText("");
			refTextField.setFont(refTextField.focusedFont);
			refTextField.setForeground(Color.BLACK);
		} else {
			refTextField.setText(refTextField.getText());
			refTextField.setFont(refTextField.focusedFont);
		}
	}
	
	@Override
	public final void focusLost(FocusEvent e) {
		// Empty text, or text still equal to the placeholder, brings the gray placeholder back;
		// otherwise the typed text stays in black.
		if(refTextField.getText().equals(placeHolderString) || refTextField.getText().length() == 0)
		{
			refTextField.setText(placeHolderString);
			refTextField.setFont(refTextField.placeholderFont);
			refTextField.setForeground(Color.GRAY);
		} else {
			refTextField.setText(refTextField.getText());
			refTextField.setFont(refTextField.focusedFont);
			refTextField.setForeground(Color.BLACK);
		}
	}
}
