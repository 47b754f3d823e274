package com.bellator.identity.imanager.backend.dao.data.impl.hibernate.types;

import com.bellator.identity.common.data.Mappable;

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
 * Stores a {@link Mappable} object as its string map in a PostgreSQL hstore column (the driver
 * reads hstore as a Map and writes a Map as hstore). Subclasses create the empty object that the
 * map is read into.
 */
public abstract class AbstractMappableUserType<M extends Mappable<String>> implements UserType {

	private static final int[] SQL_TYPES = { Types.OTHER };

	protected abstract M createMappable();

	public int[] sqlTypes() {
		return SQL_TYPES;
	}

	public Class returnedClass() {
		return createMappable().getClass();
	}

	@SuppressWarnings("unchecked")
	public boolean equals(Object x, Object y) throws HibernateException {
		if (x == y) {
			return true;
		}
		if (x == null || y == null) {
			return false;
		}
		return ((M) x).toMap().equals(((M) y).toMap());
	}

	@SuppressWarnings("unchecked")
	public int hashCode(Object x) throws HibernateException {
		return x != null ? ((M) x).toMap().hashCode() : 0;
	}

	@SuppressWarnings("unchecked")
	public Object nullSafeGet(ResultSet rs, String[] names, Object owner) throws HibernateException, SQLException {
		Object map = rs.getObject(names[0]);
		return map != null ? assemble(new HashMap<String, String>((Map<String, String>) map), owner) : null;
	}

	public void nullSafeSet(PreparedStatement st, Object value, int index) throws HibernateException, SQLException {
		if (value == null) {
			st.setNull(index, Types.OTHER);
		} else {
			st.setObject(index, disassemble(value));
		}
	}

	@SuppressWarnings("unchecked")
	public Object assemble(Serializable cached, Object owner) throws HibernateException {
		if (cached == null) {
			return null;
		}
		M mappable = createMappable();
		mappable.populateFromMap((Map<String, String>) cached);
		return mappable;
	}

	@SuppressWarnings("unchecked")
	public Serializable disassemble(Object value) throws HibernateException {
		return value != null ? new HashMap<String, String>(((M) value).toMap()) : null;
	}

	public Object deepCopy(Object value) throws HibernateException {
		return value != null ? assemble(disassemble(value), null) : null;
	}

	public boolean isMutable() {
		return true;
	}

	public Object replace(Object original, Object target, Object owner) throws HibernateException {
		return deepCopy(original);
	}
}
