/*
 * Signals a failed UID lookup through a numeric error code, with three codes defined here for
 * unknown user, unknown asset and invalid request.
 */
package com.bellator.identity.imanager.backend.service;

import com.bellator.identity.common.ServiceException;

@SuppressWarnings("serial")
public class GetUIDServiceException extends ServiceException {

	public static final int ERROR_CODE_UNKNOWN_USER = 1901;
	public static final int ERROR_CODE_UNKNOWN_ASSET = 1902;
	public static final int ERROR_CODE_INVALID_REQUEST = 1903;

	public GetUIDServiceException(int errorCode) {
		super(errorCode);
	}

	public GetUIDServiceException(int errorCode, String message) {
		super(errorCode, message);
	}

	@Override
	public String getLocalizedMessage() {
		// The three known codes return fixed text, even when a message was passed to the
		// constructor.
		switch (getErrorCode()) {
		case ERROR_CODE_UNKNOWN_USER:
			return "Unknown user";
		case ERROR_CODE_UNKNOWN_ASSET:
			return "Unknown asset";
		case ERROR_CODE_INVALID_REQUEST:
			return "Invalid request";
		}
		// Any other code falls back to the superclass message.
		return super.getLocalizedMessage();
	}
}
