/*
 * Reports session errors as a numeric code, optionally with a cause; the two codes defined here
 * cover failing to acquire a session and an expired session.
 */
package com.bellator.identity.common.backend.security;

import com.bellator.identity.common.ServiceException;

public class SessionException extends ServiceException {
    public static final int ERROR_CODE_SESSION_ACQUISITION_FAILED = 1101;
    public static final int ERROR_CODE_SESSION_EXPIRED = 1102;

    public SessionException(int errorCode) {
        super(errorCode);
    }

    public SessionException(int errorCode, Throwable cause) {
        super(errorCode, cause);
    }
}
