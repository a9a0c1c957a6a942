/*
 * Saves keys for a password containing a colon, then starts the application in a child JVM with
 * this class path and the listed system properties, so it uses the same home directory and service
 * addresses. The child must log in from the saved keys and register its IP within 60 seconds.
 * After it is destroyed, it must exit within 30 seconds, send a P2P logout and leave a non-empty
 * log file.
 */
package com.dalsaza.mediaserver;

import static com.dalsaza.TestSupport.waitFor;
import static org.junit.Assert.assertTrue;

import com.dalsaza.TestSupport;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** The suite as its own process: a second start logs in from the saved keys, and its exit. */
public class SuiteProcessTest {
	private static final String EMAIL = "ann@example.com";

	@Test
	public void startsFromTheSavedKeysAndClearsTheSessionOnExit() throws Exception {
		// a colon in the password is the password's own
		ByteArrayOutputStream webService = TestSupport.startWebService(EMAIL, "secret:1");
		AirstreamWeb.userEmail = EMAIL;
		AirstreamWeb.userPassword = "secret:1";
		AirstreamWeb.saveKeys();

		List<String> command = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path")));
		for (String setting : new String[] { "user.home", "jdk.net.hosts.file", "airstream.primaryServerIp",
				"airstream.secondaryServerIp", "airstream.pingUrl", "airstream.logoutUrl" }) {
			// Each setting is passed on as -D; one not set here is passed as the text null.
			command.add("-D" + setting + "=" + System.getProperty(setting));
		}
		command.add(AirstreamWeb.class.getName());
		Process suite = new ProcessBuilder(command).inheritIO().start();
		try {
			assertTrue(webService.toString(), waitFor(60, () -> webService.toString().contains("update ip " + EMAIL)));
			assertTrue(webService.toString().contains("login " + EMAIL + " accepted"));
		} finally {
			// destroy sits in finally, so the child ends even when an assertion above fails.
			suite.destroy();
		}
		assertTrue(suite.waitFor(30, TimeUnit.SECONDS));
		assertTrue(webService.toString(), webService.toString().contains("P2P logout " + EMAIL));
		assertTrue(new File(System.getProperty("user.home"), "Airstream/airstream-log-AirStream 5.03.txt").length() > 0);
	}
}
