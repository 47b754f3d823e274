/*
 * Reads summary reports and their statistics from tables in the audit schema through the inherited
 * JdbcTemplate. A report query first loads the report rows for a node or for a filtered, paged
 * selection. If full statistics are asked for, it then calls one loader per statistic kind, and
 * each loader fills every report from its own table through getStatsCommon and a row mapper. Each
 * SQL statement is built in a StringBuffer, with a parameter list and a JDBC type list that must
 * grow in the same order as the placeholders. Datastore statistics are keyed by rollup period, and
 * getDatastoreSummaryDate aligns every time to the start of its period.
 */
package com.bellator.identity.imanager.backend.dao.data.impl.jdbc;
import com.bellator.common.util.DateUtil;
import com.bellator.identity.common.data.Datastore;
import com.bellator.identity.common.data.DesktopApplication;
import com.bellator.identity.common.data.DomainMember;
import com.bellator.identity.common.data.Gateway;
import com.bellator.identity.common.data.GpuInformation;
import com.bellator.identity.common.data.Node;
import com.bellator.identity.common.data.PolicyNode;
import com.bellator.identity.common.data.User;
import com.bellator.identity.common.data.stats.DatastoreStatistics;
import com.bellator.identity.common.data.stats.DiskStatistics;
import com.bellator.identity.common.data.stats.DiskType;
import com.bellator.identity.common.data.stats.LoginStatistics;
import com.bellator.identity.common.data.stats.PartitionStatistics;
import com.bellator.identity.common.data.stats.Statistic;
import com.bellator.identity.common.data.stats.SummaryReport;
import com.bellator.identity.common.reporting.QueryResult;
import com.bellator.identity.imanager.backend.dao.data.DesktopApplicationDao;
import com.bellator.identity.imanager.backend.dao.data.GatewayDao;
import com.bellator.identity.imanager.backend.dao.data.LicenseDao;
import com.bellator.identity.imanager.backend.dao.data.LogRecordDao;
import com.bellator.identity.imanager.backend.dao.data.NetworkDao;
import com.bellator.identity.imanager.backend.dao.data.NodeDao;
import com.bellator.identity.imanager.backend.dao.data.SummaryReportDao;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Transformer;
import org.apache.commons.lang3.StringUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.InvalidDataAccessApiUsageException;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.transaction.annotation.Transactional;

public class JdbcSummaryReportDaoImpl extends AbstractJdbcDaoImpl implements SummaryReportDao {

  /**
   * The two partition mappers differ only by their constructor flag: getDiskStats uses the false
   * instance with the partition stats table and the true instance with the disk stats table.
   */
  private static final RowMapper PART_STATS_ROW_MAPPER = new PartitionStatisticsRowMapper(false);
  private static final RowMapper DISK_STATS_ROW_MAPPER = new PartitionStatisticsRowMapper(true);
  private static final RowMapper NET_STATS_ROW_MAPPER = new NetworkStatisticsRowMapper();
  private static final RowMapper PING_STATS_ROW_MAPPER = new PingStatisticsRowMapper();
  private static final RowMapper GPU_STATS_ROW_MAPPER = new GpuStatisticsRowMapper();

  private NodeDao<Node> nodeDao;
  private NetworkDao networkDao;
  private ExecutorService executorService;
  private GatewayDao<Gateway> gatewayDao;
  private DesktopApplicationDao desktopApplicationDao;
  private LicenseDao licenseDao;
  private LogRecordDao logRecordDao;

