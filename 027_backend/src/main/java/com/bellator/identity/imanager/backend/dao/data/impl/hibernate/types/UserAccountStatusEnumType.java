/*
 * Passes the nested UserAccount.Status class to the AbstractEnumType constructor and adds nothing
 * else.
 */
package com.bellator.identity.imanager.backend.dao.data.impl.hibernate.types;

import com.bellator.identity.common.data.UserAccount;

public class UserAccountStatusEnumType extends AbstractEnumType {
	
	public UserAccountStatusEnumType(){
		
		super(UserAccount.Status.class);
		
	}
	
}
