package com.bellator.identity.imanager.backend.dao.data;

import com.bellator.identity.common.data.TimeWindow;

import org.springframework.dao.DataAccessException;

/**
 * Policies refer to time windows through PolicyDao.getByTimeWindow. getByName returns one window
 * or null.
 */
public interface TimeWindowDao extends DataObjectDao<TimeWindow>, DirtyStatusDao {

    /**
     * Finds  time window by name.
     *
     * @param name object name
     * @return object or null
     * @throws DataAccessException error
     */
    TimeWindow getByName(String name) throws DataAccessException;
}
