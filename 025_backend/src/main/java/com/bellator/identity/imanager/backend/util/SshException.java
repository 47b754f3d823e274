package com.bellator.identity.imanager.backend.util;

/**
 * Raised when an SSH session, channel or remote command fails.
 */
public class SshException extends Exception {

	private static final long serialVersionUID = 1L;

	public SshException(String msg) {
		super(msg);
	}

	public SshException(String msg, Throwable cause) {
		super(msg, cause);
	}

}
