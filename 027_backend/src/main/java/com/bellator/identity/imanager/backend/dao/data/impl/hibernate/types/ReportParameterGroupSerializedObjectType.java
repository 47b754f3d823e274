/*
 * Stores ReportParameterGroup objects through the serialized object base type, overriding only how
 * Hibernate copies them.
 */
package com.bellator.identity.imanager.backend.dao.data.impl.hibernate.types;

import com.bellator.identity.common.reporting.ReportParameterGroup;

import org.hibernate.HibernateException;

public class ReportParameterGroupSerializedObjectType extends AbstractSerializedObjectType 
{

	public ReportParameterGroupSerializedObjectType()
	{
		super(ReportParameterGroup.class);
	}

    /** @inheritDoc */
    public Object deepCopy(final Object value) throws HibernateException
    {
        // Clones the group so Hibernate gets a separate instance for its snapshot; null stays
        // null.
        return value != null ? ((ReportParameterGroup)value).clone() : null;
    }

}
