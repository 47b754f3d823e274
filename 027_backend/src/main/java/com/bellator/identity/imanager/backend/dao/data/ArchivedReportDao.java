/*
 * Declares queries over archived reports by category, source custom report, date range or status,
 * plus a count and a date-range delete. Most queries take a report category, parallel sort field
 * and direction arrays, and firstResult/maxResults paging. The filtered date query and countByDate
 * share the same filter, dates and category, so a page and its total can be asked for together.
 */
package com.bellator.identity.imanager.backend.dao.data;

import com.bellator.identity.common.data.ArchivedReport;
import com.bellator.identity.common.data.CustomReport;
import com.bellator.identity.common.data.ReportCategory;
import com.bellator.identity.common.data.SortDirection;

import java.util.Date;
import java.util.List;

import org.springframework.dao.DataAccessException;

/**
 * The archived report data access object interface
 */
public interface ArchivedReportDao
    extends DataObjectDao<ArchivedReport>
{
    public List<ArchivedReport> getByCategory( ReportCategory category )
        throws DataAccessException;

    public List<ArchivedReport> getByCustomReport( CustomReport customReport )
        throws DataAccessException;

    /**
     * The hideLimit flag sits next to category, sorting and paging; its effect is left to
     * implementations.
     */
    public List<ArchivedReport> getAll( boolean hideLimit, ReportCategory category, String[] sortFields, SortDirection[] directions, int firstResult,
                                        int maxResults )
        throws DataAccessException;

    public List<ArchivedReport> getByDate( Date from, Date to, ReportCategory category, String[] sortFields, SortDirection[] directions, int firstResult,
                                           int maxResults )
        throws DataAccessException;

    /**
     * Takes a filter string ahead of the date range; countByDate accepts the same first four
     * arguments without sorting or paging.
     */
    public List<ArchivedReport> getByDate( String filter, Date from, Date to, ReportCategory category, String[] sortFields, SortDirection[] directions, int firstResult,
                                           int maxResults )
        throws DataAccessException;

    /**
     * Status is a plain int code, and this is the only method here that declares no throws clause.
     */
    public List<ArchivedReport> getByStatus( Date from, Date to, ReportCategory category, int status, String[] sortFields, SortDirection[] directions,
                                             int firstResult, int maxResults );

    public int countByDate( String filter, Date from, Date to, ReportCategory category )
        throws DataAccessException;

    /**
     * Deletes archived reports between the two dates and returns an int result.
     */
    public int deleteBetween( Date from, Date to )
        throws DataAccessException;
}
