package com.bellator.common.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.ByteOrder;

/**
 * Reads unsigned binary numbers of either byte order.
 */
public final class UnsignedNumberUtil {

	private UnsignedNumberUtil() {
	}

	/**
	 * Reads one byte as 0..255.
	 *
	 * @throws EOFException at the end of the stream
	 */
	public static int readUnsignedByte(InputStream is) throws IOException {
		int value = is.read();
		if (value < 0) {
			throw new EOFException();
		}
		return value;
	}

	/**
	 * Reads two bytes as 0..65535.
	 */
	public static int readUnsignedShort(InputStream is, ByteOrder order) throws IOException {
		return (int) toLong(readBytes(is, 2), order);
	}

	/**
	 * Reads four bytes as 0..4294967295.
	 */
	public static long readUnsignedInt(InputStream is, ByteOrder order) throws IOException {
		return toLong(readBytes(is, 4), order);
	}

	/**
	 * The first four bytes of the array as 0..4294967295.
	 */
	public static long readUnsignedInt(byte[] bytes, ByteOrder order) {
		byte[] four = new byte[4];
		System.arraycopy(bytes, 0, four, 0, 4);
		return toLong(four, order);
	}

	/**
	 * Reads eight bytes as 0..2^64-1.
	 */
	public static BigInteger readUnsignedLong(InputStream is, ByteOrder order) throws IOException {
		byte[] bytes = readBytes(is, 8);
		byte[] bigEndian = new byte[9];
		for (int i = 0; i < 8; i++) {
			bigEndian[i + 1] = order == ByteOrder.BIG_ENDIAN ? bytes[i] : bytes[7 - i];
		}
		return new BigInteger(bigEndian);
	}

	private static byte[] readBytes(InputStream is, int count) throws IOException {
		byte[] bytes = new byte[count];
		int offset = 0;
		while (offset < count) {
			int read = is.read(bytes, offset, count - offset);
			if (read < 0) {
				throw new EOFException();
			}
			offset += read;
		}
		return bytes;
	}

	private static long toLong(byte[] bytes, ByteOrder order) {
		long value = 0;
		for (int i = 0; i < bytes.length; i++) {
			int b = order == ByteOrder.BIG_ENDIAN ? bytes[i] : bytes[bytes.length - 1 - i];
			value = (value << 8) | (b & 0xff);
		}
		return value;
	}
}
