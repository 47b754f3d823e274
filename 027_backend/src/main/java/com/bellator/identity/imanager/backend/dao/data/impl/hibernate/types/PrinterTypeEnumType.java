package com.bellator.identity.imanager.backend.dao.data.impl.hibernate.types;

import com.bellator.identity.common.data.PrinterType;

/**
 * Hibernate type for storing printer type enumerations.
 */

public class PrinterTypeEnumType extends AbstractEnumType 
{
    public PrinterTypeEnumType()
    {
        // Binds the base enum mapping to PrinterType values.
        super(PrinterType.class);
    }
}
