/*
 * Exercises the block window against a live media HTTP server on a free port. Before each test,
 * the path table is emptied, any running server is stopped, a new one is started with the table's
 * blocked and file paths, and an auth token is set. After each test every window is disposed.
 * Tests fill the table with store, open the window on the event thread and act through its
 * buttons, file chooser, and drop and drag handlers. They then compare the list model, the stored
 * paths and the server's answers.
 */
package com.dalsaza.mediaserver;

import static com.dalsaza.TestSupport.answerMessage;
import static com.dalsaza.TestSupport.get;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalsaza.TestSupport;
import com.dalsaza.airstream.httpserver.MediaHttpServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.io.File;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The "Block files & folders" window, as the tray opens it (under Xvfb). */
public class MediaServerWindowTest {
	/**
	 * The token handed to the server. Each request built by served adds it as the AuthToken query
	 * parameter.
	 */
	private static final String TOKEN = "ann@example.comtoken";
	private File folder;
	private File inner;
	private MediaServerWindow window;

	@Before
	public void startServerWithStoredPaths() throws Exception {
		// The folder and its subfolder inner form a pair for the checks on a path lying inside a
		// listed one.
		folder = TestSupport.folder("blocked");
		inner = new File(folder, "inner");
		inner.mkdir();
		Statement statement = MediaServerWindow.openStatement();
		// The table is created if it is absent, with untyped ID and path columns, and then emptied
		// so no paths carry over from another test.
		statement.executeUpdate("create table if not exists AirStream_DB (ID,path);");
		statement.executeUpdate("Delete from AirStream_DB;");
		MediaServerWindow.closeStatement(statement);
		// A server left running by an earlier test is stopped before the new one takes its free
		// port.
		if (MediaHttpServer.instance != null) {
			MediaHttpServer.instance.stop();
		}
		MediaServer.httpPort = TestSupport.freePort();
		// The server starts from the emptied table, so a test's own stored paths take effect only
		// through the window's restart.
		MediaHttpServer.startServer(MediaServer.httpPort, MediaServerWindow.getBlockedPaths(), MediaServerWindow.getFilePaths());
		MediaHttpServer.setAuthToken(TOKEN);
		Flags.secondary = true;
	}

	@After
	public void closeWindows() throws Exception {
		// Disposing every window, including dialogs, lets the next test count shown windows from
		// zero.
		SwingUtilities.invokeAndWait(() -> {
			for (Window shown : Window.getWindows()) {
				shown.dispose();
			}
		});
	}

	/** Clicks the add button and chooses the file in the chooser it opens. */
	private void choose(File file) throws Exception {
		// The add click is queued rather than awaited, since the chooser it opens is modal. The
		// helper then polls up to 10 seconds for a showing dialog that holds a JFileChooser.
		SwingUtilities.invokeLater(() -> window.addButton.doClick());
		final JFileChooser[] chooser = new JFileChooser[1];
		assertTrue(TestSupport.waitFor(10, () -> {
			SwingUtilities.invokeAndWait(() -> {
				for (Window shown : Window.getWindows()) {
					if (shown instanceof JDialog && shown.isShowing()) {
						chooser[0] = TestSupport.find((JDialog) shown, JFileChooser.class);
					}
				}
			});
			return chooser[0] != null;
		}));
		SwingUtilities.invokeAndWait(() -> {
			// approveSelection closes the chooser with the file selected, as if the user had
			// picked it.
			chooser[0].setSelectedFile(file);
			chooser[0].approveSelection();
		});
	}

	private List<Object> listed() throws Exception {
		final Object[][] items = new Object[1][];
		// The model is copied on the event thread; the one-element array carries the copy back.
		SwingUtilities.invokeAndWait(() -> items[0] = window.listModel.toArray());
		return Arrays.asList(items[0]);
	}

	private String served(File file) throws Exception {
		// The request path is the file's own path with a trailing slash, followed by the token
		// query.
		return get(MediaServer.httpPort, file.getPath() + "/?AuthToken=" + TOKEN);
	}

	private void store(String... paths) throws Exception {
		Statement statement = MediaServerWindow.openStatement();
		for (String path : paths) {
			// Each path is bound as a parameter and inserted alone, leaving ID null.
			java.sql.PreparedStatement insert = statement.getConnection().prepareStatement("INSERT INTO AirStream_DB (path) VALUES(?)");
			insert.setString(1, path);
			insert.executeUpdate();
			insert.close();
		}
		MediaServerWindow.closeStatement(statement);
	}

