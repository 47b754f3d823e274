/*
 * Service exception for a required parameter that was not given, carrying error code 2501; the
 * message constructor chains to this(), so the code is always set.
 */
package com.bellator.identity.imanager.backend.service.api;

import com.bellator.identity.imanager.backend.service.VmsightAPIServiceException;

public class ParameterNotSetException extends VmsightAPIServiceException {

    public ParameterNotSetException() {
        super();
        setErrorCode(2501);
    }
    
    public ParameterNotSetException(final String errStr) {
        this();
        setLocalizedMessage(errStr);
    }
}
