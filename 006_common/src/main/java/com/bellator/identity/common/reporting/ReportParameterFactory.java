package com.bellator.identity.common.reporting;

import java.io.Serializable;

/**
 * Factory for creating ReportParameter objects.
 */
public class ReportParameterFactory {
	/**
	 * @param field the field for the parameter
	 * @param operator the operator for the parameter
	 * @param value the value for the parameter
	 * @return a ReportParameter with the given field, operator, and value
	 */
	public static ReportParameter createReportParameter(ReportField field, ReportFieldOperator operator,
			Serializable value) {
		// The field and operator are set before the value, so the value is validated against both
		// when setValue runs. An invalid value throws IllegalArgumentException from here.
		ReportParameter param = new ReportParameter();
		param.setField(field);
		param.setOperator(operator);
		// A null value is never set and stays null, which fits operators such as IS_NULL whose
		// canBeEmpty is true.
		if (value != null) {
			param.setValue(value);
		}
		return param;
	}

	/**
	 * @param field the field for the parameter
	 * @param value the value for the parameter
	 * @return a ReportParameter with the given field, NOT_EQUALS operator, and value
	 */
	public static ReportParameter createNotEqualsReportParameter(ReportField field, Serializable value) {
		return createReportParameter(field, ReportFieldOperator.NOT_EQUALS, value);
	}

	/**
	 * @param field the field for the parameter
	 * @param value the value for the parameter
	 * @return a ReportParameter with the given field, EQUALS operator, and value
	 */
	public static ReportParameter createEqualsReportParameter(ReportField field, Serializable value) {
		return createReportParameter(field, ReportFieldOperator.EQUALS, value);
	}

	/**
	 * @param field the field for the parameter
	 * @param value the value for the parameter
	 * @return a ReportParameter with the given field, IN operator, and value
	 */
	public static ReportParameter createInReportParameter(ReportField field, Serializable value) {
		// The value is passed as one Serializable; IN allows multiple values, so a collection or
		// array may be given here.
		return createReportParameter(field, ReportFieldOperator.IN, value);
	}

	/**
	 * @param field the field for the parameter
	 * @param value the value for the parameter
	 * @return a ReportParameter with the given field, LESS_THAN operator, and value
	 */
	public static ReportParameter createLessThanReportParameter(ReportField field, Serializable value) {
		return createReportParameter(field, ReportFieldOperator.LESS_THAN, value);
	}

	/**
	 * @param field the field for the parameter
	 * @param value the value for the parameter
	 * @return a ReportParameter with the given field, LESS_THAN_OR_EQUALS operator, and value
	 */
	public static ReportParameter createLessThanOrEqualsReportParameter(ReportField field, Serializable value) {
		return createReportParameter(field, ReportFieldOperator.LESS_THAN_OR_EQUALS, value);
	}

	/**
	 * @param field the field for the parameter
	 * @param value the value for the parameter
	 * @return a ReportParameter with the given field, GREATER_THAN operator, and value
	 */
	public static ReportParameter createGreaterThanReportParameter(ReportField field, Serializable value) {
		return createReportParameter(field, ReportFieldOperator.GREATER_THAN, value);
	}

	/**
	 * @param field the field for the parameter
	 * @param value the value for the parameter
	 * @return a ReportParameter with the given field, GREATER_THAN_OR_EQUALS operator, and value
	 */
	public static ReportParameter createGreaterThanOrEqualsReportParameter(ReportField field, Serializable value) {
		return createReportParameter(field, ReportFieldOperator.GREATER_THAN_OR_EQUALS, value);
	}

	/**
	 * @param field the field for the parameter
	 * @param value the value for the parameter
	 * @return a ReportParameter with the given field, BETWEEN operator, and value
	 */
	public static ReportParameter createBetweenReportParameter(ReportField field, Serializable[] value) {
		// The array itself is the value and is checked against BETWEEN, which allows multiple
		// values.
		return createReportParameter(field, ReportFieldOperator.BETWEEN, value);
	}
}
