package com.bellator.identity.imanager.backend.util;

import java.util.Collection;
import java.util.Date;

import org.springframework.dao.DataAccessException;

/**
 * Operations on the stats partition tables: listing, existence checks, creation, and the date
 * period a partition covers.
 */
public interface ReportUtil {

    /**
     * Retrieve a <code>Collection</code> of <code>String</code> objects that
     * represent the table names of the partitions in the database.
     * @return The table names of the partitions as they appear in the
     * database. If no tables exist then an empty collection is returned.
     * @throws DataAccessException Thrown if there is a problem querying for partition
     * names.
     */
    public Collection<String> getPartitionNames() throws DataAccessException;

    /**
     * Retrieves a <code>Collection</code> of <code>String</code> objects that
     * represent all of the table names for each of the host stats
     * partitions
     * @return The table names for each of the host stats
     * partitions.
     * @throws DataAccessException Thrown if there is a problem finding / querying
     * the host stats partitions.
     */
    public Collection<String> getHostStatsPartitionNames() throws DataAccessException;

    /**
     * Creates a new host stats partition
     * @param date The date to create a host stats partition for
     * @throws DataAccessException Thrown if there is a problem creating
     * the host stats partition for the specified date.
     */
    public void createNewHostStatsPartition(final Date date) throws DataAccessException;

    /**
     * Creates the stats partitions for the given date that are not currently in place.
     * @param date The date for which the stats partitions are checked / created.
     * @param newTransaction If true, the method will run in a new transaction.
     * @return The number of stat partitions that were created.
     * @throws DataAccessException Thrown if there is a problem creating the
     * necessary DB partitions if they are missing.
     */
    public int createAllStatsPartitionsIfMissing(final Date date,
            final boolean newTransaction) throws DataAccessException;

    /**
     * Retrieves the name of the host stats partition for the given date.
     * @param date The date of the partition
     * @return The host stats partition name
     */
    public abstract String getHostStatsPartitionName(final Date date);

    /**
     * Returns true when the partition named by getHostStatsPartitionName(date) exists. The
     * implementation answers from a cache that can lag the database by up to 30 minutes.
     */
    public boolean doesHostStatsPartitionExistForDate(Date date) throws DataAccessException;

    /**
     * Checks to see if the specified partition exists in the database.
     * @param partitionName The name of the partition to be checked.
     * @return True if the partition exists, false if it does not exist.
     * @throws DataAccessException Thrown if there is a problem checking to see
     * if the partition exists.
     */
    public boolean doesPartitionExist(String partitionName) throws DataAccessException;

    /**
     * Retrieves the period that a partition covers for the provided date
     * and rollup period
     * @param date The date for which the period is determined
     * @param rollupPeriod The rollup period, or null for a single day
     * @return The start and end of the period
     */
    public Date[] getStatsPartitionPartitionPeriod(Date date, Integer rollupPeriod);
}
