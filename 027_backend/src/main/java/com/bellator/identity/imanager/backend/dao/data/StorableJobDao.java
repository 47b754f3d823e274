package com.bellator.identity.imanager.backend.dao.data;

import com.bellator.identity.common.data.StorableJob;

import org.springframework.dao.DataAccessException;

/**
 * getByName returns a single job or null, so callers must handle the null case.
 */
public interface StorableJobDao extends DataObjectDao<StorableJob> {

    /**
     * Finds  storable job by name.
     *
     * @param name object name
     * @return object or null
     * @throws DataAccessException error
     */
    StorableJob getByName(String name) throws DataAccessException;
}
