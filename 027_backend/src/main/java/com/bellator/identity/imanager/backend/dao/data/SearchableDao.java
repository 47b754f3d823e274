package com.bellator.identity.imanager.backend.dao.data;

import com.bellator.identity.common.data.SortDirection;

import java.util.List;

import org.springframework.dao.DataAccessException;

/**
 * Common methods for searchable DAO.
 */
public interface SearchableDao<T> {

    /**
     * Returns all objects
     *
     * @param firstResult results to be skipped
     * @param maxResults maximum number of results, optional, -1 means no limits
     * @param filter filter for results, optional
     * @param sortFields sorting field names, optional
     * @param sortDirections sorting direction for each field, optional
     * @return list of objects
     * @throws DataAccessException error
     */
    List<T> getAll(int firstResult, int maxResults, String filter,
                   String[] sortFields, SortDirection[] sortDirections)
            throws DataAccessException;

    /**
     * Counts all objects.
     *
     * @param filter filter for results, optional
     * @return total number of objects
     * @throws DataAccessException error
     */
    int getCount(String filter) throws DataAccessException;
}
