package com.bellator.common.security;

import java.security.GeneralSecurityException;

/**
 * Thrown when encrypted data is not a well-formed envelope of
 * {@link SecurityUtil#encrypt(byte[], java.security.Key, boolean)}.
 */
public class InvalidEnvelopeException extends GeneralSecurityException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message what is wrong with the envelope
	 */
	public InvalidEnvelopeException(String message) {
		super(message);
	}
}
