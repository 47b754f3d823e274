/*
 * Manages day-based PostgreSQL partitions of statistics tables in the tnt_audit schema: it lists
 * existing partitions by name prefix, derives partition names and date ranges, checks whether a
 * partition exists, and creates the host stats partition for a day. Existence checks go through a
 * Guava loading cache keyed by table name, which queries pg_tables on a miss and expires entries
 * 30 minutes after they are loaded. A TableDroppedEvent received over the EventBus evicts one
 * entry, and runUpdate clears every entry after its batch. Both creation methods hold the
 * exclusive side of the injected SharableLock and run their SQL inside TransactionTemplate
 * transactions. The data source, transaction manager and stats lock come in through setters and
 * must be set before any database method runs.
 */
package com.bellator.identity.imanager.backend.util;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.bellator.common.logging.LoggingObject;
import com.bellator.common.util.SharableLock;
import com.bellator.identity.imanager.backend.dao.data.impl.postgresql.AbstractPostgresqlDataObjectDao;
import com.bellator.identity.imanager.backend.dao.event.TableDroppedEvent;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.bushe.swing.event.EventBus;
import org.bushe.swing.event.EventSubscriber;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.simple.SimpleJdbcDaoSupport;
import org.springframework.jdbc.core.support.JdbcDaoSupport;
import org.springframework.jdbc.support.rowset.SqlRowSet;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Implements ReportUtil against PostgreSQL catalog tables and also listens for dropped-table
 * events so its existence cache stays current.
 */
@Deprecated 
public class DefaultReportUtil extends LoggingObject implements ReportUtil, EventSubscriber<TableDroppedEvent> {
    /**
     * Returns one row containing true when a table with the bound schema and name exists and no
     * rows otherwise, so the loader below treats an empty result as a missing partition.
     */
    private static final String PARTITION_QUERY_STRING = "select true from pg_tables " +
    "where schemaname = ? and tablename= ?";

    private static final Pattern VALID_PARTITION_PATTERN = Pattern.compile("^\\w+_\\d{4}\\d{2}\\d{2}$");

    /**
     * Placeholder in the SQL templates that is replaced by a partition table name.
     */
    public static final String PARTITION_NAME_MARKER = "%PARTITIONNAME%";

    /**
     * Placeholder replaced by the parent table that a new partition inherits from.
     */
    public static final String PARENT_NAME_MARKER = "%PARENTNAME%";

    private static final String DATE_MARKER = "%DATE%";

    /**
     * In LIKE an underscore matches any single character, so after substitution the pattern
     * matches any tnt_audit table whose name is the prefix followed by at least one more
     * character.
     */
    private static final String TABLE_RETRIEVAL_QUERY_TEMPLATE =
            "select tablename from pg_catalog.pg_tables where schemaname = 'tnt_audit' and tablename like '" +
            PARTITION_NAME_MARKER + "_%'";

    private static final String START_TIME_MARKER = "%STARTTIME%";

    private static final String END_TIME_MARKER = "%ENDTIME%";

    private static final String INDEX_NAME_MARKER = "%INDEXNAME%";

    private static final String INDEX_VALUE_MARKER = "%INDEXVALUE%";

    @SuppressWarnings("unused")
    private static final String INDEX_WHERE_MARKER = "%WHEREVALUE%";

    /**
     * The CHECK constraint bounds end_date to a half-open range, inclusive start and exclusive
     * end, which has the same shape as the pair returned by getStatsPartitionPartitionPeriod.
     */
    private static final String CREATE_COMMON_STATS_PARTITION_STRING =
        "CREATE TABLE tnt_audit." + PARTITION_NAME_MARKER + " " +
            "( " +
            "CHECK (end_date >= '" + START_TIME_MARKER + "' AND end_date < '" + END_TIME_MARKER + "')" +
            " ) INHERITS (tnt_audit." + PARENT_NAME_MARKER + ")";

    /**
     * The index name is built from the partition name plus the index name, so each partition gets
     * its own distinct index names.
     */
    private static final String CREATE_COMMON_STATS_PARTITION_INDEX_STRING =
        "CREATE INDEX " + PARTITION_NAME_MARKER + "_" + INDEX_NAME_MARKER +
            " ON tnt_audit." + PARTITION_NAME_MARKER +
            " using btree (" + INDEX_VALUE_MARKER + ")";

    private static final String ALTER_PARTITION_OWNER =
        "ALTER TABLE tnt_audit." + PARTITION_NAME_MARKER + " OWNER TO impadmin";

