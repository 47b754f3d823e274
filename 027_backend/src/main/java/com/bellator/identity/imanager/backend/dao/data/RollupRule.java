/*
 * Describes one rollup rule: the table and computed column it adds, the column's type and
 * description, the expression and its language, the record-count flag with its count expression,
 * the data it applies to, and when and to which tables it was applied. Only table name, column
 * name and applyTo take part in equals and hashCode, so two rules that differ only in expression
 * or language are treated as the same rule.
 */
package com.bellator.identity.imanager.backend.dao.data;

import java.io.Serializable;
import java.util.Date;
import java.util.Set;

/**
 * A rule that adds a computed column to a rollup table: the rule expression (in its language)
 * gives the column's value, and for record-count rules the count expression fills the column's
 * "_count" companion. A rule is identified by its table, column and the data it applies to.
 */
public class RollupRule implements Serializable {

	private static final long serialVersionUID = 3904518302914207375L;

	private String tableName;

	private String columnName;

	private String columnType;

	private String columnDescription;

	private RollupRuleLanguage language;

	private String ruleExpression;

	private String countExpression;

	private boolean recordCount;

	private RollupRuleDataCriteria applyTo;

	private Date applicationTime;

	/**
	 * Null until set. The setter keeps the given set itself, so later changes to that set show
	 * here.
	 */
	private Set<String> tablesAppliedTo;

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public String getColumnType() {
		return columnType;
	}

	public void setColumnType(String columnType) {
		this.columnType = columnType;
	}

	public String getColumnDescription() {
		return columnDescription;
	}

	public void setColumnDescription(String columnDescription) {
		this.columnDescription = columnDescription;
	}

	public RollupRuleLanguage getLanguage() {
		return language;
	}

	public void setLanguage(RollupRuleLanguage language) {
		this.language = language;
	}

	public String getRuleExpression() {
		return ruleExpression;
	}

	public void setRuleExpression(String ruleExpression) {
		this.ruleExpression = ruleExpression;
	}

	public String getCountExpression() {
		return countExpression;
	}

	public void setCountExpression(String countExpression) {
		this.countExpression = countExpression;
	}

	public boolean isRecordCount() {
		return recordCount;
	}

	public void setRecordCount(boolean recordCount) {
		this.recordCount = recordCount;
	}

	public RollupRuleDataCriteria getApplyTo() {
		return applyTo;
	}

	public void setApplyTo(RollupRuleDataCriteria applyTo) {
		this.applyTo = applyTo;
	}

	public Date getApplicationTime() {
		return applicationTime;
	}

	public void setApplicationTime(Date applicationTime) {
		this.applicationTime = applicationTime;
	}

	public Set<String> getTablesAppliedTo() {
		return tablesAppliedTo;
	}

	public void setTablesAppliedTo(Set<String> tablesAppliedTo) {
		this.tablesAppliedTo = tablesAppliedTo;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Uses instanceof rather than a class check, so an instance of a subclass can equal a
		// RollupRule when the three key fields match.
		if (!(obj instanceof RollupRule)) {
			return false;
		}
		RollupRule other = (RollupRule) obj;
		// applyTo is compared with ==, so two rules match only when they hold the very same
		// criteria value; a null applyTo matches only another null.
		return same(tableName, other.getTableName()) && same(columnName, other.getColumnName()) && applyTo == other.getApplyTo();
	}

	/**
	 * Null-safe equality: two nulls are the same, while a null and a non-null value are not.
	 */
	private static boolean same(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int hashCode() {
		// Built from the same three fields as equals, as a base-31 polynomial with null counting
		// as 0. For example, with only applyTo set, the hash is just applyTo.hashCode().
		return (tableName != null ? tableName.hashCode() : 0) * 31 * 31 + (columnName != null ? columnName.hashCode() : 0) * 31 + (applyTo != null ? applyTo.hashCode() : 0);
	}

	@Override
	public String toString() {
		// Names the rule by table.column, criteria and language; the rule and count expressions
		// are left out.
		return "RollupRule[" + tableName + "." + columnName + ", " + applyTo + ", " + language + "]";
	}
}
