/*
 * Service exception for a missing machine, carrying error code 2503; the message constructor calls
 * this() first, so the code is set before the message.
 */
package com.bellator.identity.imanager.backend.service.api;

import com.bellator.identity.imanager.backend.service.VmsightAPIServiceException;

public class MachineNotFoundException extends VmsightAPIServiceException {
    
    public MachineNotFoundException() {
        super();
        setErrorCode(2503);
    }
    
    public MachineNotFoundException(final String errStr) {
        this();
        setLocalizedMessage(errStr);
    }
}
