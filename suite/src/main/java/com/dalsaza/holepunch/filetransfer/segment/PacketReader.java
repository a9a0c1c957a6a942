package com.dalsaza.holepunch.filetransfer.segment;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

/**
 * 
 * A class that receives the segment packets sent by the server and passes them to the receiver.
 */
public final class PacketReader implements Runnable {

	/**
	 * The network socket that is used to communicate with the server.
	 */
	private DatagramSocket socket;

	/**
	 * The client that the packet reader passes received packets to.
	 */
	private SegmentReceiver receiver;

	public PacketReader(SegmentReceiver r, DatagramSocket s) {
		this.receiver = r;
		this.socket = s;
	}

	/**
	 * Reads packets from the socket until it fails and passes every valid
	 * segment packet from the server to the receiver.
	 */
	@Override
	public final void run() {
		boolean running = true;

		while (this.socket.isBound() && running) {
			// Reads from the socket a full packet
			byte[] buffer = new byte[this.receiver.getSegmentSize()+24];
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			try {
				this.socket.receive(packet);
				if (!this.receiver.isFromServer(packet)) {
					continue;
				}
				byte[] newBuffer = null;
				SegmentPacket segment = null;

				// Handles shorter packets such as the last segment
				try {
					if (packet.getLength() == buffer.length) {
						segment = new SegmentPacket(buffer);
					} else {
						newBuffer = new byte[packet.getLength()];
						System.arraycopy(buffer, 0, newBuffer, 0, packet.getLength());
						segment = new SegmentPacket(newBuffer);
					}
					this.receiver.acceptSegment(segment);
				} catch(InvalidPacketException e) {
					continue;
				}
			} catch (IOException e) {
				running = false;
			}
		}
	}
}
