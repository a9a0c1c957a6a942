package com.dalsaza.mediaserver;

import com.dalsaza.holepunch.HolePunch;

/**
 * Runs the hole punch for the suite off the constructor's thread.
 */
final class HolePunchTask implements Runnable {
	private final String serverName;
	private MediaServer mediaServer;
	HolePunchTask(MediaServer mServer, String server) {
		mediaServer=mServer;
		serverName = server;
	}

	// -- Will run in own thread
	@Override
	public final void run() {								
		new HolePunch().start(serverName);
	}
}
