package com.bellator.identity.common.backend.dao;

import org.springframework.dao.DataAccessException;

/**
 * Front end for creating, checking and removing a lock.
 */
public interface LockDao {

    /**
     * DataAccessException is unchecked, so these throws clauses serve as documentation only.
     */
    void createLock() throws DataAccessException;

    boolean lockExists();

    void removeLock();
}
