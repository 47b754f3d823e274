/*
 * Defines error codes 1401 to 1405 for host registration failures, with constructors that pass a
 * code, and optionally the underlying cause, to ServiceException.
 */
package com.bellator.identity.imanager.backend.service;

import com.bellator.identity.common.ServiceException;

public class IHostRegistrationServiceException extends ServiceException {

	public static final int ERROR_CODE_DECODE_REQUEST_FAILED = 1401;
	
	public static final int ERROR_CODE_KEYTABLE_READ_FAILED = 1402;
	
	public static final int ERROR_CODE_ACTIVATION_REQ_RETRIEVAL_FAILED = 1403;
	
	public static final int ERROR_CODE_MAX_NUMBER_LICENSED_DRIVERS_REACHED = 1404;
	
	public static final int ERROR_CODE_FQHN_CHANGED = 1405;
	
	public IHostRegistrationServiceException(int errorCode) {
		super(errorCode);
	}
	
	public IHostRegistrationServiceException(int errorCode, Throwable cause) {
		super(errorCode, cause);
	}
	
}
