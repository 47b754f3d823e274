package com.bellator.identity.imanager.backend.dao;

import com.bellator.common.logging.LoggingObject;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

/**
 * A DataSource or JdbcTemplate must be set before use, or getJdbcTemplate() has nothing to run
 * against.
 */
public class RawSqlDao extends JdbcDaoSupport {

    private LoggingObject log = LoggingObject.createLog(getClass());

    /**
     * Executes a raw SQL query, e.g. "select database_version()".  The expectedReturnType should correspond to the
     * expected return type of this query, e.g. "String.class" for this query because database_version() is a String
     * @param sql the SQL to execute
     * @param expectedReturnType the natural expected return type for this query
     * @return the single result of the query
     * @throws org.springframework.dao.DataAccessException on error
     */
    public final Object query(String sql, Class expectedReturnType) throws DataAccessException {
        if (log.isDebugEnabled()) {
            // The SQL text is logged verbatim at debug level.
            log.debug("Executing query: " + sql + ".  Expected return type: " + expectedReturnType);
        }
        // queryForObject needs exactly one row and one column; zero or several rows throw instead
        // of returning null.
        return getJdbcTemplate().queryForObject(sql, expectedReturnType);
    }

    /**
     * Executes an update SQL query, e.g. "optimize table event_log".
     * @param sql the SQL to execute
     * @return the number of rows affected
     * @throws DataAccessException on error
     */
    public final int update(String sql) throws DataAccessException {
        if (log.isDebugEnabled()) {
            log.debug("Executing update query: " + sql);
        }
        return getJdbcTemplate().update(sql);
    }
}
