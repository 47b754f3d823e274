package com.bellator.identity.imanager.backend.dao.data.impl.hibernate.types;

import java.io.Serializable;
import java.sql.Types;

import org.apache.commons.lang3.SerializationUtils;
import org.hibernate.HibernateException;

/**
 * Stores a Serializable object as its Java serialization bytes in a binary (bytea) column.
 */
public abstract class AbstractSerializedObjectType extends AbstractUserType {

	protected AbstractSerializedObjectType(Class objectClass) {
		super(objectClass, Types.VARBINARY);
	}

	public Object assemble(Serializable cached, Object owner) throws HibernateException {
		try {
			return cached != null ? SerializationUtils.deserialize((byte[]) cached) : null;
		} catch (RuntimeException e) {
			throw new HibernateException("Failed to deserialize " + returnedClass().getName(), e);
		}
	}

	public Serializable disassemble(Object value) throws HibernateException {
		return value != null ? SerializationUtils.serialize((Serializable) value) : null;
	}

	public Object deepCopy(Object value) throws HibernateException {
		return value != null ? SerializationUtils.clone((Serializable) value) : null;
	}

	public boolean isMutable() {
		return true;
	}
}
