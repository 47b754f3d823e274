package com.bellator.common.io;

import java.io.Serializable;

/**
 * Carries a string as its bytes (platform default encoding), for code that works on bytes, such
 * as digests, while others read it back as text through toString.
 */
public class ByteArraySerializableStringAdapter implements Serializable {

	private static final long serialVersionUID = 1L;

	private final byte[] bytes;

	/**
	 * @param str the string, not null
	 */
	public ByteArraySerializableStringAdapter(String str) {
		this.bytes = str.getBytes();
	}

	/**
	 * @return a copy of the string's bytes
	 */
	public byte[] getBytes() {
		return bytes.clone();
	}

	/**
	 * @return the string
	 */
	@Override
	public String toString() {
		return new String(bytes);
	}
}
