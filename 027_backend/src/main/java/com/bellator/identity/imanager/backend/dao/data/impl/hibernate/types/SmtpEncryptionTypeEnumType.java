/*
 * Passes SmtpEncryptionType.class to the AbstractEnumType constructor; the subclass adds nothing
 * else of its own.
 */
package com.bellator.identity.imanager.backend.dao.data.impl.hibernate.types;

import com.bellator.identity.common.data.SmtpEncryptionType;

public class SmtpEncryptionTypeEnumType extends AbstractEnumType {

	public SmtpEncryptionTypeEnumType(){
		
		super(SmtpEncryptionType.class);
		
	}
	
}
