/*
 * Service exception for a missing policy, carrying error code 2511; the message constructor calls
 * this() first, so the code is always set.
 */
package com.bellator.identity.imanager.backend.service.api;

import com.bellator.identity.imanager.backend.service.VmsightAPIServiceException;

public class PolicyNotFoundException extends VmsightAPIServiceException {

    public PolicyNotFoundException() {
        super();
        setErrorCode(2511);
    }

    public PolicyNotFoundException(final String errStr) {
        this();
        setLocalizedMessage(errStr);
    }

}