  /**
   * Reads datastore rows whose period start lies between the rounded bounds, largest
   * datastore_used first. Both bounds are rounded down to their rollup period, so with 15-minute
   * periods a "to" of 10:37 becomes 10:30 and still takes in the 10:30 row. A from later than to
   * is rejected before any SQL runs.
   */
  public Collection<DatastoreStatistics> getDatastoreStatistcs(Datastore ds, Date from, Date to, boolean shallow) throws DataAccessException {
    if(from == null) {
      throw new InvalidDataAccessApiUsageException("From date is required");
    }
    if(to == null) {
      throw new InvalidDataAccessApiUsageException("To date is required");
    }
    if(from.compareTo(to) > 0) {
      throw new InvalidDataAccessApiUsageException("From date must be after to date");
    }
    // The statement ends in "WHERE " and always gets the date clause appended, so the optional
    // datastore clause below must end in " AND ".
    StringBuffer query = new StringBuffer("select * from " + getAuditSchemaName() + "." + getSummaryReportDatastoreStatsTableName() + " WHERE ");
    Collection<Object> sqlParams = new ArrayList<Object>(2);
    Collection<Integer> sqlTypes = new ArrayList<Integer>(2);

    // A null datastore drops the id filter, which returns rows for every datastore in the range.
    if(ds != null) {
      query.append("datastore_id = ? AND ");
      sqlParams.add(ds.getId());
      sqlTypes.add(Types.INTEGER);
    }
    // The date values go in after the optional id, matching placeholder order, because sqlParams
    // and sqlTypes are read positionally.
    query.append("date between ? and ?");
    sqlParams.add(getDatastoreSummaryDate(from));
    sqlTypes.add(Types.TIMESTAMP);
    sqlParams.add(getDatastoreSummaryDate(to));
    sqlTypes.add(Types.TIMESTAMP);
    query.append(" order by datastore_used desc");

    // The map is created fresh for each call and handed only to this query's row mapper.
    Map<Integer,Datastore> idDatastoreMap = new HashMap<Integer,Datastore>();
    return getJdbcTemplate().query(query.toString(),
            sqlParams.toArray(),
            (int[]) intCollectionToArray(sqlTypes, true),
            new DatastoreStatisticsRowMapper(idDatastoreMap, shallow));
  }

  /**
   * Reads one datastore's rows for a period in ascending date order. If none exist, it builds one
   * empty statistics entry per rollup period so that callers always get a series to fill.
   */
  private List<DatastoreStatistics> getDatastoreStatisticsForPeriod(Datastore ds, Date startDate, Date endDate) {
    if(getLog().isDebugEnabled()) {
      getLog().debug("Getting datastore stats for datastore  " + ds.getName() + " between " + startDate + " and " + endDate);
    }
    // Only the start is rounded for the loop below; the loop stops against the unrounded endDate.
    Date dsStart = getDatastoreSummaryDate(startDate);
    Date dsEnd = getDatastoreSummaryDate(endDate);
    List<DatastoreStatistics> datastoreStats = getJdbcTemplate().query("select * from " + getAuditSchemaName() + "." + getSummaryReportDatastoreStatsTableName()
            + " where datastore_id = ? and date between ? and ? order by date asc",
            new Object[]{Integer.valueOf(ds.getId()), dsStart, dsEnd},
            new int[]{Types.INTEGER, Types.TIMESTAMP, Types.TIMESTAMP},
            new DatastoreStatisticsRowMapper(ds));
    if(datastoreStats != null && datastoreStats.size() != 0) {
      if(getLog().isDebugEnabled()) {
        getLog().debug("Read stats: " + datastoreStats);
      }
    } else {
      if(getLog().isDebugEnabled()) {
        getLog().debug("No stats found.  Initializing new hour stats");
      }
      datastoreStats = new ArrayList<DatastoreStatistics>();
      // one empty entry per rollup period
      for(Date queryDate = dsStart; queryDate.compareTo(endDate) <= 0; queryDate = new Date(queryDate.getTime() + getRollupPeriodMin() * 60000)) {
        datastoreStats.add(createDatastoreStatistics(ds, queryDate));
      }
      if(getLog().isDebugEnabled()) {
        getLog().debug("Initialized stats: " + datastoreStats);
      }
    }
    return datastoreStats;
  }

