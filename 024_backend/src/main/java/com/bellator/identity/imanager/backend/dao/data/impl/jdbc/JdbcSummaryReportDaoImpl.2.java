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

public class JdbcSummaryReportDaoImpl extends AbstractJdbcDaoImpl implements SummaryReportDao {
	private String				auditSchemaName;
	private DatastoreDao		datastoreDao;
	private DataObjectFactory	dataObjectFactory;
	private ApplicationServiceDao applicationServiceDao;
	private Map<RollupRuleLanguage, Map<String, CompiledScript>>		compiledScriptMap = new HashMap<RollupRuleLanguage, Map<String, CompiledScript>>();

	@Override
	@Transactional
	public boolean exists(final Integer nodeId, final Date startDate, final Date endDate) throws DataAccessException {
		boolean exists = false;

		if (getLog().isTraceEnabled()) {
			getLog().trace("Checking for existing report, node " + nodeId + ", start " + startDate + ", end " + endDate);
		}

		int reportCount = getJdbcTemplate().queryForInt("select count(*) from tnt_audit.summaryreports where node_id = ? and start_date = ? and end_date = ?", new Object[] { nodeId, toTimestamp(startDate),
				toTimestamp(endDate) }, new int[] { Types.INTEGER, Types.TIMESTAMP, Types.TIMESTAMP });

		if (getLog().isTraceEnabled()) {
			getLog().trace("Found report count: " + reportCount);
		}

		// Returns true only when exactly one row matches the node and both dates.
		exists = (reportCount == 1 ? true : false);

		return exists;
	}

