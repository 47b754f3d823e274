package com.bellator.identity.imanager.backend.dao.data.impl.hibernate.types;

import com.bellator.identity.common.data.VirtualManagementSystemType;

/**
 * Stores the enumeration by index, on the assumption that this value is fixed (e.g. for reporting purposes)
 */
public class VirtualManagementSystemTypeEnumIndexType extends AbstractAnnotatedEnumType
{
    public VirtualManagementSystemTypeEnumIndexType()
    {
        // Binds the annotated enum mapping to VirtualManagementSystemType values.
        super(VirtualManagementSystemType.class);
    }
}
