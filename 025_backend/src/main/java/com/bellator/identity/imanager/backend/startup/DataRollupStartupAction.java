/*
 * At startup, loads the rollup rules marked for old or all data. For each SQL rule it adds the
 * target column with ALTER TABLE if the column is missing, then works out which tables or date
 * partitions the rule still has to run against. onStartup does all of these checks on the calling
 * thread and gathers a map from each rule to its target tables. It then hands that map to the
 * executor, which runs the rule expressions in the background, one table per transaction, with a
 * pause between tables. Each table that succeeds is added to the rule's applied set and the rule
 * is saved, so later startups skip that table.
 */
package com.bellator.identity.imanager.backend.startup;

import com.bellator.identity.common.backend.startup.StartupAction;
import com.bellator.identity.imanager.backend.dao.data.RollupRule;
import com.bellator.identity.imanager.backend.dao.data.RollupRuleDao;
import com.bellator.identity.imanager.backend.dao.data.RollupRuleDataCriteria;
import com.bellator.identity.imanager.backend.dao.data.RollupRuleLanguage;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.StatementCallback;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;

public class DataRollupStartupAction implements StartupAction {

	private static final Logger LOG = LoggerFactory.getLogger(DataRollupStartupAction.class);
	
	private ExecutorService executorService;
	private DataSource dataSource;
	private RollupRuleDao rollupRuleDao;
	private PlatformTransactionManager transactionManager;
	private JdbcTemplate jdbcTemplate;
	/**
	 * Run with two VARCHAR parameters, the schema name and the table name followed by %, and the
	 * first column of each row is read as a table name.
	 */
	private String applicableTableNamesQuery;
	
	private String genericPartitionPatternString;
	
	/**
	 * Compiled in setGenericPartitionPatternString, and groups 1, 2 and 3 must capture the year,
	 * month and day digits that isPartitionApplicable parses.
	 */
	private Pattern genericPartitionPatern;
	
	private String excludePatternsString;
	/**
	 * Null when the exclude string is null or empty; otherwise it holds one compiled pattern per
	 * comma-separated entry.
	 */
	private Collection<Pattern> excludePatterns;
	
	/**
	 * Pause between one table and the next within one rule; there is no pause before the first
	 * table.
	 */
	private long updateSleepIntervalMs;
	
	public long getUpdateSleepIntervalMs() {
		return updateSleepIntervalMs;
	}

	public void setUpdateSleepIntervalMs(long updateSleepIntervalMs) {
		this.updateSleepIntervalMs = updateSleepIntervalMs;
	}

	public String getGenericPartitionPatternString() {
		return genericPartitionPatternString;
	}

	public void setGenericPartitionPatternString(String genericPartitionPatternString) {
		this.genericPartitionPatternString = genericPartitionPatternString;
		// An invalid expression throws PatternSyntaxException here, when the property is set.
		this.genericPartitionPatern = Pattern.compile(this.getGenericPartitionPatternString());
	}

	public String getExcludePatternsString() {
		return excludePatternsString;
	}

	public void setExcludePatternsString(String excludePatternsString) {
		this.excludePatternsString = excludePatternsString;
		this.excludePatterns = null;
		if (StringUtils.isNotEmpty(this.excludePatternsString)) {
			// Entries are not trimmed, so "a, b" compiles the patterns "a" and " b".
			String[] excludePatternAry = this.excludePatternsString.split(",");
			this.excludePatterns = new ArrayList<Pattern>(excludePatternAry.length);
			for (String excludePattern : excludePatternAry) {
				this.excludePatterns.add(Pattern.compile(excludePattern));
			}
		}
	}

	public String getApplicableTableNamesQuery() {
		return applicableTableNamesQuery;
	}

	public void setApplicableTableNamesQuery(String applicableTableNamesQuery) {
		this.applicableTableNamesQuery = applicableTableNamesQuery;
	}

	public PlatformTransactionManager getTransactionManager() {
		return transactionManager;
	}

	public void setTransactionManager(PlatformTransactionManager transactionManager) {
		this.transactionManager = transactionManager;
	}

	public ExecutorService getExecutorService() {
		return executorService;
	}

	public void setExecutorService(ExecutorService executorService) {
		this.executorService = executorService;
	}

