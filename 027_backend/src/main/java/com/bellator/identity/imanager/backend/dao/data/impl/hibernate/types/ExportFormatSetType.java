package com.bellator.identity.imanager.backend.dao.data.impl.hibernate.types;

import com.bellator.identity.common.export.ExportFormat;

import java.util.Collection;
import java.util.HashSet;

public class ExportFormatSetType extends AbstractCollectionType<ExportFormat> {

    @Override
    protected ExportFormat toBaseObject(String strValue) {
        // valueOf throws IllegalArgumentException on an unknown name and NullPointerException on
        // null.
        return ExportFormat.valueOf(strValue);
    }

    @Override
    protected Collection<ExportFormat> createCollection() {
        // A HashSet drops duplicate formats.
        return new HashSet<ExportFormat>();
    }

}
