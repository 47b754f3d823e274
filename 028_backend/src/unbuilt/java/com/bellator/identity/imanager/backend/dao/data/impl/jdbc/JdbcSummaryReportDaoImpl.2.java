/*
 * Stores and removes per-node summary reports and their statistics rows through JDBC. It also
 * evaluates scripted rollup rules against a report. Rollup work flows from applyRollupRules, which
 * fetches the table's rules, through applyRollupRule and applyScriptRollupRule to executeScript.
 * Results are collected per rule and handed to saveRollupRuleResults. Compiled scripts are cached
 * in compiledScriptMap, which is shared across calls and locked on itself. Other helpers turn
 * Trend values into SQL arrays, compute how much of a data period an hourly datastore sample
 * covers, and insert node application rows into tnt_config.node_application.
 */
package com.bellator.identity.imanager.backend.dao.data.impl.jdbc;
import com.bellator.common.sql.SqlUtils;
import com.bellator.common.util.TimeInterval;
import com.bellator.identity.common.data.ApplicationService;
import com.bellator.identity.common.data.DataObjectFactory;
import com.bellator.identity.common.data.Datastore;
import com.bellator.identity.common.data.DesktopApplication;
import com.bellator.identity.common.data.DesktopApplicationInstance;
import com.bellator.identity.common.data.DesktopApplicationType;
import com.bellator.identity.common.data.Node;
import com.bellator.identity.common.data.User;
import com.bellator.identity.common.data.stats.ApplicationStatistics;
import com.bellator.identity.common.data.stats.DatastoreStatistics;
import com.bellator.identity.common.data.stats.SummaryReport;
import com.bellator.identity.common.data.stats.Trend;
import com.bellator.identity.imanager.backend.dao.data.ApplicationServiceDao;
import com.bellator.identity.imanager.backend.dao.data.DatastoreDao;
import com.bellator.identity.imanager.backend.dao.data.RollupRule;
import com.bellator.identity.imanager.backend.dao.data.RollupRuleDataCriteria;
import com.bellator.identity.imanager.backend.dao.data.RollupRuleLanguage;
import com.bellator.identity.imanager.backend.dao.data.RollupRuleResult;
import com.bellator.identity.imanager.backend.dao.data.SummaryReportDao;
import com.bellator.identity.imanager.backend.dao.event.TableDroppedEvent;
import java.sql.Array;
import java.sql.Types;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.script.Bindings;
import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.ScriptEngine;
import javax.script.ScriptException;
import org.bushe.swing.event.EventBus;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.dao.InvalidDataAccessApiUsageException;
import org.springframework.transaction.annotation.Transactional;

