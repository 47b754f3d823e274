/*
 * Persists a collection of CustomReportParameter enum values through AbstractEnumCollectionType,
 * which receives the enum class; values are gathered in a HashSet, so duplicates collapse and
 * order is not kept.
 */
package com.bellator.identity.imanager.backend.dao.data.impl.hibernate.types;

import com.bellator.identity.common.data.CustomReportParameter;

import java.util.HashSet;
import java.util.Set;

public class CustomReportParamentEnumCollectionType extends AbstractEnumCollectionType<CustomReportParameter> {

    public CustomReportParamentEnumCollectionType() {
        super(CustomReportParameter.class);
    }

    @Override
    protected Set<CustomReportParameter> createCollection() {
        return new HashSet<CustomReportParameter>();
    }

}
