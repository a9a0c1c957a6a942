package com.dalsaza.mediaserver.launcher;

import com.dalsaza.mediaserver.Log;
import com.dalsaza.mediaserver.OsDetector;

import java.io.IOException;
import java.lang.management.ManagementFactory;

/**
 * Keeps the computer from sleeping while the suite runs, as POWERCFG does on Windows: caffeinate on
 * Mac, systemd-inhibit on Linux, each ending with this process. A command that can't start is
 * ignored.
 */
public final class ServerLauncher implements Runnable {

	@Override
	public final void run() {
		final String pid = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
		final String[] command;
		if (OsDetector.isMac()) {
			command = new String[] { "caffeinate", "-i", "-w", pid };
		} else if (OsDetector.isLinux()) {
			command = new String[] { "systemd-inhibit", "--what=idle:sleep", "--who=AirStream",
					"--why=Media server running", "tail", "--pid=" + pid, "-f", "/dev/null" };
		} else {
			return;
		}
		try {
			new ProcessBuilder(command).start();
		} catch (final IOException e) {
			Log.reset();
		}
	}
}
