/*
 * Spring data-access exception that carries a numeric service error code and builds its message
 * from that code.
 */
package com.bellator.identity.common.backend.dao;

import org.springframework.dao.DataAccessException;

public class ServiceErrorCodeDataAccessException extends DataAccessException {

    private static final String ERROR_MESSAGE = "Service error: ";

    private int errorCode;

    public ServiceErrorCodeDataAccessException(int errorCodeIn) {
        // The message is the prefix plus the code, so code 42 gives "Service error: 42".
        super(ERROR_MESSAGE + errorCodeIn);
        this.errorCode = errorCodeIn;
    }

    public int getErrorCode() {
        return this.errorCode;
    }
}
