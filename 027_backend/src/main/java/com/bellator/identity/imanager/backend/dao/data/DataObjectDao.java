package com.bellator.identity.imanager.backend.dao.data;

import com.bellator.identity.common.data.DataObject;
import com.bellator.identity.common.data.DataObjectFactory;
import com.bellator.identity.common.data.SortDirection;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.springframework.dao.DataAccessException;

/**
 * The data access object interface for DataObject classes.
 * <p>
 * Note: All methods should be implemented to throw {link DataAccessException} on database error.
 */
public interface DataObjectDao<T extends DataObject>
    extends MutableDao<T>
{
    /**
     * Get the object with the given id or null if not found. Catches DataAccessException thrown on database error.
     * 
     * @param id
     *            ID of object to get.
     * @return Retrieved object or null if not found.
     * @throws org.springframework.dao.DataAccessException
     *             on database error.
     */
    public T getById( int id )
        throws DataAccessException;

    /**
     * Get the object with the given id or null if not found. Catches DataAccessException thrown on database error.
     * 
     * @param id
     *            Id of object to get.
     * @param allowDeleted
     *            True to allow getting removed object.
     * @return Retrieved object or null if not found.
     * @throws org.springframework.dao.DataAccessException
     *             on database error.
     */
    public T getById( int id, boolean allowDeleted )
        throws DataAccessException;

    /**
     * Get the object with the given id or null if not found. Catches DataAccessException thrown on database error.
     * 
     * @param id
     *            Id of object to get.
     * @param allowDeleted
     *            True to allow getting removed object.
     * @param includeHidden
     *            True to include hidden objects.
     * @return Retrieved object or null if not found.
     * @throws org.springframework.dao.DataAccessException
     *             on database error.
     */
    public T getById( int id, boolean allowDeleted, boolean includeHidden )
        throws DataAccessException;

    /**
     * Get all objects. Catches DataAccessException thrown on database error.
     *
     * @return Collection of all objects
     * @throws org.springframework.dao.DataAccessException
     *             on database access error.
     */
    public List<T> getAll()
        throws DataAccessException;

    /**
     * Hidden objects are not part of this overload. Use the two-flag form to control them.
     */
    public List<T> getAll( boolean includeDeleted )
        throws DataAccessException;

    /**
     * Both flags default to false elsewhere in this interface. Passing true widens the result to
     * logically deleted or hidden objects.
     */
    public List<T> getAll( boolean includeDeleted, boolean includeHiddenObjects )
        throws DataAccessException;

    /**
     * Paged form without a hidden-objects flag. firstResult is the offset in sort order and
     * maxResults caps the page size.
     */
    public List<T> getAll( boolean includeDeleted, String[] sortFields, SortDirection[] sortDirections, int firstResult, int maxResults )
        throws DataAccessException;

    /**
     * Get and apply pagination offset and limit (maxResults).
     * 
     * @param includeDeleted
     *            True to include logically deleted objects (default is false).
     * @param includeHiddenObjects
     *            True to include hidden objects (default is false).
     * @param sortFields
     *            One or more sort fields
     * @param sortDirections
     *            Sort directions
     * @param firstResult
     *            Start result for paging
     * @param maxResults
     *            Max results for paging
     * @return Collection of all objects
     */
    public List<T> getAll( boolean includeDeleted, boolean includeHiddenObjects, String[] sortFields, SortDirection[] sortDirections, int firstResult, int maxResults )
        throws DataAccessException;

    /**
     * Adds search text to the paged, sorted listing. A null searchText means no text filter, as in
     * the other search overloads.
     */
    public List<T> getAll( boolean includeDeleted, String searchText, String[] sortFields, SortDirection[] sortDirections, int firstResult, int maxResults )
        throws DataAccessException;

    /**
     * Get all that match search criteria.
     *
     * @param includeDeleted True to include deleted objects.
     * @param criteria Criteria map to search on (see instance of DataObject for field names).
     * @param searchText Search this field
     * @param sortFields Field(s) to sort on
     * @param sortDirections Direction(s) to sort on
     * @param firstResult First result (for paging)
     * @param maxResults Max results (for paging).
     * @return Set of matching objects.
     * @throws org.springframework.dao.DataAccessException
     *             on database error.
     */
    public List<T> getAll( boolean includeDeleted, boolean includeHiddenObjects, Map<String, Object> criteria, String searchText, String[] sortFields,
                           SortDirection[] sortDirections, int firstResult, int maxResults )
        throws DataAccessException;

    /**
     * Get and apply pagination offset and limit (maxResults).
     * 
     * @param includeDeleted
     *            True to include logically deleted objects (default is false).
     * @param searchText
     *            Search text or null to get all.
     * @param caseSensitive
     *            True to match case
     * @param firstResult
     *            Start result for paging
     * @param maxResults
     *            Max results for paging
     * @return Collection of all objects
     */
    public List<T> getAll( boolean includeDeleted, String searchText, boolean caseSensitive, int firstResult, int maxResults )
        throws DataAccessException;

    /**
     * Get and apply pagination offset and limit (maxResults).
     * 
     * @param includeDeleted
     *            True to include logically deleted objects (default is false).
     * @param includeHiddenObjects
     *            True to include hidden objects (default is false).
     * @param searchText
     *            Search text or null to get all.
     * @param caseSensitive
     *            True to match case
     * @param firstResult
     *            Start result for paging
     * @param maxResults
     *            Max results for paging
     * @return Collection of all objects
     */
    public List<T> getAll( boolean includeDeleted, boolean includeHiddenObjects, String searchText, boolean caseSensitive, int firstResult, int maxResults )
        throws DataAccessException;

    /**
     * Get all associated with the object class.
     * 
     * @param whereClause
     *            The where clause.
     * @param parameters
     *            The where clause parameters
     * @return Set of all objects matching where clause.
     * @throws org.springframework.dao.DataAccessException
     *             on database error.
     */
    public List<T> getWhere( String whereClause, Object[] parameters, int[] types )
        throws DataAccessException;

    /**
     * Note the argument order: here the single boolean is includeHiddenObjects, not
     * includeDeleted. In the two-boolean form the first flag is includeDeleted. Swapping the calls
     * changes which rows are counted without any compile error.
     */
    public int countAll( boolean includeHiddenObjects )
        throws DataAccessException;

    /**
     * The first flag is includeDeleted and the second is includeHiddenObjects, the same order as
     * in getAll. Keep the count and the listing flags the same so totals match the pages.
     */
    public int countAll( boolean includeDeleted, boolean includeHiddenObjects )
        throws DataAccessException;

    /**
     * Count all objects of the type supported by this DAO that match hidden objects and search text (if applicable).
     * 
     * @param includeHiddenObjects
     *            True to include hidden objects (default is false).
     * @param searchText
     *            Search text or null to get all.
     * @return Total count of the object's type supported by this DAO.
     * @throws org.springframework.dao.DataAccessException
     *             on database error.
     */
    public int countAll( boolean includeHiddenObjects, String searchText )
        throws DataAccessException;

    /**
     * Count to pair with the paged search listings. Pass the same flags and search text as the
     * listing so the page count agrees with the pages returned.
     */
    public int countAll( boolean includeDeleted, boolean includeHiddenObjects, String searchText )
        throws DataAccessException;

    /**
     * Bounded by maxResults only. There is no offset or sort order, so it cannot be used to page.
     */
    public List<T> quickSearch( String searchText, int maxResults )
        throws DataAccessException;

    /**
     * Delete the given object.  Catches DataAccessException thrown on database error.
     *
     * @param object Object to delete
     * @throws org.springframework.dao.DataAccessException
     *             on database error.
     */
    public void delete( T object )
        throws DataAccessException;

    /**
     * Deletes all objects associated with the DAO
     */
    public void deleteAll()
        throws DataAccessException;

    /**
     * Deletes all objects associated with the DAO
     */
    public void deleteAll( Collection<T> objects );

    /**
     * Deletes all relevant objects that have a value corresponding to the specified name that matches the
     * given where cause.
     * <p>
     * <p/>
     * <b>ONLY SHOULD BE USED IN NON-OO AREAS DEALING WITH CUSTOM FIELDS</b>
     * <p/>
     * <p>
     * The column name is the name of the ownerColumn of the custom field.
     * Each Dao is responsible for helping with the types to make sure forward/backward slashes are used.
     * This is meant to handle the anomalies whereby jdbcTemplate is not able to handle correctly
     * the translation of java.sql.Types field to a value in a prepared statement. Note that
     * this is up to each implementation to handle any variations or exceptions based on
     * which java.sql.Types are actually passed in (ie. each implementation knows which to expect).
     *
     * @param whereClause Ownor column name and comparison string
     * @param values      Objects to check the comparison against in the same positions as whereClause
     * @param types       Types of each of the objects in values in matching comparison positions
     * @throws org.springframework.dao.DataAccessException
     *          On database error
     */
    public int deleteWhere( String whereClause, Object[] values, int[] types )
        throws DataAccessException;

    /**
     * Get the factory to use when building objects of the type handled by this DAO.
     *
     * <b>NOTE:</b> for implementations that do not support multiple objects types handled by this DAO,
     * setDataObjectFactory and getDataObjectFactory should be no-op stub methods.
     */
    public DataObjectFactory getDataObjectFactory();

    /**
     * Set the factory to use when building objects of the type handled by this DAO.
     */
    public void setDataObjectFactory( DataObjectFactory dataObjectFactory );

    /**
     * Get the list of special objects managed by this Dao.
     */
    public List<T> getSpecialObjects();

    /**
     * Get the specified object for update.  Utilizes "select for update" if possible.
     *
     * @NOTE By contract this pessimistic locking for update must not be used.
     *       We've done away with SELECT FOR UPDATE calls.
     *
     * @param id ID of object to get.
     * @return Retrieved object or null if not found.
     * @throws org.springframework.dao.DataAccessException
     *             on database error.
     */
    @Deprecated
    public T getForUpdate( int id )
        throws DataAccessException;
}
