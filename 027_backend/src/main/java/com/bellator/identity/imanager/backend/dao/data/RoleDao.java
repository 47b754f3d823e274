package com.bellator.identity.imanager.backend.dao.data;

import com.bellator.identity.common.data.Role;

import java.util.List;

import org.springframework.dao.DataAccessException;

/**
 * Role names may repeat, so getByName returns every match as a list.
 */
public interface RoleDao extends DataObjectDao<Role> {

    /**
     * Finds role by name
     * 
     * @param name  role name
     * @return roles with name, empty list if roles not found
     * @throws DataAccessException error
     */
    List<Role> getByName(String name) throws DataAccessException;
    
}
