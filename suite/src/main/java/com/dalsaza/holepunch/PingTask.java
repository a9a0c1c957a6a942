/*
 * Timer task that sends a "ping" datagram through the given socket to the primary server address
 * and hole-punch port on every run. An I/O failure is printed, and the next scheduled run tries
 * again.
 */
package com.dalsaza.holepunch;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.TimerTask;

final class PingTask extends TimerTask{
	private final DatagramSocket socket;
	private HolePunch manager;
	
	PingTask(HolePunch h, DatagramSocket ds) {
		manager = h;
		socket = ds;
	}
	
	@Override
	public final void run() {
		try {
			byte[] ipInBytes = manager.ipToBytes(ServerConfig.primaryServerIp);
			InetAddress peerIP = InetAddress.getByAddress(ipInBytes);
			manager.sendPacket(socket, peerIP, ServerConfig.holePunchPort, "ping");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
