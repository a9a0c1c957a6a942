package com.shared.bytes;

/**
 * Converts numbers to and from bytes, little-endian, as the segment packets carry them.
 */
public final class ByteConverter {

	public static byte[] toBytes(long value) {
		byte[] bytes = new byte[8];
		for (int i = 0; i < 8; i++) {
			bytes[i] = (byte) (value >>> (8 * i));
		}
		return bytes;
	}

	public static byte[] toBytes(int value) {
		byte[] bytes = new byte[4];
		for (int i = 0; i < 4; i++) {
			bytes[i] = (byte) (value >>> (8 * i));
		}
		return bytes;
	}

	public static long toLong(byte[] bytes, int offset) {
		long value = 0;
		for (int i = 7; i >= 0; i--) {
			value = (value << 8) | (bytes[offset + i] & 0xff);
		}
		return value;
	}
}
