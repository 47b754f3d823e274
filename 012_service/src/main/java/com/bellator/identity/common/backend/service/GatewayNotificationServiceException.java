/*
 * Signals gateway notification failures through an integer error code from the 2401 to 2407 range
 * declared here, which every constructor except the no-argument one hands to ServiceException,
 * optionally with a localized message or a cause.
 */
package com.bellator.identity.common.backend.service;

import com.bellator.identity.common.ServiceException;

/* Gateway notification service exception.
 * 
 */

public class GatewayNotificationServiceException extends ServiceException {

	/**
	 * The codes are consecutive and distinct, so a code alone identifies the failure.
	 */
	public static final int ERROR_CODE_INVALID_GATEWAY = 2401;
	
	public static final int ERROR_CODE_SIGNATURE_FAILURE = 2402;
	
	public static final int ERROR_CODE_UNKNOWN_MESSAGE = 2403;
	
	public static final int ERROR_CODE_INVALID_TRUSTED_NETWORK = 2404;

	public static final int ERROR_CODE_GATEWAY_ALREADY_ACTIVATED = 2405;
	
	public static final int ERROR_CODE_NO_MORE_GATEWAYS = 2406;
	
	public static final int ERROR_CODE_ADMIN_AUTH_FAILED = 2407;

	/**
	 * Supplies no error code and implicitly calls the superclass's no-argument constructor.
	 */
	public GatewayNotificationServiceException() {
    }

    public GatewayNotificationServiceException(int errorCode, String localizedMessage) {
        super(errorCode, localizedMessage);
    }
    
    public GatewayNotificationServiceException(int errorCode, java.lang.Throwable cause) {
        super(errorCode, cause);
    }
    
    public GatewayNotificationServiceException(int errorCode) {
        super(errorCode);
    }


}
