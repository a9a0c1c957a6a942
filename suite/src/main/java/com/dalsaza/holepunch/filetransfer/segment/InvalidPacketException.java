package com.dalsaza.holepunch.filetransfer.segment;

/** 
 * An exception thrown by SegmentPacket if an invalid packet is encountered.
 * If a checksum does not match then this exception is thrown.
 */
public final class InvalidPacketException extends Exception {

	public InvalidPacketException() {
		super();
	}
}
