package com.bellator.identity.imanager.backend.dao.data;

import com.bellator.identity.common.data.LogRecord;
import com.bellator.identity.common.data.LogRecordGeneratedListener;
import com.bellator.identity.common.data.LogRecordGenerator;
import com.bellator.identity.common.data.SortDirection;

import java.util.Date;
import java.util.List;

import org.springframework.dao.DataAccessException;

/**
 * The log record data access object interface.
 */
public interface LogRecordDao
    extends DataObjectDao<LogRecord>, LogRecordGenerator, MutableDao<LogRecord>
{
    /**
     * Get and apply pagination offset and limit (maxResults).
     * 
     * @param startDate
     *            Start date, inclusive.
     * @param endDate
     *            End date, exclusive.
     * @param logRecordTypes
     *            Types of log records.
     * @param logRecordCategories
     *            Categories of log records.
     * @param searchText
     *            Search text or null.
     * @return Collection of logs
     */
    public List<LogRecord> getByAttributes( Date startDate, Date endDate, int[] logRecordTypes, int[] logRecordCategories, String searchText )
        throws DataAccessException;

    /**
     * Get and apply pagination offset and limit (maxResults).
     * 
     * @param startDate
     *            Start date, inclusive.
     * @param endDate
     *            End date, exclusive.
     * @param logRecordTypes
     *            Types of log records.
     * @param logRecordCategories
     *            Categories of log records.
     * @param searchText
     *            Search text or null.
     * @param sortFields
     *            Sort fields
     * @param sortDirections
     *            Sort directions
     * @param firstResult
     *            Start result
     * @param maxResults
     *            Max results
     * @return Collection of logs
     */
    public List<LogRecord> getByAttributes( Date startDate, Date endDate, int[] logRecordTypes, int[] logRecordCategories, String searchText, String[] sortFields,
                                            SortDirection[] sortDirections, int firstResult, int maxResults )
        throws DataAccessException;

    /**
     * Count log records by attributes.
     * 
     * @param startDate
     *            Start date, inclusive.
     * @param endDate
     *            End date, exclusive.
     * @param types
     *            Types of log records.
     * @param categories
     *            Categories of log records.
     * @param searchText
     *            Search text or null.
     * @return Log record count
     */
    public int countByAttributes( Date startDate, Date endDate, int[] types, int[] categories, String searchText )
        throws DataAccessException;

    /**
     * Save the given log record.
     */
    public LogRecord save( LogRecord logRecord, boolean databasePopulatesId )
        throws DataAccessException;

    /**
     * Pass the same listener instance that was added. Removing a different instance leaves the
     * added one registered with this DAO, so it keeps receiving generated-record notifications.
     * Remove listeners whose owners are being discarded.
     */
    public void removeLogRecordGeneratedListener( LogRecordGeneratedListener listener );

    /**
     * Registers a listener for log records generated through this DAO. Pair each add with a remove
     * once notifications are no longer wanted, so a listener is not left attached after its owner
     * is done with it.
     */
    public void addLogRecordGeneratedListener( LogRecordGeneratedListener listener );
}
