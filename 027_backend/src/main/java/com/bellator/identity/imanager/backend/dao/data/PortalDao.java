/*
 * Saves and reads the portal record and reports whether it has been activated.
 */
package com.bellator.identity.imanager.backend.dao.data;

import com.bellator.identity.common.data.Portal;

import org.springframework.dao.DataAccessException;

public interface PortalDao {

    public Portal save(Portal portal) throws DataAccessException;

    /**
     * Takes no argument, so callers get one portal back without giving an id.
     */
    public Portal getPortal() throws DataAccessException;

    /**
     * Checks if the Portal has been activated.
     */
    public boolean isActivated() throws DataAccessException;
}
