/*
 * Persists summary-report data through JDBC: it batch-inserts datastore statistics for a node,
 * writes rollup rule results into one existing report row matched by node and date range, converts
 * sizes to kilobytes, and records which desktop applications a node has. The application-instance
 * update runs inside a static Guava monitor, with a shared set of node ids marking nodes being
 * updated. It fills a static bounded cache of desktop apps and reads it to resolve missing app
 * ids. It then runs one transaction that merges stored rows with new values into batched inserts
 * and updates, and finally opens a separate transaction for each listed app that got no instance
 * record in that pass.
 */
package com.bellator.identity.imanager.backend.dao.data.impl.jdbc;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.util.concurrent.Monitor;
import com.bellator.common.sql.SqlUtils;
import com.bellator.identity.common.data.DesktopApplication;
import com.bellator.identity.common.data.DesktopApplicationInstance;
import com.bellator.identity.common.data.Node;
import com.bellator.identity.common.data.stats.DatastoreStatistics;
import com.bellator.identity.common.data.stats.StatisticUnit;
import com.bellator.identity.common.data.stats.SummaryReport;
import com.bellator.identity.imanager.backend.dao.data.RollupRule;
import com.bellator.identity.imanager.backend.dao.data.RollupRuleResult;
import com.bellator.identity.imanager.backend.dao.data.SummaryReportDao;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.apache.commons.lang3.StringUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;

public class JdbcSummaryReportDaoImpl extends AbstractJdbcDaoImpl implements SummaryReportDao {
	/**
	 * Static, so it is shared by every instance of this DAO; it keeps at most 1000 apps keyed by
	 * getDesktopAppMapKey. It is filled only with apps that have a non-empty name and version, and
	 * read only to give an id to instance apps that lack one.
	 */
	private static final Cache<Integer, DesktopApplication> DESKTOP_APP_CACHE = CacheBuilder.newBuilder().maximumSize(1000).build();
	/**
	 * Together with APP_INSTANCE_NODE_SET, this forms the per-node wait: the guard in
	 * updateApplicationInstances holds only while the node id is absent from the set.
	 */
	private static final Monitor APP_INSTANCE_MONITOR = new Monitor();
	private static final Set<Integer> APP_INSTANCE_NODE_SET = Collections.synchronizedSet(new HashSet<>());

	/**
	 * Stats with null node ids get a set holding just this node and are queued for the batch
	 * insert. Stats that already have node ids get this node added and go to
	 * upgradeDatastoreStatistics instead, so they are never inserted here. The single newNodeIds
	 * set instance is assigned to every new stat, so they all share it.
	 */
	private void saveDatastoreStatistics(final Node node, Collection<DatastoreStatistics> datastoreStats) throws SQLException {
		Set<Integer> newNodeIds = new HashSet<>(1);
		newNodeIds.add(node.getId());
		List<DatastoreStatistics> newDstatList = new ArrayList<>(datastoreStats.size());
		for (DatastoreStatistics dStats : datastoreStats) {
			if (dStats.getNodeIds() == null) {
				dStats.setNodeIds(newNodeIds);
				newDstatList.add(dStats);
			} else {
				dStats.getNodeIds().add(node.getId());
				this.upgradeDatastoreStatistics(dStats);
			}
		}
		// An empty newDstatList gives a batch size of zero. The nine parameters set below must
		// stay in the same order as the column list.
		getJdbcTemplate().batchUpdate("insert into " + this.getAuditSchemaName() + "." + this.getSummaryReportDatastoreStatsTableName() + " (datastore_id, date, node_ids, num_reads, num_writes, read_io, write_io, datastore_size, datastore_used) values (?, ?, ?, ?, ?, ?, ?, ?, ?)", new BatchPreparedStatementSetter() {
			public int getBatchSize() {
				return newDstatList.size();
			}

			public void setValues(PreparedStatement ps, int arg1) throws SQLException {
				DatastoreStatistics stats = newDstatList.get(arg1);
				if (getLog().isTraceEnabled()) getLog().trace("Saving datastore stat: " + stats);
				ps.setInt(1, stats.getDatastore().getId());
				ps.setTimestamp(2, toTimestamp(stats.getDate()));
				// Node ids are sent as an int4 SQL array, or as SQL NULL when the stat has none.
				ps.setArray(3, stats.getNodeIds() != null ? SqlUtils.convertArrayToSqlArray(stats.getNodeIds().toArray(), Types.INTEGER, "int4") : null);
				setDoubleOrNull(ps, 4, stats.getTotalReadCount());
				setDoubleOrNull(ps, 5, stats.getTotalWriteCount());
				setDoubleOrNull(ps, 6, stats.getTotalReadIo());
				setDoubleOrNull(ps, 7, stats.getTotalWriteIo());
				setDoubleOrNull(ps, 8, stats.getDatastoreTotalSize());
				setDoubleOrNull(ps, 9, stats.getDatastoreUsedSize());
			}
		});
	}