	/**
	 * Both bounds give an inclusive BETWEEN, while a single bound gives a strict comparison. With
	 * neither bound nothing is appended and no parameters are added, so the caller must cope with
	 * an empty clause.
	 */
	private void appendTimeSqlValues(StringBuffer strbf, Collection<Object> objs, Collection<Integer> objTypes, final Date startDate, final Date endDate) {
		if ((startDate != null) && (endDate != null)) {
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

	private RollupRuleResult applyRollupRule(RollupRule rule, final String tableName, final SummaryReport report) {
		if (getLog().isDebugEnabled()) {
			getLog().debug("Applying rule: " + rule);
		}

		RollupRuleResult result = null;

		// GROOVY falls through to JAVASCRIPT, so both are evaluated as scripts.
		switch (rule.getLanguage()) {
		case GROOVY:

		case JAVASCRIPT:
			result = applyScriptRollupRule(rule, report);
			break;
		case SQL:
			throw new UnsupportedOperationException("SQL rollup rules not currently implemented");
		}

		return result;
	}

	private void applyRollupRules(final String tableName, final SummaryReport report) {
		if (getLog().isDebugEnabled()) {
			getLog().debug("Applying rollup rules against table: " + tableName);
		}

		// Only rules whose data criteria are ALL_DATA or NEW_DATA_ONLY are applied.
		applyRollupRules(tableName, report, getRollupRuleDao().getRulesForTableName(tableName, Arrays.asList(RollupRuleDataCriteria.ALL_DATA, RollupRuleDataCriteria.NEW_DATA_ONLY)));
	}

	private void applyRollupRules(final String tableName, final SummaryReport report, final Collection<RollupRule> rules) {
		if (getLog().isTraceEnabled()) {
			getLog().trace("Applying " + rules.size() + " rule(s)");
		}

		// Results are keyed by rule, so rules that are equal to each other keep only the last
		// result.
		final Map<RollupRule, RollupRuleResult> ruleResultMap = new HashMap<RollupRule, RollupRuleResult>(rules.size());

		for (RollupRule rule : rules) {
			ruleResultMap.put(rule, applyRollupRule(rule, tableName, report));
		}

		saveRollupRuleResults(tableName, report, ruleResultMap);
	}

	private RollupRuleResult applyScriptRollupRule(final RollupRule rule, final SummaryReport report) {
		if (getLog().isDebugEnabled()) {
			getLog().debug(
					"Applying script rollup rule, language: " + rule.getLanguage() + ", expression: " + rule.getRuleExpression() + ", count expression: " + rule.getCountExpression() + ", record count: "
							+ rule.isRecordCount());
		}

		final Object value = executeScript(rule, report, false);

		if (getLog().isTraceEnabled()) {
			getLog().trace("Expression evaluated to: " + value);
		}

		final RollupRuleResult result = new RollupRuleResult();
		result.setResult(value);

		// The count script runs only for record-count rules. Its result must be a Number or the
		// cast throws.
		if (rule.isRecordCount()) {
			result.setCount((Number) executeScript(rule, report, true));
		}

		return result;
	}

	private float calculateDatastoreStatisticsCoveragePercent(final DatastoreStatistics dStats, final Date start, final Date end) {
		float percent = 1f;

		if (getLog().isDebugEnabled()) {
			getLog().debug(
					"Query start: " + dStats.getDate() + ", query end: " + new Date(dStats.getDate().getTime() + ((60 * 60 * 1000) - 1)) + ", data start: " + start + ", data end: " + end
							+ ", determining coverage percent");
		}

		// The query period is one hour less one millisecond from the statistic's date, e.g.
		// 10:00:00.000 to 10:59:59.999.
		final TimeInterval queryTi = new TimeInterval(dStats.getDate(), new Date(dStats.getDate().getTime() + ((60 * 60 * 1000) - 1)));
		final TimeInterval dataTi = new TimeInterval(start, end);

		// Data lying wholly inside the hour keeps the full weight of 1. Data spanning 09:00 to
		// 11:00 that contains the hour gives about 3,600,000 / 7,200,000 = 0.5. Data from 10:30 to
		// 11:30 overlaps about half an hour of its one hour, which also gives about 0.5.
		if (queryTi.contains(dataTi)) {
			// Our data is completely contained within our query period,
			// nothing to do
			if (getLog().isTraceEnabled()) {
				getLog().trace("Data period is completely contained in query period.  Nothing to do");
			}
		} else if (dataTi.contains(queryTi)) {
			// Only a portion of our data period is contained within our
			// query period, figure out how much
			percent = (new Float(queryTi.getSizeMs())) / new Float(dataTi.getSizeMs());
			if (getLog().isTraceEnabled()) {
				getLog().trace("Query period is completely contained in data period, percent is " + percent);
			}
		} else {
			// Our data period partially overlaps the query period.
			// Determine the amount intersected.
			final TimeInterval intTi = queryTi.getIntersection(dataTi);
			percent = (new Float(intTi.getSizeMs())) / (new Float(dataTi.getSizeMs()));
			if (getLog().isTraceEnabled()) {
				getLog().trace("Intersection between data period and query period is " + intTi + ", percent is " + percent);
			}
		}

		return percent;
	}

	private float[] calculateTrendWeight(final Trend trend, final int numDatastoreSamples) {
		final float[] weights = new float[numDatastoreSamples];
		final float[] adjTrendValues = adjustTrendValues(trend != null ? trend.getNormalized().toArray(new Double[] {}) : null, numDatastoreSamples);

		for (int i = 0; i < numDatastoreSamples; i++) {
			// Each adjusted trend value is scaled by 1/9, so 9 gives a weight of 1.0 and 4.5 gives
			// 0.5. A null trend is passed on as null for adjustTrendValues to handle.
			weights[i] = (new Double(adjTrendValues[i] / 9f)).floatValue();
		}

		return weights;
	}

	private Map<String, Object> createApplicationInstanceValues(final Node node, final DesktopApplicationInstance deskAppInstance) {
		final Map<String, Object> createValues = new HashMap<String, Object>();
		// "exists" is false because this map describes a row that has not been stored yet.
		createValues.put("exists", Boolean.FALSE);

		createValues.put("desktop_app_id", deskAppInstance.getDesktopApplication().getId());
		createValues.put("node_id", node.getId());

		createValues.put("install_date", deskAppInstance.getInstallDate());
		createValues.put("size", deskAppInstance.getSize());
		createValues.put("svc_provided", deskAppInstance.getNumberServicesProvided());
		createValues.put("svc_required", deskAppInstance.getNumberServicesRequired());
		createValues.put("drv_provided", deskAppInstance.getNumberDriversProvided());
		createValues.put("minor_version_details", deskAppInstance.getMinorVersionDetails());
		createValues.put("process_paths", deskAppInstance.getDesktopApplication().getProcessNames());
		createValues.put("arch", deskAppInstance.getArchitecture());

		if (getLog().isTraceEnabled()) {
			getLog().trace("Created value map {} for app id {}", new Object[] { createValues, deskAppInstance.getDesktopApplication().getId() });
		}

		return createValues;
	}

	private Integer createApplicationInstance(final Node node, final DesktopApplicationInstance deskAppInstance) {
		if (getLog().isTraceEnabled()) {
			getLog().trace(
					"Creating app instance " + deskAppInstance.getDesktopApplication().getName() + ", version: " + deskAppInstance.getDesktopApplication().getAppVersion() + " for node "
							+ node.getName());
		}

		// Values are bound in the same order as the column list and the types array. last_seen is
		// set to the current time. Process names become a text array, or SQL null when absent.
		getJdbcTemplate()
				.update(
						"insert into tnt_config."
								+ "node_application (desktop_app_id, node_id, install_date, size, svc_provided, svc_required, drv_provided, minor_version_details, process_paths, last_seen, arch) "
								+ "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
						new Object[] { deskAppInstance.getDesktopApplication().getId(), node.getId(), deskAppInstance.getInstallDate(), deskAppInstance.getSize(),
								deskAppInstance.getNumberServicesProvided(), deskAppInstance.getNumberServicesRequired(), deskAppInstance.getNumberDriversProvided(),
								deskAppInstance.getMinorVersionDetails(),
								deskAppInstance.getDesktopApplication().getProcessNames() != null ? SqlUtils.convertArrayToSqlArray(deskAppInstance.getDesktopApplication().getProcessNames().toArray(),
										Types.VARCHAR, "text") : null, new Date(), deskAppInstance.getArchitecture() },
						new int[] { Types.INTEGER, Types.INTEGER, Types.TIMESTAMP, Types.REAL, Types.INTEGER, Types.INTEGER, Types.INTEGER, Types.VARCHAR, Types.ARRAY,
								Types.TIMESTAMP, Types.VARCHAR });

		// The desktop application id is returned, not a generated key.
		return (Integer) deskAppInstance.getDesktopApplication().getId();
	}

	private DatastoreStatistics createDatastoreStatistics(final Datastore ds, final Date date) {
		final DatastoreStatistics dStat = new DatastoreStatistics();
		dStat.setDatastore(ds);
		dStat.setDate(date);

		return dStat;
	}

	@Override
	@Transactional
	public void delete(final SummaryReport report) throws DataAccessException {
		getJdbcTemplate().update("delete from " + getAuditSchemaName() + "." + getSummaryReportTableName() + " where node_id = ? and start_date = ? and end_date = ?",
				new Object[] { report.getNode().getId(), report.getStartDate(), report.getEndDate() }, new int[] { Types.INTEGER, Types.TIMESTAMP, Types.TIMESTAMP });
	}

	@Override
	@Transactional
	public int deleteForDatastore(final Datastore ds) throws DataAccessException {
		// Partition and disk stats only lose their datastore link here and are kept. This is done
		// before the datastore stats rows are deleted. The returned count covers only the
		// datastore stats table.
		getJdbcTemplate().update("update " + getAuditSchemaName() + ".summaryreport_partition_stats set vdisk_datastoreid = null where vdisk_datastoreid = ?", new Object[] { ds.getId() },
				new int[] { Types.INTEGER });
		getJdbcTemplate().update("update " + getAuditSchemaName() + ".summaryreport_disk_stats set vdisk_datastoreid = null where vdisk_datastoreid = ?", new Object[] { ds.getId() },
				new int[] { Types.INTEGER });

		int retval = getJdbcTemplate().update("delete from " + getAuditSchemaName() + "." + getSummaryReportDatastoreStatsTableName() + " where datastore_id = ?", new Object[] { ds.getId() },
				new int[] { Types.INTEGER });

		return retval;
	}

	@Override
	@Transactional
	public int deleteForDay(final Date date) throws DataAccessException {
		if (date == null) {
			throw new InvalidDataAccessApiUsageException("Date is required");
		}

		// Day bounds use the default time zone. The same Calendar is moved to 23:59:59.999 for the
		// upper bound, so both ends of the inclusive BETWEEN stay on the given date.
		final Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		final Date startDate = cal.getTime();

		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 59);
		cal.set(Calendar.SECOND, 59);
		cal.set(Calendar.MILLISECOND, 999);

		int reportDeleteCount = 0;
		for (final String table : new String[] { "summaryreports", "summaryreport_process_stats", "summaryreport_login_stats", "summaryreport_partition_stats", "summaryreport_disk_stats",
				"summaryreport_ping_stats", "summaryreport_nic_stats", "summaryreport_gpu_stats", "summaryreport_display_proto_stats", "summaryreport_browser_stats",
				"summaryreport_browser_tab_stats", "summaryreport_browser_extension_stats", "summaryreport_browser_process_stats", "summaryreport_login_event_stats",
				"summaryreport_login_session_stats", "summaryreport_traceroute_stats", "summaryreport_folder_stats", "summaryreport_folder_ext_stats" }) {
			// The count is summed across every table, so it is not a number of reports.
			reportDeleteCount += getJdbcTemplate().update("delete from tnt_audit." + table + " where end_date between ? and ?", new Object[] { startDate, cal.getTime() }, new int[] { Types.TIMESTAMP, Types.TIMESTAMP });
		}

		return reportDeleteCount;
	}

	@Override
	@Transactional
	public int deleteForNode(final Node node) throws DataAccessException {
		if (node == null) {
			throw new InvalidDataAccessApiUsageException("Node is required");
		}

		// The delete runs on the executor thread, outside the caller's transaction. This method
		// returns before any rows are removed and always reports 0.
		getExecutorService().execute(new Runnable() {
			@Override
			public void run() {
				if (getLog().isDebugEnabled()) {
					getLog().debug("Deleting stats for node: " + node.getName());
				}

				getJdbcTemplate().update("delete from tnt_audit.summaryreports where node_id = ?", new Object[] { node.getId() }, new int[] { Types.INTEGER });
			}
		});

		return 0;
	}

	private void deleteStatsForNode(final Node node, final Collection<String> partitionNames) {
		for (final String partition : partitionNames) {
			deleteStatsForNode(node, partition);
		}
	}

	private void deleteStatsForNode(final Node node, final String tableName) {
		getJdbcTemplate().update("delete from " + getAuditSchemaName() + "." + tableName + " where node_id = ?", new Object[] { node.getId() }, new int[] { Types.INTEGER });
	}

	private boolean doesAppInstanceDetailExistForNode(final Integer appId, final Integer nodeId) {
		return (getJdbcTemplate().queryForInt("select count(*) from tnt_config.node_application where desktop_app_id = ? and node_id = ?", new Object[] {appId, nodeId}) == 1 ? true : false);
	}

	private int dropTable(final String tableName) throws DataAccessException {
		// The event is published even when no table existed to drop.
		int res = getJdbcTemplate().update("drop table if exists " + tableName);
		EventBus.publish(new TableDroppedEvent(this, tableName));
		return res;
	}

	/**
	 * Compiled scripts are cached per language under the key table_column, with "_count" appended
	 * for the count expression, so a rule's value and count scripts never share a slot.
	 */
	private Object executeScript(final RollupRule rule, final SummaryReport report, final boolean isCount) {
		final String mapKey = rule.getTableName() + "_" + rule.getColumnName() + (isCount ? "_count" : "");

		CompiledScript script = null;
		// The cache map is only read or written while holding its lock. Compilation happens
		// outside the lock, so two threads may both compile the same rule and the later put wins.
		synchronized (compiledScriptMap) {
			script = compiledScriptMap.containsKey(rule.getLanguage()) ? compiledScriptMap.get(rule.getLanguage()).get(mapKey) : null;
		}

		final ScriptEngine engine = getScriptEngine(rule.getLanguage());

		Object value = null;
		try {
			if (script == null) {
				if (getLog().isTraceEnabled()) {
					getLog().trace("Got script engine: " + engine);
				}

				if (engine instanceof Compilable) {
					script = ((Compilable) engine).compile(isCount ? rule.getCountExpression() : rule.getRuleExpression());
					if (getLog().isTraceEnabled()) {
						getLog().trace("Compiled rollup rule to: " + script);
					}

					synchronized (compiledScriptMap) {
						compiledScriptMap.get(rule.getLanguage()).put(mapKey, script);
					}
				}
			} else {
				if (getLog().isDebugEnabled()) {
					getLog().debug("Using pre-compiled script");
				}
			}

			// Each call gets fresh bindings, and the report is visible to the script as
			// "summaryReport".
			final Bindings bindings = engine.createBindings();
			bindings.put("summaryReport", report);

			if (script != null) {
				// A cached CompiledScript is shared by every thread using this DAO, so evaluation
				// is serialized on the script object.
				synchronized(script) {
					value = script.eval(bindings);
				}
			} else {
				// An engine that cannot compile parses the source again on every call.
				value = engine.eval(isCount ? rule.getCountExpression() : rule.getRuleExpression(), bindings);
			}
		} catch (ScriptException e) {
			// Script failures surface as a DataAccessException, so callers handle them like any
			// other data access error.
			throw new DataAccessResourceFailureException("Failed to evaluate rollup script", e);
		}
		return value;
	}

	private String formatAppName(final ApplicationStatistics appStat, Map<Integer, DesktopApplication> appIdMap) {
		String name = appStat.getName();

		if ((appStat.getDesktopApplicationId() != null) && (appStat.getDesktopApplication() == null)) {
			if (getLog().isTraceEnabled()) {
				getLog().trace("App ID in stat but no object, popoulating");
			}

			// appIdMap is shared across calls, so each application is loaded from the DAO at most
			// once per pass.
			DesktopApplication app = appIdMap.get(appStat.getDesktopApplicationId());
			if (app == null) {
				app = (DesktopApplication) getDesktopApplicationDao().getById(appStat.getDesktopApplicationId());
				appIdMap.put(app.getId(), app);
			} else {
				if (getLog().isTraceEnabled()) {
					getLog().trace("Cached app found");
				}
			}

			appStat.setDesktopApplication(app);
		}

		// A ThinApp name is passed to the configured MessageFormat pattern as argument {0}. Other
		// apps keep their raw name.
		if ((appStat.getDesktopApplication() != null) && (appStat.getDesktopApplication().getType() == DesktopApplicationType.VMWARE_THINAPP) && (getVmwareThinAppNameFormat() != null)) {
			name = MessageFormat.format(getVmwareThinAppNameFormat(), appStat.getName());
		}

		return name;
	}

	private Array generateNormalizedTrendArray(final String label, final Trend trend, final Double minValue, final Double maxValue) {
		Array sqlArray = null;

		final List<Double> trendValues = trend != null ? trend.getNormalized() : null;
		if (trendValues != null) {
			final int[] intTrends = new int[trendValues.size()];
			for (int i = 0; i < trendValues.size(); i++) {
				// Normalized values are truncated to integers and stored as an int2 array. A null
				// trend or list yields a null array.
				intTrends[i] = trendValues.get(i).intValue();
			}

			sqlArray = SqlUtils.convertArrayToSqlArray(intTrends, Types.SMALLINT, "int2");
		}

		return sqlArray;
	}

	private Array generateRawTrendArray(final String label, final Trend trend, final Double minValue, final Double maxValue) {
		Array sqlArray = null;

		final List<Double> trendValues = trend != null ? trend.getRaw() : null;
		if (trendValues != null) {
			final Double[] doubleValues = new Double[trendValues.size()];

			Double value = null;

			for (int i = 0; i < trendValues.size(); i++) {
				value = trendValues.get(i);
				// Null raw samples are kept as null elements, so positions in the float4 array
				// still line up.
				doubleValues[i] = (value != null ? value.doubleValue() : null);
			}

			sqlArray = SqlUtils.convertArrayToSqlArray(doubleValues, Types.REAL, "float4");
		}

		return sqlArray;
	}

	private JdbcParameter generateNormalizedTrendArrayParameter(final String label, final Trend trend, final Double minValue, final Double maxValue) {
		return JdbcParameter.arrayParameter(generateNormalizedTrendArray(label, trend, minValue, maxValue));
	}

	private JdbcParameter generateRawTrendArrayParameter(final String label, final Trend trend, final Double minValue, final Double maxValue) {
		return JdbcParameter.arrayParameter(generateRawTrendArray(label, trend, minValue, maxValue));
	}

	public ApplicationServiceDao getApplicationServiceDao() {
		return applicationServiceDao;
	}

	public void setApplicationServiceDao(ApplicationServiceDao applicationServiceDao) {
		this.applicationServiceDao = applicationServiceDao;
	}

	private int getApplicationStatReportCoverageSeconds(final ApplicationStatistics appStats, final SummaryReport report) {
		// The app's end is used only when it falls strictly inside the report, otherwise the
		// report end is used. The app's start is used only when it is after the report start. A
		// null time falls back to the report bound. For a report from 10:00 to 11:00 and an app
		// from 10:15 to 10:45 this gives 1800 seconds. Fractions of a second are truncated.
		return (int) ((appStats.getEndTime() != null && appStats.getEndTime().compareTo(report.getEndDate()) < 0 && appStats.getEndTime().compareTo(report.getStartDate()) > 0 ? appStats.getEndTime()
				: report.getEndDate()).getTime() - (appStats.getStartTime() != null && appStats.getStartTime().compareTo(report.getStartDate()) > 0 ? appStats.getStartTime() : report.getStartDate())
				.getTime()) / 1000;
	}

	private void getAppStats(final Map<Integer, User> idUserMap, final Collection<SummaryReport> reports, final boolean shallow, final boolean useRollup) {
		if (reports != null) {
			// These lookup maps are shared by all reports in the call, so each application and
			// service is resolved once.
			final Map<Integer, DesktopApplication> idDeskAppMap = new HashMap<Integer, DesktopApplication>();
			final Map<Integer, ApplicationService> idAppServiceMap = new HashMap<Integer, ApplicationService>();

			for (SummaryReport report : reports) {
				// Process stats are ordered by total CPU (user plus system), highest first.
				report.setApplicationStatistics(getStatsCommon(getSummaryReportProcessStatsTableName(),
						new ApplicationStatisticsRowMapper(idUserMap, idDeskAppMap, idAppServiceMap, shallow), report,
						"(cpu_total_user + cpu_total_sys)", "desc", useRollup));
			}
		}
	}

	public String getAuditSchemaName() {
		return auditSchemaName;
	}

	public void setAuditSchemaName(final String auditSchemaName) {
		this.auditSchemaName = auditSchemaName;
	}

	public DataObjectFactory getDataObjectFactory() {
		return dataObjectFactory;
	}

	public void setDataObjectFactory(final DataObjectFactory dataObjectFactory) {
		this.dataObjectFactory = dataObjectFactory;
	}

	public DatastoreDao getDatastoreDao() {
		return datastoreDao;
	}

	public void setDatastoreDao(final DatastoreDao datastoreDao) {
		this.datastoreDao = datastoreDao;
	}

	@Override
	public Collection<DatastoreStatistics> getDatastoreStatistcs(final Datastore ds, final Date from, final Date to) throws DataAccessException {
		return getDatastoreStatistcs(ds, from, to, false);
	}

}
