/*
 * Declares custom report queries keyed on report category and name, with a matching count and a
 * sorted, paged listing.
 */
package com.bellator.identity.imanager.backend.dao.data;

import com.bellator.identity.common.data.CustomReport;
import com.bellator.identity.common.data.ReportCategory;
import com.bellator.identity.common.data.SortDirection;

import java.util.List;

import org.springframework.dao.DataAccessException;

/**
 * The custom report data access object interface.
 */
public interface CustomReportDao
    extends DataObjectDao<CustomReport>
{
    /**
     * Counts by the same category and name that getAll filters on, so its total can size those
     * pages.
     */
    public int countAll( ReportCategory category, String name )
        throws DataAccessException;

    public List<CustomReport> getByCategory( ReportCategory category )
        throws DataAccessException;

    /**
     * Looks up one report by name within a category.
     */
    public CustomReport getByNameAndCategory( String name, ReportCategory category )
        throws DataAccessException;

    public List<CustomReport> getAll( boolean hideLimit, ReportCategory category, String name, String[] sortFields, SortDirection[] directions, int firstResult,
                                      int maxResults )
        throws DataAccessException;
}
