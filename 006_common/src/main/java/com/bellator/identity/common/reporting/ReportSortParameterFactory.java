package com.bellator.identity.common.reporting;

/**
 * A factory for creating {@link ReportSortParameter} objects.
 *
 */
public class ReportSortParameterFactory {

    /**
     * Create a {@link ReportSortParameter} wrapped with the given field/order.
     *
     * @param field
     *            the field
     * @param sortOrder
     *            the order
     * @return the reportSortParameter
     */
    public static ReportSortParameter createReportSortParameter(ReportField field, ReportSortOrder sortOrder) {
        // Neither argument is checked. A null field or order is stored as given.
        ReportSortParameter reportSortParameter = new ReportSortParameter();
        reportSortParameter.setField(field);
        reportSortParameter.setOrder(sortOrder);

        return reportSortParameter;
    }

    /**
     * Create an ascending {@link ReportSortParameter} wrapped with the given field.
     *
     * @param field
     *            the field
     * @return the reportSortParameter
     */
    public static ReportSortParameter createAscendingReportSortParameter(ReportField field) {
        // This is the same as createReportSortParameter with ReportSortOrder.ASCENDING.
        return createReportSortParameter(field, ReportSortOrder.ASCENDING);
    }

    /**
     * Create a descending {@link ReportSortParameter} wrapped with the given field.
     *
     * @param field
     *            the field
     * @return the reportSortParameter
     */
    public static ReportSortParameter createDescendingReportSortParameter(ReportField field) {
        // This is the same as createReportSortParameter with ReportSortOrder.DESCENDING.
        return createReportSortParameter(field, ReportSortOrder.DESCENDING);
    }
}
