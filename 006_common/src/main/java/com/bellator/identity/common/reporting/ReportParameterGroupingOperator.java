package com.bellator.identity.common.reporting;

/**
 * Operators that can be used to group report parameters and/or report parameter groups.
 */
public enum ReportParameterGroupingOperator {
	/**
	 * Single-parameter groups from ReportParameterGroupFactory leave this null.
	 */
	AND, OR
}
