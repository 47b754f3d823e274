/*
 * Service exception for a missing user, carrying error code 2502; the message constructor chains
 * to this(), so the code is always set.
 */
package com.bellator.identity.imanager.backend.service.api;

import com.bellator.identity.imanager.backend.service.VmsightAPIServiceException;

public class UserNotFoundException extends VmsightAPIServiceException {
    
    public UserNotFoundException() {
        super();
        setErrorCode(2502);
    }
    
    public UserNotFoundException(final String errStr) {
        this();
        setLocalizedMessage(errStr);
    }
}
