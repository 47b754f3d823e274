/*
 * Declares reads and saves of OS information records; each method may throw Spring's unchecked
 * DataAccessException when storage access fails.
 */
package com.bellator.identity.imanager.backend.dao.data;

import com.bellator.identity.common.data.OsInformation;
import com.bellator.identity.common.data.PolicyNodeType;

import java.util.Collection;

import org.springframework.dao.DataAccessException;

public interface OsInformationDao {

    Collection<OsInformation> getAll() throws DataAccessException;

    /**
     * Narrows getAll to the records of one policy node type.
     */
    Collection<OsInformation> getAllByType(PolicyNodeType type) throws DataAccessException;

    OsInformation save(OsInformation info) throws DataAccessException;
}
