package com.bellator.identity.imanager.backend.dao.data;

import com.bellator.identity.common.data.DesktopApplication;
import com.bellator.identity.common.data.DesktopApplicationType;
import com.bellator.identity.common.data.SortDirection;

import java.util.List;

import org.springframework.dao.DataAccessException;

/**
 * The desktop application data access object interface.
 */
public interface DesktopApplicationDao
    extends IdentifiableDao<DesktopApplication>, MutableDao<DesktopApplication>, SearchableDao<DesktopApplication>
{
    /**
     * Get all desktop applications.
     * 
     * @param desktopTypeId
     *            Desktop application type id to filter on or null for all.
     * @param firstResult
     *            Index of first result.
     * @param maxResults
     *            Maximum number of results to return (default if <= 0).
     * @param searchText
     *            Search text.
     * @param sortFields
     *            Field names used to sort results.
     * @param sortDirections
     *            Sort directions for field names.
     * @param enabled
     *            True for enabled, false for disabled or null to get all.
     * @param includeRemoved
     *            True to include removed desktop applications.
     * @return Desktop application
     * @throws DataAccessException
     *             on database error or unauthorized access.
     */
    public List<DesktopApplication> getAll( Integer desktopTypeId, int firstResult, int maxResults, String searchText, String[] sortFields,
                                            SortDirection[] sortDirections, Boolean enabled, boolean includeRemoved )
        throws DataAccessException;

    /**
     * Get all desktop applications for the username that match criteria.
     * 
     * @param username
     *            User name to filter on or null for all.
     * @param name
     *            Desktop application name to filter on or null for all.
     * @param type
     *            Desktop application type id to filter on or null for all.
     * @param allowPartialNameMatch
     *            True to allow partial name match and false for full.
     * @return Desktop application
     * @throws DataAccessException
     *             on database error or unauthorized access.
     */
    public List<DesktopApplication> get( String username, String name, DesktopApplicationType type, boolean allowPartialNameMatch )
        throws DataAccessException;

    /**
     * Get all desktop applications for the username that match criteria.
     *
     * @param username
     *            User name to filter on or null for all.
     * @param name
     *            Desktop application name to filter on or null for all.
     * @param type
     *            Desktop application type id to filter on or null for all.
     * @param allowPartialNameMatch
     *            True to allow partial name match and false for full.
     * @param includeHidden True to return hidden objects (default to false).
     * @return Desktop application
     * @throws DataAccessException
     *             on database error or unauthorized access.
     */
    public List<DesktopApplication> get( String username, String name, DesktopApplicationType type, boolean allowPartialNameMatch, boolean includeHidden )
            throws DataAccessException;

    /**
     * Gets the number of desktop applications.
     * 
     * @param desktopTypeId
     *            Desktop application type id to filter on or null for all.
     * @param searchText
     *            Case-insensitive search string to filter on or null for no search text.
     * @param includeRemoved
     *            True to include removed desktop applications.
     * @param enabled True for enabled, false for disabled or null to get all.
     * @throws DataAccessException
     *             on database error or unauthorized access.
     */
    public int getCount( Integer desktopTypeId, String searchText, Boolean enabled, boolean includeRemoved )
        throws DataAccessException;
}
