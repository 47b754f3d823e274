/*
 * Each path that hands out or caches a value (reading a row, deepCopy, disassemble, assemble and
 * replace) returns a new HashMap copy, while nullSafeSet passes the caller's map to the driver as
 * it is. Because isMutable is true, Hibernate keeps such a copy as its snapshot and compares the
 * entity's map against it to find changes.
 */
package com.bellator.identity.imanager.backend.dao.data.impl.hibernate.types;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

import org.hibernate.HibernateException;
import org.hibernate.usertype.UserType;

/**
 * Maps a Map of strings to a PostgreSQL hstore column (the driver reads hstore as a Map and
 * writes a Map as hstore). Used for the option maps the hstore listeners fill and read
 * (policynode.driver_options, globaloptions.options and default_driver_options, ...).
 */
public class StringMapHstoreType implements UserType {

	/**
	 * sqlTypes returns this same array each time, so a caller writing into it would change it for
	 * every later call.
	 */
	private static final int[] SQL_TYPES = { Types.OTHER };

	public int[] sqlTypes() {
		return SQL_TYPES;
	}

	public Class returnedClass() {
		return Map.class;
	}

	public boolean equals(Object x, Object y) throws HibernateException {
		return x == y || (x != null && x.equals(y));
	}

	public int hashCode(Object x) throws HibernateException {
		return x != null ? x.hashCode() : 0;
	}

	@SuppressWarnings("unchecked")
	public Object nullSafeGet(ResultSet rs, String[] names, Object owner) throws HibernateException, SQLException {
		Object map = rs.getObject(names[0]);
		// A NULL column gives null, not an empty map; the cast assumes only String keys and
		// values.
		return map != null ? new HashMap<String, String>((Map<String, String>) map) : null;
	}

	public void nullSafeSet(PreparedStatement st, Object value, int index) throws HibernateException, SQLException {
		if (value == null) {
			st.setNull(index, Types.OTHER);
		} else {
			st.setObject(index, value);
		}
	}

	@SuppressWarnings("unchecked")
	public Object deepCopy(Object value) throws HibernateException {
		return value != null ? new HashMap<String, String>((Map<String, String>) value) : null;
	}

	public boolean isMutable() {
		return true;
	}

	public Serializable disassemble(Object value) throws HibernateException {
		// The cast holds because deepCopy returns either null or a HashMap, which is Serializable.
		return (Serializable) deepCopy(value);
	}

	public Object assemble(Serializable cached, Object owner) throws HibernateException {
		return deepCopy(cached);
	}

	public Object replace(Object original, Object target, Object owner) throws HibernateException {
		return deepCopy(original);
	}
}
