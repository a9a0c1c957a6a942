/*
 * Runs on its own thread: sets the JVM-wide IPv4 preference, then creates a DeviceRegistryListener
 * for the media server.
 */
package com.dalsaza.mediaserver;

final class UpnpStartTask implements Runnable {
	private MediaServer mediaServer;

	UpnpStartTask(MediaServer mediaServer) {
		this.mediaServer=mediaServer;
	}

	// -- Will run in own thread
	@Override
	public final void run() {			
		System.setProperty("java.net.preferIPv4Addresses", "true");
		new DeviceRegistryListener(mediaServer);
	}
}
