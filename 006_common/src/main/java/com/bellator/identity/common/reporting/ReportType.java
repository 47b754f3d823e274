package com.bellator.identity.common.reporting;

/**
 * The different types of reports.
 *
 */
public enum ReportType {

    /** Connection event records. */
    CONNECTION_RECORDS,
    /** Health/product information records. */
    HEALTH_PRODUCT_INFORMATION,
    /** Asset configuration records. */
    ASSET_CONFIG,
    /** Interval records. */
    INTERVAL_RECORDS,
    /** Datastore statistics records. */
    DATASTORE_STATISTICS,
    /** Process statistics records. */
    PROCESS_STATISTICS,
    /** Unique process statistics records. */
    UNIQUE_PROCESS_STATISTICS,
    /** Partition statistics records. */
    PARTITION_STATISTICS,
    /** Login statistics records. */
    LOGIN_STATISTICS,
    /** Nic statistics records. */
    NIC_STATISTICS,
    /** Url records. */
    URL_RECORDS,
    /** Change log records. */
    CHANGELOG,
    /** The summary reports. */
    SUMMARY_REPORTS,
    /** The host statistics. */
    HOST_STATISTICS,
    /** Pseudo parent reports. */
    PSEUDO;
}
