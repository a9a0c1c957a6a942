package com.dalsaza.holepunch.filetransfer.segment;

import com.shared.bytes.ByteConverter;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * This class is a server for clients.  Clients can request segments of the file from
 * the server, or the file information by sending an empty packet.
 */
public final class SegmentServer implements Runnable {

	/**
	 * The segment file object that is used to load the file's segments into memory.
	 */
	private SegmentFile segments;

	/**
	 * The socket that accepts, reads, and writes segment request messages.
	 */
	private DatagramSocket socket;

	public SegmentServer(int port, SegmentFile segments) {
		
		try {
			this.socket = new DatagramSocket(port);
		} catch (SocketException e) {
			System.err.println(e);
			System.exit(1);
		}
		this.segments = segments;

		new Thread(this).start();
	}

	@Override
	public final void run() {
		while (!this.socket.isClosed()) {
			byte[] datagramByte = new byte[8];
			DatagramPacket datagram = new DatagramPacket(datagramByte, datagramByte.length);			

			try {
				socket.receive(datagram);
			} catch (IOException e) {
				System.out.println("Error while reading socket.");
				System.err.println(e);
				datagram = null;
			}
			if (datagram == null) {
				continue;
			}

			if (datagram.getLength()==8) {
				long segment = ByteConverter.toLong(datagramByte, 0);
				if (segment>=0 && segment<this.segments.getSegmentCount()) {
					this.sendSegments(datagram.getAddress(), datagram.getPort(), segment);
				} 
			} else if (datagram.getLength()==0) {
				this.sendSegments(datagram.getAddress(), datagram.getPort(), -1);
			}
		}
	}

	/**
	 * Sends the given segment, or for index -1 the segment size and file length.
	 */
	private void sendSegments(InetAddress ip, int port, long segment) {
		byte[] byteSegment;

		if (segment == -1) {
			byteSegment = new byte[8+4];
			byte[] sizeOfSegment = ByteConverter.toBytes(this.segments.getSegmentSize());
			byte[] fileSize = ByteConverter.toBytes(this.segments.getFileLength());
			System.arraycopy(sizeOfSegment, 0, byteSegment, 0, 4);
			System.arraycopy(fileSize, 0, byteSegment, 4, 8);
		} else {
			byteSegment = this.segments.readSegment(segment);
		}
		byteSegment = SegmentPacket.encode(segment, byteSegment);
		try {
			this.socket.send(new DatagramPacket(byteSegment, byteSegment.length, ip, port));
		} catch (IOException e) {
			System.err.println("Error while sending packet: \n"+e);
		}
	}
}
