package com.bellator.identity.imanager.backend.dao.data.impl.hibernate.types;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.hibernate.HibernateException;
import org.hibernate.usertype.UserType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A number property whose "not set" value is stored as SQL NULL: a NULL column reads back as the
 * null value (-1 unless a subclass overrides {@link #getNullValue()}), and the null value is
 * written as NULL. A stored number outside the bounds of the Java type (compared as doubles)
 * also reads back as the null value.
 */
public abstract class AbstractNullNumberType<N extends Number> implements UserType {

	private static final String DEFAULT_NULL_VALUE = "-1";

	private Number nullValue;

	private transient Logger log;

	protected abstract double getMinValue();

	protected abstract double getMaxValue();

	protected abstract Number toNumber(String numberString);

	public abstract int getSqlType();

	protected Logger getLog() {
		if (log == null) {
			log = LoggerFactory.getLogger(getClass());
		}
		return log;
	}

	protected synchronized Number getNullValue() {
		if (nullValue == null) {
			nullValue = toNumber(DEFAULT_NULL_VALUE);
		}
		return nullValue;
	}

	public int[] sqlTypes() {
		return new int[] { getSqlType() };
	}

	public boolean equals(Object x, Object y) throws HibernateException {
		return x == y || (x != null && x.equals(y));
	}

	public int hashCode(Object x) throws HibernateException {
		return x != null ? x.hashCode() : 0;
	}

	public Object nullSafeGet(ResultSet rs, String[] names, Object owner) throws HibernateException, SQLException {
		String numberString = rs.getString(names[0]);
		if (numberString == null) {
			return getNullValue();
		}
		double value = Double.parseDouble(numberString);
		if (value < getMinValue() || value > getMaxValue()) {
			getLog().warn("Value {} of column {} is out of range, read as null value", numberString, names[0]);
			return getNullValue();
		}
		return toNumber(numberString);
	}

	public void nullSafeSet(PreparedStatement st, Object value, int index) throws HibernateException, SQLException {
		if (value == null || value.equals(getNullValue())) {
			st.setNull(index, getSqlType());
		} else {
			st.setObject(index, value, getSqlType());
		}
	}

	public Object deepCopy(Object value) throws HibernateException {
		return value;
	}

	public boolean isMutable() {
		return false;
	}

	public Serializable disassemble(Object value) throws HibernateException {
		return (Serializable) value;
	}

	public Object assemble(Serializable cached, Object owner) throws HibernateException {
		return cached;
	}

	public Object replace(Object original, Object target, Object owner) throws HibernateException {
		return original;
	}
}
