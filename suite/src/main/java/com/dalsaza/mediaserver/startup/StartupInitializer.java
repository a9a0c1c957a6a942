package com.dalsaza.mediaserver.startup;

import java.io.File;
import java.io.IOException;

/**
 * Prepares the folders the suite writes into before the server starts.
 */
public final class StartupInitializer {

	/**
	 * user.home/Airstream holds the database, the log and the saved IPs; user.home/AirStream the
	 * uploads and converted video (a different folder where names are case-sensitive).
	 */
	public static void initialize() throws IOException {
		for (String name : new String[] { "Airstream", "AirStream" }) {
			File folder = new File(System.getProperty("user.home"), name);
			if (!folder.isDirectory() && !folder.mkdirs()) {
				throw new IOException("cannot create " + folder);
			}
		}
	}
}
