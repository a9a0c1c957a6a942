/*
 * Builds and shows a fixed-size window listing paths stored in a SQLite file under the user's home
 * folder, and keeps the list and the table in step as entries are added, removed or dragged. Every
 * database call opens its own connection through openStatement and ends it through closeStatement;
 * the connection sits in a shared static field, so one statement must be closed before the next is
 * opened. The constructor lays out the components, attaches ButtonActionListener and
 * WindowCloseListener, and loads the stored paths last. getBlockedPaths and getFilePaths are
 * static readers that split the stored paths into filesystem roots and other paths. The window is
 * also its list's drop target, adding dropped files and removing entries dragged out of the list.
 */
package com.dalsaza.mediaserver;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.MatteBorder;

public class MediaServerWindow implements DropTargetListener {
	private JPanel contentPanel;
	/**
	 * Holds the connection from the latest openStatement; closeStatement closes whatever this
	 * field holds at that moment.
	 */
	private static Connection c = null;
	/**
	 * Shared by refreshList and both static readers; each reads its rows right after the query,
	 * before closeStatement ends the connection.
	 */
	private static ResultSet rs = null;
	/**
	 * Package-visible so ButtonActionListener can compare event sources against these buttons.
	 */
	JButton addButton;
	JButton removeButton;
	JButton restartButton;
	JButton cancelButton;
	private JList folderList;
	private JScrollPane listScroll;
	/** Whether the drag over the list carries files from elsewhere rather than the list's entries. */
	private boolean fileDrag;
	/**
	 * Path strings shown in the list; ButtonActionListener reads and writes it directly, and a
	 * serialized-object drop adds the dropped object itself.
	 */
	DefaultListModel listModel;
	/**
	 * Created at field initialisation; ButtonActionListener disposes it on restart or cancel.
	 */
	JFrame frame = new JFrame("AirStream PC Suite");

