package com.bellator.identity.imanager.backend.dao.data.impl.hibernate.types;

/**
 * A collection of enum constants stored as their names joined with commas. Names are matched in
 * upper case when read, as the JDBC custom report DAO reads the same column.
 */
public abstract class AbstractEnumCollectionType<E extends Enum<E>> extends AbstractCollectionType<E> {

	private final Class<E> enumClass;

	protected AbstractEnumCollectionType(Class<E> enumClass) {
		super();
		this.enumClass = enumClass;
	}

	@Override
	protected E toBaseObject(String strValue) {
		return strValue.length() > 0 ? Enum.valueOf(enumClass, strValue.toUpperCase()) : null;
	}

	@Override
	protected String fromBaseObject(E baseObject) {
		return baseObject.name();
	}
}
