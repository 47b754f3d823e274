/*
 * Maps rollup rules onto tnt_config.rollup_rules by annotating inherited getters, so JPA uses
 * property access and reads and writes each column through the RollupRule accessors. A rule row is
 * identified by table name, column name and apply-to criteria together. The set of tables a rule
 * applies to is kept in one comma-separated text column through an extra string property. detach
 * copies the persistent state back into a plain RollupRule.
 */
package com.bellator.identity.imanager.backend.dao.data.impl.jpa.objects;

import com.bellator.common.util.CollectionUtil;
import com.bellator.identity.imanager.backend.dao.data.RollupRule;
import com.bellator.identity.imanager.backend.dao.data.RollupRuleDataCriteria;
import com.bellator.identity.imanager.backend.dao.data.RollupRuleLanguage;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Table;

import org.springframework.beans.BeanUtils;

@Entity
@Table(schema="tnt_config", name="rollup_rules")
public class JpaRollupRule extends RollupRule implements JpaObject<RollupRule> {

	/**
	 * BeanUtils copies only properties the plain RollupRule can write, so the string form of the
	 * table list is skipped and the set itself is carried over by reference.
	 */
	public RollupRule detach() {
		RollupRule newRule = new RollupRule();
		BeanUtils.copyProperties(this, newRule);
		return newRule;
	}

	@Basic @Column(name="applicationTime", nullable=true, unique=false)
	@Override
	public Date getApplicationTime() {
		return super.getApplicationTime();
	}

	@Basic @Column(name="tablesAppliedTo", nullable=true, unique=false)
	public String  getTablesAppliedToString() {
		return super.getTablesAppliedTo() == null ? 
				null :
				CollectionUtil.join(super.getTablesAppliedTo(), ",");
	}
	public void setTablesAppliedToString(String tablesAppliedToString) {
		// A null column leaves the set null rather than empty, matching the getter, which writes
		// null back for a null set.
		Set<String> tablesAppliedTo = null;
		if (tablesAppliedToString != null) {
			// Splitting drops trailing empty pieces and trims nothing: "a, b,a," gives {"a", " b"}
			// once the set folds the repeated "a", while an empty string yields a set holding one
			// empty name.
			String[] tableNames = tablesAppliedToString.split("\\,");
			tablesAppliedTo = new HashSet<String>(tableNames.length);
			for (String tableName : tableNames) {
				tablesAppliedTo.add(tableName);
			}
		}
		super.setTablesAppliedTo(tablesAppliedTo);
	}

	@Basic @Column(name="recordCount", nullable=false, unique=false)
	@Override
	public boolean isRecordCount() {
		return super.isRecordCount();
	}

	@Basic @Column(name="columnDescription", nullable=true, unique=false)
	@Override
	public String getColumnDescription() {
		return super.getColumnDescription();
	}

	@Basic @Column(name="columnName", nullable=false, unique=false) @Id
	@Override
	public String getColumnName() {
		return super.getColumnName();
	}

	@Basic @Column(name="columnType", nullable=false, unique=false)
	@Override
	public String getColumnType() {
		return super.getColumnType();
	}

	/**
	 * Enum values are stored by constant name, so renaming a RollupRuleDataCriteria or
	 * RollupRuleLanguage constant leaves existing rows unreadable.
	 */
	@Basic @Column(name="applyTo", nullable=false, unique=false) @Id @Enumerated(EnumType.STRING)
	@Override
	public RollupRuleDataCriteria getApplyTo() {
		return super.getApplyTo();
	}

	@Basic @Column(name="language", nullable=false, unique=false) @Enumerated(EnumType.STRING)
	@Override
	public RollupRuleLanguage getLanguage() {
		return super.getLanguage();
	}

	@Basic @Column(name="ruleExpression", nullable=false, unique=false)
	@Override
	public String getRuleExpression() {
		return super.getRuleExpression();
	}

	@Basic @Column(name="countExpression", nullable=true, unique=false)
	@Override
	public String getCountExpression() {
		return super.getCountExpression();
	}

	@Basic @Column(name="tableName", nullable=false, unique=false) @Id
	@Override
	public String getTableName() {
		return super.getTableName();
	}

}
