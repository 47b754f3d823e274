package com.bellator.identity.imanager.backend.dao.data.impl.hibernate.types;

import com.bellator.identity.common.data.annotations.EnumIntegerId;
import com.bellator.identity.common.data.annotations.EnumIntegerIdUtil;

import java.io.Serializable;
import java.sql.Types;

import org.hibernate.HibernateException;

/**
 * Stores an enum constant as the id of its {@link EnumIntegerId} annotation in an INTEGER column.
 */
public abstract class AbstractAnnotatedEnumType extends AbstractUserType {

	private final Class<? extends Enum> enumClass;

	protected AbstractAnnotatedEnumType(Class<? extends Enum> enumClass) {
		super(enumClass, Types.INTEGER);
		this.enumClass = enumClass;
	}

	public Object assemble(Serializable cached, Object owner) throws HibernateException {
		if (cached == null) {
			return null;
		}
		int id = cached instanceof Number ? ((Number) cached).intValue() : Integer.parseInt(cached.toString());
		Enum value = EnumIntegerIdUtil.forDatabaseId(enumClass, id);
		if (value == null) {
			throw new HibernateException("No " + enumClass.getName() + " constant with id " + id);
		}
		return value;
	}

	public Serializable disassemble(Object value) throws HibernateException {
		return value != null ? Integer.valueOf(EnumIntegerIdUtil.getDatabaseId((Enum) value)) : null;
	}

	public Object deepCopy(Object value) throws HibernateException {
		return value;
	}

	public boolean isMutable() {
		return false;
	}
}
