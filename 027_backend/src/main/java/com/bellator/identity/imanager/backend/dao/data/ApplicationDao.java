/*
 * Declares application lookups filtered by protocol, on top of the generic data object DAO and the
 * dirty status cleanup contract. The getByProtocol overloads widen step by step from one protocol
 * to a protocol array with sorting, paging, search text or pinned exclusion, and each declares
 * Spring's DataAccessException.
 */
package com.bellator.identity.imanager.backend.dao.data;

import com.bellator.identity.common.data.Application;
import com.bellator.identity.common.data.Protocol;
import com.bellator.identity.common.data.SortDirection;

import java.util.Collection;

import org.springframework.dao.DataAccessException;

public interface ApplicationDao
    extends DataObjectDao<Application>, DirtyStatusDao
{
    /**
     * Gets a collection of all applications of the given protocol.
     * 
     * @return Collection of applications, or null if not found.
     */
    public Collection<Application> getByProtocol( Protocol protocol )
        throws DataAccessException;

    /**
     * Array form of the single-protocol lookup, with no sorting or paging parameters.
     */
    public Collection<Application> getByProtocol( Protocol[] protocols )
        throws DataAccessException;

    public Collection<Application> getByProtocol( Protocol[] protocols, String[] sortFields, SortDirection[] sortDirections, int firstResult, int maxResults )
        throws DataAccessException;

    /**
     * Adds search text to the sorted, paged array lookup.
     */
    public Collection<Application> getByProtocol( Protocol[] protocols, String searchText, String[] sortFields, SortDirection[] sortDirections, int firstResult,
                                                  int maxResults )
        throws DataAccessException;

    /**
     * Takes a pinned exclusion flag instead of sort fields and directions.
     */
    public Collection<Application> getByProtocol( Protocol[] protocols, String searchText, boolean excludePinned, int firstResult, int maxResults )
        throws DataAccessException;
}
