package com.ralveZa;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

/**
 * The update manager: offers the new suite, downloads it over the installed file (through a
 * temporary file beside it) and shows the result.
 */
public class AirStream_Update_Manager extends JFrame implements ActionListener {

	/** Where the new suite is served, and the installed file it replaces. */
	static String updateUrl;
	static File installedFile;

	final JButton updateButton = new JButton("Update");
	final JLabel statusLabel = new JLabel("An update of the AirStream suite is available.");

	public static void main(String[] args) {
		EventQueue.invokeLater(new UpdateLauncher());
	}

	/**
	 * Loads the settings of updateManager.properties; a system property of the same name takes
	 * the place of a setting. "${user.home}" stands for the user's home folder.
	 */
	static void initialize() {
		Properties settings = new Properties();
		try (InputStream in = AirStream_Update_Manager.class.getResourceAsStream("/updateManager.properties")) {
			settings.load(in);
		} catch (IOException | NullPointerException e) {
			Log.log(e);
		}
		updateUrl = setting(settings, "UPDATE_URL");
		installedFile = new File(setting(settings, "INSTALLED_FILE"));
		Log.log("update " + installedFile + " from " + updateUrl);
	}

	private static String setting(Properties settings, String name) {
		return System.getProperty(name, settings.getProperty(name, "")).replace("${user.home}",
				System.getProperty("user.home"));
	}

	public AirStream_Update_Manager() {
		super("AirStream Update Manager");
		JPanel details = new JPanel(new GridLayout(3, 1, 5, 5));
		details.add(new JLabel("Installed: " + installedFile));
		details.add(new JLabel("Update from: " + updateUrl));
		details.add(statusLabel);
		JPanel panel = new JPanel(new BorderLayout(10, 10));
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		panel.add(details, BorderLayout.CENTER);
		panel.add(updateButton, BorderLayout.SOUTH);
		updateButton.addActionListener(this);
		setContentPane(panel);
		setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		pack();
		setLocationRelativeTo(null);
	}

	/** Downloads the update off the event thread, then shows how it went. */
	@Override
	public void actionPerformed(ActionEvent event) {
		updateButton.setEnabled(false);
		statusLabel.setText("Downloading the update...");
		new Thread(new Runnable() {
			@Override
			public void run() {
				final String result = update();
				EventQueue.invokeLater(new Runnable() {
					@Override
					public void run() {
						statusLabel.setText(result);
						updateButton.setEnabled(true);
						pack();
					}
				});
			}
		}).start();
	}

	/**
	 * Fetches the update into a temporary file beside the installed one, then puts it in its
	 * place; on failure the installed file stays as it was.
	 */
	String update() {
		File temporary = null;
		try (InputStream in = new URL(updateUrl).openStream()) {
			temporary = File.createTempFile("update", ".part", installedFile.getAbsoluteFile().getParentFile());
			Files.copy(in, temporary.toPath(), StandardCopyOption.REPLACE_EXISTING);
			Files.move(temporary.toPath(), installedFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			Log.log("updated " + installedFile);
			return "Update complete: " + installedFile + " is up to date.";
		} catch (IOException e) {
			Log.log(e);
			if (temporary != null) {
				temporary.delete();
			}
			return "Update failed: " + e;
		}
	}
}
