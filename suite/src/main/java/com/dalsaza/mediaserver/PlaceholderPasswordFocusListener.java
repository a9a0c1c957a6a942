/*
 * Swaps a PlaceholderPasswordField between its placeholder and the typed password on focus
 * changes, using the field's two font fields and gray or black text.
 */
package com.dalsaza.mediaserver;

import java.awt.Color;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

final class PlaceholderPasswordFocusListener extends FocusAdapter {

	private final String placeHolderString;
	private PlaceholderPasswordField refPwdField;
	
	PlaceholderPasswordFocusListener(PlaceholderPasswordField passwordField, String password) {
		this.refPwdField = passwordField;
		this.placeHolderString = password;
	}
	
	@Override
	public final void focusGained(FocusEvent e) {
		// The field counts as empty when its text equals the placeholder, so a typed password
		// identical to the placeholder is also cleared here.
		if(refPwdField.getText().equals(placeHolderString)) 
		{
			refPwdField.setText("");
			refPwdField.setFont(refPwdField.focusedFont);
			refPwdField.setForeground(Color.BLACK);
		} else {
			refPwdField.setText(refPwdField.getText());
			refPwdField.setFont(refPwdField.focusedFont);
		}
	}
	
	@Override
	public final void focusLost(FocusEvent e) {
		// An empty field, or one still holding the placeholder, gets the placeholder back in gray,
		// and input methods are switched off.
		if(refPwdField.getText().equals(placeHolderString) || refPwdField.getText().length() == 0)
		{
			refPwdField.setText(placeHolderString);
			refPwdField.setFont(refPwdField.placeholderFont);
			refPwdField.setForeground(Color.GRAY);
			refPwdField.enableInputMethods(false);
		} else {
			refPwdField.setText(refPwdField.getText());
			refPwdField.setFont(refPwdField.focusedFont);
			refPwdField.setForeground(Color.BLACK);
		}
	}
	
}