	private void open() throws Exception {
		SwingUtilities.invokeAndWait(() -> window = new MediaServerWindow());
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static String icon(JList list, String value) {
		// Row 0 is rendered unselected and without focus, and the cell's icon description is
		// checked against the resource name that follows.
		JLabel cell = (JLabel) list.getCellRenderer().getListCellRendererComponent(list, value, 0, false, false);
		return ((javax.swing.ImageIcon) cell.getIcon()).getDescription();
	}

	@Test
	public void opensListingTheStoredPathsWithRootsAsDrives() throws Exception {
		// "/" is a root, so it gets the drive icon; the stored folder gets the folder icon.
		store("/", folder.getPath());
		open();
		assertEquals(Arrays.asList("/", folder.getPath()), listed());
		JList<?> list = TestSupport.find(window.frame, JList.class);
		assertTrue(icon(list, "/").endsWith("/res/drive.png"));
		assertTrue(icon(list, folder.getPath()).endsWith("/res/folder.png"));
	}

	@Test
	public void addsAChosenFolderAndRefusesOneInsideIt() throws Exception {
		open();
		choose(folder);
		assertEquals(Arrays.asList(folder.getPath()), listed());
		// inner lies inside the listed folder, so it is refused with a message and the list stays
		// as it was.
		choose(inner);
		assertEquals("Drive/File Already Selected", answerMessage(10));
		assertEquals(Arrays.asList(folder.getPath()), listed());
	}

	@Test
	public void removesTheSelectedPathsFromTheListAndTheTable() throws Exception {
		File other = TestSupport.folder("other");
		store(folder.getPath(), other.getPath());
		open();
		SwingUtilities.invokeAndWait(() -> {
			// The first row is selected and removed, and the list and the stored table both keep
			// only the other path.
			TestSupport.find(window.frame, JList.class).setSelectedIndex(0);
			window.removeButton.doClick();
		});
		assertEquals(Arrays.asList(other.getPath()), listed());
		assertArrayEquals(new String[] { other.getPath() }, MediaServerWindow.getFilePaths());
	}

	/** A drop of the files on the list, as the desktop makes it. */
	private DropTargetDropEvent drop(final File... dropped) {
		// The transfer offers only the Java file-list flavor and returns the dropped files for any
		// requested flavor.
		final Transferable files = new Transferable() {
			@Override
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[] { DataFlavor.javaFileListFlavor };
			}

			@Override
			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return flavor.isFlavorJavaFileListType();
			}

			@Override
			public Object getTransferData(DataFlavor flavor) {
				return Arrays.asList(dropped);
			}
		};
		final DropTarget target = TestSupport.find(window.frame, JList.class).getDropTarget();
		// The drop lands at (1, 1) as a copy. acceptDrop and dropComplete do nothing here, since
		// no desktop drag session stands behind this event.
		return new DropTargetDropEvent(target.getDropTargetContext(), new Point(1, 1), DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY) {
			@Override
			public Transferable getTransferable() {
				return files;
			}

			@Override
			public void acceptDrop(int dropAction) {
			}

			@Override
			public void dropComplete(boolean success) {
			}
		};
	}

	@Test
	public void addsADroppedFolderExactlyAsChosen() throws Exception {
		open();
		SwingUtilities.invokeAndWait(() -> window.drop(drop(folder)));
		assertEquals(Arrays.asList(folder.getPath()), listed());
		// Restart saves the dropped folder, and the server then answers it with 505 Blocked, as it
		// does for a chosen folder.
		SwingUtilities.invokeAndWait(() -> window.restartButton.doClick());
		assertTrue(served(folder).startsWith("HTTP/1.1 505 Blocked"));
	}

	@Test
	public void aDropRefusesOnlyTheFilesInsideAListedFolder() throws Exception {
		File other = TestSupport.folder("other");
		File sibling = TestSupport.folder("blocked-sibling");
		store(folder.getPath());
		open();
		// Queued rather than awaited, because the refusal shows a modal message. Only inner is
		// refused. blocked-sibling is accepted although its path begins with the text of folder's
		// path, so the check is not a plain string prefix.
		SwingUtilities.invokeLater(() -> window.drop(drop(inner, other, sibling)));
		// The message is the refused path, then a newline, then the fixed text.
		assertEquals(inner.getPath() + "\nthis Drive/File Already Selected", answerMessage(10));
		assertEquals(Arrays.asList(folder.getPath(), other.getPath(), sibling.getPath()), listed());
	}

	@Test
	public void onlyDraggingTheListsOwnEntriesOutRemovesThem() throws Exception {
		store(folder.getPath());
		open();
		final JList<?> list = TestSupport.find(window.frame, JList.class);
		// A drag that carries the file-list flavor, as a drag from the desktop would, leaves the
		// selected entry in place when it exits.
		SwingUtilities.invokeAndWait(() -> {
			list.setSelectedIndex(0);
			window.dragEnter(dragOf(list, DataFlavor.javaFileListFlavor));
			window.dragExit(new DropTargetEvent(list.getDropTarget().getDropTargetContext()));
		});
		assertEquals(Arrays.asList(folder.getPath()), listed());

		SwingUtilities.invokeAndWait(() -> {
			// A drag carrying only the string flavor counts as the list's own. Exiting removes the
			// selected entry from both the list and the stored table.
			window.dragEnter(dragOf(list, DataFlavor.stringFlavor));
			window.dragExit(new DropTargetEvent(list.getDropTarget().getDropTargetContext()));
		});
		assertEquals(Arrays.asList(), listed());
		assertArrayEquals(new String[0], MediaServerWindow.getFilePaths());
	}

	private static DropTargetDragEvent dragOf(JList<?> list, final DataFlavor carried) {
		// The drag offers MOVE from COPY_OR_MOVE, and it supports only the one flavor it was
		// given.
		return new DropTargetDragEvent(list.getDropTarget().getDropTargetContext(), new Point(1, 1), DnDConstants.ACTION_MOVE,
				DnDConstants.ACTION_COPY_OR_MOVE) {
			@Override
			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return flavor.equals(carried);
			}
		};
	}

	@Test
	public void restartSavesTheListAndBlocksItsRootsAndFolders() throws Exception {
		File unlisted = TestSupport.folder("unlisted");
		open();
		// The entries go straight into the model, and the restart click then saves them and closes
		// the frame.
		SwingUtilities.invokeAndWait(() -> {
			window.listModel.addElement("/");
			window.listModel.addElement(folder.getPath());
			window.restartButton.doClick();
		});
		assertFalse(window.frame.isDisplayable());
		// "/" is saved as a blocked path and the folder as a file path. Both are answered 505
		// Blocked, while an unlisted folder still gets 200 OK.
		assertArrayEquals(new String[] { "/" }, MediaServerWindow.getBlockedPaths());
		assertArrayEquals(new String[] { folder.getPath() }, MediaServerWindow.getFilePaths());
		assertTrue(get(MediaServer.httpPort, "/?AuthToken=" + TOKEN).startsWith("HTTP/1.1 505 Blocked"));
		assertTrue(served(folder).startsWith("HTTP/1.1 505 Blocked"));
		assertTrue(served(unlisted).startsWith("HTTP/1.1 200 OK"));
	}

	@Test
	public void cancelAndClosingKeepTheStoredListAndTheTrayOpensItAgain() throws Exception {
		store(folder.getPath());
		// Opening from the tray twice still shows a single window.
		assertEquals(1, openedFromTray());
		assertEquals(1, openedFromTray());
		SwingUtilities.invokeAndWait(() -> {
			// An entry is added to the model without saving, and Cancel is found by its icon's
			// name and clicked.
			javax.swing.JFrame frame = shownWindows().get(0);
			((javax.swing.DefaultListModel<Object>) TestSupport.find(frame, JList.class).getModel()).addElement(inner.getPath());
			for (javax.swing.JButton button : TestSupport.findAll(frame, javax.swing.JButton.class)) {
				if (String.valueOf(button.getIcon()).endsWith("/res/cancel.png")) {
					button.doClick();
				}
			}
		});
		assertEquals(0, shownWindows().size());
		// The stored table still holds only the folder, so Cancel dropped the unsaved entry.
		assertArrayEquals(new String[] { folder.getPath() }, MediaServerWindow.getFilePaths());

		assertEquals(1, openedFromTray());
		// A WINDOW_CLOSING event closes the window as the title-bar button would, and the tray can
		// open it again afterwards.
		SwingUtilities.invokeAndWait(() -> shownWindows().get(0).dispatchEvent(
				new java.awt.event.WindowEvent(shownWindows().get(0), java.awt.event.WindowEvent.WINDOW_CLOSING)));
		assertEquals(0, shownWindows().size());
		assertEquals(1, openedFromTray());
	}

	/** Clicks the tray's "Block files & folders" and counts the windows then shown. */
	private int openedFromTray() throws Exception {
		// The tray action is run with a null constructor argument and a null event.
		SwingUtilities.invokeAndWait(() -> new FirstRunListener(null).actionPerformed(null));
		return shownWindows().size();
	}

	private static List<javax.swing.JFrame> shownWindows() {
		List<javax.swing.JFrame> frames = new java.util.ArrayList<javax.swing.JFrame>();
		for (Window shown : Window.getWindows()) {
			if (shown.isShowing() && shown instanceof javax.swing.JFrame && "AirStream PC Suite".equals(((javax.swing.JFrame) shown).getTitle())) {
				frames.add((javax.swing.JFrame) shown);
			}
		}
		return frames;
	}
}
