/*
 * Carries a numeric error code for the UID lookup service and turns its three own codes into fixed
 * English messages, handing any other code to the parent's message.
 */
package com.bellator.identity.imanager.backend.service;

import com.bellator.identity.common.ServiceException;

/** GetUIDService exceptions.
 */
public class GetUIDServiceException extends ServiceException {

	public static final int ERROR_CODE_UNKNOWN_USER     = 1901;
	public static final int ERROR_CODE_UNKNOWN_ASSET    = 1902;
	public static final int ERROR_CODE_INVALID_REQUEST  = 1903;

	public GetUIDServiceException(int errorCode) {
		super(errorCode);
	}
	
	@Override
	public String getLocalizedMessage() {		
		// Matches on getErrorCode(): for example, code 1902 returns "Unknown asset".
		switch( getErrorCode() ) {
		case ERROR_CODE_UNKNOWN_USER:
			return "Unknown user";
		case ERROR_CODE_UNKNOWN_ASSET:
			return "Unknown asset";
		case ERROR_CODE_INVALID_REQUEST:
			return "Invalid request";
		default:
			return super.getLocalizedMessage();
		}
	}
	
}