	/**
	 * Builds one UPDATE with a "column = ?" per rule, and adds a "column_count = ?" when the rule
	 * records a count. resultValues and resultValueTypes grow in step, so entry i of each matches
	 * placeholder i. Example: rule A with count and rule B give "set A = ?, A_count = ?, B = ?"
	 * plus three where-clause values, six in all.
	 */
	private void saveRollupRuleResults(final String tableName, final SummaryReport report, final Map<RollupRule, RollupRuleResult> ruleResultMap) {
		if (getLog().isDebugEnabled()) getLog().debug("Saving results for " + ruleResultMap.size() + " rules");
		StringBuffer strbf = new StringBuffer("update " + this.getAuditSchemaName() + "." + this.getTableName(tableName, report) + " set ");
		List<Object> resultValues = new ArrayList<>(ruleResultMap.size());
		List<Integer> resultValueTypes = new ArrayList<>(ruleResultMap.size());
		RollupRuleResult result = null;
		boolean firstUpdate = true;
		for (RollupRule rule : ruleResultMap.keySet()) {
			// firstUpdate suppresses the leading comma only for the first rule.
			strbf.append((!firstUpdate ? ", " : "") + rule.getColumnName() + " = ?");
			result = ruleResultMap.get(rule);
			if (result.getResult() == null) {
				resultValues.add(null);
				resultValueTypes.add(java.sql.Types.NULL);
			} else if (result.getResult() instanceof Number) {
				resultValues.add(result.getResult());
				resultValueTypes.add(java.sql.Types.NUMERIC);
			} else if (result.getResult().getClass().isArray() || result.getResult() instanceof Collection) {
				resultValues.add(SqlUtils.convertArrayToSqlArray(result.getResult() instanceof Collection ? ((Collection<?>)result.getResult()).toArray() : result.getResult(), Types.INTEGER, "int4"));
				resultValueTypes.add(java.sql.Types.ARRAY);
			} else {
				throw new UnsupportedOperationException("Script result not supported yet, type: " + result.getResult().getClass());
			}
			if (rule.isRecordCount()) {
				strbf.append(", " + rule.getColumnName() + "_count = ?");
				resultValues.add(result.getCount());
				// A null count is bound with type NULL rather than INTEGER.
				resultValueTypes.add(result.getCount() != null ? java.sql.Types.INTEGER : java.sql.Types.NULL);
			}
			firstUpdate = false;
		}
		strbf.append(" where node_id = ? and start_date = ? and end_date = ?");
		resultValues.add(report.getNode().getId());
		resultValueTypes.add(java.sql.Types.INTEGER);
		resultValues.add(report.getStartDate());
		resultValueTypes.add(java.sql.Types.TIMESTAMP);
		resultValues.add(report.getEndDate());
		resultValueTypes.add(java.sql.Types.TIMESTAMP);
		// JdbcTemplate.update takes a primitive int[] of types, so the boxed list is copied in
		// order.
		int typeArray[] = new int[resultValueTypes.size()];
		int i = 0;
		for (Integer resultValueType : resultValueTypes) {
			typeArray[i++] = resultValueType;
		}
		if (getLog().isTraceEnabled()) getLog().trace("Update SQL is: " + strbf + ", values: " + resultValues + ", types: " + resultValueTypes);
		// The row must already exist. Zero (or several) matched rows only logs a warning and
		// throws nothing.
		if (getJdbcTemplate().update(strbf.toString(), resultValues.toArray(), typeArray) != 1) {
			getLog().warn("Rollup results not applied as no record updated");
		}
	}

