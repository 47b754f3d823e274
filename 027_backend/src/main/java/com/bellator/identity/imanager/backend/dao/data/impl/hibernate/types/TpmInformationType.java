/*
 * Maps TpmInformation through the mappable user type base, supplying a new empty TpmInformation
 * whenever the base calls createMappable.
 */
package com.bellator.identity.imanager.backend.dao.data.impl.hibernate.types;

import com.bellator.identity.common.data.TpmInformation;

public class TpmInformationType extends AbstractMappableUserType <TpmInformation>
{
	/** @inheritDoc */
	protected TpmInformation createMappable()
	{
		return new TpmInformation();
	}
}
