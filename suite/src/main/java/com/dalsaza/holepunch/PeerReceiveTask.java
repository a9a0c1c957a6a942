/*
 * Receives UDP datagrams on the manager's shared socket and sends each one to a handler based on
 * its text. Text that starts with KEY goes to handleData. Anything other than ping_ok, empty or
 * @CHAT goes to handlePacket with the raw buffer. The loop checks the static
 * HolePunch.peerConnected flag only between receives, so a blocked receive keeps the thread alive
 * until a datagram arrives.
 */
package com.dalsaza.holepunch;

import com.dalsaza.mediaserver.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

final class PeerReceiveTask implements Runnable {
	private InetAddress address;
	private int port;
	private DatagramSocket socket;
	private HolePunch manager;
	
	public PeerReceiveTask(HolePunch h, InetAddress addr, int port) {
		manager = h;
		address = addr;
		this.port=port;
		socket = manager.socket;
	}
	
	public void run() {
		Log.recordPair("HP ", "\nPeerReceiveThread Dest:: IP "+address+" Port "+port);
		while (HolePunch.peerConnected == false) {
			try {
				// Datagrams longer than 1500 bytes are truncated to the buffer size.
				byte[] recvBuf = new byte[1500];
				DatagramPacket receivePacket = new DatagramPacket(recvBuf,recvBuf.length);
				socket.receive(receivePacket); 
				// The whole buffer is decoded, including unused zero bytes after the payload; trim
				// removes them, so "ping_ok" plus trailing zeros compares equal to "ping_ok".
				String sentence = new String(receivePacket.getData());
				Log.recordPair("HP ", "Data:" + sentence);
				// The marker is removed wherever it appears, before the KEY prefix test.
				if(sentence.contains("key#123#2#123#")) {
					sentence = sentence.replace("key#123#2#123#", "");
				}
				
				if (sentence.trim().startsWith("KEY")) {
					manager.handleData(sentence, socket, address, port);
				} else if (sentence.trim().equalsIgnoreCase("ping_ok")) {
					Log.recordPair("HP ", "not a regular data ping msg: " + sentence);
				} else if(sentence.trim().equalsIgnoreCase("empty")) {
					Log.recordPair("HP ", "empty pak receive...:" + sentence);
				} else if(sentence.trim().equalsIgnoreCase("@CHAT")) {
					Log.recordPair("HP ", "initial connection pak receive...:" + sentence);
				} else {
					Log.recordPair("HP ", "not a regular data send.\n");
					manager.handlePacket(receivePacket, recvBuf, socket, address, port);
				}
			} catch (IOException e) {
				// A receive error is printed and the loop continues.
				e.printStackTrace();
			}
		}
	}
}
