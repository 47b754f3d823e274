/*
 * Service exception for a missing domain, carrying error code 2510; the message constructor chains
 * to this(), so the code is set before the message.
 */
package com.bellator.identity.imanager.backend.service.api;

import com.bellator.identity.imanager.backend.service.VmsightAPIServiceException;

public class DomainNotFoundException extends VmsightAPIServiceException {

    public DomainNotFoundException() {
        super();
        setErrorCode(2510);
    }
    
    public DomainNotFoundException(final String errStr) {
        this();
        setLocalizedMessage(errStr);
    }
}
