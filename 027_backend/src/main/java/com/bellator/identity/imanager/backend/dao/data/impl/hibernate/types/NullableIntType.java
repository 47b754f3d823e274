/*
 * Behaves as NullIntType but reports null itself as its null value.
 */
package com.bellator.identity.imanager.backend.dao.data.impl.hibernate.types;

public class NullableIntType extends NullIntType {

	@Override
	protected synchronized Number getNullValue(){
		return null;
	}
	
}
