package com.bellator.identity.common.backend.dao;

import java.sql.Types;
import java.util.Random;

import org.springframework.dao.DataAccessException;

/**
 * Generates non-negative numeric integer unique identifiers from the system RNG
 * between 0 and maxvalue. Maxvalue is initially set to 0, and must be defined in
 * configuration when the DAO is initialized:
 * 
 * <pre>
 *  &lt;bean id=&quot;playlistId&quot; class=&quot;com.bellator.identity.common.backend.dao.NumericJdbcUniqueDatabaseIdentifierDaoImpl&quot;&gt;
 *      &lt;property name=&quot;dataSource&quot; ref=&quot;dataSource&quot; /&gt;
 *      &lt;property name=&quot;maxValue&quot; value=&quot;999999&quot; /&gt;
 *      &lt;property name=&quot;identifierInUseQuery&quot; value=&quot;SELECT COUNT(*) FROM t_playlist WHERE f_playlist_id = ?&quot;/&gt;
 *  &lt;/bean&gt;
 * </pre>
 */
public class NumericJdbcUniqueDatabaseIdentifierDaoImpl
        extends AbstractJdbcUniqueDatabaseIdentifierDaoImpl {
    /**
     * Used to generate the raw (not necessarily unique) identifier for a given
     * resource.
     */
    private static final Random RNG = new Random();

    /**
     * The maximum value allowed for the identifier.
     */
    private long maxValue = 0;

    /**
     * Generates a unique, <code>Long</code> identifier from a <code>Random</code> in the range
     * 0 &le; id &le; maxvalue.
     */
    @Override
    protected Object generateUniqueIdentifier()
            throws DataAccessException {
        // nextFloat returns a value in [0, 1), so the candidate lies between 0 and about maxValue
        // and is truncated toward zero. With maxValue 999999 and a draw of 0.5, the product
        // 499999.5 becomes 499999. With maxValue left at 0, every candidate is 0. The result is
        // boxed as a Long.
        return new Double(RNG.nextFloat() * this.maxValue).longValue();
    }

    /**
     * returns the correct <code>Types</code> return value based on whether or
     * not the maximum range of identifiers will fit into a <code>Integer</code>
     * 
     * @return int containing the appropriate <code>Types</code> section.
     * @see java.sql.Types
     */
    @Override
    public int getIdentifierSqlType() {
        // For example, 999999 binds as INTEGER and 3000000000 binds as BIGINT. The choice follows
        // maxValue, not the value actually generated.
        return (maxValue > Integer.MAX_VALUE) ? Types.BIGINT : Types.INTEGER;
    }

    /**
     * used to retrieve the upper bound of the value range accepted.
     * 
     * @return <code>long</code> containing the upper bound of the range.
     */
    public long getMaxValue() {
        return maxValue;
    }

    /**
     * used to set the maximum value for identifiers used. This is required to be set
     * for the persistence layer to work correctly and must be configured
     * manually.
     * 
     * @param maxValue
     */
    public void setMaxValue(long maxValue) {
        // Must be configured before use. It sets both the candidate range and the SQL type used
        // for binding.
        this.maxValue = maxValue;
    }
}
