/*
 * Handles clicks from the four buttons of the given MediaServerWindow, telling them apart by
 * comparing the event source with that window's button fields. Add opens a file chooser and
 * appends the chosen path to the window's list model unless an entry already covers it, and remove
 * hands off to the window. Restart rewrites the stored path table from the list model, splits the
 * entries into filesystem roots and other paths, stops any running HTTP server, starts a new one
 * on MediaServer.httpPort with both arrays, and disposes the frame. Cancel sets Flags.secondary
 * and disposes the frame.
 */
package com.dalsaza.mediaserver;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import com.dalsaza.airstream.httpserver.MediaHttpServer;

final class ButtonActionListener implements ActionListener {

	/**
	 * Every branch reads this window's buttons, list model or frame; the identity tests below only
	 * match if this listener was registered on those same button instances.
	 */
	private MediaServerWindow ref;

	ButtonActionListener(MediaServerWindow ref) {
		this.ref = ref;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {

		if (e.getSource() == ref.addButton) {
			boolean exists = false;
			String file;
			TitledFileChooser fc;

			fc = new TitledFileChooser("", "Select The drives to restrict");

			fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
			fc.setFileHidingEnabled(false);
			int i = fc.showOpenDialog(fc.getParent());
			// A closed or cancelled dialog with nothing selected returns here; a selection with
			// any result other than approve still reaches the test below and adds nothing.
			if (fc.getSelectedFile() == null) {
				return;
			}
			file = fc.getSelectedFile().getAbsolutePath();
			Log.reset();
			if (i == JFileChooser.APPROVE_OPTION) {

				for (int i1 = 0; i1 < ref.listModel.size(); i1++) {
					// A path inside an existing entry is treated as already selected, the same rule
					// drop uses.
					if (file.equals(ref.listModel.elementAt(i1)) || MediaServerWindow.isInside(file, String.valueOf(ref.listModel.elementAt(i1)))) {
						exists = true;
						JOptionPane.showMessageDialog(ref.addButton, "Drive/File Already Selected", "Error Including File", JOptionPane.INFORMATION_MESSAGE);
						break;
					}
				}
				// Only appended when no existing entry matched, so the list never gains a path
				// already covered.
				if (!exists) {
					ref.listModel.addElement(file);
				}
			}
			return;
		}

		else if (e.getSource() == ref.removeButton) {
			ref.removeSelectedFolders();
			return;
		}

		else if (e.getSource() == ref.restartButton) {

			if (!Flags.secondary) {
				Flags.secondary = true;
			}

			List<String> drives = new ArrayList<String>();
			List<String> files = new ArrayList<String>();

			Statement stat = MediaServerWindow.openStatement();
			try {

				// The table is emptied first and then refilled from the list model in list order,
				// so the stored rows end up matching the list exactly.
				stat.executeUpdate("Delete from AirStream_DB;");

				PreparedStatement insert = stat.getConnection().prepareStatement("INSERT INTO AirStream_DB (path) VALUES(?)");
				for (int i = 0; i < ref.listModel.size(); i++) {
					insert.setString(1, String.valueOf(ref.listModel.elementAt(i)));
					insert.executeUpdate();
				}
				insert.close();

			} catch (Exception ex) {
				System.err.println("Unable to load driver or insert data into the database.");
			}
			MediaServerWindow.closeStatement(stat);
			// An entry goes to drives only when its text equals String.valueOf of a filesystem
			// root; on Windows "C:\" matches a root and becomes a drive, while "C:\Music" goes to
			// files.
			for (int i1 = 0; i1 < ref.listModel.size(); i1++) {
				boolean filefound = false;
				File[] roots = File.listRoots();
				for (int i = 0; i < roots.length; i++) {
					if (ref.listModel.elementAt(i1).equals(String.valueOf(roots[i]))) {
						filefound = true;
						break;
					}
				}

				if (!filefound) {
					files.add(String.valueOf(ref.listModel.elementAt(i1)));

				} else {
					drives.add(String.valueOf(ref.listModel.elementAt(i1)));
				}

			}
			Log.reset();
			Log.reset();
			// Any running instance is stopped before a new server is started with the fresh drive
			// and file arrays.
			if (MediaHttpServer.instance != null) {
				MediaHttpServer.instance.stop();
			}
			MediaHttpServer.startServer(MediaServer.httpPort, drives.toArray(new String[drives.size()]), files.toArray(new String[files.size()]));
			ref.frame.dispose();

		}

		else if (e.getSource() == ref.cancelButton) {

			if(!Flags.secondary)
				Flags.secondary = true;

			ref.frame.dispose();

		}
	}
}
