/*
 * A DataAccessResourceFailureException subtype whose two constructors pass a message, and
 * optionally a cause, straight to Spring's base class.
 */
package com.bellator.identity.imanager.backend.dao;

import org.springframework.dao.DataAccessResourceFailureException;

public class DataAccessUnknownHostException extends DataAccessResourceFailureException {

	public DataAccessUnknownHostException(String msg) {
		super(msg);
	}

	public DataAccessUnknownHostException(String msg, Throwable cause) {
		super(msg, cause);
	}

}
