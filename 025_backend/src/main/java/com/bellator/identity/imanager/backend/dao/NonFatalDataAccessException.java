/*
 * A concrete DataAccessException subtype built from a message and an optional cause, both passed
 * unchanged to Spring's base class.
 */
package com.bellator.identity.imanager.backend.dao;

import org.springframework.dao.DataAccessException;

public class NonFatalDataAccessException extends DataAccessException {

	public NonFatalDataAccessException(String msg) {
		super(msg);
	}

	public NonFatalDataAccessException(String msg, Throwable cause) {
		super(msg, cause);
	}

}