  /**
   * Truncates a time to the start of its rollup period within the hour, clearing seconds and
   * milliseconds first.
   */
  @Override
  public Date getDatastoreSummaryDate(Date date) {
    Calendar cal = DateUtil.getCalendar(date);
    cal.set(Calendar.SECOND, 0);
    cal.set(Calendar.MILLISECOND, 0);
    // round down to the start of the rollup period
    int min = cal.get(Calendar.MINUTE);
    cal.set(Calendar.MINUTE, min - min % getRollupPeriodMin());
    return cal.getTime();
  }

  /**
   * Turns a SQL timestamp column into a java.util.Date, keeping NULL as null.
   */
  private Date getDate(ResultSet rs, String columnName) throws SQLException {
    Timestamp ts = rs.getTimestamp(columnName);
    return ts != null ? new Date(ts.getTime()) : null;
  }

  public DesktopApplicationDao getDesktopApplicationDao() {
    return desktopApplicationDao;
  }

  public void setDesktopApplicationDao(DesktopApplicationDao desktopApplicationDao) {
    this.desktopApplicationDao = desktopApplicationDao;
  }

  /**
   * Groups each partition row under a DiskStatistics keyed by its virtual disk index, creating the
   * entry the first time an index appears. The caller's map collects the result, and its values
   * become the report's disk list.
   */
  private void assocDiskStats(SummaryReport report, Collection<PartitionStatistics> partStats, Map<Integer,DiskStatistics> idDiskStatMap) {
    for (PartitionStatistics partStat : partStats) {
      DiskStatistics diskStat = idDiskStatMap.get(partStat.getVirtualDisk().getIndex());
      if(diskStat == null) {
        diskStat = new DiskStatistics();
        diskStat.setId(partStat.getVirtualDisk().getIndex());
        diskStat.setPartitionStatistics(new ArrayList<PartitionStatistics>(partStats.size()));
        // The row mapper must have put a Boolean "is_network" into the transient values, because
        // it is unboxed directly. A true value makes the disk NETWORK, and any other value falls
        // through to the local_type lookup.
        DiskType type = ((Boolean) partStat.getVirtualDisk().getTransientValues().get("is_network")).booleanValue() ? DiskType.NETWORK : null;
        if(type == null) {
          String localType = (String) partStat.getVirtualDisk().getTransientValues().get("local_type");
          // local_type is upper-cased and matched against the DiskType constants; an empty or
          // unknown value becomes LOCAL, and an unknown one also logs a warning.
          if(StringUtils.isNotEmpty(localType)) {
            try {
              type = DiskType.valueOf(localType.toUpperCase());
            } catch (IllegalArgumentException e) {
              getLog().warn("Invalid local_type: " + localType + ", defaulting to LOCAL");
              type = DiskType.LOCAL;
            }
          } else {
            type = DiskType.LOCAL;
          }
        }
        diskStat.setType(type);
        idDiskStatMap.put(partStat.getVirtualDisk().getIndex(), diskStat);
      }
      // The virtual disk is replaced with one built from the report's node, the number of disks
      // grouped so far (this one included), the index and the resolved type.
      partStat.setVirtualDisk(getVirtualDisk(report.getNode(), idDiskStatMap.size(), partStat.getVirtualDisk().getIndex(), diskStat.getType()));
      diskStat.getPartitionStatistics().add(partStat);
    }
  }

