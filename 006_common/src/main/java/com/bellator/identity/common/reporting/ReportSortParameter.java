package com.bellator.identity.common.reporting;

import java.io.Serializable;

/**
 * Bean wrapper for sort parameters.
 *
 */
public class ReportSortParameter implements Serializable, Cloneable {

    /** Serial UID. */
    private static final long serialVersionUID = -2914413339192445187L;

    /** The field. */
    private ReportField field;
    /** The order. */
    private ReportSortOrder order;

    @Override
    public ReportSortParameter clone() {
        // The clone is shallow. It shares the same ReportField instance, and the order is an enum
        // constant.
        ReportSortParameter sortParameter = new ReportSortParameter();
        sortParameter.setField(getField());
        sortParameter.setOrder(getOrder());

        return sortParameter;
    }

    /**
     * Get the field.
     *
     * @return the field
     */
    public ReportField getField() {
        return field;
    }

    /**
     * Set the field.
     *
     * @param field
     *            the field
     */
    public void setField(ReportField field) {
        this.field = field;
    }

    /**
     * Get the order.
     *
     * @return the order
     */
    public ReportSortOrder getOrder() {
        return order;
    }

    /**
     * Set the order.
     *
     * @param order
     *            the order
     */
    public void setOrder(ReportSortOrder order) {
        this.order = order;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ReportSortParameter)) {
            return false;
        } else {
            // The field is compared by reference, not by equals. Two parameters match only if they
            // hold the same ReportField instance and the same order.
            return getField() == ((ReportSortParameter) obj).getField() &&
                getOrder() == ((ReportSortParameter) obj).getOrder();
        }
    }

    @Override
    public int hashCode() {

        // A null field or order contributes 0. Equal parameters share the same field instance and
        // order, so their hash codes are equal.
        return 0x243234 ^ (getField() != null ? getField().hashCode() : 0) ^
            (getOrder() != null ? getOrder().hashCode() : 0);
    }
}
