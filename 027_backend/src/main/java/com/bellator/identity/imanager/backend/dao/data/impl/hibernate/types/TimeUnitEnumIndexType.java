/*
 * Maps TimeUnit values through AbstractAnnotatedEnumType; only the enum class is supplied here.
 */
package com.bellator.identity.imanager.backend.dao.data.impl.hibernate.types;

import com.bellator.identity.common.data.TimeUnit;

public final class TimeUnitEnumIndexType extends AbstractAnnotatedEnumType
{
    public TimeUnitEnumIndexType()
    {
        super(TimeUnit.class);
    }
}
