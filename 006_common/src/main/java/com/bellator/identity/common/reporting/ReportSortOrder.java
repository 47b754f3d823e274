package com.bellator.identity.common.reporting;

/**
 * Used to indicate a {@link ReportSortParameter#getOrder() sort order}.
 *
 * @see ReportSortParameter
 *
 */
public enum ReportSortOrder {

    /** Ascending sort. */
    ASCENDING,
    /** Descending sort. */
    DESCENDING;
}
