/*
 * Passes DexToastType.class to the AbstractEnumType constructor; the subclass adds nothing else of
 * its own.
 */
package com.bellator.identity.imanager.backend.dao.data.impl.hibernate.types;

import com.bellator.identity.common.data.stats.DexToastType;

public class DexToastTypeEnumType extends AbstractEnumType {

	public DexToastTypeEnumType(){
		
		super(DexToastType.class);
		
	}
	
}