	public DataSource getDataSource() {
		return dataSource;
	}

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
		// Every JDBC step in this class uses this template, so setDataSource must be called before
		// onStartup.
		this.jdbcTemplate = new JdbcTemplate(this.dataSource);
	}

	public RollupRuleDao getRollupRuleDao() {
		return rollupRuleDao;
	}

	public void setRollupRuleDao(RollupRuleDao rollupRuleDao) {
		this.rollupRuleDao = rollupRuleDao;
	}
	
	/**
	 * Returns true when the rule's table has a column whose name equals the rule's column name,
	 * ignoring case.
	 */
	private boolean checkSchemaForRule(final RollupRule rule) {
		// check to see if the column has been set in the schema yet...
		boolean columnExists = false;
		if (LOG.isDebugEnabled()) {
			LOG.debug("Checking if table " + rule.getTableName() + " has column " + rule.getColumnName());
		}
		columnExists = this.jdbcTemplate.execute(new StatementCallback<Boolean>() {

			@Override
			public Boolean doInStatement(Statement statement) throws SQLException, DataAccessException {
				boolean columnFound = false;
				// limit 0 returns no rows but still yields result-set metadata that lists every
				// column.
				if (statement.execute("select * from " + rule.getTableName() + " limit 0")) {
					ResultSetMetaData metaData = statement.getResultSet().getMetaData();
					// JDBC column indexes start at 1, hence i+1.
					for (int i=0; i<metaData.getColumnCount(); ++i) {
						if (metaData.getColumnName(i+1).equalsIgnoreCase(rule.getColumnName())) {
							columnFound = true;
							break;
						}
					}
				}
				return columnFound;
			}
			
		});
		
		if (LOG.isDebugEnabled()) {
			LOG.debug("Column exists: " + columnExists);
		}
		return columnExists;
		
	}

	/**
	 * Builds one semicolon-separated script: the ADD COLUMN, an optional column comment, and for
	 * record-count rules a second integer column named after the column plus _count. For example,
	 * table s.t, column c of type numeric, with record count and no description, gives ALTER TABLE
	 * s.t ADD COLUMN c numeric; ALTER TABLE s.t ADD COLUMN c_count integer; comment on column
	 * s.t.c_count is 'count of applied values to column c'.
	 */
	private String createAlterSql(RollupRule rule) {
		if (LOG.isDebugEnabled()) {
			LOG.debug("Creating ALTER for rule: " + rule);
		}
		StringBuffer strbf = new StringBuffer("ALTER TABLE ");
		strbf.append(rule.getTableName());
		strbf.append(" ADD COLUMN ");
		strbf.append(rule.getColumnName());
		strbf.append(" ");
		strbf.append(rule.getColumnType());
		if (rule.getColumnDescription() != null) {
			strbf.append("; comment on column ");
			strbf.append(rule.getTableName());
			strbf.append(".");
			strbf.append(rule.getColumnName());
			strbf.append(" is '");
			// quotes inside the literal are doubled
			strbf.append(rule.getColumnDescription().replace("'", "''"));
			strbf.append("'");
		}
		if (rule.isRecordCount()) {
			String columnName = rule.getColumnName() + "_count";
			strbf.append("; ALTER TABLE ");
			strbf.append(rule.getTableName());
			strbf.append(" ADD COLUMN ");
			strbf.append(columnName);
			strbf.append(" ");
			strbf.append("integer; comment on column ");
			strbf.append(rule.getTableName());
			strbf.append(".");
			strbf.append(columnName);
			strbf.append(" is 'count of applied values to column " + rule.getColumnName() + "'");
		}
		if (LOG.isTraceEnabled()) {
			LOG.trace("ALTER SQL is: " + strbf);
		}
		return strbf.toString();
	}

	private void addRuleToSchema(RollupRule rule) {
		if (LOG.isDebugEnabled()) {
			LOG.debug("Apply rule " + rule + " to schema");
		}
		// The whole script, with all its statements, is sent in a single execute call.
		jdbcTemplate.execute(this.createAlterSql(rule));
	}

	/**
	 * Returns true only when the name matches the generic pattern, matches no exclude pattern, and
	 * the date in groups 1 to 3, taken at midnight, is strictly before applicationTime. So a rule
	 * stamped at 10:00 applies to that same day's partition, because midnight is earlier, but not
	 * to the next day's.
	 */
	private boolean isPartitionApplicable(Date applicationTime, String partitionName) {
		boolean applicable = false;
		if (LOG.isTraceEnabled()) {
			LOG.trace("Rule application time: " + applicationTime + ", partition name: " + partitionName);
		}
		
		Matcher matcher = this.genericPartitionPatern.matcher(partitionName);
		if (matcher.matches()) {
			boolean excluded = false;
			if (this.excludePatterns != null) {
				Pattern excludePattern;
				for (Iterator<Pattern> iterator = this.excludePatterns.iterator(); iterator.hasNext(); ) {
					excludePattern = iterator.next();
					if (excludePattern.matcher(partitionName).matches()) {
						if (LOG.isTraceEnabled()) {
							LOG.trace("Partition" + partitionName + " excluded by pattern " + excludePattern);
						}
						excluded = true;
						break;
					}
				}
			}
			if (!excluded) {
				int year = Integer.parseInt(matcher.group(1));
				int month = Integer.parseInt(matcher.group(2));
				int day = Integer.parseInt(matcher.group(3));
				
				// getInstance starts from the current time, so every field down to milliseconds is
				// reset below.
				Calendar cal = Calendar.getInstance();
				cal.set(Calendar.YEAR, year);
				// Calendar months are zero-based, so a parsed month of 5 becomes 4.
				cal.set(Calendar.MONTH, month - 1);
				cal.set(Calendar.DAY_OF_MONTH, day);
				cal.set(Calendar.HOUR_OF_DAY, 0);
				cal.set(Calendar.MINUTE, 0);
				cal.set(Calendar.SECOND, 0);
				cal.set(Calendar.MILLISECOND, 0);
				
				if (LOG.isTraceEnabled()) {
					LOG.trace("Partition date is: " + cal.getTime());
				}
				applicable = (cal.getTime().compareTo(applicationTime) < 0);
			}
		} else {
			// A name outside the pattern is logged and treated as not applicable.
			LOG.warn("Partition name did not match known pattern: " + partitionName);
		}
		return applicable;
	}
	
	/**
	 * Expects the rule's table name in the form schema.table, because both parts of the split are
	 * used as query parameters and to build qualified names.
	 */
	private Set<String> getApplicableTableNames(final RollupRule rule) {
		if (LOG.isDebugEnabled()) {
			LOG.debug("Getting applicable table names for: " + rule.getTableName());
		}
		
		// A rule seen for the first time is stamped with the current time and saved in its own
		// transaction. That instant then becomes the fixed cut-off for partition dates on every
		// later startup.
		if (rule.getApplicationTime() == null) {
			// stamp the rule with an application time and persist it
			rule.setApplicationTime(new Date());
			if (LOG.isTraceEnabled()) {
				LOG.trace("Application time set to: " + rule.getApplicationTime());
			}
			TransactionTemplate tt = new TransactionTemplate(this.getTransactionManager());
			tt.execute(new TransactionCallbackWithoutResult() {

				@Override
				protected void doInTransactionWithoutResult(TransactionStatus status) {
					DataRollupStartupAction.this.getRollupRuleDao().save(rule);
				}
				
			});
		}
		
		String[] schemaTable = rule.getTableName().split("\\.");
		
		// The second parameter is a prefix pattern, so table t matches t itself, its partitions
		// and any other table whose name starts with t.
		Collection<String> tableNames = this.jdbcTemplate.query(this.getApplicableTableNamesQuery(), 
			new Object[] { schemaTable[0], schemaTable[1] + "%" }, new int[] { Types.VARCHAR, Types.VARCHAR }, 
			new RowMapper<String>() {

				@Override
				public String mapRow(ResultSet resultSet, int rowNum) throws SQLException {
					return resultSet.getString(1);
				}
			
		});
		
		if (LOG.isDebugEnabled()) {
			LOG.debug("Found " + tableNames.size() + " tables");
		}
		
		// More than one match makes the table count as partitioned, and every match, the parent
		// included, then goes through the date check. A single match is used without any check,
		// and no match yields an empty set.
		boolean isPartitioned = tableNames.size() > 1;
		Set<String> applicableTables = new HashSet<String>(tableNames.size());
		String fullTableName = null;
		boolean doApply;
		for (String tableName : tableNames) {
			fullTableName = schemaTable[0] + "." + tableName;
			if (LOG.isTraceEnabled()) {
				LOG.trace("Checking if rule applied to table: " + tableName);
			}
			doApply = false;
			// Tables already applied are compared by their schema-qualified name.
			if (rule.getTablesAppliedTo() == null || !rule.getTablesAppliedTo().contains(fullTableName)) {
				// it has not been applied yet...
				if (isPartitioned) {
					if (this.isPartitionApplicable(rule.getApplicationTime(), tableName)) {
						doApply = true;
					}
				} else {
					doApply = true;
				}
			}
			if (doApply) {
				if (LOG.isTraceEnabled()) {
					LOG.trace("Will apply to table: " + fullTableName);
				}
				applicableTables.add(fullTableName);
			}
		}
		return applicableTables;
	}
	
	/**
	 * Returns null for non-SQL rules, which onStartup leaves out. For SQL rules the column is
	 * added first if missing, so the rule expression can write to it.
	 */
	private Set<String> checkNeedApplyRule(RollupRule rule) {
		Set<String> tablesToApplyTo = null;
		
		if (LOG.isDebugEnabled()) {
			LOG.debug("Determing whether rule " + rule + " needs to be applied");
		}
		
		if (rule.getLanguage() == RollupRuleLanguage.SQL) {
			if (!checkSchemaForRule(rule)) {
				this.addRuleToSchema(rule);
			}
			if (rule.getApplicationTime() == null) {
				if (LOG.isTraceEnabled()) {
					LOG.trace("Rule has no application time, will apply");
				}
			}
			tablesToApplyTo = this.getApplicableTableNames(rule);
		} else {
			LOG.warn("Only SQL rules applicable currently");
		}
		return tablesToApplyTo;
	}
	
	/**
	 * Each table gets its own transaction with a one-hour timeout. A failure on one table is
	 * logged and the loop moves on to the next.
	 */
	private void applyRule(final RollupRule rule, Set<String> tablesToApplyTo) {
		if (LOG.isDebugEnabled()) {
			LOG.debug("Applying rule: " + rule + " to " + tablesToApplyTo.size() + " tables");
		}
		int applicationCount = 0;
		for (final String tableName : tablesToApplyTo) {
			// apply the rule...
			try {
				if (applicationCount > 0) {
					if (LOG.isTraceEnabled()) {
						LOG.trace("Sleeping " + this.getUpdateSleepIntervalMs() + " ms before next application");
					}
					Thread.sleep(this.getUpdateSleepIntervalMs());
				}
				if (LOG.isTraceEnabled()) {
					LOG.trace("Applying rule to table: " + tableName);
				}
				TransactionTemplate tt = new TransactionTemplate(this.getTransactionManager());
				tt.setTimeout(3600);
				tt.execute(new TransactionCallbackWithoutResult() {

					@Override
					protected void doInTransactionWithoutResult(TransactionStatus status) {
						// replaceAll reads the rule's table name as a regular expression and puts
						// the target table in its place. For example, "update s.t set" becomes
						// "update s.t_p1 set" for table s.t_p1.
						String applySql = rule.getRuleExpression().replaceAll(rule.getTableName(), tableName);
						if (LOG.isTraceEnabled()) {
							LOG.trace("Application SQL is: " + applySql);
						}
						jdbcTemplate.execute(applySql);
						if (rule.isRecordCount()) {
							// apply the counts
							applySql = rule.getCountExpression().replaceAll(rule.getTableName(), tableName);
							if (LOG.isTraceEnabled()) {
								LOG.trace("Application count SQL is: " + applySql);
							}
							jdbcTemplate.execute(applySql);
						}
						
						// add to list of tables applied...
						if (rule.getTablesAppliedTo() == null) {
							rule.setTablesAppliedTo(new HashSet<String>());
						}
						rule.getTablesAppliedTo().add(tableName);
						if (LOG.isTraceEnabled()) {
							LOG.trace("Rule now applied to tables: " + rule.getTablesAppliedTo());
						}
						DataRollupStartupAction.this.getRollupRuleDao().save(rule);
					}
					
				});
			} catch (Exception e) {
				LOG.error("Failed to apply rule to table: " + tableName, e);
			} finally {
				// Counting in finally makes the pause happen before every table after the first,
				// whether or not the earlier one succeeded.
				++applicationCount;
			}
		}
	}
	
	/**
	 * Loads only rules whose criteria are OLD_DATA_ONLY or ALL_DATA, and returns once the
	 * background task is submitted.
	 */
	@Override
	public void onStartup() throws Exception {
		if (LOG.isDebugEnabled()) {
			LOG.debug("Getting rules to apply to existing data");
		}
		Collection<RollupRule> rules = this.getRollupRuleDao().getRules(
			Arrays.asList(new RollupRuleDataCriteria[] {
				RollupRuleDataCriteria.OLD_DATA_ONLY, RollupRuleDataCriteria.ALL_DATA
			})
		);
		
		if (LOG.isDebugEnabled()) {
			LOG.debug("Found " + rules.size() + " rule(s) to check");
		}
		
		final Map<RollupRule, Set<String>> ruleTableApplicationMap = new HashMap<RollupRule, Set<String>>(rules.size());
		Set<String> tablesToApplyTo = null;
		for (RollupRule rule : rules) {
			tablesToApplyTo = checkNeedApplyRule(rule);
			// Rules with a null or empty table set are not added to the map.
			if (tablesToApplyTo != null && tablesToApplyTo.size() > 0) {
				ruleTableApplicationMap.put(rule, tablesToApplyTo);
			}
		}
		
		if (LOG.isDebugEnabled()) {
			LOG.debug("Rule applicability determined.  Application will proceed async");
		}
		
		// now start the async execution of application of the rule to existing data...
		this.getExecutorService().execute(new Runnable() {

			@Override
			public void run() {
				try {
					// Rules run one after another on a single executor thread, in HashMap key
					// order, which is not defined.
					for (RollupRule rule : ruleTableApplicationMap.keySet()) {
						applyRule(rule, ruleTableApplicationMap.get(rule));
					}
				} catch (Exception e) {
					// An exception that escapes applyRule stops the rules still left in the map.
					LOG.error("Error processing rollkup rules", e);
				}
			}
			
		});
	}

}
