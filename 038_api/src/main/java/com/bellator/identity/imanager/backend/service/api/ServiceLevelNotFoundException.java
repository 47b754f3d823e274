/*
 * Service exception for a missing service level, carrying error code 2509; the message constructor
 * chains to this(), so the code is set before the message.
 */
package com.bellator.identity.imanager.backend.service.api;

import com.bellator.identity.imanager.backend.service.VmsightAPIServiceException;

public class ServiceLevelNotFoundException extends VmsightAPIServiceException {

    public ServiceLevelNotFoundException() {
        super();
        setErrorCode(2509);
    }
    
    public ServiceLevelNotFoundException(final String errStr) {
        this();
        setLocalizedMessage(errStr);
    }
}
