package com.bellator.identity.common.backend.dao;

import org.springframework.dao.DataAccessException;

/**
 * General interface definition for systems that generate unique database
 * identifiers.
 */
public interface UniqueDatabaseIdentifierDao {

    /**
     * The returned type depends on the implementation; the numeric one returns a Long.
     */
    public Object getUniqueIdentifier() throws DataAccessException;
}