	public MediaServerWindow() {

		frame.setIconImage(Toolkit.getDefaultToolkit().getImage(MediaServerWindow.class.getResource("/com/dalsaza/mediaserver/" + IconPaths.windowIcon)));
		frame.setVisible(true);
		frame.setResizable(false);
		// Closing disposes only this frame; WindowCloseListener also reacts to the close.
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.setBounds(100, 100, 736, 480);
		contentPanel = new JPanel();
		contentPanel.setBackground(new Color(255, 255, 255));
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		frame.setContentPane(contentPanel);
		frame.addWindowListener(new WindowCloseListener(this));
		ButtonActionListener buttonActionListener = new ButtonActionListener(this);

		listModel = new DefaultListModel();
		folderList = new JList(listModel);
		folderList.setFont(new Font("SansSerif", Font.PLAIN, 15));
		folderList.setBorder(new LineBorder(new Color(0, 0, 0)));
		folderList.getDragEnabled();
		// Entries can be dragged out of the list, which dragExit uses to remove them.
		folderList.setDragEnabled(true);

		DriveCellRenderer DriveRenderer = new DriveCellRenderer();
		folderList.setCellRenderer(DriveRenderer);
		listScroll = new JScrollPane(folderList);
		// Makes this window the list's drop target, so the DropTargetListener methods below
		// receive drags over the list.
		new DropTarget(folderList, this);

		addButton = new JButton("");
		addButton.addActionListener(buttonActionListener);
		addButton.setAlignmentX(Component.CENTER_ALIGNMENT);
		addButton.setBackground(SystemColor.control);
		addButton.setBorder(new LineBorder(SystemColor.control));
		addButton.setForeground(SystemColor.control);
		
		addButton.setToolTipText("Browse the folders to be blocked");
		addButton.setIcon(new ImageIcon(MediaServerWindow.class.getResource("/com/dalsaza/mediaserver/res/add1.png")));
		addButton.setPressedIcon(new ImageIcon(MediaServerWindow.class.getResource("/com/dalsaza/mediaserver/res/add2.png")));

		removeButton = new JButton("");
		removeButton.addActionListener(buttonActionListener);
		removeButton.setBorder(new MatteBorder(1, 1, 1, 1, (Color) SystemColor.control));
		removeButton.setToolTipText("Remove blocked folders");
		removeButton.setBackground(SystemColor.control);
		removeButton.setIcon(new ImageIcon(MediaServerWindow.class.getResource("/com/dalsaza/mediaserver/res/remove1.png")));
		removeButton.setPressedIcon(new ImageIcon(MediaServerWindow.class.getResource("/com/dalsaza/mediaserver/res/remove2.png")));

		cancelButton = new JButton("");
		cancelButton.addActionListener(buttonActionListener);
		cancelButton.setToolTipText("");
		cancelButton.setBackground(SystemColor.control);
		cancelButton.setBorder(UIManager.getBorder("Button.border"));
		cancelButton.setIcon(new ImageIcon(MediaServerWindow.class.getResource("/com/dalsaza/mediaserver/res/cancel.png")));
		

		restartButton = new JButton("");
		restartButton.addActionListener(buttonActionListener);
		restartButton.setBackground(SystemColor.control);
		restartButton.setToolTipText("Restart the Server");
		restartButton.setBorder(UIManager.getBorder("Button.border"));
		restartButton.setIcon(new ImageIcon(MediaServerWindow.class.getResource("/com/dalsaza/mediaserver/res/cofrm.png")));
		JLabel titleLabel = new JLabel("AirStream PC Suite");
		titleLabel.setFont(new Font("Arial", Font.PLAIN, 32));
		JLabel iconLabel = new JLabel("");
		iconLabel.setIcon(new ImageIcon(MediaServerWindow.class.getResource("/com/dalsaza/mediaserver/" + IconPaths.windowIcon)));

		try {
			// The look and feel is installed after the components above already exist, so it
			// affects components created later, such as the file chooser the add button opens.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			Log.reset();
		}
		// Change text on Button of File Chooser
		UIManager.put("FileChooser.saveButtonText", "Save");
		// These keys label file choosers created afterwards, so the add button's chooser shows
		// "Include Folder" on its approve button.
		UIManager.put("FileChooser.openButtonText", "Include Folder");
		UIManager.put("FileChooser.cancelButtonText", "Cancel");
		UIManager.put("FileChooser.updateButtonText", "Update");
		UIManager.put("FileChooser.helpButtonText", "Help");

		// Change tool Tip Text of Button of File
		// Chooser
		UIManager.put("FileChooser.saveButtonToolTipText", "Save");
		UIManager.put("FileChooser.openButtonToolTipText", "Include File in list");
		UIManager.put("FileChooser.cancelButtonToolTipText", "Cancel");
		UIManager.put("FileChooser.upFolderToolTipText", "Up");
		
		
		// Absolute gaps and fixed preferred sizes are sized to the 736x480 bounds set above, which
		// holds because the frame cannot be resized.
		GroupLayout gl_contentPanel = new GroupLayout(frame.getContentPane());
		
		gl_contentPanel.setHorizontalGroup(gl_contentPanel.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_contentPanel.createSequentialGroup()
					.addGroup(gl_contentPanel.createParallelGroup(Alignment.LEADING)
						.addGroup(gl_contentPanel.createSequentialGroup()
							.addGap(151)
							.addComponent(iconLabel)
							.addGap(33)
							.addComponent(titleLabel, GroupLayout.PREFERRED_SIZE, 317, GroupLayout.PREFERRED_SIZE))
						.addGroup(gl_contentPanel.createSequentialGroup()
							.addGap(45)
							.addGroup(gl_contentPanel.createParallelGroup(Alignment.TRAILING)
								.addGroup(gl_contentPanel.createSequentialGroup()
									.addComponent(restartButton, GroupLayout.PREFERRED_SIZE, 88, GroupLayout.PREFERRED_SIZE)
									.addGap(18)
									.addComponent(cancelButton, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE))
								.addGroup(gl_contentPanel.createSequentialGroup()
									.addComponent(addButton)
									.addGap(33)
									.addComponent(listScroll, GroupLayout.PREFERRED_SIZE, 473, GroupLayout.PREFERRED_SIZE)))
							.addGap(32)
							.addComponent(removeButton, GroupLayout.PREFERRED_SIZE, 52, GroupLayout.PREFERRED_SIZE)))
					.addContainerGap(44, Short.MAX_VALUE))
		);
		gl_contentPanel.setVerticalGroup(
			gl_contentPanel.createParallelGroup(Alignment.TRAILING)
				.addGroup(gl_contentPanel.createSequentialGroup()
					.addGroup(gl_contentPanel.createParallelGroup(Alignment.LEADING)
						.addGroup(gl_contentPanel.createSequentialGroup()
							.addGap(184)
							.addComponent(removeButton, GroupLayout.PREFERRED_SIZE, 51, GroupLayout.PREFERRED_SIZE))
						.addGroup(gl_contentPanel.createSequentialGroup()
							.addGap(21)
							.addGroup(gl_contentPanel.createParallelGroup(Alignment.LEADING)
								.addComponent(titleLabel, GroupLayout.PREFERRED_SIZE, 37, GroupLayout.PREFERRED_SIZE)
								.addComponent(iconLabel))
							.addGap(30)
							.addComponent(listScroll, GroupLayout.PREFERRED_SIZE, 277, GroupLayout.PREFERRED_SIZE)))
					.addPreferredGap(ComponentPlacement.RELATED, 27, Short.MAX_VALUE)
					.addGroup(gl_contentPanel.createParallelGroup(Alignment.TRAILING)
						.addComponent(restartButton, GroupLayout.PREFERRED_SIZE, 34, GroupLayout.PREFERRED_SIZE)
						.addComponent(cancelButton, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE))
					.addGap(22))
				.addGroup(Alignment.LEADING, gl_contentPanel.createSequentialGroup()
					.addGap(187)
					.addComponent(addButton, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE)
					.addContainerGap(215, Short.MAX_VALUE))
		);
		JLabel background =new JLabel();
        background.setOpaque(true); //Sets Opaque  Property to true
        background.setIcon(new ImageIcon(MediaServerWindow.class.getResource("/com/dalsaza/mediaserver/res/background.png"))); 
        background.setSize(800,500);
		frame.getContentPane().add(background);
		frame.getContentPane().setLayout(gl_contentPanel);
		// Runs last, once listModel exists, so the stored paths fill the list before the user
		// acts.
		refreshList();
	}
	
	
	
	/**
	 * Creates the table if it is missing, clears the model, and appends each stored path in query
	 * order; failures go to Log.logError and the statement is closed either way.
	 */
	private void refreshList() {
		Statement stat = openStatement();
		try {
			stat.executeUpdate("create table if not exists AirStream_DB (ID,path);");
			listModel.removeAllElements();
			if ((rs = stat.executeQuery("Select * from AirStream_DB;")) != null) {

				try {
					while (rs.next()) {
						String path = rs.getString("path");
						listModel.addElement(String.valueOf(path));
					}
				} catch (Exception e) {
					Log.logError();
				}
			}
		} catch (Exception e) {

			Log.logError();
		}
		closeStatement(stat);
	}

	/**
	 * Loads the SQLite JDBC driver, creates an Airstream folder under user.home if missing, and
	 * connects to Airstream.sqlite inside it; with user.home "/home/u" the URL is
	 * "jdbc:sqlite:/home/u/Airstream/Airstream.sqlite". Any exception returns null, and the
	 * connection is kept in c for closeStatement.
	 */
	static Statement openStatement() {
		try {
			Class.forName("org.sqlite.JDBC");
			StringBuilder connString = new StringBuilder();
			connString.append("jdbc:sqlite:");
			String user = System.getProperty("user.home");
			File dbDir = new File(user + File.separator + "Airstream");

			if (!dbDir.exists()) {
				boolean result = dbDir.mkdir();
				if (result) {
					Log.reset();
				}
			}
			new File(dbDir + File.separator + "Airstream.sqlite");
			Log.reset();
			connString.append(dbDir + File.separator + "Airstream.sqlite");

			c = DriverManager.getConnection(connString.toString());
			Statement stat = c.createStatement();
			return stat;
		} catch (Exception e) {
			Log.logError();
			return null;
		}
	}

	/**
	 * Closes the statement first and then the connection in c; an exception from either goes to
	 * Log.logError.
	 */
	static void closeStatement(Statement stat) {
		try {
			stat.close();
			c.close();
		} catch (Exception e) {
			Log.logError();
		}
	}

	/**
	 * Walks the selected values from last to first; for each, removes every list entry equal to it
	 * ignoring case, then deletes the table rows whose path equals it.
	 */
	final void removeSelectedFolders() {
		Statement stat = openStatement();

		// Only the count is taken from the indices; the path strings come from values.
		int[] items = folderList.getSelectedIndices();
		Object[] values = folderList.getSelectedValues();
		int n = items.length;
		Log.reset();
		for (int i = n - 1; i >= 0; i--) {
			try {
				String urlToDelete = values[i].toString();
				Log.reset();
				for (int x = 0; x < listModel.getSize(); x++) {
					if (urlToDelete.equalsIgnoreCase(listModel.get(x).toString())) {
						// Decrementing x after the removal keeps the index on the element that
						// slid into the freed slot; with ["a", "A", "b"] and "a", x=0 removes "a",
						// becomes -1, then 0 again, so "A" is removed too.
						listModel.remove(x--);
					}
				}
				System.err.println("dlm size removed = " + listModel.getSize() + " deleting item at " + i + "item is=" + urlToDelete);
				// The path is bound as a parameter, so quotes inside it are kept as data.
				PreparedStatement delete = stat.getConnection().prepareStatement("DELETE  FROM AirStream_DB WHERE path = ?");
				delete.setString(1, urlToDelete);
				delete.executeUpdate();
				delete.close();
			} catch (Exception ex) {
				Log.logError();
			}

		}
		closeStatement(stat);
	}

	/**
	 * Returns the stored paths that match a filesystem root, in query order; a failed query yields
	 * an empty array.
	 */
	public static String[] getBlockedPaths() {

		ArrayList<String> removeDrives = new ArrayList<String>();
		Statement stat = MediaServerWindow.openStatement();
		try {
			// A null statement from openStatement throws here too, which is caught and leaves rs
			// null and the result empty.
			rs = stat.executeQuery("Select * from AirStream_DB;");
		} catch (Exception e1) {
			rs = null;
		}
		if (rs != null) {
			try {
				while (rs.next()) {
					String path = rs.getString("path");

					if (isDriveRoot(path)) {
						removeDrives.add(path);
					}
				}
			} catch (Exception ex) {
				Log.logError();
			}
		}

		closeStatement(stat);
		Log.reset();
		Log.reset();
		return removeDrives.toArray(new String[removeDrives.size()]);
	}

	/**
	 * Returns every stored path that is not a filesystem root, in query order; a failed query
	 * yields an empty array.
	 */
	public static String[] getFilePaths() {

		ArrayList<String> files = new ArrayList<String>();
		Statement stat = MediaServerWindow.openStatement();
		try {
			rs = stat.executeQuery("Select * from AirStream_DB;");
		} catch (Exception e1) {
			rs = null;
		}
		if (rs != null) {
			try {
				while (rs.next()) {
					String path = rs.getString("path");

					if (!isDriveRoot(path))
						files.add(path);
				}
			} catch (Exception ex) {
				Log.logError();
			}
		}

		closeStatement(stat);
		Log.reset();
		return files.toArray(new String[files.size()]);
	}

	/**
	 * Compares with each root's absolute path ignoring case, so on Windows "c:\" matches the root
	 * "C:\".
	 */
	private static boolean isDriveRoot(String path) {
		File[] roots = File.listRoots();
		for (int i = 0; i < roots.length; i++) {
			if (path.equalsIgnoreCase(roots[i].getAbsolutePath())) {
				return true;
			}
		}
		return false;
	}

	/** Whether the path lies inside the listed folder or drive. */
	static boolean isInside(String path, String listed) {
		// The separator is added only when missing, so a root such as "C:\" covers every path on
		// that drive; a path equal to listed returns false, which is why callers also test equals.
		return path.startsWith(listed.endsWith(File.separator) ? listed : listed + File.separator);
	}

	// --- DragDropListener
	@Override
	public void dragEnter(DropTargetDragEvent dtde) {
		Log.reset();
		// Recorded on entry because dragExit gets no access to the transferred data; a drag
		// offering a file list counts as a file drag.
		fileDrag = dtde.isDataFlavorSupported(DataFlavor.javaFileListFlavor);
		// Gray marks an active drag over the list; dragExit and drop set it back to white.
		folderList.setBackground(Color.lightGray);
	}

	@Override
	public void dragOver(DropTargetDragEvent dtde) {

	}

	@Override
	public void dropActionChanged(DropTargetDragEvent dtde) {
		Log.reset();
	}

	@Override
	public void dragExit(DropTargetEvent dte) {
		Log.reset();
		folderList.setBackground(Color.white);
		// Leaving the list while dragging its own entries deletes the selected paths: because the
		// list has drag enabled, dragging entries out of it removes them. Files dragged in from
		// elsewhere and passing over it remove nothing.
		if (!fileDrag) {
			removeSelectedFolders();
		}
	}

	@Override
	public void drop(DropTargetDropEvent dtde) {
		// Acts on the first flavor, in the transferable's order, that is a file list, a serialized
		// object or an input stream; if none matches, the drop is rejected.
		folderList.setBackground(Color.white);

		boolean exists = false;
		try {
			Transferable tr = dtde.getTransferable();
			DataFlavor[] flavors = tr.getTransferDataFlavors();
			for (int i = 0; i < flavors.length; i++) {
				if (flavors[i].isFlavorJavaFileListType()) {
					// Drop file
					dtde.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
					// request file list from transferable
					List list = (List) tr.getTransferData(flavors[i]);
					// Each dropped file is checked on its own, so one drop can add some files and
					// report others as already selected.
					for (int j = 0; j < list.size(); j++) {
						// A dropped path is stored as it is, like a path chosen in the file chooser.
						String f = String.valueOf(list.get(j));
						// Reset for each file so one covered file does not block the ones after
						// it.
						exists = false;
						for (int i1 = 0; i1 < listModel.size(); i1++) {
							// A path inside an existing entry counts as already selected. For
							// example, "C:\a\b" is covered by "C:\a", but "C:\ab" is not.
							if (f.equals(listModel.elementAt(i1)) || isInside(f, String.valueOf(listModel.elementAt(i1)))) {
								exists = true;
								JOptionPane.showMessageDialog(addButton, f + "\nthis Drive/File Already Selected", "Error Including File", JOptionPane.INFORMATION_MESSAGE);
								break;
							}
						}
						if (!exists) {
							listModel.addElement(f);
						}
					}
					dtde.dropComplete(true);

					
					return;
				} else if (flavors[i].isFlavorSerializedObjectType()) {
					dtde.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);

					Object o = tr.getTransferData(flavors[i]);	
					// The transferred object is added as it is, with no duplicate check.
					listModel.addElement(o);

					dtde.dropComplete(true);
					
					return;
				} else if (flavors[i].isRepresentationClassInputStream()) {

					// An input-stream drop is accepted and completed without reading the stream or
					// adding anything.
					dtde.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);

					dtde.dropComplete(true);

					
					return;
				}
			}
			// Reached only when no flavor matched any of the three cases.
			dtde.rejectDrop();
		} catch (Exception e) {

			dtde.rejectDrop();
		}
	}
}