  /**
   * Builds both disk views for each report: partition rows become the disk statistics, and
   * physical disk rows become the physical disk statistics. Both are ordered by combined read and
   * write peak.
   */
  private void getDiskStats(Collection<SummaryReport> reports) {
    if(reports != null) {
      Map<Integer,DiskStatistics> idDiskStatMap = new HashMap<Integer,DiskStatistics>();
      for (SummaryReport report : reports) {
        // One map is reused, so it is cleared before each pass to keep disks from the previous
        // report or pass out of the grouping.
        idDiskStatMap.clear();
        assocDiskStats(report, getStatsCommon(getSummaryReportPartitionStatsTableName(), PART_STATS_ROW_MAPPER, report, "(write_peak + read_peak)", "desc"), idDiskStatMap);
        report.setDiskStatistics(idDiskStatMap.values());

        idDiskStatMap.clear();
        assocDiskStats(report, getStatsCommon(getSummaryReportDiskStatsTableName(), DISK_STATS_ROW_MAPPER, report, "(write_peak + read_peak)", "desc"), idDiskStatMap);
        // Physical disk statistics are set only when rows exist; otherwise the report keeps
        // whatever value it already had.
        if(idDiskStatMap.size() > 0) {
          report.setPhysicalDiskStatistics(idDiskStatMap.values());
        }
      }
    }
  }

  /**
   * Display protocol rows use no order column, and the mapper shares idUserMap with the other
   * user-based loaders of the same call.
   */
  private void getDisplayProtocolStats(Map<Integer,User> idUserMap, Collection<SummaryReport> reports) {
    if(reports != null) {
      for (SummaryReport report : reports) {
        report.setDisplayProtocolStatistics(getStatsCommon(getSummaryReportDisplayProtocolStatsTableName(), new DisplayProtocolStatisticsRowMapper(idUserMap), report, null, "desc"));
      }
    }
  }

  /**
   * A null number counts as 0.
   */
  private double getDoubleValueOrZero(Number value) {
    return value != null ? value.doubleValue() : 0;
  }

  private JdbcParameter getDoubleValueOrZeroParameter(Number value) {
    return JdbcParameter.decimalParameter(getDoubleValueOrZero(value));
  }

  public ExecutorService getExecutorService() {
    return executorService;
  }

  public void setExecutorService(ExecutorService executorService) {
    this.executorService = executorService;
  }

  @Override
  public Collection<SummaryReport> getForNode(Node node, Date startDate, Date endDate, boolean matchEntireDay, boolean getAllStatistics, boolean shallow) throws DataAccessException {
    if (node == null) {
      throw new InvalidDataAccessApiUsageException("Node is required");
    }
    Collection<SummaryReport> reports = new ArrayList<SummaryReport>();

    StringBuffer strbf = new StringBuffer("select * from " + getAuditSchemaName() + "." + getSummaryReportTableName() + " WHERE ");
    Collection<Object> objs = new ArrayList<Object>(3);
    Collection<Integer> objTypes = new ArrayList<Integer>(2);

    strbf.append("node_id = ?");
    objs.add(node.getId());
    objTypes.add(Types.INTEGER);

    // appendDateCriteriaCommon extends the WHERE clause and appends its own values and types after
    // node_id, keeping the two lists aligned.
    appendDateCriteriaCommon(strbf, startDate, endDate, matchEntireDay, objs, objTypes);

    Map<Integer,Node> idNodeMap = new HashMap<Integer,Node>();
    reports = getJdbcTemplate().query(strbf.toString(),
            objs.toArray(),
            (int[]) intCollectionToArray(objTypes, true),
            new SummaryReportRowMapper(idNodeMap));

    if(getAllStatistics) {
      Map<Integer,User> idUserMap = new HashMap<Integer,User>();
      getAppStats(idUserMap, reports, shallow);
      getDiskStats(reports);
      getLoginStats(idUserMap, reports, shallow);
      getNetStats(reports);
      getPingStats(reports);
      getUserFolderStats(reports);
      getGpuStats(reports);
      getDisplayProtocolStats(idUserMap, reports);
    }
    return reports;
  }

  public GatewayDao<Gateway> getGatewayDao() {
    return gatewayDao;
  }

  public void setGatewayDao(GatewayDao<Gateway> gatewayDao) {
    this.gatewayDao = gatewayDao;
  }

