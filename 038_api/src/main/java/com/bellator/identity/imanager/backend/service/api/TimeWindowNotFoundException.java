/*
 * Service exception for a missing time window, carrying error code 2508; the message constructor
 * calls this() first, so the code is set before the message.
 */
package com.bellator.identity.imanager.backend.service.api;

import com.bellator.identity.imanager.backend.service.VmsightAPIServiceException;

public class TimeWindowNotFoundException extends VmsightAPIServiceException {

    public TimeWindowNotFoundException() {
        super();
        setErrorCode(2508);
    }
    
    public TimeWindowNotFoundException(final String errStr) {
        this();
        setLocalizedMessage(errStr);
    }
}
