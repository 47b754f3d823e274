package com.bellator.identity.imanager.backend.dao.data.impl.jdbc;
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

public class JdbcSummaryReportDaoImpl extends AbstractJdbcDaoImpl implements SummaryReportDao
{
  private static final Monitor APP_INSTANCE_MONITOR = new Monitor();
  private static final Set<Integer> APP_INSTANCE_NODE_SET = Collections.synchronizedSet(new HashSet<>());

  private void saveDatastoreStatistics(final Node node, Collection<DatastoreStatistics> datastoreStats)
    throws SQLException
  {
    // This single set is shared by every statistic that arrives without node ids. Adding a node to
    // one of them later changes all of them.
    Set<Integer> newNodeIds = new HashSet<>(1);
    newNodeIds.add(node.getId());

    final List<DatastoreStatistics> newDstatList = new ArrayList<>(datastoreStats.size());
    for (DatastoreStatistics dStats : datastoreStats)
    {
      // Only statistics with no node ids yet are inserted. Ones that already have node ids get
      // this node appended and are passed to upgradeDatastoreStatistics instead.
      if (dStats.getNodeIds() == null)
      {
        dStats.setNodeIds(newNodeIds);
        newDstatList.add(dStats);
      }
      else
      {
        dStats.getNodeIds().add(node.getId());
        //check upgrades
        upgradeDatastoreStatistics(dStats);
      }
    }

    getJdbcTemplate().batchUpdate("insert into " + getAuditSchemaName() +
                                  "." + getSummaryReportDatastoreStatsTableName() +
                                  " (datastore_id, date, node_ids, num_reads, num_writes, read_io, write_io, " +
                                  "datastore_size, datastore_used) values (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                                  new BatchPreparedStatementSetter()
        {
          public void setValues(PreparedStatement ps, int batchIndex)
            throws SQLException
          {
            DatastoreStatistics stats = newDstatList.get(batchIndex);
            if (getLog().isTraceEnabled())
            {
              getLog().trace("Saving datastore stat: " + stats);
            }

            ps.setInt(1, stats.getDatastore().getId());
            ps.setTimestamp(2, toTimestamp(stats.getDate()));
            // Node ids are bound as an int4 array, and the column is set to null when the list is
            // absent.
            ps.setArray(3, (stats.getNodeIds() != null ? SqlUtils.convertArrayToSqlArray(stats.getNodeIds().toArray(),
                                                                                Types.INTEGER, "int4") : null));
            setDoubleOrNull(ps, 4, stats.getTotalReadCount());
            setDoubleOrNull(ps, 5, stats.getTotalWriteCount());
            setDoubleOrNull(ps, 6, stats.getTotalReadIo());
            setDoubleOrNull(ps, 7, stats.getTotalWriteIo());
            setDoubleOrNull(ps, 8, stats.getDatastoreTotalSize());
            setDoubleOrNull(ps, 9, stats.getDatastoreUsedSize());
          }

          public int getBatchSize() { return newDstatList.size(); }
        }
                                 );
  }

