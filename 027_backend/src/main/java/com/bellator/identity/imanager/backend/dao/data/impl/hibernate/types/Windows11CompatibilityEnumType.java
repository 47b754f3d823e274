/*
 * Passes Windows11Compatibility.class to the AbstractEnumType constructor; the subclass adds
 * nothing else of its own.
 */
package com.bellator.identity.imanager.backend.dao.data.impl.hibernate.types;

import com.bellator.identity.common.data.Windows11Compatibility;

public class Windows11CompatibilityEnumType extends AbstractEnumType {
	
	public Windows11CompatibilityEnumType(){
		
		super(Windows11Compatibility.class);
		
	}
	
}
