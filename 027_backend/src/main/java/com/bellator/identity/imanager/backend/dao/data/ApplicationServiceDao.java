package com.bellator.identity.imanager.backend.dao.data;

import com.bellator.identity.common.data.ApplicationService;

import org.springframework.dao.DataAccessException;

/**
 * Application service data access object
 */
public interface ApplicationServiceDao
    extends IdentifiableDao<ApplicationService>, MutableDao<ApplicationService>, SearchableDao<ApplicationService>
{
    /**
     * Get the application service with the given name.
     * 
     * @param name
     *            Name
     * @return ApplicationService instance or null if not found.
     */
    public ApplicationService getByName( String name )
        throws DataAccessException;
}
