package com.bellator.identity.common.reporting;

/**
 * The data types that fields can hold.
 */
public enum ReportFieldDataType {

    /**
     * No explicit ids, unlike ExportFormat, so each ordinal follows declaration order.
     */
    INTARRAY, DOUBLE, STRING, INTEGER, LONG, DATE, INETADDRESS, UIDSID, BOOLEAN, ID, CIDR, BIGDECIMAL, FLOAT, URL
}