  /**
   * Returns the id of the first GPU whose hardware id matches hwId regardless of case. A null
   * collection or no match throws IllegalStateException instead of returning a default.
   */
  private int getGpuHardwareId(Collection<GpuInformation> gpuInfo, String hwId) {
    GpuInformation matchGpu = null;
    if(getLog().isDebugEnabled()) {
      getLog().debug("Checking GPUs " + gpuInfo + " for hardware ID " + hwId);
    }
    if(gpuInfo != null) {
      for (GpuInformation gpu : gpuInfo) {
        if(gpu.getHardwareId().equalsIgnoreCase(hwId)) {
          matchGpu = gpu;
          break;
        }
      }
    }
    if(matchGpu == null) {
      throw new IllegalStateException("No GPU found with hardware id: " + hwId);
    }
    return matchGpu.getId();
  }

  private void getGpuStats(Collection<SummaryReport> reports) {
    if(reports != null) {
      for (SummaryReport report : reports) {
        report.setGpuStatistics(getStatsCommon(getSummaryReportGpuStatsTableName(), GPU_STATS_ROW_MAPPER, report, null, "desc"));
      }
    }
  }

  @Override
  public QueryResult<Collection<SummaryReport>> getLatest(PolicyNode machines,
                                                          DomainMember users,
                                                          DesktopApplication deskApp,
                                                          boolean onlyWhenUserLoggedIn,
                                                          Date startDate,
                                                          Date endDate,
                                                          int limit,
                                                          int offset,
                                                          boolean getAllStatistics,
                                                          boolean wantTotalCount,
                                                          boolean shallow) throws DataAccessException {
    if(limit <= 0) {
      throw new InvalidDataAccessApiUsageException("limit must be > 0");
    }
    if(offset < 0) {
      throw new InvalidDataAccessApiUsageException("offset must be >= 0");
    }
    Collection<SummaryReport> reports = new ArrayList<SummaryReport>();
    Collection<Object> objs = new ArrayList<Object>(2);
    Collection<Integer> objTypes = new ArrayList<Integer>(2);
    StringBuffer strbf = new StringBuffer("select %SV% from " + getAuditSchemaName() + "." + getSummaryReportTableName());

    // optim 1
    if(limit==1 && offset==0 && users == null && deskApp == null && !onlyWhenUserLoggedIn && machines instanceof Node && ((Node)machines).getLastReportSeenStartDate() != null && ((Node)machines).getLastReportSeenEndDate() != null) {
      strbf.append(" where node_id = ? and start_date = ? and end_date = ?");
      objs.add(machines.getId());
      objTypes.add(Types.INTEGER);
      objs.add(((Node)machines).getLastReportSeenStartDate());
      objTypes.add(Types.TIMESTAMP);
      objs.add(((Node)machines).getLastReportSeenEndDate());
      objTypes.add(Types.TIMESTAMP);
    } else {
      // All other requests get their WHERE clause and parameters from appendQueryArguments.
      appendQueryArguments(strbf, machines, users, deskApp, onlyWhenUserLoggedIn, startDate, endDate, objs, objTypes);
    }
    // -1 marks that no count was requested.
    int totalCount = -1;
    if(wantTotalCount) {
      if(getLog().isTraceEnabled()) {
        getLog().trace("Getting count with query " + strbf);
      }
      // The count runs before offset and limit are appended, so it covers every matching row, not
      // just this page.
      totalCount = getJdbcTemplate().queryForInt(strbf.toString().replaceAll("%SV%", "count(*)"),
              objs.toArray(),
              (int[]) intCollectionToArray(objTypes, true));

      if(getLog().isTraceEnabled()) {
        getLog().trace("Total count: " + totalCount);
      }
    }

    Map<Integer,Node> idNodeMap = new HashMap<Integer,Node>();
    // Offset and limit are appended last, after any filter values, to match the order of the
    // trailing placeholders.
    strbf.append(" order by end_date desc offset ? limit ?");
    objs.add(offset);
    objs.add(limit);
    objTypes.add(Types.INTEGER);
    objTypes.add(Types.INTEGER);
    reports = getJdbcTemplate().query(strbf.toString().replaceAll("%SV%", "*"),
            objs.toArray(),
            (int[]) intCollectionToArray(objTypes, true),
            new SummaryReportRowMapper(idNodeMap));

    // drop null rows
    for (Iterator<SummaryReport> it = reports.iterator(); it.hasNext(); ) {
      if(it.next() == null) {
        it.remove();
      }
    }
    // Display protocol statistics are not loaded on this path, unlike getForNode.
    if(getAllStatistics) {
      Map<Integer,User> idUserMap = new HashMap<Integer,User>();
      getAppStats(idUserMap, reports, shallow);
      getDiskStats(reports);
      getLoginStats(idUserMap, reports, shallow);
      getNetStats(reports);
      getPingStats(reports);
      getUserFolderStats(reports);
      getGpuStats(reports);
    }
    QueryResult<Collection<SummaryReport>> result = new QueryResult<Collection<SummaryReport>>();
    result.setTotalCount(totalCount);
    result.setResult(reports);

    return result;
  }

