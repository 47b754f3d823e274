package com.bellator.identity.imanager.backend.dao.data;

import org.springframework.dao.DataAccessException;

/**
 * The data access object interface regarding the mutability of the underlying data.
 */
public interface MutableDao<T>
{
    /**
     * Save the given object.  Catches DataAccessException thrown on database error.
     *
     * @return Saved object fetched from the database.  Will be the same instance as the passed in object if it was
     * new or had uncommitted changes.
     * @throws org.springframework.dao.DataAccessException
     *             on database error.
     */
    public T save( T object )
        throws DataAccessException;

    /**
     * Whether or not this Dao is using views or not.
     *
     * @return true for yes; false for no.
     */
    public boolean hasView();

    /**
     * Refresh the view of connected to the Dao beneath an abstraction layer. If the underlying Dao("s) uses views,
     * this method will refresh all those views which will cause the data to be materialized in the view.
     */
    public void refreshView();
}
