package com.bellator.identity.common.reporting;

/**
 * Boolean operators that can be used on report parameters. Each operator has some meta-information about what it can
 * accept.
 */
public enum ReportFieldOperator {

	/**
	 * The first flag is canBeEmpty and the second is allowsMultiple. Only IS_NULL and IS_NOT_NULL
	 * work without a value. The ordering comparisons never accept multiple values.
	 */
	EQUALS(false, true), IN(false, true), LESS_THAN(false, false), LESS_THAN_OR_EQUALS(false, false), GREATER_THAN(
			false, false), GREATER_THAN_OR_EQUALS(false, false), BETWEEN(false, true), IS_NULL(true, false), IS_NOT_NULL(
			true, false), NOT_EQUALS(false, true), NOT_IN(false, true),;

	private final boolean canBeEmpty;
	private final boolean allowsMultiple;

	/**
	 * Constructor.
	 * 
	 * @param canBeEmpty can this operator work without a value
	 * @param allowsMultiple can this operator accept multiple values
	 */
	private ReportFieldOperator(boolean canBeEmpty, boolean allowsMultiple) {
		this.canBeEmpty = canBeEmpty;
		this.allowsMultiple = allowsMultiple;
	}

	/**
	 * True if this operator can accept no value.
	 * 
	 * @return true if this operator can accept no value
	 */
	public boolean canBeEmpty() {
		return this.canBeEmpty;
	}

	/**
	 * True if this operator can accept multiple values.
	 * 
	 * @return true if this operator can accept multiple values
	 */
	public boolean allowsMultiple() {
		return this.allowsMultiple;
	}
}
