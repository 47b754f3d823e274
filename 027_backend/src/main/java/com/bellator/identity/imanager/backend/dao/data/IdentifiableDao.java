package com.bellator.identity.imanager.backend.dao.data;

import com.bellator.identity.common.data.Identifiable;

import org.springframework.dao.DataAccessException;

/**
 * Data access object interface for Identifiable objects.
 */
public interface IdentifiableDao<T extends Identifiable<Integer>>
{
    /**
     * Get the object with the given id or null if not found. Catches DataAccessException thrown on database error.
     * 
     * @param id
     *            Id of object to get.
     * @return Retrieved object or null if not found.
     * @throws org.springframework.dao.DataAccessException
     *             on database error.
     */
    public T getById( int id )
        throws DataAccessException;
}
