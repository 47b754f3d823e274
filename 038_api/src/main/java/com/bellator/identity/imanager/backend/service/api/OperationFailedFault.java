package com.bellator.identity.imanager.backend.service.api;

import com.bellator.identity.imanager.backend.service.VmsightAPIServiceException;

/**
 * Declared by every API operation: wraps any failure that is not one of the operation's own
 * faults, with code 2512 and the failure as its cause.
 */
public class OperationFailedFault extends VmsightAPIServiceException {

    public OperationFailedFault() {
        super();
        setErrorCode(ERROR_CODE_OPERATION_FAILED);
    }

    public OperationFailedFault(final Exception cause) {
        super(ERROR_CODE_OPERATION_FAILED, cause);
    }
}
