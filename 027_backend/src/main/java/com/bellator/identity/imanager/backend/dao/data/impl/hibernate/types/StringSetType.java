package com.bellator.identity.imanager.backend.dao.data.impl.hibernate.types;

import java.util.Collection;
import java.util.HashSet;

/**
 * Hibernate type used to store a set of strings.
 *
 */
public class StringSetType extends StringCollectionType
{
	@Override
	protected Collection<String> createCollection() 
	{
		// HashSet drops duplicates and does not keep order.
		return new HashSet<String>();
	}
}