    private static final String GRANT_REPORT_USER =
            "Grant select on tnt_audit." + PARTITION_NAME_MARKER + " to reports";

    private static final String GRANT_VCOPS_USER =
        "Grant select on tnt_audit." + PARTITION_NAME_MARKER + " to vcops";

    /**
     * Produces a literal p, a four-digit year, an underscore, a two-digit month, an underscore and
     * a two-digit day; partition names are built from this text.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("'p'yyyy'_'MM'_'dd");

    /**
     * Timestamp text in the form the CHECK constraint template expects for its range bounds.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private PlatformTransactionManager transactionManager;

    private ScheduledExecutorService scheduledExecutorService;

    private DataSource dataSource;

    private boolean addStatForeignKeys;

    /**
     * Must be set before either create method runs, because both acquire and release it through
     * the getter.
     */
    private SharableLock statsLock;

    private boolean rollup;

    /**
     * Read by validatePartitionNames to decide whether the listed names are walked.
     */
    private boolean removeInvalidPartitions;

    /**
     * Instance field initializers run before the constructor body, so partitionCache already
     * exists by the time this instance can receive events.
     */
    public DefaultReportUtil() {
        EventBus.subscribe(TableDroppedEvent.class, this);
    }

    @Override
    public void onEvent(TableDroppedEvent event) {
        // Evicts only the dropped table's entry, so the next doesPartitionExist call for that name
        // queries the database again instead of returning a stale true.
        partitionCache.invalidate(event.getTableName());
    }

    public boolean isRemoveInvalidPartitions() {
        return removeInvalidPartitions;
    }

    /**
     * SimpleDateFormat keeps mutable parse and format state, so calls are serialized; both
     * formatters lock on this instance and therefore also wait on each other.
     */
    private synchronized String formatDate(Date date) {
        return dateFormat.format(date);
    }

    private synchronized String formatTime(Date date) {
        return timeFormat.format(date);
    }

    public void setRemoveInvalidPartitions(boolean removeInvalidPartitions) {
        this.removeInvalidPartitions = removeInvalidPartitions;
    }

    public boolean isRollup() {
        return rollup;
    }

    public void setRollup(boolean rollup) {
        this.rollup = rollup;
    }

    public SharableLock getStatsLock() {
        return statsLock;
    }

    public void setStatsLock(SharableLock statsLock) {
        this.statsLock = statsLock;
    }

    public boolean isAddStatForeignKeys() {
        return addStatForeignKeys;
    }

    public void setAddStatForeignKeys(boolean addStatForeignKeys) {
        this.addStatForeignKeys = addStatForeignKeys;
    }

    public ScheduledExecutorService getScheduledExecutorService() {
        return scheduledExecutorService;
    }

    public void setScheduledExecutorService(ScheduledExecutorService scheduledExecutorService) {
        this.scheduledExecutorService = scheduledExecutorService;
    }

    /**
     * Creates a <code>JdbcTemplate</code> for the provided <code>DataSource</code>
     * @param dataSource The <code>DataSource</code> for which a <code>JdbcTemplate</code>
     * must be created.
     * @return The <code>JdbcTemplate</code> for the provided <code>DataSource</code>
     */
    private final JdbcTemplate getJdbcTemplate(DataSource dataSource){
        // Builds a new JdbcTemplate on each call; the DAO support object only wraps the data
        // source and is discarded afterwards.
        JdbcDaoSupport jdbcDao = new SimpleJdbcDaoSupport();
        jdbcDao.setDataSource(dataSource);
        return jdbcDao.getJdbcTemplate();
    }

    /**
     * Retrieve the <code>DataSource</code>
     * @return The <code>DataSource</code> in use
     */
    public DataSource getDataSource() {
        return dataSource;
    }

    /**
     * Sets the <code>DataSource</code> to use for the Statistics
     * @param dataSource The <code>DataSource</code> to use
     */
    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * @return the transactionManager
     */
    public PlatformTransactionManager getTransactionManager() {
        return transactionManager;
    }

    /**
     * @param transactionManager the transactionManager to set
     */
    public void setTransactionManager(PlatformTransactionManager transactionManager) {
        this.transactionManager = transactionManager;
    }

