package com.bellator.identity.imanager.backend.dao.data.impl.hibernate.types;

/**
 * Hibernate type used to store a collection of strings.
 *
 */
public class StringCollectionType extends AbstractCollectionType<String>
{
	@Override
	protected String toBaseObject(String strValue) 
	{
		// Elements are already strings, so stored text comes back unchanged.
		return strValue;
	}
}
