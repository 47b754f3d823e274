/*
 * Wraps Spring's JdbcDaoSupport with helpers that pair each SQL bind value with its java.sql.Types
 * code, so null values are still bound with an explicit type. Subclasses build JdbcParameter
 * objects through the static factories and pass them to update, which splits them into the
 * parallel value and type arrays that JdbcTemplate expects.
 */
package com.bellator.identity.imanager.backend.dao.data.impl.jdbc;

import java.sql.Array;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

public abstract class AbstractJdbcDaoImpl extends JdbcDaoSupport {

	/**
	 * Returned by every nullable factory for a null input, so a null value is bound as Types.NULL
	 * rather than as the column's own type.
	 */
	protected static final JdbcParameter NULL_PARAMETER = new JdbcParameter(null, Types.NULL);
	/**
	 * Uses getClass(), so the logger is named after the concrete subclass, not this base class.
	 */
	private Logger log = LoggerFactory.getLogger(this.getClass());
	
	protected AbstractJdbcDaoImpl() {
		super();
	}

	protected Logger getLog() {
		return log;
	}
	
	protected static class JdbcParameter {
		Object value;
		int type;

		protected JdbcParameter(Object value, int type) {
			this.value = value;
			this.type = type;
		}

		/**
		 * intValue() truncates, so 3.9 is bound as 3, and a Long outside the int range wraps
		 * around.
		 */
		protected static JdbcParameter intParameter(Number i) {
			if (i != null) {
				return new JdbcParameter(i.intValue(), Types.INTEGER);
			} else {
				return NULL_PARAMETER;
			}
		}

		protected static JdbcParameter timestampParameter(Date date) {
			if (date != null) {
				return new JdbcParameter(date, Types.TIMESTAMP);
			} else {
				return NULL_PARAMETER;
			}
		}

		protected static JdbcParameter stringParameter(String str) {
			if (str != null) {
				return new JdbcParameter(str, Types.VARCHAR);
			} else {
				return NULL_PARAMETER;
			}
		}

		/**
		 * Converts any Number to double before binding, so a BigDecimal keeps only double
		 * precision.
		 */
		protected static JdbcParameter decimalParameter(Number n) {
			if (n != null) {
				return new JdbcParameter(n.doubleValue(), Types.DECIMAL);
			} else {
				return NULL_PARAMETER;
			}
		}
		
		protected static JdbcParameter arrayParameter(Array arr) {
			if (arr != null) {
				return new JdbcParameter(arr, Types.ARRAY);
			} else {
				return NULL_PARAMETER;
			}
		}
		
		/**
		 * Takes a primitive, so unlike the other factories it can never yield NULL_PARAMETER.
		 */
		protected static JdbcParameter booleanParameter(boolean b) {
			return new JdbcParameter(b, Types.BOOLEAN);
		}
	}
	
	protected Timestamp toTimestamp(Date d) {
		Timestamp ts;

		if (d != null) {
			ts = new Timestamp(d.getTime());
		} else {
			ts = null;
		}
		
		return ts;
	}
	
	/**
	 * A null value is bound through setNull with the same sqlType, so the declared type is kept
	 * even when no value is present.
	 */
	protected void setNumberOrNull(PreparedStatement ps, int index, Number n, int sqlType) throws SQLException {
		if (n != null) {
			ps.setObject(index, n, sqlType);
		} else {
			ps.setNull(index, sqlType);
		}
	}
	
	protected void setIntOrNull(PreparedStatement ps, int index, Number n) throws SQLException {
		setNumberOrNull(ps,index,n,Types.INTEGER);
	}
	
	protected void setDoubleOrNull(PreparedStatement ps, int index, Number n) throws SQLException {
		setNumberOrNull(ps,index,n,Types.DOUBLE);
	}
	
	protected void setFloatOrNull(PreparedStatement ps, int index, Number n) throws SQLException {
		setNumberOrNull(ps,index,n,Types.FLOAT);
	}

	/**
	 * Each element must be non-null, which is why the factories return NULL_PARAMETER instead of
	 * null. Returns the affected-row count from JdbcTemplate.update.
	 */
	protected int update(String updateQuery, JdbcParameter... parameters) {
		Object[] values = new Object[parameters.length];
		int[] valueTypes = new int[parameters.length];
		
		for (int i = 0; i < parameters.length; i++) {
			values[i] = parameters[i].value;
			valueTypes[i] = parameters[i].type;
		}
		
		return getJdbcTemplate().update(updateQuery, values, valueTypes);
	}
}
