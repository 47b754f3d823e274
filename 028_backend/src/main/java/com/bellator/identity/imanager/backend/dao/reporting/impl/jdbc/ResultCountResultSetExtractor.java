package com.bellator.identity.imanager.backend.dao.reporting.impl.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;

/**
 * Custom ResultSetExtractor for getting result count.
 * 
 * @see ResultSetExtractor
 */
public class ResultCountResultSetExtractor implements ResultSetExtractor {

	/**
	 * Reads the count from the first column of the first row.
	 * 
	 * @see ResultSetExtractor#extractData(java.sql.ResultSet)
	 */
	public Object extractData(ResultSet rs) throws SQLException, DataAccessException {
		// The count query must return at least one row, since column 1 is read right after next().
		rs.next();
		return rs.getInt(1);
	}		
}
