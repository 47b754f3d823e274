/*
 * Reports the size, used space and usage percentage of the disk that holds the database. Each
 * value is one column selected from the disk_free() database function, for the row whose
 * mountpoint equals databaseDirectory. Every public getter goes through getDiskFreeValue, either
 * directly when ignoreCache is true or via getCachedValue, which consults a Guava loading cache
 * keyed by column name. The cache exists only while cacheExpireAgeMs is positive. The data source,
 * transaction manager and database directory must be set before any getter is called.
 */
package com.bellator.identity.imanager.backend.util;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.bellator.common.logging.LoggingObject;
import com.bellator.identity.common.backend.dao.SystemCommandDao;

import java.sql.Types;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * <p>
 * Utility class responsible for returning size/utilization details for the database disk, queried from
 * disk_free() for the database directory. When cacheExpireAgeMs is positive, values are cached and expire that
 * long after being written.
 * </p>
 */
public class DatabaseUtil extends LoggingObject {
    /**
     * These keys double as the column names selected from disk_free(), so the loading cache can
     * pass its key straight to the query.
     */
    private static final String SIZE_CACHE_KEY = "size";
    private static final String USED_CACHE_KEY = "used";
    private static final String USED_PERCENT_CACHE_KEY = "use";
    private SystemCommandDao systemCommandDao;
    private DataSource dataSource;
    private JdbcTemplate jdbcTemplate;
    private String databaseDirectory;
    private long cacheExpireAgeMs;
    private LoadingCache<String, Long> databaseSizeCache;
    private PlatformTransactionManager transactionManager;

    public PlatformTransactionManager getTransactionManager() {
        return transactionManager;
    }

    public void setTransactionManager(PlatformTransactionManager transactionManager) {
        this.transactionManager = transactionManager;
    }

    public long getCacheExpireAgeMs() {
        return cacheExpireAgeMs;
    }

    /**
     * Each call discards any previous cache and its values. An age of zero or less leaves the
     * cache null, so every read queries the database; for example, 60000 keeps each value for one
     * minute after it was loaded.
     */
    public void setCacheExpireAgeMs(long cacheExpireAgeMs) {
        this.databaseSizeCache = null;
        this.cacheExpireAgeMs = cacheExpireAgeMs;
        if ( this.cacheExpireAgeMs > 0 ) {
            this.databaseSizeCache = CacheBuilder.newBuilder()
                    .expireAfterWrite(this.cacheExpireAgeMs, TimeUnit.MILLISECONDS).
                            build(new CacheLoader<String, Long>() {
                                @Override
                                public Long load(String key) throws Exception {
                                    if (isTraceEnabled()) trace("Populating cache value for: " + key);
                                    return getDiskFreeValue(key);
                                }
                            });
        }
    }

    public String getDatabaseDirectory() {
        return databaseDirectory;
    }

    public void setDatabaseDirectory(String databaseDirectory) {
        this.databaseDirectory = databaseDirectory;
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public void setDataSource(DataSource dataSource) {
        // The template is rebuilt to match the new data source, and cleared when that is null,
        // because getDiskFreeValue uses this field rather than the data source.
        this.jdbcTemplate = null;
        this.dataSource = dataSource;
        if ( this.dataSource != null ) {
            this.jdbcTemplate = new JdbcTemplate(this.dataSource);
        }
    }

    public SystemCommandDao getSystemCommandDao() {
        return systemCommandDao;
    }

    public void setSystemCommandDao(SystemCommandDao systemCommandDao) {
        this.systemCommandDao = systemCommandDao;
    }

    public long getDatabaseDiskTotalSize() throws DataAccessException {
        return getDatabaseDiskTotalSize(false);
    }

    /**
     * Runs the select through its own TransactionTemplate call, binding databaseDirectory as a
     * VARCHAR parameter. The column name is placed into the SQL text itself, and every caller here
     * passes one of the three key constants.
     */
    private long getDiskFreeValue(final String column) {
        TransactionTemplate tt = new TransactionTemplate(getTransactionManager());

        return tt.execute(new TransactionCallback<Long>() {
            @Override
            public Long doInTransaction(TransactionStatus ts) {
                return jdbcTemplate.queryForObject(
                        "select " + column + " from disk_free() where mountpoint = ?",
                        new Object[]{getDatabaseDirectory()},
                        new int[]{Types.VARCHAR},
                        Long.class
                );
            }
        });
    }

    /**
     * Falls back to a direct query when caching is disabled or when the cache load fails with
     * ExecutionException. A failed cache lookup therefore costs one extra query rather than
     * returning no value.
     */
    private Long getCachedValue(final String column) {
        if ( isTraceEnabled() ) trace("Getting cached value for column: " + column + " out of cache " + databaseSizeCache);
        Long value = null;

        try {
            value = databaseSizeCache != null ? databaseSizeCache.get(column) : null;
        } catch (ExecutionException e) {
            warn("Failed to get cached value for column " + column);
        }

        if ( isTraceEnabled() ) trace("Retrieved cached value: " + value);

        if ( value == null ) {
            if ( isTraceEnabled() ) trace("No value available in cache, querying directly");
            value = getDiskFreeValue(column);
        }

        return value;
    }

    /**
     * Synchronized on the instance, as is the used-size getter, so concurrent callers take turns
     * with their queries and cache lookups.
     */
    public synchronized long getDatabaseDiskTotalSize(boolean ignoreCache) throws DataAccessException {
        long size = ignoreCache ? getDiskFreeValue(SIZE_CACHE_KEY) : getCachedValue(SIZE_CACHE_KEY);

        if (isTraceEnabled()) {
            trace("DB disk total size is: " + size);
        }

        return size;
    }

    public long getDatabaseDiskUsedSize() throws DataAccessException {
        return getDatabaseDiskUsedSize(false);
    }

    public synchronized long getDatabaseDiskUsedSize(boolean ignoreCache) throws DataAccessException {
        long size = ignoreCache ? getDiskFreeValue(USED_CACHE_KEY) : getCachedValue(USED_CACHE_KEY);

        if (isTraceEnabled()) {
            trace("DB disk used size is: " + size);
        }

        return size;
    }

    public long getDatabaseDiskFreeSize() throws DataAccessException {
        return getDatabaseDiskFreeSize(false);
    }

    /**
     * Total and used come from two separate calls, each taking the lock on its own; for example, a
     * total of 500000 and used of 200000 give 300000.
     */
    public long getDatabaseDiskFreeSize(boolean ignoreCache) throws DataAccessException {
        return getDatabaseDiskTotalSize(ignoreCache) - getDatabaseDiskUsedSize(ignoreCache);
    }

    public float getDatabaseDiskUsagePercent() throws DataAccessException {
        return getDatabaseDiskUsagePercent(false);
    }

    /**
     * The long column value is widened to float, so a stored 37 is returned as 37.0.
     */
    public float getDatabaseDiskUsagePercent(boolean ignoreCache) throws DataAccessException {
        float usedPercent = ignoreCache ? getDiskFreeValue(USED_PERCENT_CACHE_KEY) : getCachedValue(USED_PERCENT_CACHE_KEY);

        if ( isTraceEnabled() ) {
            trace("DB disk used percent is: " + usedPercent);
        }

        return usedPercent;
    }
}
