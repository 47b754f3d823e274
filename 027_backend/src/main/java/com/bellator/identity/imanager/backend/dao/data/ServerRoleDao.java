package com.bellator.identity.imanager.backend.dao.data;

import com.bellator.identity.common.data.ServerRole;

import org.springframework.dao.DataAccessException;

/**
 * Has no base DAO. Lookup is by description, and save returns the stored object.
 */
public interface ServerRoleDao {

    /**
     * Finds object by description
     *
     * @param description object description
     * @return object or null
     * @throws DataAccessException error
     */
    ServerRole getByDescription(String description) throws DataAccessException;

    ServerRole save(ServerRole object) throws DataAccessException;

}
