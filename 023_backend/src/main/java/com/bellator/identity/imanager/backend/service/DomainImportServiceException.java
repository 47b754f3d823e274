/*
 * A service failure tagged with an integer error code. This class defines two codes, and the
 * import service also passes the literal codes 1001 and 1003. Each constructor hands its arguments
 * to ServiceException unchanged.
 */
package com.bellator.identity.imanager.backend.service;

import com.bellator.identity.common.ServiceException;

/**
 * Domain import service exception
 * 
 */
public final class DomainImportServiceException extends ServiceException {
	/**
	 * No status found for identifier
	 */
	public static final int ERROR_CODE_NO_STATUS_FOUND_FOR_IDENTIFIER = 2001;

	/**
	 * Invalid domain import identifier
	 */
	public static final int ERROR_CODE_INVALID_DOMAIN_IMPORT_IDENTIFIER = 2002;

	public DomainImportServiceException() {
		super();
	}

	public DomainImportServiceException(int errorCode) {
		super(errorCode);
	}

	/**
	 * Carries the underlying throwable as the cause together with the error code.
	 */
	public DomainImportServiceException(int errorCode, Throwable cause) {
		super(errorCode, cause);
	}

	public DomainImportServiceException(int errorCode, String localizedMessage) {
		super(errorCode, localizedMessage);
	}
}