public class JdbcSummaryReportDaoImpl extends AbstractJdbcDaoImpl implements
		SummaryReportDao {
	/**
	 * Schema prefix joined into the SQL built by delete, deleteForDatastore and
	 * deleteStatsForNode; exists, deleteForDay and deleteForNode name tnt_audit directly instead.
	 */
	private String auditSchemaName;
	private DatastoreDao datastoreDao;
	private DataObjectFactory dataObjectFactory;
	private ApplicationServiceDao applicationServiceDao;
	// Rollup rule stuff
	private Map<RollupRuleLanguage, Map<String, CompiledScript>> compiledScriptMap = new HashMap<RollupRuleLanguage, Map<String, CompiledScript>>();

	/**
	 * Counts summaryreports rows for the node with exactly this start and end, sending both dates
	 * as timestamps.
	 */
	@Override
	@Transactional
	public boolean exists(Integer nodeId, Date startDate, Date endDate)
			throws DataAccessException {
		boolean exists = false;
		if (getLog().isTraceEnabled()) {
			getLog().trace(
					"Checking for existing report, node " + nodeId + ", start "
							+ startDate + ", end " + endDate);
		}
		int reportCount = getJdbcTemplate()
				.queryForInt(
						"select count(*) from tnt_audit.summaryreports where node_id = ? and start_date = ? and end_date = ?",
						new Object[] { nodeId, toTimestamp(startDate),
								toTimestamp(endDate) }, new int[] { Types.INTEGER,
								Types.TIMESTAMP, Types.TIMESTAMP });
		if (getLog().isTraceEnabled()) {
			getLog().trace("Found report count: " + reportCount);
		}
		// True only for a count of exactly one, so both no match and duplicate rows (for example a
		// count of 2) give false.
		exists = reportCount == 1 ? true : false;
		return exists;
	}

	/**
	 * Appends one end_date predicate and adds its values and SQL types to the two collections in
	 * the same order, so they stay index-aligned for the JDBC call. With both dates the range is
	 * inclusive; with only a start it is strictly after; with only an end it is strictly before;
	 * with neither, nothing is appended or added.
	 */
	private void appendTimeSqlValues(StringBuffer strbf,
			Collection<Object> objs, Collection<Integer> objTypes,
			Date startDate, Date endDate) {
		if (startDate != null && endDate != null) {
			strbf.append("end_date between ? and ?");
			objs.add(startDate);
			objs.add(endDate);
			objTypes.add(Types.TIMESTAMP);
			objTypes.add(Types.TIMESTAMP);
		} else if (startDate != null) {
			strbf.append("end_date > ?");
			objs.add(startDate);
			objTypes.add(Types.TIMESTAMP);
		} else if (endDate != null) {
			strbf.append("end_date < ?");
			objs.add(endDate);
			objTypes.add(Types.TIMESTAMP);
		}
	}

	/**
	 * GROOVY and JAVASCRIPT share the script path; SQL throws UnsupportedOperationException. A
	 * language matched by no case returns null.
	 */
	private RollupRuleResult applyRollupRule(RollupRule rule, String tableName,
			SummaryReport report) {
		if (getLog().isDebugEnabled()) {
			getLog().debug("Applying rule: " + rule);
		}
		RollupRuleResult result = null;
		switch (rule.getLanguage()) {
			case GROOVY:
			case JAVASCRIPT: {
				result = applyScriptRollupRule(rule, report);
				break;
			} 
			case SQL: {
				throw new UnsupportedOperationException("SQL rollup rules not currently implemented");
			}
		}
		return result;
	}

	/**
	 * Loads the rules for this table that use either the ALL_DATA or the NEW_DATA_ONLY criteria,
	 * then evaluates and saves them in one pass.
	 */
	private void applyRollupRules(String tableName, SummaryReport report) {
		if (getLog().isDebugEnabled()) {
			getLog().debug("Applying rollup rules against table: " + tableName);
		}
		applyRollupRules(
				tableName,
				report,
				getRollupRuleDao().getRulesForTableName(
						tableName,
						Arrays.asList(RollupRuleDataCriteria.ALL_DATA,
								RollupRuleDataCriteria.NEW_DATA_ONLY)));
	}

	/**
	 * Every rule is evaluated before anything is saved, so an exception from any one rule means no
	 * result of this batch reaches saveRollupRuleResults. Rules are HashMap keys, so rules equal
	 * under RollupRule's equals and hashCode collapse into a single entry.
	 */
	private void applyRollupRules(String tableName, SummaryReport report,
			Collection<RollupRule> rules) {
		if (getLog().isTraceEnabled()) {
			getLog().trace("Applying " + rules.size() + " rule(s)");
		}
		Map<RollupRule, RollupRuleResult> ruleResultMap = new HashMap<RollupRule, RollupRuleResult>(
				rules.size());
		for (RollupRule rule : rules) {
			ruleResultMap.put(rule, applyRollupRule(rule, tableName, report));
		}
		saveRollupRuleResults(tableName, report, ruleResultMap);
	}

	/**
	 * The rule expression gives the value. The count expression is run as a separate script only
	 * when isRecordCount is set, and its result must be a Number or the cast throws
	 * ClassCastException.
	 */
	private RollupRuleResult applyScriptRollupRule(RollupRule rule,
			SummaryReport report) {
		if (getLog().isDebugEnabled()) {
			getLog().debug(
					"Applying script rollup rule, language: "
							+ rule.getLanguage() + ", expression: "
							+ rule.getRuleExpression()
							+ ", count expression: "
							+ rule.getCountExpression() + ", record count: "
							+ rule.isRecordCount());
		}
		Object value = executeScript(rule, report, false);
		if (getLog().isTraceEnabled()) {
			getLog().trace("Expression evaluated to: " + value);
		}
		RollupRuleResult result = new RollupRuleResult();
		result.setResult(value);
		if (rule.isRecordCount()) {
			result.setCount((Number) executeScript(rule, report, true));
		}
		return result;
	}

	/**
	 * Returns the share of the data period [start, end] that falls inside the sample's hour. It
	 * starts at 1 when the data lies wholly within that hour.
	 */
	private float calculateDatastoreStatisticsCoveragePercent(
			DatastoreStatistics dStats, Date start, Date end) {
		float percent = 1f;

		if (getLog().isDebugEnabled()) {
			getLog().debug(
					"Query start: " + dStats.getDate()
							+ ", query end: "
							+ new Date(dStats.getDate().getTime() + 3599999)
							+ ", data start: " + start + ", data end: " + end
							+ ", determining coverage percent");
		}

		// 3599999 ms is one hour minus one millisecond, so the query window runs from the sample
		// time to the last millisecond before the next hour.
		TimeInterval queryTi = new TimeInterval(dStats.getDate(), new Date(
				dStats.getDate().getTime() + 3599999));
		TimeInterval dataTi = new TimeInterval(start, end);

		if (queryTi.contains(dataTi)) {
			if (getLog().isTraceEnabled()) {
				getLog()
						.trace(
								"Data period is completely contained in query period.  Nothing to do");
			}
		} else {
			// Example: the data runs 00:00 to 04:00 and the sample hour is 01:00 to 01:59:59.999.
			// The hour lies inside the data, so the percent is about one hour over four hours,
			// roughly 0.25.
			if (dataTi.contains(queryTi)) {
				percent = (new Float(queryTi.getSizeMs()))
						/ dataTi.getSizeMs();
				if (getLog().isTraceEnabled()) {
					getLog()
							.trace(
									"Query period is completely contained in data period, percent is "
											+ percent);
				}
			} else {
				// Partial overlap example: the data runs 00:30 to 01:30 and the hour starts at
				// 01:00. The intersection is about 30 minutes of the 60-minute data period, giving
				// roughly 0.5.
				TimeInterval intTi = queryTi.getIntersection(dataTi);
				percent = (new Float(intTi.getSizeMs()))
						/ dataTi.getSizeMs();
				if (getLog().isTraceEnabled()) {
					getLog()
							.trace(
									"Intersection between data period and query period is "
											+ intTi + ", percent is " + percent);
				}
			}
		}
		return percent;
	}

	/**
	 * Each weight is the adjusted trend value divided by 9, so 9 gives 1.0 and 4.5 gives 0.5.
	 * adjTrendValues must hold at least numDatastoreSamples entries. A null trend passes null on
	 * to adjustTrendValues.
	 */
	private float[] calculateTrendWeight(Trend trend, int numDatastoreSamples) {
		float[] weights = new float[numDatastoreSamples];
		float[] adjTrendValues = adjustTrendValues(
				trend != null ? (Double[]) trend.getNormalized().toArray(
						new Double[0]) : null, numDatastoreSamples);
		for (int i = 0; i < numDatastoreSamples; i++) {
			weights[i] = new Double(adjTrendValues[i] / 9f).floatValue();
		}
		return weights;
	}

	/**
	 * Mirrors the columns of the node_application insert, plus an "exists" flag set to false. Here
	 * process_paths keeps the raw process-name collection rather than an SQL array.
	 */
	private Map<String, Object> createApplicationInstanceValues(Node node,
			DesktopApplicationInstance deskAppInstance) {
		Map<String, Object> createValues = new HashMap<String, Object>();
		createValues.put("exists", false);
		createValues.put("desktop_app_id", deskAppInstance
				.getDesktopApplication().getId());
		createValues.put("node_id", node.getId());
		createValues.put("install_date", deskAppInstance.getInstallDate());
		createValues.put("size", deskAppInstance.getSize());
		createValues.put("svc_provided", deskAppInstance
				.getNumberServicesProvided());
		createValues.put("svc_required", deskAppInstance
				.getNumberServicesRequired());
		createValues.put("drv_provided", deskAppInstance
				.getNumberDriversProvided());
		createValues.put("minor_version_details", deskAppInstance
				.getMinorVersionDetails());
		createValues.put("process_paths", deskAppInstance
				.getDesktopApplication().getProcessNames());
		createValues.put("arch", deskAppInstance.getArchitecture());
		if (getLog().isTraceEnabled()) {
			getLog().trace("Created value map {} for app id {}",
					new Object[] { createValues, deskAppInstance.getDesktopApplication().getId() });
		}
		return createValues;
	}

	/**
	 * Inserts one node_application row and stamps last_seen with the current time. Process names
	 * become a text[] SQL array when present; otherwise the column is set to null.
	 */
	private Integer createApplicationInstance(Node node,
			DesktopApplicationInstance deskAppInstance) {
		if (getLog().isTraceEnabled()) {
			getLog()
					.trace(
							"Creating app instance "
									+ deskAppInstance.getDesktopApplication()
											.getName()
									+ ", version: "
									+ deskAppInstance.getDesktopApplication()
											.getAppVersion() + " for node "
									+ node.getName());
		}
		getJdbcTemplate()
				.update(
						"insert into tnt_config.node_application (desktop_app_id, node_id, install_date, size, svc_provided, svc_required, drv_provided, minor_version_details, process_paths, last_seen, arch) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
						new Object[] {
								deskAppInstance.getDesktopApplication().getId(),
								node.getId(),
								deskAppInstance.getInstallDate(),
								deskAppInstance.getSize(),
								deskAppInstance.getNumberServicesProvided(),
								deskAppInstance.getNumberServicesRequired(),
								deskAppInstance.getNumberDriversProvided(),
								deskAppInstance.getMinorVersionDetails(),
								deskAppInstance.getDesktopApplication()
										.getProcessNames() != null ? SqlUtils
										.convertArrayToSqlArray(
												deskAppInstance
														.getDesktopApplication()
														.getProcessNames()
														.toArray(), Types.VARCHAR,
												"text") : null,
								new Date(), deskAppInstance.getArchitecture() },
						new int[] { Types.INTEGER, Types.INTEGER,
								Types.TIMESTAMP, Types.REAL, Types.INTEGER,
								Types.INTEGER, Types.INTEGER, Types.VARCHAR,
								Types.ARRAY, Types.TIMESTAMP, Types.VARCHAR });
		// Returns the desktop application's own id, not a key generated by the insert.
		return (Integer) deskAppInstance.getDesktopApplication().getId();
	}

	private DatastoreStatistics createDatastoreStatistics(Datastore ds,
			Date date) {
		DatastoreStatistics dStat = new DatastoreStatistics();
		dStat.setDatastore(ds);
		dStat.setDate(date);
		return dStat;
	}

	/**
	 * Removes only the row in the summary report table that matches the node and the exact start
	 * and end; the per-statistic tables are not touched here.
	 */
	@Override
	@Transactional
	public void delete(SummaryReport report) throws DataAccessException {
		getJdbcTemplate()
				.update(
						"delete from " + getAuditSchemaName() + "."
								+ getSummaryReportTableName()
								+ " where node_id = ? and start_date = ? and end_date = ?",
						new Object[] { report.getNode().getId(),
								report.getStartDate(), report.getEndDate() },
						new int[] { Types.INTEGER, Types.TIMESTAMP,
								Types.TIMESTAMP });
	}

	/**
	 * First clears vdisk_datastoreid in the partition and disk stats, so those rows stay but no
	 * longer point at the datastore. Only then are the datastore stats deleted. The return value
	 * counts just that final delete, not the updated rows.
	 */
	@Override
	@Transactional
	public int deleteForDatastore(Datastore ds) throws DataAccessException {
		getJdbcTemplate()
				.update(
						"update " + getAuditSchemaName()
								+ ".summaryreport_partition_stats"
								+ " set vdisk_datastoreid = null where vdisk_datastoreid = ?",
						new Object[] { ds.getId() },
						new int[] { Types.INTEGER });
		getJdbcTemplate()
				.update(
						"update " + getAuditSchemaName()
								+ ".summaryreport_disk_stats"
								+ " set vdisk_datastoreid = null where vdisk_datastoreid = ?",
						new Object[] { ds.getId() },
						new int[] { Types.INTEGER });
		return getJdbcTemplate().update(
				"delete from " + getAuditSchemaName() + "."
						+ getSummaryReportDatastoreStatsTableName()
						+ " where datastore_id = ?",
				new Object[] { ds.getId() }, new int[] { Types.INTEGER });
	}

	/**
	 * Builds local-time bounds for the calendar day holding date. For example, a time of 14:37
	 * gives midnight through 23:59:59.999 of the same day in the JVM's default time zone.
	 */
	@Override
	@Transactional
	public int deleteForDay(Date date) throws DataAccessException {
		if (date == null) {
			throw new InvalidDataAccessApiUsageException("Date is required");
		}
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		Date startDate = cal.getTime();
		// The same Calendar is reused, so from here cal.getTime() yields the end bound that the
		// loop reads on each pass.
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 59);
		cal.set(Calendar.SECOND, 59);
		cal.set(Calendar.MILLISECOND, 999);
		int reportDeleteCount = 0;
		// Each table loses its rows whose end_date falls inside the day, inclusive at both ends,
		// and the returned total is the sum over all tables. Under a Spring transactional proxy,
		// these deletes share one transaction.
		for (String table : new String[] { "summaryreports",
				"summaryreport_process_stats", "summaryreport_login_stats",
				"summaryreport_partition_stats", "summaryreport_disk_stats",
				"summaryreport_ping_stats", "summaryreport_nic_stats",
				"summaryreport_gpu_stats", "summaryreport_display_proto_stats",
				"summaryreport_browser_stats",
				"summaryreport_browser_tab_stats",
				"summaryreport_browser_extension_stats",
				"summaryreport_browser_process_stats",
				"summaryreport_login_event_stats",
				"summaryreport_login_session_stats",
				"summaryreport_traceroute_stats",
				"summaryreport_folder_stats", "summaryreport_folder_ext_stats" }) {
			reportDeleteCount += getJdbcTemplate().update(
					"delete from tnt_audit." + table
							+ " where end_date between ? and ?",
					new Object[] { startDate, cal.getTime() },
					new int[] { Types.TIMESTAMP, Types.TIMESTAMP });
		}
		return reportDeleteCount;
	}

    @Override
    @Transactional
    public int deleteForNode(final Node node) throws DataAccessException {
        if (node == null) {
            throw new InvalidDataAccessApiUsageException("Node is required");
        }
        // The delete runs later on an executor thread. Spring transactions are bound to the
        // calling thread, so this method's @Transactional boundary does not cover it. Only
        // summaryreports rows for the node are removed.
        getExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                if (getLog().isDebugEnabled()) {
                    getLog().debug("Deleting stats for node: " + node.getName());
                }
                getJdbcTemplate().update(
                        "delete from tnt_audit.summaryreports where node_id = ?", new Object[]{
                                node.getId()
                        }, new int[]{
                                Types.INTEGER
                        });
            }
        });

        return 0;// TODO this gets run asynchronoulsy, so we really can't know
        // how many row were affected
    }

	/**
	 * Clears the node's rows from each named table in the collection's iteration order, one
	 * statement per table.
	 */
	private void deleteStatsForNode(Node node, Collection<String> partitionNames) {
		for (String partition : partitionNames) {
			deleteStatsForNode(node, partition);
		}
	}

	/**
	 * The table name is joined with the audit schema into the SQL text; only the node id is bound
	 * as a parameter.
	 */
	private void deleteStatsForNode(Node node, String tableName) {
		getJdbcTemplate().update(
				"delete from " + getAuditSchemaName() + "." + tableName
						+ " where node_id = ?",
				new Object[] { node.getId() }, new int[] { Types.INTEGER });
	}

	/**
	 * True only when exactly one node_application row links this app and node; no row and several
	 * rows both give false.
	 */
	private boolean doesAppInstanceDetailExistForNode(Integer appId,
			Integer nodeId) {
		return getJdbcTemplate().queryForInt(
				"select count(*) from tnt_config.node_application where desktop_app_id = ? and node_id = ?",
				new Object[] { appId, nodeId }) == 1;
	}

	/**
	 * Issues the drop and then publishes a TableDroppedEvent on the EventBus, even if the table
	 * did not exist.
	 */
	private int dropTable(String tableName) throws DataAccessException {
		int res = getJdbcTemplate().update("drop table if exists " + tableName);
		EventBus.publish(new TableDroppedEvent(this, tableName));
		return res;
	}

	/**
	 * Example key: table "summaryreport_process_stats" and column "cpu" give
	 * "summaryreport_process_stats_cpu", or "summaryreport_process_stats_cpu_count" for the count
	 * expression. On a cache miss, a Compilable engine compiles the expression and caches it,
	 * while any other engine evaluates the source text on every call.
	 */
	private Object executeScript(RollupRule rule, SummaryReport report,
			boolean isCount) {
		String mapKey = rule.getTableName() + "_" + rule.getColumnName()
				+ (isCount ? "_count" : "");
		CompiledScript script = null;
		synchronized (compiledScriptMap) {
			script = compiledScriptMap.containsKey(rule.getLanguage()) ? compiledScriptMap
					.get(rule.getLanguage()).get(mapKey)
					: null;
		}
		ScriptEngine engine = getScriptEngine(rule.getLanguage());
		Object value = null;
		try {
			if (script == null) {
				if (getLog().isTraceEnabled()) {
					getLog().trace("Got script engine: " + engine);
				}
				if (engine instanceof Compilable) {
					script = ((Compilable) engine)
							.compile(isCount ? rule.getCountExpression() : rule
									.getRuleExpression());
					if (getLog().isTraceEnabled()) {
						getLog().trace("Compiled rollup rule to: " + script);
					}
					// Two threads that miss the cache together may both compile; the later put
					// replaces the earlier script.
					synchronized (compiledScriptMap) {
						compiledScriptMap.get(rule.getLanguage()).put(mapKey,
								script);
					}
				}
			} else {
				if (getLog().isDebugEnabled()) {
					getLog().debug("Using pre-compiled script");
				}
			}
			// Fresh bindings on each call expose the report to the script as "summaryReport", so
			// no variables carry over between evaluations.
			Bindings bindings = engine.createBindings();
			bindings.put("summaryReport", report);
			if (script != null) {
				// Locking on the cached CompiledScript means only one thread evaluates a given
				// compiled script at a time.
				synchronized (script) {
					value = script.eval(bindings);
				}
			} else {
				value = engine.eval(isCount ? rule.getCountExpression() : rule
						.getRuleExpression(), bindings);
			}
		} catch (ScriptException e) {
			// Script failures surface as Spring's DataAccessResourceFailureException with the
			// ScriptException as the cause.
			throw new DataAccessResourceFailureException(
					"Failed to evaluate rollup script", e);
		}
		return value;
	}

	/**
	 * Fills in a missing desktop application from appIdMap, or loads it by id through the DAO and
	 * caches it there. A ThinApp-type application with a configured format is renamed by passing
	 * the stat name as argument {0}; for example, "{0} (ThinApp)" turns "Word" into "Word
	 * (ThinApp)". Otherwise the stat name is returned unchanged.
	 */
	private String formatAppName(ApplicationStatistics appStat,
			Map<Integer, DesktopApplication> appIdMap) {
		String name = appStat.getName();
		if (appStat.getDesktopApplicationId() != null
				&& appStat.getDesktopApplication() == null) {
			if (getLog().isTraceEnabled()) {
				getLog().trace("App ID in stat but no object, popoulating");
			}
			DesktopApplication app = appIdMap.get(appStat
					.getDesktopApplicationId());
			if (app == null) {
				app = (DesktopApplication) getDesktopApplicationDao().getById(
						appStat.getDesktopApplicationId());
				appIdMap.put(app.getId(), app);
			} else {
				if (getLog().isTraceEnabled()) {
					getLog().trace("Cached app found");
				}
			}
			appStat.setDesktopApplication(app);
		}
		if (appStat.getDesktopApplication() != null
				&& appStat.getDesktopApplication().getType() == DesktopApplicationType.VMWARE_THINAPP
				&& getVmwareThinAppNameFormat() != null) {
			name = MessageFormat.format(getVmwareThinAppNameFormat(), appStat
					.getName());
		}
		return name;
	}

	/**
	 * Normalized values are truncated to whole numbers with intValue (3.7 becomes 3) and sent as
	 * an int2 array. A null trend or a null value list gives a null Array.
	 */
	private Array generateNormalizedTrendArray(String label, Trend trend,
			Double minValue, Double maxValue) {
		Array sqlArray = null;
		List<Double> trendValues = trend != null ? trend.getNormalized() : null; 
		if (trendValues != null) {
			int[] intTrends = new int[trendValues.size()];
			for (int i = 0; i < trendValues.size(); i++) {
				intTrends[i] = trendValues.get(i).intValue();
			}
			sqlArray = SqlUtils.convertArrayToSqlArray(
					intTrends, Types.SMALLINT,
					"int2");
		}
		return sqlArray;
	}

	/**
	 * Raw values are copied into a Double array that keeps null elements, then sent as a float4
	 * array; a null trend gives a null Array.
	 */
	private Array generateRawTrendArray(String label, Trend trend,
			Double minValue, Double maxValue) {
		Array sqlArray = null;
		List<Double> trendValues = trend != null ? trend.getRaw() : null; 
		if (trendValues != null) {
			Double[] doubleValues = new Double[trendValues.size()];
			Double value = null;
			for (int i = 0; i < trendValues.size(); i++) {
				value = trendValues.get(i);
				doubleValues[i] = value != null ? value.doubleValue() : null;
			}
			sqlArray = SqlUtils.convertArrayToSqlArray(
					doubleValues, Types.REAL, "float4");
		}
		return sqlArray;
	}

	/**
	 * Wraps the array, null included, as an array-typed JdbcParameter for statements built from
	 * parameter lists.
	 */
	private JdbcParameter generateNormalizedTrendArrayParameter(String label,
			Trend trend, Double minValue, Double maxValue) {
		return JdbcParameter.arrayParameter(generateNormalizedTrendArray(label,
				trend, minValue, maxValue));
	}

	private JdbcParameter generateRawTrendArrayParameter(String label,
			Trend trend, Double minValue, Double maxValue) {
		return JdbcParameter.arrayParameter(generateRawTrendArray(label, trend,
				minValue, maxValue));
	}

    public ApplicationServiceDao getApplicationServiceDao() {
        return applicationServiceDao;
    }

    public void setApplicationServiceDao(ApplicationServiceDao applicationServiceDao) {
        this.applicationServiceDao = applicationServiceDao;
    }

    /**
     * The end is the stat's end time when it is non-null and strictly inside the report period;
     * otherwise it is the report end. The start is the stat's start when it is non-null and after
     * the report start; otherwise it is the report start. Example: a report from 10:00 to 11:00
     * with a stat starting at 10:15 and no end gives 2700 seconds. The millisecond difference is
     * cast to int before the division by 1000.
     */
    private int getApplicationStatReportCoverageSeconds(
			ApplicationStatistics appStats, SummaryReport report) {
		return (int) (((appStats.getEndTime() != null && appStats.getEndTime()
				.compareTo(report.getEndDate()) < 0
				&& appStats.getEndTime().compareTo(report.getStartDate()) > 0 ? appStats
				.getEndTime()
				: report.getEndDate()).getTime() - (appStats.getStartTime() != null
				&& appStats.getStartTime().compareTo(report.getStartDate()) > 0 ? appStats
				.getStartTime()
				: report.getStartDate()).getTime())) / 1000;
	}

	/**
	 * Loads process statistics for each report through getStatsCommon, ordered by total user plus
	 * system CPU, highest first. The desktop application and service maps are shared by every row
	 * mapper in the call, so lookups are cached across the whole batch. A null report collection
	 * does nothing.
	 */
	private void getAppStats(final Map<Integer, User> idUserMap,
			Collection<SummaryReport> reports, final boolean shallow) {
		if (reports != null) {
			final Map<Integer, DesktopApplication> idDeskAppMap = new HashMap<Integer, DesktopApplication>();
			final Map<Integer, ApplicationService> idAppServiceMap = new HashMap<Integer, ApplicationService>();
			
			for (SummaryReport report : reports) {
				report
						.setApplicationStatistics(getStatsCommon(
								getSummaryReportProcessStatsTableName(),
								new ApplicationStatisticsRowMapper(idUserMap,idDeskAppMap,idAppServiceMap,
										 shallow), report,
								"(cpu_total_user + cpu_total_sys)", "desc"));
			}
		}
	}

	public String getAuditSchemaName() {
		return auditSchemaName;
	}

	public void setAuditSchemaName(String auditSchemaName) {
		this.auditSchemaName = auditSchemaName;
	}

	public DataObjectFactory getDataObjectFactory() {
		return dataObjectFactory;
	}

	public void setDataObjectFactory(DataObjectFactory dataObjectFactory) {
		this.dataObjectFactory = dataObjectFactory;
	}

	public DatastoreDao getDatastoreDao() {
		return datastoreDao;
	}

	public void setDatastoreDao(DatastoreDao datastoreDao) {
		this.datastoreDao = datastoreDao;
	}

	/**
	 * Delegates to the four-argument overload with false as the last argument.
	 */
	@Override
	public Collection<DatastoreStatistics> getDatastoreStatistcs(
			Datastore ds, Date from, Date to) throws DataAccessException {
		return getDatastoreStatistcs(ds, from, to, false);
	}
}
