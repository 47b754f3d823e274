package com.bellator.identity.imanager.backend.dao.data.impl.hibernate.types;

import java.io.Serializable;
import java.sql.Types;

import org.hibernate.HibernateException;

/**
 * Stores an enum constant as its ordinal in an INTEGER column, so the constants of such an enum
 * must keep their order.
 */
public abstract class AbstractEnumType extends AbstractUserType {

	private final Class<? extends Enum> enumClass;

	protected AbstractEnumType(Class<? extends Enum> enumClass) {
		super(enumClass, Types.INTEGER);
		this.enumClass = enumClass;
	}

	public Object assemble(Serializable cached, Object owner) throws HibernateException {
		if (cached == null) {
			return null;
		}
		int ordinal = cached instanceof Number ? ((Number) cached).intValue() : Integer.parseInt(cached.toString());
		Enum[] constants = enumClass.getEnumConstants();
		if (ordinal < 0 || ordinal >= constants.length) {
			throw new HibernateException("No " + enumClass.getName() + " constant with ordinal " + ordinal);
		}
		return constants[ordinal];
	}

	public Serializable disassemble(Object value) throws HibernateException {
		return value != null ? Integer.valueOf(((Enum) value).ordinal()) : null;
	}

	public Object deepCopy(Object value) throws HibernateException {
		return value;
	}

	public boolean isMutable() {
		return false;
	}
}
