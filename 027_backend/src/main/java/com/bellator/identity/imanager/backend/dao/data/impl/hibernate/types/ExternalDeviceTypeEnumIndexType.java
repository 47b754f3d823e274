package com.bellator.identity.imanager.backend.dao.data.impl.hibernate.types;

import com.bellator.identity.common.data.ExternalDeviceType;

/**
 * Maps the ExternalDeviceType enum through the annotated-enum base type.
 */
public final class ExternalDeviceTypeEnumIndexType extends AbstractAnnotatedEnumType {
    
    public ExternalDeviceTypeEnumIndexType() {
        super(ExternalDeviceType.class);
    }
}
