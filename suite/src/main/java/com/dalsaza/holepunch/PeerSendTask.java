package com.dalsaza.holepunch;

import com.dalsaza.mediaserver.Log;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Sends the peer chat lines read from standard input, until its end.
 */
final class PeerSendTask implements Runnable {
	private InetAddress address;
	private int port;
	private DatagramSocket socket;
	private HolePunch manager;
	
	public PeerSendTask(HolePunch h, InetAddress addr, int port) {
		manager = h;
		address = addr;
		this.port=port;
		socket = manager.socket;
	}
	
	public void run() {
		Log.recordPair("HP ", "\nPeerSendThread Dest:: IP "+address+" Port "+port);
		while (true) {
			try {
				// each chat first one is @CHAT:PC
				for(int i=0; i<15; i++) {
					manager.sendPacket(socket, address, port, "@CHAT:PC");
					Thread.sleep(10);
				}
			} catch (IOException e) {
				Log.recordPair("HP ", " : new Sending error: " + e.getMessage());
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			try {
				String msg = HolePunch.stdin.readLine();
				// At end of input there is nothing more to send.
				if (msg == null) {
					return;
				}
				// There is no separator, so "hi" is sent as "@CHAThi".
				String  sendString="@CHAT" + msg;
				manager.sendPacket(socket, address, port,sendString);
			} catch (IOException e) {
				Log.recordPair("HP ", " : new Sending error: " + e.getMessage());
			}
		}
	}
}