  private void saveRollupRuleResults(final String tableName, final SummaryReport report,
                                     final Map<RollupRule, RollupRuleResult> ruleResultMap)
  {
    if (getLog().isDebugEnabled())
    {
      getLog().debug("Saving results for " + ruleResultMap.size() + " rules");
    }
    StringBuffer strbf = new StringBuffer("update " + getAuditSchemaName() + "." +
                                          getTableName(tableName, report) + " set ");
    List<Object> resultValues = new ArrayList<>(ruleResultMap.size());
    List<Integer> resultValueTypes = new ArrayList<>(ruleResultMap.size());
    RollupRuleResult result = null;
    boolean firstUpdate = true;
    for (RollupRule rule : ruleResultMap.keySet())
    {
      // Placeholders are appended in map iteration order, and resultValues/resultValueTypes are
      // filled in that same order. The SQL and the value lists must stay in step, or values bind
      // to the wrong columns.
      strbf.append((!firstUpdate ? ", " : "") + rule.getColumnName() + " = ?");

      result = ruleResultMap.get(rule);

      if (result.getResult() == null)
      {
        resultValues.add(null);
        resultValueTypes.add(Types.NULL);
      }
      else if (result.getResult() instanceof Number)
      {
        resultValues.add(result.getResult());
        resultValueTypes.add(Types.NUMERIC);
      }
      else if (result.getResult().getClass().isArray() || result.getResult() instanceof Collection)
      {
        // Both arrays and collections are bound as int4 arrays, so their elements must be
        // integers.
        resultValues.add(SqlUtils.convertArrayToSqlArray(
          (result.getResult().getClass().isArray() ? result.getResult() :
           ((Collection)result.getResult()).toArray()),
          Types.INTEGER, "int4"));
        resultValueTypes.add(Types.ARRAY);
      }
      else
      {
        throw new UnsupportedOperationException("Script result not supported yet, type: " + result.getResult().getClass());
      }

      // Rules that record a count add a second column, named after the rule's column with a
      // "_count" suffix. Its value is added right after the rule's result to keep the placeholder
      // order.
      if (rule.isRecordCount() == true)
      {
        strbf.append(", " + rule.getColumnName() + "_count = ?");
        resultValues.add(result.getCount());
        resultValueTypes.add((result.getCount() != null ? Types.INTEGER : Types.NULL));
      }

      firstUpdate = false;
    }

    // The three where-clause values are appended last because their placeholders come last in the
    // statement.
    strbf.append(" where node_id = ? and start_date = ? and end_date = ?");

    resultValues.add(report.getNode().getId());
    resultValueTypes.add(Types.INTEGER);
    resultValues.add(report.getStartDate());
    resultValueTypes.add(Types.TIMESTAMP);
    resultValues.add(report.getEndDate());
    resultValueTypes.add(Types.TIMESTAMP);

    int[] typeArray = new int[resultValueTypes.size()];
    int i = 0;
    for (Integer resultValueType : resultValueTypes)
    {
      typeArray[i++] = resultValueType;
    }

    if (getLog().isTraceEnabled())
    {
      getLog().trace("Update SQL is: " + strbf + ", values: " + resultValues + ", types: " + resultValueTypes);
    }
    // A statement that matches no row, or more than one, is only logged. Nothing is thrown and the
    // caller is not told.
    if (getJdbcTemplate().update(strbf.toString(), resultValues.toArray(), typeArray) != 1)
    {
      getLog().warn("Rollup results not applied as no record updated");
    }
  }

  /**
   * param.value must be a Number or null, or the cast fails. The parameter is changed in place and
   * returned.
   */
  private JdbcParameter toKb(JdbcParameter param, StatisticUnit unit)
  {
    param.value = toKb((Number)param.value, unit);
    return param;
  }

  /**
   * Converts a size to kilobytes using 1024 as the factor, and null stays null. For example, 2048
   * BYTES gives 2.0, 3 MEGABYTES gives 3072.0, and 2 GIGABYTES gives 2097152.0.
   */
  private Double toKb(Number value, StatisticUnit unit)
  {
    if (value == null)
    {
      return null;
    }
    Double newValue = value.doubleValue();
    switch (unit)
    {
      case BYTES:
        newValue = (newValue / 1024.0);
        break;
      case KILOBYTES:
        //do nothing
        break;
      case MEGABYTES:
        newValue = (newValue * 1024);
        break;
      case GIGABYTES:
        newValue = (newValue * 1024 * 1024);
        break;
      default:
        throw new IllegalArgumentException("Unhandled byte unit: " + unit);
    }

    return newValue;
  }

