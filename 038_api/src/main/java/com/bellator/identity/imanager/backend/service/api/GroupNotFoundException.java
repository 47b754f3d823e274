/*
 * Service exception for a missing group, carrying error code 2505; the message constructor chains
 * to this(), so the code is always set.
 */
package com.bellator.identity.imanager.backend.service.api;

import com.bellator.identity.imanager.backend.service.VmsightAPIServiceException;

public class GroupNotFoundException extends VmsightAPIServiceException {

    public GroupNotFoundException() {
        super();
        setErrorCode(2505);
    }
    
    public GroupNotFoundException(final String errStr) {
        this();
        setLocalizedMessage(errStr);
    }
}
