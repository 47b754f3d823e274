/*
 * Service exception for a missing application, carrying error code 2504; the message constructor
 * calls this() first, so the code is always set.
 */
package com.bellator.identity.imanager.backend.service.api;

import com.bellator.identity.imanager.backend.service.VmsightAPIServiceException;

public class ApplicationNotFoundException extends VmsightAPIServiceException {
    
    public ApplicationNotFoundException() {
        super();
        setErrorCode(2504);
    }
    
    public ApplicationNotFoundException(final String errStr) {
        this();
        setLocalizedMessage(errStr);
    }
}
