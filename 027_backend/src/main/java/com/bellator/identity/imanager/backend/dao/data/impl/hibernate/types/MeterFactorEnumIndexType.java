/*
 * Persists MeterFactor enum values by handing the enum class to AbstractAnnotatedEnumType.
 */
package com.bellator.identity.imanager.backend.dao.data.impl.hibernate.types;

import com.bellator.identity.common.data.MeterFactor;

public final class MeterFactorEnumIndexType extends AbstractAnnotatedEnumType {

    public MeterFactorEnumIndexType() {
        super(MeterFactor.class);
    }

}