  @Override
  public int getLatestCount(PolicyNode machines,
                            DomainMember users,
                            DesktopApplication deskApp,
                            boolean onlyWhenUserLoggedIn,
                            Date startDate,
                            Date endDate) throws DataAccessException {
    Collection<SummaryReport> reports = new ArrayList<SummaryReport>();
    Collection<Object> objs = new ArrayList<Object>(2);
    Collection<Integer> objTypes = new ArrayList<Integer>(2);

    StringBuffer strbf = new StringBuffer("select %SV% from " + getAuditSchemaName() + "." + getSummaryReportTableName());
    appendQueryArguments(strbf, machines, users, deskApp, onlyWhenUserLoggedIn, startDate, endDate, objs, objTypes);
    if(getLog().isTraceEnabled()) {
      getLog().trace("Getting count with query " + strbf);
    }

    return getJdbcTemplate().queryForInt(strbf.toString().replaceAll("%SV%", "count(*)"),
            objs.toArray(),
            (int[]) intCollectionToArray(objTypes, true));
  }

  public LicenseDao getLicenseDao() {
    return licenseDao;
  }

  public void setLicenseDao(LicenseDao licenseDao) {
    this.licenseDao = licenseDao;
  }

  /**
   * Returns the number of seconds that a login stat should count against the summary report period.
   */
  private int getLoginStatReportCoverageSeconds(LoginStatistics loginStats, SummaryReport report) {
    // Clips a login session to the report window. The end is the logout time only if it falls
    // strictly inside the window, otherwise the report end; the start is the login time if after
    // the report start, otherwise the report start. For a 10:00–11:00 report, login 9:50 and
    // logout 10:20 give 10:20 − 10:00 = 1200 s; login 10:30 with no logout gives 1800 s.
    int seconds = (int)((loginStats.getLogoutTime() != null && loginStats.getLogoutTime().compareTo(report.getEndDate()) < 0 && loginStats.getLogoutTime().compareTo(report.getStartDate()) > 0   ? loginStats.getLogoutTime() : report.getEndDate())
            .getTime() - (loginStats.getLoginTime() != null && loginStats.getLoginTime().compareTo(report.getStartDate()) > 0 ? loginStats.getLoginTime() : report.getStartDate()).getTime()) / 1000;
    return seconds;
  }

  private void getLoginStats(Map<Integer,User> idUserMap, Collection<SummaryReport> reports, boolean shallow) {
    if(reports != null) {
      for (SummaryReport report : reports) {
        // Login rows are ordered newest login first; a new mapper per report shares idUserMap with
        // the other user-based loaders.
        report.setLoginStatistics(getStatsCommon(getSummaryReportLoginStatsTableName(), new LoginStatisticsRowMapper(idUserMap, shallow), report, "login_time", "desc"));
      }
    }
  }

