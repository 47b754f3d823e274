package com.bellator.identity.imanager.backend.service;

import com.bellator.identity.common.ServiceException;
import com.bellator.identity.common.data.DefaultGateway;

/**
 * The manager's side of a gateway's activation: it hands the gateway what it needs to work with
 * this manager, through the gateway's own activation service.
 */
public interface ActivationService {

    /**
     * Activates the gateway.
     * 
     * @param gateway
     *            the gateway, reached at its collector interface
     * @param updateGateway
     *            whether the version and the collection flags that the gateway reports back are
     *            stored on it; false when the caller has already stored them
     */
    void activate(DefaultGateway gateway, boolean updateGateway) throws ServiceException;
}
