package com.bellator.identity.imanager.backend.dao.data.impl.hibernate.types;

import com.bellator.identity.common.export.ExportFormat;

/**
 * Maps the ExportFormat enum through the annotated-enum base type.
 */
public class ExportFormatEnumIndexType extends AbstractAnnotatedEnumType {

    public ExportFormatEnumIndexType() {
        super(ExportFormat.class);
    }

}
