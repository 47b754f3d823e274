package com.bellator.identity.imanager.backend.dao.data;

import com.bellator.identity.common.data.CustomField;

import org.springframework.dao.DataAccessException;

/**
 * Custom field data access object interface
 */
public interface CustomFieldDao
{
    /**
     * Get the custom field with the unique ID.
     * 
     * @param id
     *            Unique ID.
     * @return CustomField instance or null if not found.
     * @throws DataAccessException
     *             If error occurred loading custom field.
     */
    public CustomField getById( Integer id )
        throws DataAccessException;

    /**
     * Get the custom field with the given name.
     * 
     * @param name
     *            Name
     * @return CustomField instance or null if not found.
     * @throws DataAccessException
     *             If error occurred loading custom field.
     */
    public CustomField getByName( String name )
        throws DataAccessException;
}
