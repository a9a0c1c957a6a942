package com.dalsaza.holepunch.filetransfer.segment;

import com.shared.bytes.ByteConverter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * This class stores and builds segment packets from bytes received incl. checking their checksums.
 */
public final class SegmentPacket {

	/**
	 * The segment index this packet contains.
	 */
	private long sequence;

	/**
	 * The payload from this packet that is ready to be processed.
	 */
	private byte[] payload;

	/**
	 * Creates a new SegmentPacket object by encapsulating a byte array as received from the server.
	 * The data is checked to ensure the checksum matches the data within the packet.
	 * If the checksums don't match, an exception is thrown.
	 * @param packet The packet of data transmitted by the server.
	 * @throws InvalidPacketException If the packet is shorter than its header or its checksum does not match.
	 */
	public SegmentPacket(byte[] packet) throws InvalidPacketException {
		if (packet.length < 24) {
			throw new InvalidPacketException();
		}
		MessageDigest md = null;
		
		try {
			md = MessageDigest.getInstance("MD5");
		} catch(NoSuchAlgorithmException e) {
			System.err.println(e);
			System.exit(1);
		}

		md.update(packet, 16, packet.length - 16);
		byte[] hash = md.digest();
		byte[] hash2 = new byte[16];
		System.arraycopy(packet, 0, hash2, 0, 16);

		if (!Arrays.equals(hash, hash2)) {
			throw new InvalidPacketException();
		}

		this.sequence = ByteConverter.toLong(packet, 16);
		this.payload = new byte[packet.length-24];
		System.arraycopy(packet, 24, this.payload, 0, packet.length-24);
	}

	/**
	 * Gets the underlying data this SegmentPacket contains.
	 * @return The underlying data as an array of bytes.
	 */
	public final byte[] getPayload() {
		return this.payload;
	}

	/**
	 * The sequence of this SegmentPacket, our segment index.
	 * @return The sequence number of this packet, a long as the segment index.
	 */
	public final long getSequence() {
		return this.sequence;
	}

	/**
	 * Builds a checksummed packet out of the sequence number and the payload so that the SegmentPacket 
	 * class can parse the packet when it is received.
	 * @param sequence The sequence number for our packet.
	 * @param payload The underlying data for the packet.
	 * @return A new checksummed packet with the information given by the payload and the sequence.
	 */
	public static byte[] encode(long sequence, byte[] payload) {
		byte[] packet = new byte[payload.length+24];
		byte[] seq = ByteConverter.toBytes(sequence);
		System.arraycopy(seq, 0, packet, 16, 8);
		System.arraycopy(payload, 0, packet, 24, payload.length);

		MessageDigest md = null;
		
		try {
			md = MessageDigest.getInstance("MD5");
		} catch(NoSuchAlgorithmException e) {
			System.err.println(e);
			System.exit(1);
		}
		
		md.update(packet, 16, packet.length - 16);
		byte[] hash = md.digest();
		System.arraycopy(hash, 0, packet, 0, 16);
		return packet;
	}
}