    /**
     * Retrieves a <code>Collection</code> of partition names from the database
     * via the provided <code>query</code>
     * @param query The query to execute against the DB to return the partition names
     * @return The <code>Collection</code> of partition names
     * @throws DataAccessException Thrown if there is a problem running the
     * query or if the format of the returned data is unexpected.
     */
    private final Collection<String> getPartitionNames(String query) throws DataAccessException {
        // The extractor reads column 1 of every row in result order; a query with no rows yields
        // an empty list rather than null. The cast is unchecked because the extractor is raw.
        return (Collection<String>)getJdbcTemplate(getDataSource()).query(query, new ResultSetExtractor() {
            @Override
            public Object extractData(ResultSet rs) throws SQLException, DataAccessException {
                Collection<String> tableNames = new ArrayList<String>();
                while(rs.next()) {
                    tableNames.add(rs.getString(1));
                }
                return tableNames;
            }
        });
    }

    /**
     * Walks the provided <code>partitionNames</code> when invalid partition
     * removal is enabled; the collection itself is returned unchanged.
     * @param partitionNames The <code>Collection</code> of partition names.
     * @return The provided <code>Collection</code> of partition names.
     */
    private Collection<String> validatePartitionNames(Collection<String> partitionNames) {
        if(isRemoveInvalidPartitions()) {
            Iterator<String> partIt = partitionNames.iterator();
            String partName = null;
            while(partIt.hasNext()) {
                partName = partIt.next();
            }
        }
        return partitionNames;
    }

    /**
     *{@inheritDoc}
     */
    @Override
    public final Collection<String> getPartitionNames() throws DataAccessException {
        // replaceAll treats the marker as a regular expression, but it holds no metacharacters, so
        // it is replaced literally and the query matches tables named connectattempt followed by
        // more characters.
        return validatePartitionNames(getPartitionNames(
                TABLE_RETRIEVAL_QUERY_TEMPLATE.replaceAll(PARTITION_NAME_MARKER, "connectattempt")));
    }

    /**
     * Retrieves the names of all disk stats partitions.
     * @return The <code>Collection</code> of disk stats partition names
     * @throws DataAccessException Thrown if there is a problem querying the partitions
     */
    public final Collection<String> getDiskStatsPartitionNames() throws DataAccessException {
        // Same listing as getPartitionNames, but for tables whose names start with
        // summaryreport_disk_stats.
        return validatePartitionNames(getPartitionNames(
                TABLE_RETRIEVAL_QUERY_TEMPLATE.replaceAll(PARTITION_NAME_MARKER, "summaryreport_disk_stats")));
    }

