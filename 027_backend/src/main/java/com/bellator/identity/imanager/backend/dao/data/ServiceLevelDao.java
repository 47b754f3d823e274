package com.bellator.identity.imanager.backend.dao.data;

import com.bellator.identity.common.data.ServiceLevel;

import org.springframework.dao.DataAccessException;

/**
 * Also tracks dirty status. getByName returns one service level or null, never a list.
 */
public interface ServiceLevelDao extends DataObjectDao<ServiceLevel>, DirtyStatusDao {

    /**
     * Finds  object by name.
     *
     * @param name object name
     * @return object or null
     * @throws DataAccessException error
     */
    ServiceLevel getByName(String name) throws DataAccessException;
}
