package com.bellator.identity.imanager.backend.dao.data;

import org.springframework.dao.DataAccessException;

/**
 * The data access object interface for an object that can have dirty status.
 */
public interface DirtyStatusDao
{
    /**
     * Update dirty status on all dirty objects of the implementation's object type.
     * <p>
     * Note: Only the dirty status flag is updated on the database.
     * <p/>
     * Note: when overriding this method, consider invoking the base DAO method.
     */
    public void cleanupDirtyStatus()
        throws DataAccessException;
}