    /**
     * Executes the provided <code>updates</code> as a single batch update
     * in a transaction and clears the partition cache afterwards.
     * @param updates The <code>Collection</code> of updates that must be
     * run
     */
    private void runUpdate(final List<String> updates) {
        if(isTraceEnabled()) {
            trace("Running SQL update: " + updates);
        }
        // Uses the transaction manager's default definition, which joins a caller's transaction if
        // one is active.
        TransactionTemplate tt = new TransactionTemplate(getTransactionManager());
        tt.execute(new TransactionCallbackWithoutResult() {
            @Override
            protected void doInTransactionWithoutResult(
                    TransactionStatus status) {
                // Sends every statement in one JDBC batch. If the batch throws, the next line is
                // skipped and the transaction rolls back.
                getJdbcTemplate(getDataSource()).batchUpdate(updates.toArray(new String[0]));
                // Clears every cached existence answer, because a batch may create or drop any
                // number of partitions and a cached false would hide a new table.
                partitionCache.invalidateAll();
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int createAllStatsPartitionsIfMissing(final Date day,
                                                 final boolean newTransaction) throws DataAccessException {
        try {
            // The lock is taken inside the try, so the finally block releases it even when the
            // transaction throws.
            getStatsLock().lockExclusive();
            // With newTransaction true, REQUIRES_NEW suspends any caller transaction and commits
            // independently; with false, SUPPORTS joins an active transaction or runs without one.
            TransactionTemplate tt = new TransactionTemplate(getTransactionManager(),
                    new DefaultTransactionDefinition(newTransaction ?
                            TransactionDefinition.PROPAGATION_REQUIRES_NEW :
                                TransactionDefinition.PROPAGATION_SUPPORTS));
            // Counts the partitions created; with the single host stats check below, the result is
            // 0 or 1.
            return (Integer)tt.execute(new TransactionCallback() {
                @Override
                public Object doInTransaction(TransactionStatus status) {
                    int numStatPartitionCreated = 0;
                    if(isDebugEnabled()) {
                        debug("Creating statistic partitions for day: " + day);
                    }

                    // The existence check reads through the partition cache, so a table created by
                    // other means within the cache lifetime may still be reported as missing.
                    if(!doesHostStatsPartitionExistForDate(day)) {
                        if(isTraceEnabled()) {
                            trace("Host stats partition " + getHostStatsPartitionName(day) + " does not exist, creating");
                        }
                        createNewHostStatsPartition(day);
                        numStatPartitionCreated += 1;
                    }
                    return numStatPartitionCreated;
                }
            });
        } finally {
            getStatsLock().unlockExclusive();
        }
    }

    /**
     * Adds the table alters that set the autovacuum parameters
     * for the given partition.
     * @param updates The <code>Collection</code> the alter statements are added to.
     * @param partitionName The partition name for which the alters must be run
     */
    private void addPartitionAutovacuumParameters(final Collection<String> updates, String partitionName) {
        // The four statements set both scale factors to 0.0 and both thresholds to 5000. Under
        // PostgreSQL's threshold plus scale factor times row count rule, vacuum and analyze
        // therefore trigger after 5000 changed rows, whatever the table size.
        updates.add(new StringBuilder("ALTER TABLE tnt_audit.").append(
                partitionName).append(" SET (autovacuum_vacuum_scale_factor = 0.0);").toString());
        updates.add(new StringBuilder("ALTER TABLE tnt_audit.").append(
                partitionName).append(" SET (autovacuum_vacuum_threshold = 5000);").toString());
        updates.add(new StringBuilder("ALTER TABLE tnt_audit.").append(
                partitionName).append(" SET (autovacuum_analyze_scale_factor = 0.0);").toString());
        updates.add(new StringBuilder("ALTER TABLE tnt_audit.").append(
                partitionName).append(" SET (autovacuum_analyze_threshold = 5000);").toString());
    }

    @Override
    public Date[] getStatsPartitionPartitionPeriod(Date date, Integer rollupPeriod) {
        // Uses the default time zone and locale. The returned pair is the inclusive start and
        // exclusive end of the period.
        Calendar base = Calendar.getInstance();
        base.setTime(date);
        Calendar start = (Calendar)base.clone();
        Calendar end = null;

        // Truncates to midnight first, so every rollup period below starts at the beginning of a
        // day.
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);

        // A null rollup period gives a single day: the start is midnight and the end is the next
        // midnight.
        if(rollupPeriod == null) {
            end = (Calendar)start.clone();
            end.add(Calendar.DAY_OF_YEAR, 1);
        } else {
            switch(rollupPeriod.intValue()) {
            case 2 : /*year*/
                // Day of year 1, so the period runs from the first day of the year to the first
                // day of the next year.
                start.set(Calendar.DAY_OF_YEAR, 1);
                end = (Calendar)start.clone();
                end.add(Calendar.YEAR, 1);
                break;
            case 3 : /*month*/
                start.set(Calendar.DAY_OF_MONTH, 1);
                end = (Calendar)start.clone();
                end.add(Calendar.MONTH, 1);
                break;
            case 6 : /*week*/
                // The value 1 equals Calendar.SUNDAY; the end is exactly one week after the chosen
                // day.
                start.set(Calendar.DAY_OF_WEEK, 1);//Sunday
                end = (Calendar)start.clone();
                end.add(Calendar.WEEK_OF_YEAR, 1);
                break;
            case 11 : /*three days*/
                //Move back to the nearest day of the year divisible by 3
                int dayMod = start.get(Calendar.DAY_OF_YEAR) % 3;
                start.add(Calendar.DAY_OF_YEAR, (dayMod*-1));
                end = (Calendar)start.clone();
                end.add(Calendar.DAY_OF_YEAR, 3);
                break;
            default :
                // Rollup codes other than 2, 3, 6 and 11 are rejected instead of defaulting to a
                // period.
                throw new IllegalArgumentException("Unhandled rollup period: " + rollupPeriod);
            }
        }
        return new Date[]{start.getTime(), end.getTime()};
    }

    /**
     * Builds a single create index statement based
     * on the provided parameters
     * @param date The date the partition covers
     * @param partitionName The name of the partition
     * @param name The name of the index
     * @param value The value for which the index should be created
     * @return The create index statement
     */
    private final String createCommonStatsPartitionIndex(Date date,
                                                         String partitionName,
                                                         String name,
                                                         String value) {
        // Fills in the index name, the partition name and the indexed column expression in that
        // order, each applied to the result of the previous step.
        String createIndexString = AbstractPostgresqlDataObjectDao.replaceMarker(
                CREATE_COMMON_STATS_PARTITION_INDEX_STRING,
                INDEX_NAME_MARKER,
                name);
        createIndexString = AbstractPostgresqlDataObjectDao.replaceMarker(
                createIndexString,
                PARTITION_NAME_MARKER,
                partitionName);
        createIndexString = AbstractPostgresqlDataObjectDao.replaceMarker(
                createIndexString,
                INDEX_VALUE_MARKER,
                value);
        return createIndexString;
    }

    /**
     * A null rollup period gives the prefix, then _daily_, then the formatted day; any other
     * period returns null.
     */
    private String getIntervalStatsPartitionName(final Date date, final String prefix, final Integer rollupPeriod) {
        String partitionName = null;
        if(rollupPeriod == null) {
            partitionName = prefix + "_daily_" + formatDate(date);
        }
        return partitionName;
    }

    public String getDiskStatsPartitionName(final Date date, final Integer interval) {
        return getIntervalStatsPartitionName(date, "summaryreport_disk_stats", interval);
    }

    /**
     * Checks the daily disk stats partition for the date through the same cache as every other
     * existence check.
     */
    public boolean doesDiskStatsPartitionExistForDate(final Date date) throws DataAccessException {
        return doesPartitionExist(getDiskStatsPartitionName(date, null));
    }

    /**
     * Both true and false answers are cached. An entry is reloaded once 30 minutes have passed
     * since it was written, or sooner if it is invalidated by an event or by runUpdate.
     */
    private final LoadingCache<String, Boolean> partitionCache = CacheBuilder.newBuilder().
            expireAfterWrite(30, TimeUnit.MINUTES).
            build(new CacheLoader<String, Boolean>() {
                @Override
                public Boolean load(final String tableName) throws Exception {
                    // Runs the catalog query in a transaction from the default definition; the
                    // loader reads the dataSource field directly rather than through the getter.
                    TransactionTemplate tt = new TransactionTemplate(getTransactionManager());
                    return (Boolean)tt.execute(new TransactionCallback<Boolean>() {
                        @Override
                        public Boolean doInTransaction(TransactionStatus status) {
                            SqlRowSet rowSet =  getJdbcTemplate(dataSource).queryForRowSet(
                                    PARTITION_QUERY_STRING, new Object[]{"tnt_audit", tableName});
                            // first() moves to the first row and returns false on an empty row
                            // set, which is how a missing table maps to false.
                            return rowSet.first();
                        }
                    });
                }
            });

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean doesPartitionExist(String tableName) throws DataAccessException {
        // A miss triggers the loader. Checked exceptions from the loader arrive wrapped in
        // ExecutionException and are rethrown as a Spring data access failure; runtime exceptions
        // surface as Guava's UncheckedExecutionException and are not wrapped here.
        try {
            return partitionCache.get(tableName);
        } catch (ExecutionException e) {
            throw new DataAccessResourceFailureException("Error querying partition status", e);
        }
    }

    @Override
    public void createNewHostStatsPartition(Date date) throws DataAccessException {
        try {
            // Holds the exclusive lock for the whole creation so no other holder of the shared
            // lock can run at the same time.
            getStatsLock().lockExclusive();
            List<String> statements = new ArrayList<String>();
            final Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            // Truncates to midnight in the default time zone, so the timestamp passed is the start
            // of the requested day.
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            TransactionTemplate tt = new TransactionTemplate(getTransactionManager());
            tt.execute(new TransactionCallbackWithoutResult() {

                @Override
                protected void doInTransactionWithoutResult(
                        TransactionStatus status) {
                    // Calls the partman.create_partition_time database function for the
                    // tnt_audit.hoststats parent with a one-element timestamp array. The Boolean
                    // it returns is discarded, and the partition cache is not cleared here.
                    getJdbcTemplate(getDataSource()).queryForObject(
                            "select partman.create_partition_time('tnt_audit.hoststats', ARRAY[?::timestamp]);",
                            new Object[] { calendar.getTime() },
                            new int[] { Types.TIMESTAMP },
                            Boolean.class);
                }
            });
        } finally {
            getStatsLock().unlockExclusive();
        }
    }

    @Override
    public boolean doesHostStatsPartitionExistForDate(Date date) throws DataAccessException {
        return doesPartitionExist(getHostStatsPartitionName(date));
    }

    @Override
    public String getHostStatsPartitionName(Date date) {
        // Builds hoststats, an underscore and the formatted day; this name has to match the table
        // names present in tnt_audit for the existence check to find them.
        return "hoststats" + "_" + formatDate(date);
    }

    @Override
    public Collection<String> getHostStatsPartitionNames() throws DataAccessException {
        // Unlike the other two listings, the names are returned without passing through
        // validatePartitionNames.
        return getPartitionNames(
                TABLE_RETRIEVAL_QUERY_TEMPLATE.replaceAll(PARTITION_NAME_MARKER, "hoststats"));
    }
}
