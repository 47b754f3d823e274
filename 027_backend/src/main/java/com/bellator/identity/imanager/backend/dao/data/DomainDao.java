package com.bellator.identity.imanager.backend.dao.data;

import com.bellator.identity.common.data.Domain;

import org.springframework.dao.DataAccessException;

/**
 * The domain data access object interface.
 */
public interface DomainDao
    extends DataObjectDao<Domain>, DirtyStatusDao
{
    /**
     * Get the domain of the given name.
     *
     * @param name Name.
     * @return Domain instance or null if not found.
     */
    public Domain getByName( String name )
        throws DataAccessException;
}
