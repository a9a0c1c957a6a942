/*
 * Each test makes a fresh folder under target holding an installed "old suite" file and points the
 * INSTALLED_FILE system property at it. It then sets UPDATE_URL to a file: URL and calls
 * initialize so the static settings pick both up. update is called directly, without showing the
 * window, and the test checks the installed contents and that no temporary file is left in the
 * folder.
 */
package com.ralveZa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;

/** The update manager downloading a new suite over the installed one. */
public class AirStream_Update_ManagerTest {
	private File folder;
	private File installed;

	@Before
	public void installSuite() throws Exception {
		folder = Files.createTempDirectory(new File("target").toPath(), "update").toFile();
		installed = new File(folder, "AirStream.jar");
		Files.write(installed.toPath(), "old suite".getBytes());
		System.setProperty("INSTALLED_FILE", installed.getPath());
	}

	@Test
	public void downloadsTheUpdateOverTheInstalledFile() throws Exception {
		File served = new File(folder, "served.jar");
		Files.write(served.toPath(), "new suite".getBytes());
		System.setProperty("UPDATE_URL", served.toURI().toString());
		// initialize must run after the properties are set, since it copies them into the static
		// fields the constructor and update read.
		AirStream_Update_Manager.initialize();

		String result = new AirStream_Update_Manager().update();
		assertTrue(result, result.startsWith("Update complete"));
		assertArrayEquals("new suite".getBytes(), Files.readAllBytes(installed.toPath()));
		// Only these two names remain, so the temporary .part file was moved onto the installed
		// one; the list is sorted because File.list has no set order.
		assertArrayEquals(new String[] { "AirStream.jar", "served.jar" }, sorted(folder.list()));
	}

	@Test
	public void anUpdateThatCannotBeFetchedLeavesTheInstalledFile() throws Exception {
		System.setProperty("UPDATE_URL", new File(folder, "missing.jar").toURI().toString());
		AirStream_Update_Manager.initialize();

		String result = new AirStream_Update_Manager().update();
		// Opening the missing file's URL fails before the temporary file is created, so the folder
		// holds only the untouched installed file.
		assertTrue(result, result.startsWith("Update failed: java.io.FileNotFoundException"));
		assertArrayEquals("old suite".getBytes(), Files.readAllBytes(installed.toPath()));
		assertArrayEquals(new String[] { "AirStream.jar" }, folder.list());
	}

	private static String[] sorted(String[] names) {
		java.util.Arrays.sort(names);
		return names;
	}
}