  @Override
  public void updateApplicationInstances(final Node node, Collection<DesktopApplication> desktopApplications,
                                         final Collection<DesktopApplicationInstance>
                                           desktopApplicationInstances,
                                         Set<Integer> usedAppIds,
                                         Date updateDate)
    throws DataAccessException
  {
    if (getLog().isDebugEnabled())
    {
      getLog().debug("Updating application instances for node: " + node.getId() +
        ", instance count: " + (desktopApplicationInstances != null ? desktopApplicationInstances.size() : 0) +
        ", app count: " + (desktopApplications != null ? desktopApplications.size() : 0) +
        ", used apps: " + (usedAppIds != null ? usedAppIds.size() : 0));
    }
    // This one timestamp is written as last_used for every app listed in usedAppIds. Without
    // updateDate it falls back to the current time.
    final Timestamp lastSeenUsedDate = new Timestamp(updateDate != null ? updateDate.getTime() :
                                                                          System.currentTimeMillis());

    try
    {
      Monitor.Guard appInstanceNodeGuard = new Monitor.Guard(APP_INSTANCE_MONITOR)
      {
        public boolean isSatisfied()
        {
          return !APP_INSTANCE_NODE_SET.contains(node.getId());
        }
      };
      // The monitor is held from here until the finally block, so only one call of this method
      // runs at a time in this JVM. The guard additionally waits while this node's id is still in
      // APP_INSTANCE_NODE_SET, and the id is removed again before the monitor is left.
      APP_INSTANCE_MONITOR.enterWhenUninterruptibly(appInstanceNodeGuard);
      APP_INSTANCE_NODE_SET.add(node.getId());

      TransactionDefinition td = new DefaultTransactionDefinition();
      TransactionTemplate tt = new TransactionTemplate(getTransactionManager(), td);

      //try to update an app reference prior to inserting or updating
      final Map<Integer, DesktopApplication> deskAppCache = new HashMap<>();
      final Set<Integer> instanceAppIds = new HashSet<>();
      if (desktopApplicationInstances != null)
      {
        if (desktopApplications != null)
        {
          for (DesktopApplication dApp : desktopApplications)
          {
            // Only apps with both a name and a version are cached, because the lookup key is built
            // from those fields.
            if (StringUtils.isNotEmpty(dApp.getName()) &&
              StringUtils.isNotEmpty(dApp.getAppVersion()))
            {
              deskAppCache.put(getDesktopAppMapKey(dApp), dApp);
            }
          }
        }

        final Map<Integer, Map<String, Object>> updatedInstanceValues = new HashMap<>();

        tt.execute(new TransactionCallbackWithoutResult()
        {
          @Override
          protected void doInTransactionWithoutResult(TransactionStatus transactionStatus)
          {
            for (DesktopApplicationInstance deskAppInstance : desktopApplicationInstances)
            {
              if (getLog().isDebugEnabled())
              {
                getLog().debug("Creating/updating app instance: " + deskAppInstance.getDesktopApplication().getName() +
                                 ", version: " + deskAppInstance.getDesktopApplication().getAppVersion() +
                                 ", id: " + deskAppInstance.getDesktopApplication().getId());
              }

              try
              {
                if (deskAppInstance.getDesktopApplication().getId() == null ||
                  deskAppInstance.getDesktopApplication().getId() <= 0)
                {
                  if (getLog().isTraceEnabled())
                  {
                    getLog().trace("Desktop app associated with app instance doesn't have an id... " +
                                     "attempting to find");
                  }

                  DesktopApplication savedDesktopApp =
                    (StringUtils.isNotEmpty(deskAppInstance.getDesktopApplication().getName()) &&
                      StringUtils.isNotEmpty(deskAppInstance.getDesktopApplication().getAppVersion()) ?
                      deskAppCache.get(getDesktopAppMapKey(deskAppInstance.getDesktopApplication())) :
                      null);
                  // An id is borrowed from the cached app only when that id is positive. Otherwise
                  // the instance keeps its missing id and is reported as having no saved
                  // application.
                  if (savedDesktopApp != null && savedDesktopApp.getId() > 0)
                  {
                    if (getLog().isTraceEnabled())
                    {
                      getLog().trace("Found app with id: " + savedDesktopApp.getId());
                    }
                    deskAppInstance.getDesktopApplication().setId(savedDesktopApp.getId());
                  }
                }

                if (deskAppInstance.getDesktopApplication().getId() != null &&
                  deskAppInstance.getDesktopApplication().getId() > 0)
                {
                  //does the relation exist yet???
                  Map resultMap = updatedInstanceValues.get(deskAppInstance.getDesktopApplication().getId());

                  // A second instance of the same app id reuses the pending values map built for
                  // the earlier instance instead of querying again. The later instance's details
                  // are merged over it, and only one row per app id is written.
                  if (resultMap == null)
                  {
                    try
                    {
                      // queryForMap throws IncorrectResultSizeDataAccessException when no row
                      // matches. That exception is caught, so resultMap stays null and the
                      // instance is treated as new.
                      resultMap = getJdbcTemplate().queryForMap("select * from tnt_config.node_application where " +
                                                                  "desktop_app_id = ? and node_id = ?",
                                                                new Object[]{deskAppInstance.getDesktopApplication().getId(),
                                                                  node.getId()});
                    }
                    catch (IncorrectResultSizeDataAccessException e)
                    {
                      //no saved relation for this node and app yet
                    }
                  }
                  else
                  {
                    if (getLog().isDebugEnabled())
                    {
                      getLog().debug("App {} re-encountered, updating", deskAppInstance.getDesktopApplication().getId());
                    }
                  }

                  Map<String, Object> values = null;
                  if (resultMap != null)
                  {
                    values = updateApplicationInstanceValues(node, deskAppInstance, resultMap);
                  }
                  else
                  {
                    values = createApplicationInstanceValues(node, deskAppInstance);
                  }
                  if (getLog().isTraceEnabled())
                  {
                    getLog().trace("Pending instance changes: {}", values);
                  }
                  updatedInstanceValues.put(deskAppInstance.getDesktopApplication().getId(), values);
                  // Apps recorded here are skipped by the loop over desktopApplications further
                  // down.
                  instanceAppIds.add((Integer)values.get("desktop_app_id"));
                }
                else if (getLog().isInfoEnabled())
                {
                  getLog().info("No saved application found for app instance: " + deskAppInstance.getDesktopApplication().getName() +
                                  ", version: " + deskAppInstance.getDesktopApplication().getAppVersion());
                }
              }
              catch (Exception e)
              {
                // A failure for one instance is logged and skipped, so the remaining instances are
                // still collected and written in the same transaction.
                getLog().warn("Failed to update node/app instance: " + deskAppInstance, e);
              }
            }

            // Every values map must carry a boolean "exists" entry. A missing or null entry fails
            // on unboxing and aborts the whole batch transaction, not just one instance.
            final List<Map<String, Object>> updates = updatedInstanceValues.values().stream()
              .filter(stringObjectMap -> (boolean)stringObjectMap.get("exists"))
              .collect(Collectors.toList());
            final List<Map<String, Object>> inserts = updatedInstanceValues.values().stream()
              .filter(stringObjectMap -> !(boolean)stringObjectMap.get("exists"))
              .collect(Collectors.toList());

            if (getLog().isTraceEnabled())
            {
              getLog().trace("Pending inserts {}, pending updates {}", inserts, updates);
            }

            if (!inserts.isEmpty())
            {
              if (getLog().isTraceEnabled())
              {
                getLog().trace("Inserting {} values", inserts.size());
              }
              // There are eleven placeholders, because last_seen is set by the database with
              // now(). The binding order below must match this column list exactly. app_src is not
              // written on insert.
              getJdbcTemplate().batchUpdate("insert into tnt_config.node_application (desktop_app_id, node_id, install_date"
                                              + ", size, svc_provided, svc_required, drv_provided, minor_version_details, " +
                                              "process_paths, last_seen, last_used, arch)"
                                              + " values (?, ?, ?, ?, ?, ?, ?, ?, ?, now(), ?, ?)", new BatchPreparedStatementSetter() {
                @Override
                public void setValues(PreparedStatement preparedStatement, int i) throws SQLException {
                  Map<String, Object> values = inserts.get(i);
                  int index = 1;
                  preparedStatement.setInt(index++, ((Number)values.get("desktop_app_id")).intValue());
                  preparedStatement.setInt(index++, ((Number)values.get("node_id")).intValue());
                  Date installDate = ((Date)values.get("install_date"));
                  if (installDate != null)
                  {
                    preparedStatement.setTimestamp(index++, new Timestamp(installDate.getTime()));
                  }
                  else
                  {
                    preparedStatement.setNull(index++, Types.TIMESTAMP);
                  }
                  for (String key : new String[]{"size", "svc_provided", "svc_required", "drv_provided"})
                  {
                    Number value = ((Number)values.get(key));
                    if (value != null)
                    {
                      preparedStatement.setInt(index++, value.intValue());
                    }
                    else
                    {
                      preparedStatement.setNull(index++, Types.INTEGER);
                    }
                  }

                  preparedStatement.setString(index++, (String)values.get("minor_version_details"));

                  Collection<String> processPaths = (Collection<String>)values.get("process_paths");
                  if (processPaths != null)
                    preparedStatement.setArray(index++, SqlUtils.convertArrayToSqlArray(processPaths.toArray(),
                      Types.VARCHAR, "text"));
                  else
                    preparedStatement.setNull(index++, Types.ARRAY);

                  // last_used is filled only for apps in usedAppIds and is null for the rest.
                  preparedStatement.setTimestamp(index++,
                                                 usedAppIds != null &&
                                                 usedAppIds.contains(((Number)values.get("desktop_app_id")).intValue()) ?
                                                 lastSeenUsedDate : null);

                  preparedStatement.setString(index++, (String)values.get("arch"));
                }

                @Override
                public int getBatchSize() {
                  return inserts.size();
                }
              });
              if (getLog().isTraceEnabled())
              {
                getLog().trace("Inserted {} values", inserts.size());
              }
            }

            if (!updates.isEmpty())
            {
              if (getLog().isTraceEnabled())
              {
                getLog().trace("Updating {} values", updates.size());
              }
              // There are twelve placeholders: ten set values followed by the two where-clause
              // keys, desktop_app_id and node_id. The setter below binds them in that order.
              getJdbcTemplate().batchUpdate("update tnt_config.node_application set install_date = ?, size = ?, svc_provided = ?, " +
                                              "svc_required = ?, drv_provided = ?, app_src = ?, last_seen = now(), process_paths = ?, " +
                                              "minor_version_details = ?, last_used = ?, arch = ? where desktop_app_id = ? and node_id = ?",
                                            new BatchPreparedStatementSetter() {
                                              @Override
                                              public void setValues(PreparedStatement preparedStatement, int i) throws SQLException {
                                                Map<String, Object> values = updates.get(i);
                                                int index = 1;
                                                Date installDate = ((Date)values.get("install_date"));
                                                if (installDate != null)
                                                {
                                                  preparedStatement.setTimestamp(index++, new Timestamp(installDate.getTime()));
                                                }
                                                else
                                                {
                                                  preparedStatement.setNull(index++, Types.TIMESTAMP);
                                                }
                                                // app_src is bound together with the integer
                                                // columns, so it must be numeric or null.
                                                for (String key : new String[]{"size", "svc_provided", "svc_required", "drv_provided", "app_src"})
                                                {
                                                  Number value = ((Number)values.get(key));
                                                  if (value != null)
                                                  {
                                                    preparedStatement.setInt(index++, value.intValue());
                                                  }
                                                  else
                                                  {
                                                    preparedStatement.setNull(index++, Types.INTEGER);
                                                  }
                                                }


                                                Collection<String> processPaths = (Collection<String>)values.get("process_paths");
                                                if (processPaths != null)
                                                  preparedStatement.setArray(index++, SqlUtils.convertArrayToSqlArray(processPaths.toArray(),
                                                    Types.VARCHAR, "text"));
                                                else
                                                  preparedStatement.setNull(index++, Types.ARRAY);

                                                preparedStatement.setString(index++, (String)values.get("minor_version_details"));
                                                // An app that was not used keeps its previous
                                                // last_used value rather than being cleared.
                                                preparedStatement.setTimestamp(index++,
                                                                               usedAppIds != null &&
                                                                               usedAppIds.contains(((Number)values.get("desktop_app_id")).intValue()) ?
                                                                                lastSeenUsedDate :
                                                                                (Timestamp)values.get("last_used"));
                                                preparedStatement.setString(index++, (String)values.get("arch"));

                                                preparedStatement.setInt(index++, ((Number)values.get("desktop_app_id")).intValue());
                                                preparedStatement.setInt(index++, ((Number)values.get("node_id")).intValue());
                                              }

                                              @Override
                                              public int getBatchSize() {
                                                return updates.size();
                                              }
                                            });
              if (getLog().isTraceEnabled())
              {
                getLog().trace("Updated {} values", updates.size());
              }
            }
          }
        });
      }

      // Apps that got no instance row in the loop above are handled one at a time, each in its own
      // transaction. A row is created only when none exists yet for this node.
      if (desktopApplications != null)
      {
        for (final DesktopApplication deskApp : desktopApplications)
        {
          if (!instanceAppIds.contains(deskApp.getId()))
          {
            if (getLog().isTraceEnabled())
            {
              getLog().trace("No instance details for app: " + deskApp.getName() + ", will create/update");
            }
            final DesktopApplicationInstance deskAppInstance = new DesktopApplicationInstance();
            deskAppInstance.setDesktopApplication(deskApp);
            deskAppInstance.setNode(node);
            tt.execute(new TransactionCallbackWithoutResult()
            {
              @Override
              protected void doInTransactionWithoutResult(TransactionStatus transactionStatus)
              {
                boolean exists = doesAppInstanceDetailExistForNode(deskApp.getId(), node.getId());
                if (!exists)
                {
                  createApplicationInstance(node, deskAppInstance);
                }
              }
            });
          }
        }
      }
    }
    catch (Exception e)
    {
      // Every failure is logged and swallowed here, so callers never receive a DataAccessException
      // from this method.
      getLog().error("Failed to update application instances for node " + node.getId(), e);
    }
    finally
    {
      // The node id is removed before the monitor is left, so a waiting call for the same node
      // finds its guard satisfied.
      APP_INSTANCE_NODE_SET.remove(node.getId());
      APP_INSTANCE_MONITOR.leave();
    }
  }
}
