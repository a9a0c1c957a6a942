package com.dalsaza.mediaserver;

import java.awt.Color;
import java.awt.Component;
import java.io.File;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * Renderer that will render the appropriate icon based upon whether the item in
 * the list is a drive root or a folder.
 */
final class DriveCellRenderer extends JLabel implements ListCellRenderer {
	// Icons to use
	private ImageIcon DriveIcon;
	private ImageIcon FolderIcon;

	public DriveCellRenderer() {
		// Paint the background so the selection colors show
		setOpaque(true);
		// Space between the icon and the text
		setIconTextGap(12);
		// Load up the icons used for rendering the JList element
		DriveIcon = new ImageIcon();
		// loadIcon may return null, which replaces these empty icons. A null icon then shows no
		// image.
		FolderIcon = new ImageIcon();
		DriveIcon = loadIcon("/com/dalsaza/mediaserver/res/drive.png");
		FolderIcon = loadIcon("/com/dalsaza/mediaserver/res/folder.png");


	}

	/**
	 * Return a component that has been configured to display the path with a
	 * drive or folder icon.
	 * 
	 * @param list
	 *            the JList we're painting.
	 * @param value
	 *            the Object stored at the current item in the list.
	 * @param index
	 *            the index in the list of the current item.
	 * @param isSelected
	 *            whether the item is selected.
	 * @param cellHasFocus
	 *            whether the item has focus.
	 */
	@Override
	public Component getListCellRendererComponent(JList list, Object value,
			int index, boolean isSelected, boolean cellHasFocus) {

		// Set the foreground and background colors based on the
		// current selection state.
		if (isSelected) {
			// The same label is reused for every cell, so colors, icon and text must be set again
			// on each call.
			setBackground(Color.gray);
			setForeground(Color.white);
		} else {
			setBackground(list.getBackground());
			setForeground(list.getForeground());
		}

		// A value is a drive only when its text equals a root exactly. For example, "C:\" matches
		// but "C:\a" does not.
		boolean isDrive = false;
		File[] roots = File.listRoots();
		for (int i = 0; i < roots.length; i++) {
			if (String.valueOf(value).equals(String.valueOf(roots[i]))) {
				isDrive = true;
				break;
			}
		}
		if (isDrive) {

			ImageIcon icon = DriveIcon;

			// Set the icon, and the text only when the icon was loaded.
			setIcon(icon);
			if (icon != null) {
				setText((String) value);
			}
		}

		else {
			ImageIcon icon = FolderIcon;

			// Set the icon, and the text only when the icon was loaded.
			setIcon(icon);
			if (icon != null) {
				setText((String) value);
			}

		}
		// Returns this shared label, which the JList paints once per cell.
		return this;
	}

	/**
	 * Returns an ImageIcon, or null if the path was invalid.
	 * 
	 * @param path
	 *            String to load
	 * @return ImageIcon icon
	 */
	private static ImageIcon loadIcon(final String path) {
		// The path is absolute, so resolving it through MediaServerWindow finds the same resource
		// as any other class in the jar would.
		final URL imgURL = MediaServerWindow.class.getResource(path);
		if (imgURL != null) {
			return new ImageIcon(imgURL);
		} else {
			Log.logError();
			return null;
		}
	}
}
