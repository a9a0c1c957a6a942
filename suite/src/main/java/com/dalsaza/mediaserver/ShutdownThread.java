/*
 * Runs the exit-time cleanup. For an online, non-default session it clears the server session and
 * retries removing router port mappings up to three times, 100 ms apart. On Windows it sets the AC
 * standby timeout back to 30 through POWERCFG, ignoring failures to launch it.
 */
package com.dalsaza.mediaserver;

import com.net.session.SessionClearer;
import com.evdelix.UpnpPortMapper;

import java.io.IOException;

final class ShutdownThread extends Thread {

	@Override
	public final void run() {
		if (!AirstreamWeb.offlineMode && !AirstreamWeb.useDefaultCredentials) {
			try {
				SessionClearer.clearSession(AirstreamWeb.lastEmail);
			} catch (final Exception e) {
				Log.recordPair("HP", "calllogouttoClear close app error...");
				e.printStackTrace();
			}
		}
		if (OsDetector.isWindows()) {
			final Runtime runtime = Runtime.getRuntime();
			try {
				runtime.exec("POWERCFG -change -standby-timeout-ac 30");
			} catch (final IOException e) {
			}
		}
		if (!AirstreamWeb.offlineMode && !AirstreamWeb.useDefaultCredentials) {
			Log.addEntry("Disconnecting router");
			int loop_var = 3;
			while (loop_var > 0) {
				final boolean status = UpnpPortMapper.getInstance().removeMappings();
				if (status) {
					break;
				}
				try {
					Thread.sleep(100);
				} catch (final InterruptedException exception) {
					exception.printStackTrace();
				}
				loop_var -= 1;
			}
		}
		if (!AirstreamWeb.useDefaultCredentials) {
			Log.addEntry("Stopping Cling...");
		}
		// Written last, so the Disconnecting router and Stopping Cling entries added above reach
		// the file.
		Log.writeLogFile();
	}
}
