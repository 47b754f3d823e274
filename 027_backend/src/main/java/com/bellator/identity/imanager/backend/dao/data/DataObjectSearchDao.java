package com.bellator.identity.imanager.backend.dao.data;

import com.bellator.identity.common.data.DataObject;

import java.util.Collection;

import org.springframework.dao.DataAccessException;

/**
 * Data access object interface for searching data objects.
 */
public interface DataObjectSearchDao
{
    /**
     * Returns the number of objects that match the given query and all objects
     * with the given DataObject class for the given fields. nulls are skipped.
     * <p/>
     * Equivalent to find( objectType, objectFields, query, false, null, -1 ), but
     * provides added performance boost by only asking for the count instead of the
     * object references one by one.
     *
     * @param objectType Class of objects to search for
     * @param objectFields Fields to search in
     * @param objectValue Field values to search against
     */
    public int getCount( Class objectType, String[] objectFields, String[] objectValue )
        throws DataAccessException;

    /**
     * Returns the number of objects that match the given field values.
     *
     * @param objectFields Fields to search in
     * @param objectValue Field values to search against
     */
    public int getCount( String[] objectFields, String[] objectValue )
        throws DataAccessException;

    /**
     * Returns the number of objects that match the given query by searching all
     * implementing classes of the DataObject for the given query.
     * <p/>
     * Equivalent to find( DataObject.class, new String[]{ "*" }, query, false, null, -1 ), but
     * provides added performance boost by only asking for the count instead of the
     * object references one by one.
     *
     * @param objectQuery Value to search against
     */
    public int getCount( String objectQuery )
        throws DataAccessException;

    /**
     * Returns the number of objects that match the given query and all objects
     * with the given DataObject class.
     * <p/>
     * Equivalent to find( objectType, new String[]{ "*" }, query, false, null, -1 ), but
     * provides added performance boost by only asking for the count instead of the
     * object references one by one.
     *
     * @param objectType Class of objects to search for
     * @param objectQuery Value to search against
     */
    public int getCount( Class objectType, String objectQuery )
        throws DataAccessException;

    /**
     * Returns all objects that match the given query and all objects
     * with the given DataObject class for the given fields. nulls are skipped.
     *
     * @param objectType Class of objects to search for
     * @param objectFields Fields to search in
     * @param objectValue Field values to search against
     */
    public Collection<DataObject> find( Class objectType, String[] objectFields, String[] objectValue )
        throws DataAccessException;

    /**
     * Returns all objects that match the given field values.
     *
     * @param objectFields Fields to search in
     * @param objectValue Field values to search against
     */
    public Collection<DataObject> find( String[] objectFields, String[] objectValue )
        throws DataAccessException;

    /**
     * Returns all objects that match the given query by searching all
     * implementing classes of the DataObject for the given query.
     * <p/>
     * Equivalent to find( DataObject.class, false, query, false, null, -1 ), but
     * provides added convenience.
     *
     * @param objectQuery Value to search against
     */
    public Collection<DataObject> find( String objectQuery )
        throws DataAccessException;

    /**
     * Returns all objects that match the given query and all objects
     * with the given DataObject class.
     * <p/>
     * Equivalent to find( objectType, false, query, false, null, -1 ), but
     * provides added convenience.
     *
     * @param objectType Class of objects to search for
     * @param objectQuery Value to search against
     */
    public Collection<DataObject> find( Class objectType, String objectQuery )
        throws DataAccessException;
}
