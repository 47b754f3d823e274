package com.bellator.identity.imanager.backend.dao.data;

import com.bellator.identity.common.data.TrustedNetwork;

import org.springframework.dao.DataAccessException;

/**
 * Uses TrustedNetworkDirtyStatusDao, as PolicyDao does. getByName returns one network or null.
 */
public interface TrustedNetworkDao extends DataObjectDao<TrustedNetwork>, TrustedNetworkDirtyStatusDao {

    /**
     * Finds  trusted network by name.
     *
     * @param name object name
     * @return object or null
     * @throws DataAccessException error
     */
    TrustedNetwork getByName(String name) throws DataAccessException;
}
