/*
 * Service exception for a missing charge plan, carrying error code 2507; the message constructor
 * chains to this(), so the code is set before the message.
 */
package com.bellator.identity.imanager.backend.service.api;

import com.bellator.identity.imanager.backend.service.VmsightAPIServiceException;

public class ChargePlanNotFoundException extends VmsightAPIServiceException {

    public ChargePlanNotFoundException() {
        super();
        setErrorCode(2507);
    }
    
    public ChargePlanNotFoundException(final String errStr) {
        this();
        setLocalizedMessage(errStr);
    }
}
