/*
 * Computes the "$1$" MD5 crypt hash of a password: the salt is trimmed, one digest mixes password,
 * magic and salt with a second digest of password, salt and password, 1000 more MD5 rounds stretch
 * the result, and to64 encodes the 16 final bytes as 22 characters. Each call builds its own
 * MessageDigest objects, so calls share no state.
 */
package com.bellator.common.security;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * The MD5-based crypt(3) of FreeBSD and glibc ("$1$" passwords, as in /etc/shadow).
 */
public final class MD5Crypt {

	private static final String MAGIC = "$1$";

	/**
	 * Each 6-bit value from 0 to 63 picks the character at that index.
	 */
	private static final String ITOA64 = "./0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

	private static final int MAX_SALT_LENGTH = 8;

	private MD5Crypt() {
	}

	/**
	 * @param password the plain password
	 * @param salt the salt, with or without the "$1$" prefix; only its first 8 characters before
	 *        any "$" count
	 * @return "$1$salt$hash"
	 * @throws NoSuchAlgorithmException if MD5 is not available
	 */
	public static String crypt(String password, String salt) throws NoSuchAlgorithmException {
		// Example: "$1$abcdefghij$xyz" loses the magic, is cut at "$" to "abcdefghij", then
		// truncated to "abcdefgh".
		String saltText = salt.startsWith(MAGIC) ? salt.substring(MAGIC.length()) : salt;
		int end = saltText.indexOf('$');
		if (end >= 0) {
			saltText = saltText.substring(0, end);
		}
		if (saltText.length() > MAX_SALT_LENGTH) {
			saltText = saltText.substring(0, MAX_SALT_LENGTH);
		}

		byte[] pw = password.getBytes(StandardCharsets.UTF_8);
		byte[] saltBytes = saltText.getBytes(StandardCharsets.UTF_8);

		MessageDigest ctx = MessageDigest.getInstance("MD5");
		ctx.update(pw);
		ctx.update(MAGIC.getBytes(StandardCharsets.US_ASCII));
		ctx.update(saltBytes);

		MessageDigest ctx1 = MessageDigest.getInstance("MD5");
		ctx1.update(pw);
		ctx1.update(saltBytes);
		ctx1.update(pw);
		byte[] finalState = ctx1.digest();
		// Feeds the alternate digest once per started 16 bytes of password; a 20-byte password
		// adds 16 bytes, then 4.
		for (int pl = pw.length; pl > 0; pl -= 16) {
			ctx.update(finalState, 0, Math.min(pl, 16));
		}
		// The zeroing matters: the loop below feeds finalState[0], which is now always a zero
		// byte.
		Arrays.fill(finalState, (byte) 0);

		// Walks the bits of the password length from lowest up: length 5 (binary 101) adds a zero
		// byte, pw[0], then a zero byte; an empty password adds nothing, so pw[0] is never read.
		for (int i = pw.length; i != 0; i >>>= 1) {
			if ((i & 1) != 0) {
				ctx.update(finalState, 0, 1);
			} else {
				ctx.update(pw, 0, 1);
			}
		}
		finalState = ctx.digest();

		for (int i = 0; i < 1000; i++) {
			ctx1 = MessageDigest.getInstance("MD5");
			if ((i & 1) != 0) {
				ctx1.update(pw);
			} else {
				ctx1.update(finalState, 0, 16);
			}
			if (i % 3 != 0) {
				ctx1.update(saltBytes);
			}
			if (i % 7 != 0) {
				ctx1.update(pw);
			}
			if ((i & 1) != 0) {
				ctx1.update(finalState, 0, 16);
			} else {
				ctx1.update(pw);
			}
			finalState = ctx1.digest();
		}

		StringBuilder result = new StringBuilder(MAGIC).append(saltText).append('$');
		// Each group packs 3 bytes into 24 bits and emits 4 characters, lowest 6 bits first; the
		// last byte alone gives 2, for 22 in all.
		to64(result, b(finalState[0]) << 16 | b(finalState[6]) << 8 | b(finalState[12]), 4);
		to64(result, b(finalState[1]) << 16 | b(finalState[7]) << 8 | b(finalState[13]), 4);
		to64(result, b(finalState[2]) << 16 | b(finalState[8]) << 8 | b(finalState[14]), 4);
		to64(result, b(finalState[3]) << 16 | b(finalState[9]) << 8 | b(finalState[15]), 4);
		to64(result, b(finalState[4]) << 16 | b(finalState[10]) << 8 | b(finalState[5]), 4);
		to64(result, b(finalState[11]), 2);
		return result.toString();
	}

	private static int b(byte value) {
		return value & 0xff;
	}

	private static void to64(StringBuilder out, int value, int length) {
		for (int i = 0; i < length; i++) {
			out.append(ITOA64.charAt(value & 0x3f));
			value >>>= 6;
		}
	}
}