  public LogRecordDao getLogRecordDao() {
    return logRecordDao;
  }

  public void setLogRecordDao(LogRecordDao logRecordDao) {
    this.logRecordDao = logRecordDao;
  }

  private void getNetStats(Collection<SummaryReport> reports) {
    if(reports != null) {
      for (SummaryReport report : reports) {
        // An explicit column list is used because addresses is a database array; array_to_string
        // joins it with commas into one text column for the mapper.
        report.setNetworkStatistics(getStatsCommon(getSummaryReportNetworkStatsTableName(),
                "node_id,start_date,end_date,name,speed,bw_percent,send_total,send_avg,send_rate,send_peak,send_min,send_trend,send_trend_ary,send_trend_ary_raw,receive_total,receive_avg,receive_rate,receive_peak,receive_min,receive_trend,receive_trend_ary,receive_trend_ary_raw,array_to_string(addresses, ',') as addresses",
                NET_STATS_ROW_MAPPER,
                report,
                "(send_peak + receive_peak)", "desc"));
      }
    }
  }

  public NetworkDao getNetworkDao() {
    return networkDao;
  }

  public void setNetworkDao(NetworkDao networkDao) {
    this.networkDao = networkDao;
  }

  public NodeDao<Node> getNodeDao() {
    return nodeDao;
  }

  public void setNodeDao(NodeDao<Node> nodeDao) {
    this.nodeDao = nodeDao;
  }

  /**
   * Finds the nodes that have login statistics for the user within the date criteria, inside one
   * transaction.
   */
  @Override
  @Transactional
  public Collection<Node> getNodesWithReportsForUser(User user,
                                                     Date startDate,
                                                     Date endDate,
                                                     boolean matchEntireDay) throws DataAccessException {
    if(user == null) {
      throw new InvalidDataAccessApiUsageException("User is required");
    }
    StringBuffer strbf = new StringBuffer("select node_id from " + getAuditSchemaName() + "." + getSummaryReportLoginStatsTableName() + " WHERE ");
    Collection<Object> objs = new ArrayList<Object>(3);
    Collection<Integer> objTypes = new ArrayList<Integer>(1);

    strbf.append("user_id = ?");
    objs.add(user.getId());
    objTypes.add(Types.INTEGER);

    appendDateCriteriaCommon(strbf, startDate, endDate, matchEntireDay, objs, objTypes);

    // Each returned node_id is resolved through nodeDao.getById, one lookup per row. The query has
    // no DISTINCT, so a node with several matching login rows appears once per row.
    return getJdbcTemplate().query(strbf.toString(), objs.toArray(), (int[]) intCollectionToArray(objTypes, true), new RowMapper() {
      public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
        return getNodeDao().getById(rs.getInt(1));
      }
    });
  }

  private void getPingStats(Collection<SummaryReport> reports) {
    if(reports != null) {
      for (SummaryReport report : reports) {
        // Ping rows are ordered by their average, highest first.
        report.setPingStatistics(getStatsCommon(getSummaryReportPingStatsTableName(), PING_STATS_ROW_MAPPER, report, "avg", "desc"));
      }
    }
  }

  /**
   * Collects the ids that the transformer extracts from the statistics into a set, which drops
   * duplicates, then removes nulls. A null or empty input returns null, while a non-empty input
   * whose ids are all null returns an empty array.
   */
  private Integer[] getIds(Collection<? extends Statistic> stats, Transformer statIdTransformer) {
    Integer[] loginIds = null;
    if(stats != null && stats.size() > 0) {
      Set<Integer> intSet = new HashSet<Integer>(CollectionUtils.collect(stats, statIdTransformer));
      for(Iterator<Integer> it = intSet.iterator(); it.hasNext(); ) {
        if(it.next() == null) {
          it.remove();
        }
      }
      return intSet.toArray(new Integer[0]);
    }
    return loginIds != null && loginIds.length > 0 ? loginIds : null;
  }

}
