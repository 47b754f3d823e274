/*
 * Maps TrafficDirection values through AbstractEnumType; only the enum class is supplied here.
 */
package com.bellator.identity.imanager.backend.dao.data.impl.hibernate.types;

import com.bellator.identity.common.data.TrafficDirection;

public class TrafficDirectionEnumType extends AbstractEnumType
{
    public TrafficDirectionEnumType()
    {
        super(TrafficDirection.class);
    }
}
