package com.bellator.identity.imanager.backend.dao.data.impl.hibernate.types;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Hibernate type used to store a list of strings.
 *
 */
public class StringListType extends StringCollectionType
{
	@Override
	protected Collection<String> createCollection() 
	{
		// ArrayList keeps element order and duplicates.
		return new ArrayList<String>();
	}
}
