/*
 * Runnable that starts a new HolePunch for the stored email; MediaServer's constructor runs it on
 * its own thread.
 */
package com.dalsaza.mediaserver;

import com.dalsaza.holepunch.HolePunch;

final class HolePunchTask implements Runnable {
	private final String email;
	private MediaServer mediaServer;
	HolePunchTask(MediaServer mediaServer, String email) {
		this.mediaServer=mediaServer;
		this.email = email;
	}

	// -- Will run in own thread
	@Override
	public final void run() {								
		new HolePunch().start(email);
	}
}