	/**
	 * Replaces the parameter's value in place and returns the same object. The value must be a
	 * Number or null, or the cast throws.
	 */
	private JdbcParameter toKb(JdbcParameter param, StatisticUnit unit) {
		param.value = this.toKb((Number)param.value, unit);
		return param;
	}

	/**
	 * Uses base 1024: 2048 bytes gives 2.0, 3 megabytes gives 3072.0, 1 gigabyte gives 1048576.0,
	 * and kilobytes pass through unchanged. A null value returns null, and an unlisted unit throws
	 * IllegalArgumentException.
	 */
	private Double toKb(Number value, StatisticUnit unit) {
		if (value == null) return null;
		Double newValue = value.doubleValue();
		switch(unit) {
		case BYTES:
			newValue = newValue / 1024D;
			break;
		case MEGABYTES:
			newValue = newValue * 1024D;
			break;
		case GIGABYTES:
			newValue = newValue * 1024D * 1024D;
			break;
		case KILOBYTES:
			break;
		default:
			throw new IllegalArgumentException("Unhandled byte unit: " + unit);
		}
		return newValue;
	}

	@Override
	public void updateApplicationInstances(final Node node, Collection<DesktopApplication> desktopApplications, final Collection<DesktopApplicationInstance> desktopApplicationInstances, final Set<Integer> usedAppIds, Date updateDate) throws DataAccessException {
		if (getLog().isDebugEnabled()) getLog().debug("Updating application instances for node: " + node.getId() + ", instance count: " + (desktopApplicationInstances != null ? desktopApplicationInstances.size() : 0) + ", app count: " + (desktopApplications != null ? desktopApplications.size() : 0) + ", used apps: " + (usedAppIds != null ? usedAppIds.size() : 0));
		// Timestamp written as last_used for apps listed in usedAppIds. It defaults to the current
		// time when updateDate is null.
		final Timestamp lastSeenUsedDate = new Timestamp(updateDate != null ? updateDate.getTime() : System.currentTimeMillis());
		// Only one update at a time per node
		final Monitor.Guard appInstanceNodeGuard = new Monitor.Guard(APP_INSTANCE_MONITOR) {
			@Override
			public boolean isSatisfied() {
				return !APP_INSTANCE_NODE_SET.contains(node.getId());
			}
		};
		try {
			// Per Guava's Monitor, this thread occupies the monitor from here until leave() in
			// finally, so other callers wait on the monitor for the whole update.
			APP_INSTANCE_MONITOR.enterWhenUninterruptibly(appInstanceNodeGuard);
			// Marks the node busy. finally removes the id again before leaving the monitor.
			APP_INSTANCE_NODE_SET.add(node.getId());
			final TransactionDefinition td = new DefaultTransactionDefinition();
			final TransactionTemplate tt = new TransactionTemplate(this.getTransactionManager(), td);
			final Set<Integer> instanceAppIds = new HashSet<>();
			// With no instances the transaction below is skipped and only the per-app pass after
			// it runs.
			if (desktopApplicationInstances != null) {
				if (desktopApplications != null) {
					for (DesktopApplication dApp : desktopApplications) {
						if (StringUtils.isNotEmpty(dApp.getName()) && StringUtils.isNotEmpty(dApp.getAppVersion())) {
							DESKTOP_APP_CACHE.put(getDesktopAppMapKey(dApp), dApp);
						}
					}
				}
				// Keyed by desktop app id, so repeated instances of one app in a single call merge
				// into one row. A second occurrence reuses the earlier values map as resultMap
				// instead of querying, and its result replaces the first.
				final Map<Integer, Map<String, Object>> updatedInstanceValues = new HashMap<>();
				tt.execute(new TransactionCallbackWithoutResult() {
					protected void doInTransactionWithoutResult(TransactionStatus transactionStatus) {
						for (DesktopApplicationInstance deskAppInstance : desktopApplicationInstances) {
							if (getLog().isDebugEnabled()) getLog().debug("Creating/updating app instance: " + deskAppInstance.getDesktopApplication().getName() + ", version: " + deskAppInstance.getDesktopApplication().getAppVersion() + ", id: " + deskAppInstance.getDesktopApplication().getId());
							try {
								// An id that is null or not positive is looked up in the cache by
								// name and version. A cached app is used only if its id is
								// positive.
								if (deskAppInstance.getDesktopApplication().getId() == null || deskAppInstance.getDesktopApplication().getId() <= 0) {
									if (getLog().isTraceEnabled()) getLog().trace("Desktop app associated with app instance doesn't have an id... attempting to find");
									DesktopApplication savedDesktopApp = (StringUtils.isNotEmpty(deskAppInstance.getDesktopApplication().getName()) && StringUtils.isNotEmpty(deskAppInstance.getDesktopApplication().getAppVersion())) ? DESKTOP_APP_CACHE.getIfPresent(getDesktopAppMapKey(deskAppInstance.getDesktopApplication())) : null;
									if (savedDesktopApp != null && savedDesktopApp.getId() > 0) {
										if (getLog().isTraceEnabled()) getLog().trace("Found app with id: " + savedDesktopApp.getId());
										deskAppInstance.getDesktopApplication().setId(savedDesktopApp.getId());
									}
								}
								if (deskAppInstance.getDesktopApplication().getId() != null && deskAppInstance.getDesktopApplication().getId() > 0) {
									Map resultMap = updatedInstanceValues.get(deskAppInstance.getDesktopApplication().getId());
									if (resultMap == null) {
										try {
											// queryForMap throws
											// IncorrectResultSizeDataAccessException when the row
											// count is not exactly one. That exception is
											// swallowed, leaving resultMap null, so the app takes
											// the create path.
											resultMap = getJdbcTemplate().queryForMap("select * from tnt_config.node_application where desktop_app_id = ? and node_id = ?", new Object[] {deskAppInstance.getDesktopApplication().getId(), node.getId()});
										} catch (IncorrectResultSizeDataAccessException e) { }
									} else if (getLog().isDebugEnabled()) {
										getLog().debug("App {} re-encountered, updating", deskAppInstance.getDesktopApplication().getId());
									}
									Map<String, Object> values = null;
									if (resultMap != null) {
										// The filters below unbox get("exists") as a Boolean, so
										// every values map must carry a non-null "exists" entry
										// and a numeric "desktop_app_id".
										values = updateApplicationInstanceValues(node, deskAppInstance, resultMap);
									} else {
										values = createApplicationInstanceValues(node, deskAppInstance);
									}
									if (getLog().isTraceEnabled()) getLog().trace("Pending instance changes: {}", values);
									updatedInstanceValues.put(deskAppInstance.getDesktopApplication().getId(), values);
									// Records the ids handled here so the later per-app pass skips
									// them.
									instanceAppIds.add((Integer)values.get("desktop_app_id"));
								} else {
									if (getLog().isInfoEnabled()) getLog().info("No saved application found for app instance: " + deskAppInstance.getDesktopApplication().getName() + ", version: " + deskAppInstance.getDesktopApplication().getAppVersion());
								}
							} catch (Exception e) {
								getLog().warn("Failed to update node/app instance: " + deskAppInstance, e);
							}
						}
						// Rows already in node_application become updates and the rest become
						// inserts, each sent as one batch.
						List<Map<String, Object>> updates = updatedInstanceValues.values().stream().filter(stringObjectMap -> (Boolean)stringObjectMap.get("exists")).collect(Collectors.toList());
						List<Map<String, Object>> inserts = updatedInstanceValues.values().stream().filter(stringObjectMap -> !(Boolean)stringObjectMap.get("exists")).collect(Collectors.toList());
						if (getLog().isTraceEnabled()) getLog().trace("Pending inserts {}, pending updates {}", inserts, updates);
						if (!inserts.isEmpty()) {
							if (getLog().isTraceEnabled()) getLog().trace("Inserting {} values", inserts.size());
							// last_seen comes from the database's now(). last_used is
							// lastSeenUsedDate only for apps in usedAppIds, otherwise null.
							// usedAppIds is dereferenced here, so it must be non-null whenever
							// there are inserts.
							getJdbcTemplate().batchUpdate("insert into tnt_config.node_application (desktop_app_id, node_id, install_date, size, svc_provided, svc_required, drv_provided, minor_version_details, process_paths, last_seen, last_used, arch) " +
									"values (?, ?, ?, ?, ?, ?, ?, ?, ?, now(), ?, ?)", new BatchPreparedStatementSetter() {
								@Override
								public int getBatchSize() {
									return inserts.size();
								}

								@Override
								public void setValues(PreparedStatement preparedStatement, int i) throws SQLException {
									Map<String, Object> values = inserts.get(i);
									int index = 1;
									preparedStatement.setInt(index++, ((Number)values.get("desktop_app_id")).intValue());
									preparedStatement.setInt(index++, ((Number)values.get("node_id")).intValue());
									Date installDate = (Date)values.get("install_date");
									if (installDate != null) {
										preparedStatement.setTimestamp(index++, new Timestamp(installDate.getTime()));
									} else {
										preparedStatement.setNull(index++, Types.TIMESTAMP);
									}
									// These four keys fill parameters 4 to 7, matching the column
									// order after install_date.
									for (String key : new String[] {"size", "svc_provided", "svc_required", "drv_provided"}) {
										Number value = (Number)values.get(key);
										if (value != null) {
											preparedStatement.setInt(index++, value.intValue());
										} else {
											preparedStatement.setNull(index++, Types.INTEGER);
										}
									}
									// Parameters 8 to 11 follow: minor_version_details,
									// process_paths as a text array, last_used, and arch.
									preparedStatement.setString(index++, (String)values.get("minor_version_details"));
									Collection<String> processPaths = (Collection<String>)values.get("process_paths");
									if (processPaths != null) {
										preparedStatement.setArray(index++, SqlUtils.convertArrayToSqlArray(processPaths.toArray(), Types.VARCHAR, "text"));
									} else {
										preparedStatement.setNull(index++, Types.ARRAY);
									}
									preparedStatement.setTimestamp(index++, usedAppIds.contains(((Number)values.get("desktop_app_id")).intValue()) ? lastSeenUsedDate : null);
									preparedStatement.setString(index++, (String)values.get("arch"));
								}
							});
							if (getLog().isTraceEnabled()) getLog().trace("Inserted {} values", inserts.size());
						}
						if (!updates.isEmpty()) {
							if (getLog().isTraceEnabled()) getLog().trace("Updating {} values", updates.size());
							// Unlike the insert, the update also writes app_src. Its last two
							// parameters are the desktop_app_id and node_id of the where clause.
							getJdbcTemplate().batchUpdate("update tnt_config.node_application set install_date = ?, size = ?, svc_provided = ?, " +
									"svc_required = ?, drv_provided = ?, app_src = ?, last_seen = now(), process_paths = ?, minor_version_details = ?, " +
									"last_used = ?, arch = ? where desktop_app_id = ? and node_id = ?", new BatchPreparedStatementSetter() {
								@Override
								public int getBatchSize() {
									return updates.size();
								}

								@Override
								public void setValues(PreparedStatement preparedStatement, int i) throws SQLException {
									Map<String, Object> values = updates.get(i);
									int index = 1;
									Date installDate = (Date)values.get("install_date");
									if (installDate != null) {
										preparedStatement.setTimestamp(index++, new Timestamp(installDate.getTime()));
									} else {
										preparedStatement.setNull(index++, Types.TIMESTAMP);
									}
									// Parameters 2 to 6, in the order of the SET list after
									// install_date.
									for (String key : new String[] {"size", "svc_provided", "svc_required", "drv_provided", "app_src"}) {
										Number value = (Number)values.get(key);
										if (value != null) {
											preparedStatement.setInt(index++, value.intValue());
										} else {
											preparedStatement.setNull(index++, Types.INTEGER);
										}
									}
									Collection<String> processPaths = (Collection<String>)values.get("process_paths");
									if (processPaths != null) {
										preparedStatement.setArray(index++, SqlUtils.convertArrayToSqlArray(processPaths.toArray(), Types.VARCHAR, "text"));
									} else {
										preparedStatement.setNull(index++, Types.ARRAY);
									}
									preparedStatement.setString(index++, (String)values.get("minor_version_details"));
									// An app not used this time keeps the last_used value taken
									// from the values map. That value must be a Timestamp or null,
									// or the cast throws.
									preparedStatement.setTimestamp(index++, usedAppIds.contains(((Number)values.get("desktop_app_id")).intValue()) ? lastSeenUsedDate : (Timestamp)values.get("last_used"));
									preparedStatement.setString(index++, (String)values.get("arch"));
									// Parameters 11 and 12 select the row by app id and node id.
									preparedStatement.setInt(index++, ((Number)values.get("desktop_app_id")).intValue());
									preparedStatement.setInt(index++, ((Number)values.get("node_id")).intValue());
								}
							});
							if (getLog().isTraceEnabled()) getLog().trace("Updated {} values", updates.size());
						}
					}
				});
			}
			// Second pass for apps that got no instance record in the first pass. It also runs
			// when the instance collection was null, and each app gets its own transaction.
			if (desktopApplications != null) {
				for (DesktopApplication deskApp : desktopApplications) {
					if (!instanceAppIds.contains(deskApp.getId())) {
						if (getLog().isTraceEnabled()) getLog().trace("No instance details for app: " + deskApp.getName() + ", will create/update");
						final DesktopApplicationInstance deskAppInstance = new DesktopApplicationInstance();
						deskAppInstance.setDesktopApplication(deskApp);
						deskAppInstance.setNode(node);
						tt.execute(new TransactionCallbackWithoutResult() {
							@Override
							protected void doInTransactionWithoutResult(TransactionStatus transactionStatus) {
								// Creates a bare instance linking the app to the node only when
								// none exists yet, so existing rows are left untouched.
								boolean exists = doesAppInstanceDetailExistForNode(deskApp.getId(), node.getId());
								if (!exists) {
									createApplicationInstance(node, deskAppInstance);
								}
							}
						});
					}
				}
			}
		} catch (Exception e) {
			// Every exception ends here and is only logged. The method then returns normally, and
			// any transaction already committed stays committed.
			getLog().error("Failed to update application instances for node " + node.getId(), e);
		} finally {
			// The id is removed before leave() so a waiting guard for this node sees it free once
			// the monitor is released.
			APP_INSTANCE_NODE_SET.remove(node.getId());
			APP_INSTANCE_MONITOR.leave();
		}
	}
}
