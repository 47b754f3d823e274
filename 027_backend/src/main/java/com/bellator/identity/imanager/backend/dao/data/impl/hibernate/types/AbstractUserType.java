package com.bellator.identity.imanager.backend.dao.data.impl.hibernate.types;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.hibernate.HibernateException;
import org.hibernate.usertype.UserType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the single-column user types. The column holds the disassembled (cached) form of the
 * value: nullSafeGet reads the column and hands it to {@link #assemble(Serializable, Object)},
 * nullSafeSet writes what {@link #disassemble(Object)} returns. Subclasses give the value class
 * and the column's SQL type, and supply assemble, disassemble, deepCopy and isMutable.
 */
public abstract class AbstractUserType implements UserType {

	private final Class returnedClass;

	private final int sqlType;

	private transient Logger log;

	protected AbstractUserType(Class returnedClass, int sqlType) {
		this.returnedClass = returnedClass;
		this.sqlType = sqlType;
	}

	protected Logger getLog() {
		if (log == null) {
			log = LoggerFactory.getLogger(getClass());
		}
		return log;
	}

	public int[] sqlTypes() {
		return new int[] { sqlType };
	}

	public Class returnedClass() {
		return returnedClass;
	}

	public boolean equals(Object x, Object y) throws HibernateException {
		return x == y || (x != null && x.equals(y));
	}

	public int hashCode(Object x) throws HibernateException {
		return x != null ? x.hashCode() : 0;
	}

	public Object nullSafeGet(ResultSet rs, String[] names, Object owner) throws HibernateException, SQLException {
		// Types.OTHER columns (e.g. inet) are read as their text form.
		Object value = sqlType == Types.OTHER ? rs.getString(names[0]) : rs.getObject(names[0]);
		if (value == null || rs.wasNull()) {
			return null;
		}
		return assemble(value instanceof Serializable ? (Serializable) value : value.toString(), owner);
	}

	public void nullSafeSet(PreparedStatement st, Object value, int index) throws HibernateException, SQLException {
		Serializable dbValue = value != null ? disassemble(value) : null;
		if (dbValue == null) {
			st.setNull(index, sqlType);
		} else {
			st.setObject(index, dbValue, sqlType);
		}
	}

	public Object replace(Object original, Object target, Object owner) throws HibernateException {
		return deepCopy(original);
	}
}
