/*
 * Service exception for a missing station group, carrying error code 2506; the message constructor
 * chains to this(), so the code is always set.
 */
package com.bellator.identity.imanager.backend.service.api;

import com.bellator.identity.imanager.backend.service.VmsightAPIServiceException;

public class StationGroupNotFoundException extends VmsightAPIServiceException {

    public StationGroupNotFoundException() {
        super();
        setErrorCode(2506);
    }
    
    public StationGroupNotFoundException(final String errStr) {
        this();
        setLocalizedMessage(errStr);
    }
}
