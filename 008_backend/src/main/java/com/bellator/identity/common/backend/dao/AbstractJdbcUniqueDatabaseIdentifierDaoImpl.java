package com.bellator.identity.common.backend.dao;

import com.bellator.common.logging.LoggingObject;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

/**
 * Generic class for generating unique identifiers against a relational table
 * without the need for a table sequence. In order to implement an identifier
 * generator, a method to return a raw identifier is defined. When that
 * identifier is requested via <code>getUniqueIdentifier()</code> , this raw
 * identifier is passed to <code>isIdentifierInUse()</code> and if the
 * identifier is not in use the loop terminates. Otherwise
 * generation is restarted.
 * 
 * @see AbstractJdbcUniqueDatabaseIdentifierDaoImpl.generateUniqueIdentifier
 * @see AbstractJdbcUniqueDatabaseIdentifierDaoImpl.isIdentifierInUse
 * @see AbstractJdbcUniqueDatabaseIdentifierDaoImpl.getUniqueIdentifier
 */
public abstract class AbstractJdbcUniqueDatabaseIdentifierDaoImpl
        extends JdbcDaoSupport
        implements UniqueDatabaseIdentifierDao {
    protected LoggingObject log = null;

    /**
     * The <code>String</code> query used to check if a given identifier is in
     * use.
     */
    private String identifierInUseQuery = null;

    protected AbstractJdbcUniqueDatabaseIdentifierDaoImpl() {
        log = LoggingObject.createLog(this.getClass());
    }

    /**
     * Must return a non-null candidate, because the in-use check binds it as the single query
     * parameter. The candidate need not be unique, since getUniqueIdentifier checks it against the
     * table.
     */
    protected abstract Object generateUniqueIdentifier()
            throws DataAccessException;

    public String getIdentifierInUseQuery() {
        return identifierInUseQuery;
    }

    /**
     * A java.sql.Types constant used to bind the identifier in the in-use query, so it must match
     * the column type the query compares against.
     */
    public abstract int getIdentifierSqlType();

    /**
     * Retrieves a unique identifier from the underlying database.
     * 
     * @return an <code>Object</code> containing the identifier.
     */
    @Override
    public Object getUniqueIdentifier() throws DataAccessException {
        if (log.isDebugEnabled()) {
            log.debug("Generating unique identifier");
        }
        Object identifier = null;

        // There is no retry limit. The loop ends only when a candidate is reported not in use, so
        // a nearly full identifier range costs one query round trip per rejected candidate.
        while (identifier == null) {
            identifier = generateUniqueIdentifier();
            if (log.isDebugEnabled()) {
                log.debug("Generated: " + identifier);
            }

            if (isIdentifierInUse(identifier)) {
                if (log.isDebugEnabled()) {
                    log.debug("Identifier in use - trying again");
                }
                // Resetting to null is what keeps the loop going for another candidate.
                identifier = null;
            }
        }

        if (log.isDebugEnabled()) {
            log.debug("Returning: " + identifier);
        }

        return identifier;
    }

    /**
     * Runs the JDBC query with the identifier as its single parameter. If the
     * query returns 1, the identifier is regarded as being in use.
     * 
     * @param identifier
     *            a non-<code>null</code> <code>Object</code> containing the
     *            identifier to check for.
     * @return <code>true</code> if the identifier is in use; <code>false</code>
     *         if not.
     */
    private boolean isIdentifierInUse(Object identifier)
            throws DataAccessException {
        if (log.isDebugEnabled()) {
            log.debug("Checking for existence of identifier " + identifier
                    + " with query " + identifierInUseQuery);
        }
        // Spring's queryForInt expects a single row with a single column. Only a result of exactly
        // 1 marks the identifier as in use; any other count, including 0, is treated as free.
        return getJdbcTemplate().queryForInt(identifierInUseQuery,
                new Object[] { identifier },
                new int[] { getIdentifierSqlType() }) == 1;
    }

    /**
     * used to set the query to be used in
     * <code>isIdentifierInUse(Object identifier)</code> The resultant query
     * should expect and set one parameter (identifier). Therefore implementing
     * classes should first set this property with a query that when given the
     * input identifier, will return the correct result or 1 or 0.
     * 
     * @see AbstractJdbcUniqueDatabaseIdentifierDaoImpl.isIdentifierInUse
     */
    public void setIdentifierInUseQuery(String identifierInUseQuery) {
        // Must be set before the first getUniqueIdentifier call. The query takes exactly one '?'
        // placeholder, bound with the type from getIdentifierSqlType.
        this.identifierInUseQuery = identifierInUseQuery;
    }
}
