package com.bellator.identity.common.reporting;

import com.bellator.common.util.ObjectUtil;

import java.io.Serializable;

/**
 * Represents a single parameter in a report.
 */
public class ReportParameter implements Serializable, Cloneable, Groupable {
    private static final long serialVersionUID = 3768125584562312562L;
    private Serializable value;
    private ReportFieldOperator operator;
    private ReportField field;

    /**
     * Returns the field this parameter is using.
     * 
     * @return the field this parameter is using
     */
    public ReportField getField() {
        return field;
    }

    public Groupable clone() {
        ReportParameter parameter = new ReportParameter();
        // The operator and field are set while the value is still null, so neither setter
        // validates. setValue then checks and converts the value against both.
        parameter.setOperator(getOperator());
        parameter.setField(getField());
        if (getValue() != null) {
            parameter.setValue(getValue());
        }
        return parameter;
    }

    /**
     * Sets the field this parameter is using. If a value is already set, it is validated against the given field
     * before the field is stored.
     * 
     * @param field the field this parameter is using
     */
    public void setField(ReportField field) {
        if (field != null) {
            // if a value is already set, make sure it's valid for the field type and rebind it
            if (getValue() != null) {
                validateValueForField(field, getValue());
                setValue(getValue());
            }
        }
        // Stored only after validation passes, so an invalid value throws IllegalArgumentException
        // and leaves the old field in place. A null field is stored without checks.
        this.field = field;
    }

    public ReportFieldOperator getOperator() {
        return operator;
    }

    /**
     * Sets the operator. Validates that the operator is allowed with the given value.
     * 
     * @param operator the operator to set
     */
    public void setOperator(ReportFieldOperator operator) {
        if (operator != null) {
            if (getValue() != null) {
                validateValueForOperator(operator, getValue());
            }
        }
        // Reached only if the current value suits the operator. A null operator is stored without
        // checks.
        this.operator = operator;
    }

    public Serializable getValue() {
        return value;
    }

    /**
     * Binds the given value to the field's native type. Throws an IllegalArgumentException if the given value is
     * invalid for the field's data type or for the operator.
     * 
     * @param value the value to set
     */
    public void setValue(Serializable value) {
        if (getField() != null) {
            validateValueForField(getField(), value);
        }
        if (getOperator() != null) {
            validateValueForOperator(getOperator(), value);
        }
        // The value is converted to the field's native type only when a field is set; otherwise it
        // is stored as given. If either check throws, the previous value stays.
        this.value = getField() != null ? ReportParameterUtil.getNativeValueForField(value, getField()) : value;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ReportParameter)) {
            return false;
        }
        // The field is compared by reference and the operator as an enum. The value uses
        // ObjectUtil.equals.
        return getField() == ((ReportParameter) obj).getField()
                && getOperator() == ((ReportParameter) obj).getOperator()
                && ObjectUtil.equals(getValue(), ((ReportParameter) obj).getValue());
    }

    private void validateValueForField(ReportField field, Serializable value) {
        if (!ReportParameterUtil.isValidValueForField(value, field)) {
            throw new IllegalArgumentException("Invalid value " + value + " for field " + field);
        }
    }

    private void validateValueForOperator(ReportFieldOperator operator, Serializable value) {
        if (!ReportParameterUtil.isValidValueForOperator(value, operator)) {
            throw new IllegalArgumentException("Invalid value " + value + " for operator " + operator);
        }
    }
}
