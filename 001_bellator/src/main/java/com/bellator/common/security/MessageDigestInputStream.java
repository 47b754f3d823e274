package com.bellator.common.security;

import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * An input stream that digests every byte read through it.
 */
public class MessageDigestInputStream extends DigestInputStream {

	/**
	 * @param algorithm the digest algorithm, e.g. "SHA-1"
	 * @param in the stream to read
	 * @throws NoSuchAlgorithmException if the algorithm is not available
	 */
	public MessageDigestInputStream(String algorithm, InputStream in) throws NoSuchAlgorithmException {
		super(in, MessageDigest.getInstance(algorithm));
	}

	/**
	 * Completes the digest of the bytes read so far and starts a new one.
	 *
	 * @return the digest
	 */
	public byte[] getDigest() {
		return getMessageDigest().digest();
	}
}
