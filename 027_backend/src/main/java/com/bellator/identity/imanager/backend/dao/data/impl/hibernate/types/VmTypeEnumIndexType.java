package com.bellator.identity.imanager.backend.dao.data.impl.hibernate.types;

import com.bellator.identity.common.data.VmType;

/**
 * Stores the enumeration by index, on the assumption that this value is fixed (e.g. for reporting purposes)
 */
public class VmTypeEnumIndexType extends AbstractAnnotatedEnumType
{
    public VmTypeEnumIndexType()
    {
        // Binds the annotated enum mapping to VmType values.
        super(VmType.class);
    }
}
