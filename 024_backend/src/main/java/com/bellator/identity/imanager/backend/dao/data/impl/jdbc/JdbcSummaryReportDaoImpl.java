package com.bellator.identity.imanager.backend.dao.data.impl.jdbc;
import com.google.common.util.concurrent.Monitor;
import com.bellator.common.util.DateUtil;
import com.bellator.identity.common.data.ApplicationService;
import com.bellator.identity.common.data.DataObjectFactory;
import com.bellator.identity.common.data.DesktopApplication;
import com.bellator.identity.common.data.DesktopApplicationInstance;
import com.bellator.identity.common.data.DomainMember;
import com.bellator.identity.common.data.Gateway;
import com.bellator.identity.common.data.Group;
import com.bellator.identity.common.data.Node;
import com.bellator.identity.common.data.NodeGroup;
import com.bellator.identity.common.data.PolicyNode;
import com.bellator.identity.common.data.User;
import com.bellator.identity.common.data.stats.AbstractByteTotalAveragePeakStatistics;
import com.bellator.identity.common.data.stats.ApplicationStatistics;
import com.bellator.identity.common.data.stats.DiskStatistics;
import com.bellator.identity.common.data.stats.PartitionStatistics;
import com.bellator.identity.common.data.stats.PingStatistics;
import com.bellator.identity.common.data.stats.StatisticUnit;
import com.bellator.identity.common.data.stats.SummaryReport;
import com.bellator.identity.common.data.stats.UserFolderExtensionStatistics;
import com.bellator.identity.common.data.stats.UserFolderStatistics;
import com.bellator.identity.imanager.backend.dao.data.ApplicationServiceDao;
import com.bellator.identity.imanager.backend.dao.data.DatastoreDao;
import com.bellator.identity.imanager.backend.dao.data.DesktopApplicationDao;
import com.bellator.identity.imanager.backend.dao.data.GatewayDao;
import com.bellator.identity.imanager.backend.dao.data.LicenseDao;
import com.bellator.identity.imanager.backend.dao.data.LogRecordDao;
import com.bellator.identity.imanager.backend.dao.data.NetworkDao;
import com.bellator.identity.imanager.backend.dao.data.NodeDao;
import com.bellator.identity.imanager.backend.dao.data.PortalDao;
import com.bellator.identity.imanager.backend.dao.data.RollupRuleDao;
import com.bellator.identity.imanager.backend.dao.data.RollupRuleLanguage;
import com.bellator.identity.imanager.backend.dao.data.SummaryReportDao;
import com.bellator.identity.imanager.backend.dao.data.UrlDetailsDao;
import com.bellator.identity.imanager.backend.dao.data.UserDao;
import com.bellator.identity.imanager.backend.util.ReportUtil;
import com.bellator.identity.imanager.backend.util.VdiProfileUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import javax.script.CompiledScript;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import org.apache.commons.collections.Transformer;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.InvalidDataAccessApiUsageException;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.Transactional;

public class JdbcSummaryReportDaoImpl extends AbstractJdbcDaoImpl implements
    SummaryReportDao {

  private static class PingStatisticsRowMapper extends AbstractLoggingRowMapper {
    public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
      PingStatistics pingStat = new PingStatistics();
      try {
        // A failed lookup is only logged: the row is still mapped with no address set. getByName
        // may do a DNS lookup for every row that holds a host name, and a null column resolves to
        // the loopback address.
        pingStat.setAddress(InetAddress.getByName(rs.getString("address")));
      } catch (UnknownHostException e) {
        getLog().error("Failed to map ping stat host", e);
      }
      // getDouble and getShort return 0 for SQL NULL, so a missing measurement reads as zero.
      pingStat.setAverageUsed(rs.getDouble("avg"));
      pingStat.setMinUsed(rs.getDouble("min"));
      pingStat.setPeakUsed(rs.getDouble("peak"));
      pingStat.setPacketsSent(rs.getShort("packets_sent"));
      pingStat.setPacketsLost(rs.getShort("packets_lost"));
      pingStat.setTrends(getNormalizedTrendValue(rs, "trend"));
      setRawTrendValue(rs, "trend", pingStat.getTrends());
      pingStat.setInputValue(rs.getString("name"));
      return pingStat;
    }
  }

  private static class UserFolderExtensionStatisticsRowMapper extends AbstractLoggingRowMapper {
    public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
      UserFolderExtensionStatistics userFoldExtStats = new UserFolderExtensionStatistics();
      userFoldExtStats.setExtension(rs.getString("name"));
      userFoldExtStats.setCount(rs.getInt("count"));
      userFoldExtStats.setSize(rs.getLong("size"));
      // Only the unit is tagged here: size is stored as read, so the column must already hold
      // kilobytes.
      userFoldExtStats.setSizeUnit(StatisticUnit.KILOBYTES);
      return userFoldExtStats;
    }
  }

  /**
   * Builds on the subfolder mapping and adds cfgname, so any query used with this mapper must also
   * select cfgname. The cast relies on the parent always returning a UserFolderStatistics.
   */
  private static class UserFolderStatisticsRowMapper extends UserFolderSubfolderStatisticsRowMapper {
    private UserFolderStatisticsRowMapper() {
      super();
    }

    @Override
    public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
      UserFolderStatistics userFoldStats = (UserFolderStatistics) super.mapRow(rs,
          rowNum);
      userFoldStats.setConfigName(rs.getString("cfgname"));
      return userFoldStats;
    }
  }

  private static class UserFolderSubfolderStatisticsRowMapper extends AbstractLoggingRowMapper {
    public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
      UserFolderStatistics userFoldStats = new UserFolderStatistics();
      userFoldStats.setName(rs.getString("name"));
      userFoldStats.setCount(rs.getInt("count"));
      userFoldStats.setSize(rs.getLong("size"));
      userFoldStats.setSizeUnit(StatisticUnit.KILOBYTES);
      return userFoldStats;
    }
  }

  private static class InetAddressStringTransformer implements Transformer {
    @Override
    public Object transform(Object input) {
      // Null passes through unchanged. Any input that is not an InetAddress throws
      // ClassCastException.
      return (input != null ? ((InetAddress) input).getHostAddress() : null);
    }
  }

  /**
   * PostgreSQL hstore text syntax: pairs are written key=>value, and an unquoted NULL is a null
   * value.
   */
  private static final String HSTORE_KEY_VALUE_SEPARATOR = "=>";
  private static final String HSTORE_NULL = "NULL";
  /**
   * These mappers are shared static instances used by every query and thread, so a mapper must
   * keep no per-row state.
   */
  private static final RowMapper PART_STATS_ROW_MAPPER = new PartitionStatisticsRowMapper(false);
  private static final RowMapper DISK_STATS_ROW_MAPPER = new PartitionStatisticsRowMapper(true);
  private static final RowMapper NET_STATS_ROW_MAPPER = new NetworkStatisticsRowMapper();
  private static final RowMapper PING_STATS_ROW_MAPPER = new PingStatisticsRowMapper();
  private static final RowMapper USER_FOLDER_STATS_ROW_MAPPER = new UserFolderStatisticsRowMapper();
  private static final RowMapper USER_FOLDER_EXT_STATS_ROW_MAPPER = new UserFolderExtensionStatisticsRowMapper();
  private static final RowMapper USER_FOLDER_SUB_STATS_ROW_MAPPER = new UserFolderSubfolderStatisticsRowMapper();
  private static final RowMapper GPU_STATS_ROW_MAPPER = new GpuStatisticsRowMapper();
  private static final Transformer IP_ADDRESS_STRING_TRANSFORMER = new InetAddressStringTransformer();
  private static final String LATEST_SELECT_VALUE_TOKEN = "%SV%";
  private static final String TREND_SEPARATOR = ",";
  private static final Monitor APP_INSTANCE_MONITOR = new Monitor();
  private static final Set<Integer> APP_INSTANCE_NODE_SET = Collections.synchronizedSet(new HashSet<Integer>());

  private String vdiFitRatingProfileName;
  private String vdiFitServerRatingProfileName;
  private String vdiUxRatingProfileName;
  private VdiProfileUtil vdiProfileUtil;
  private UrlDetailsDao urlDetailsDao;
  private String auditSchemaName;
  private String summaryReportTableName;
  private String summaryReportPartitionStatsTableName;
  private String summaryReportDiskStatsTableName;
  private String summaryReportProcessStatsTableName;
  private String summaryReportLoginStatsTableName;
  private String summaryReportDatastoreStatsTableName;
  private String summaryReportNetworkStatsTableName;
  private String summaryReportPingStatsTableName;
  private String summaryReportUserFolderStatsTableName;
  private String summaryReportUserFolderExtensionStatsTableName;
  private String summaryReportUserFolderSubFolderStatsTableName;
  private String summaryReportGpuStatsTableName;
  private String summaryReportDisplayProtocolStatsTableName;
  private NodeDao<Node> nodeDao;
  private UserDao userDao;
  private NetworkDao networkDao;
  private DatastoreDao datastoreDao;
  private int rollupPeriodMin;
  private PlatformTransactionManager transactionManager;
  private ExecutorService executorService;
  private GatewayDao<Gateway> gatewayDao;
  private ReportUtil reportUtil;
  private DesktopApplicationDao desktopApplicationDao;
  private byte[] datastoreStatsLock = new byte[0];
  private boolean rollupDatastoreStats;
  private String vmwareThinAppNameFormat;
  private LicenseDao licenseDao;
  private LogRecordDao logRecordDao;
  private DataObjectFactory dataObjectFactory;
  private PortalDao portalDao;
  private ApplicationServiceDao applicationServiceDao;
  private RollupRuleDao rollupRuleDao;

  private ScriptEngineManager scriptFactory;
  private int scriptEngineResetCount;
  private Map<RollupRuleLanguage, ScriptEngine> scriptEngineMap = new HashMap<RollupRuleLanguage, ScriptEngine>();
  private Map<RollupRuleLanguage, Map<String, CompiledScript>> compiledScriptMap = new HashMap<RollupRuleLanguage, Map<String, CompiledScript>>();
  private Map<RollupRuleLanguage, AtomicInteger> scriptEngineUseCount = new HashMap<RollupRuleLanguage, AtomicInteger>();

  /**
   * Each DAO instance gets its own ScriptEngineManager, so script engines are not shared between
   * instances.
   */
  public JdbcSummaryReportDaoImpl() {
    this.scriptFactory = new ScriptEngineManager();
  }

  /**
   * Matches the name returned by getColumnName exactly and case-sensitively. Columns are numbered
   * from 1 as in JDBC. The metadata is scanned on every call, once per value per row.
   */
  public static boolean hasColumn(ResultSet rs, String columnName) throws SQLException {
    ResultSetMetaData rsmd = rs.getMetaData();
    int columns = rsmd.getColumnCount();
    for (int x = 1; x <= columns; x++) {
      if (columnName.equals(rsmd.getColumnName(x))) {
        return true;
      }
    }
    return false;
  }

  /**
   * A missing column and an SQL NULL both give null.
   */
  public static Object getObjectIfExists(ResultSet rs, String columnName) throws SQLException {
    return hasColumn(rs, columnName) ? rs.getObject(columnName) : null;
  }

  /**
   * A missing or NULL column gives Integer 0, so callers should read the value through Number
   * methods rather than cast it to a concrete type. A non-numeric column throws
   * ClassCastException.
   */
  private static Number getNumberOrZero(ResultSet rs, String name) throws SQLException {
    Number num = (Number) getObjectIfExists(rs, name);
    return (num != null ? num : Integer.valueOf(0));
  }

  public UrlDetailsDao getUrlDetailsDao() {
    return urlDetailsDao;
  }

  public void setUrlDetailsDao(UrlDetailsDao urlDetailsDao) {
    this.urlDetailsDao = urlDetailsDao;
  }

  public VdiProfileUtil getVdiProfileUtil() {
    return vdiProfileUtil;
  }

  public void setVdiProfileUtil(VdiProfileUtil vdiProfileUtil) {
    this.vdiProfileUtil = vdiProfileUtil;
  }

  public String getVdiFitRatingProfileName() {
    return vdiFitRatingProfileName;
  }

  public void setVdiFitRatingProfileName(String vdiFitRatingProfileName) {
    this.vdiFitRatingProfileName = vdiFitRatingProfileName;
  }

  public String getVdiFitServerRatingProfileName() {
    return vdiFitServerRatingProfileName;
  }

  public void setVdiFitServerRatingProfileName(String vdiFitServerRatingProfileName) {
    this.vdiFitServerRatingProfileName = vdiFitServerRatingProfileName;
  }

  public String getVdiUxRatingProfileName() {
    return vdiUxRatingProfileName;
  }

  public void setVdiUxRatingProfileName(String vdiUxRatingProfileName) {
    this.vdiUxRatingProfileName = vdiUxRatingProfileName;
  }

  @Override
  @Transactional
  public SummaryReport add(SummaryReport report, Collection<DesktopApplication> desktopApplications,
      Collection<DesktopApplicationInstance> desktopApplicationInstances,
      Collection<ApplicationService> applicationServices,
      InetAddress currentNodeAddress) throws DataAccessException {
    // Every call throws, so nothing is written. The exception is a RuntimeException, so the
    // surrounding transaction rolls back.
    throw new InvalidDataAccessApiUsageException("No longer used");
  }

  private void adjustAbstractByteTotalAveragePeakStatisticsByteUnits(
      AbstractByteTotalAveragePeakStatistics stats) {
    // Null statistics are allowed and left untouched.
    if (stats != null) {
      stats.setAverageUsed(toKb(stats.getAverageUsed(), stats.getUnit()));
      stats.setPeakUsed(toKb(stats.getPeakUsed(), stats.getUnit()));
      stats.setTotalAllocated(toKb(stats.getTotalAllocated(), stats.getUnit()));
    }
  }

  /**
   * Values are converted in place and the unit fields are not updated. Running this twice on the
   * same report converts again.
   */
  private void adjustByteUnits(SummaryReport report) {
    adjustAbstractByteTotalAveragePeakStatisticsByteUnits(report.getMemoryStatistics());
    adjustAbstractByteTotalAveragePeakStatisticsByteUnits(report.getSwapStatistics());
    if (report.getApplicationStatistics() != null) {
      for (ApplicationStatistics appStats : report.getApplicationStatistics()) {
        appStats.setAverageMemory(toKb(appStats.getAverageMemory(), appStats.getMemoryUnit()));
        appStats.setPeakMemory(toKb(appStats.getPeakMemory(), appStats.getMemoryUnit()));
        appStats.setMinMemory(toKb(appStats.getMinMemory(), appStats.getMemoryUnit()));
        appStats.setAverageIo(toKb(appStats.getAverageIo(), appStats.getIoUnit()));
        appStats.setPeakIo(toKb(appStats.getPeakIo(), appStats.getIoUnit()));
        appStats.setMinIo(toKb(appStats.getMinIo(), appStats.getIoUnit()));
      }
    }
    adjustByteUnitsDiskStatistics(report.getDiskStatistics());
    adjustByteUnitsDiskStatistics(report.getPhysicalDiskStatistics());
  }

  /**
   * Partitions with a null total size are skipped entirely, so their other values keep their
   * original units. Peak and total are truncated to whole numbers by longValue().
   */
  private void adjustByteUnitsDiskStatistics(Collection<DiskStatistics> diskStatsCol) {
    if (diskStatsCol != null) {
      for (DiskStatistics diskStats : diskStatsCol) {
        if (diskStats.getPartitionStatistics() != null) {
          for (PartitionStatistics partStats : diskStats.getPartitionStatistics()) {
            if (partStats != null && partStats.getTotalSizeAllocated() != null) {
              partStats.setAverageSizeUsed(toKb(getDoubleValueOrZero(partStats.getAverageSizeUsed()),
                  diskStats.getStorageUnit()).doubleValue());
              partStats.setPeakSizeUsed(toKb(getDoubleValueOrZero(partStats.getPeakSizeUsed()), diskStats.getStorageUnit()).longValue());
              partStats.setTotalSizeAllocated(toKb(partStats.getTotalSizeAllocated(), diskStats.getStorageUnit()).longValue());
              partStats.setReadIoAverage(toKb(getDoubleValueOrZero(partStats.getReadIoAverage()), diskStats.getIoUnit()));
              partStats.setReadIoPeak(toKb(getDoubleValueOrZero(partStats.getReadIoPeak()), diskStats.getIoUnit()));
              partStats.setWriteIoAverage(toKb(getDoubleValueOrZero(partStats.getWriteIoAverage()), diskStats.getIoUnit()));
              partStats.setWriteIoPeak(toKb(getDoubleValueOrZero(partStats.getWriteIoPeak()), diskStats.getIoUnit()));
            }
          }
        }
      }
    }
  }

  // Resamples the trend values to newSize points: stretches shorter series,
  // averages buckets of longer ones, and fills with 9 when there are none.
  private float[] adjustTrendValues(Double[] trendValues, int newSize) {
    float[] newTrendValues = new float[newSize];
    if (trendValues == null) {
      for (int i = 0; i < newSize; i++) {
        newTrendValues[i] = 9f;
      }
    } else if (trendValues.length == newSize) {
      for (int i = 0; i < newSize; i++) {
        // Elements are unboxed from Double, so a null element throws NullPointerException.
        newTrendValues[i] = new Double(trendValues[i]).floatValue();
      }
    } else if (trendValues.length < newSize) {
      // Stretch case: each source point is repeated about sizeDiff times. For example, 4 values
      // into 8 points gives sizeDiff 2.0, so i = 5 reads trendValues[2].
      float sizeDiff = (float) newSize / trendValues.length;
      for (int i = 0; i < newSize; i++) {
        newTrendValues[i] = new Double(trendValues[(int) Math.floor(i / sizeDiff)]).floatValue();
      }
    } else {
      // Shrink case: consecutive source points are summed into buckets and each bucket is divided
      // by its own count. For example, 5 values into 2 points gives sizeDiff 2.5, so indices run
      // 0,0,0,1,1 and the buckets average 3 and 2 values.
      float sizeDiff = (float) trendValues.length / newSize;
      int lastIndex = 0, reduceCount = 0;
      for (int i = 0; i < trendValues.length; i++) {
        int index = (int) Math.floor(i / sizeDiff);
        // The index never decreases, so a change of index means the previous bucket is complete
        // and can be turned from a sum into an average.
        if (index != lastIndex) {
          newTrendValues[lastIndex] /= reduceCount;
          lastIndex = index;
          reduceCount = 0;
        }
        newTrendValues[index] += trendValues[i];
        reduceCount++;
      }
      // The loop never closes the last bucket. Its index is always newSize - 1, because (length -
      // 1) / sizeDiff is just below newSize.
      newTrendValues[newTrendValues.length - 1] /= reduceCount;
    }
    return newTrendValues;
  }

  /**
   * Appends a date condition that starts with " AND ", so the caller must already have opened a
   * WHERE clause. values and types grow together, one TIMESTAMP per placeholder. Both dates null
   * appends nothing.
   */
  private void appendDateCriteriaCommon(StringBuffer strbf, Date startDate, Date endDate,
      boolean matchEntireDay, Collection values, Collection<Integer> types) {
    if ((startDate != null || endDate != null)) {
      strbf.append(" AND ");
      if (startDate != null && endDate != null) {
        // With both dates, start_date must fall within the day of startDate and end_date within
        // the day of endDate. The bounds come from DateUtil.getStartEndDayForDate.
        if (matchEntireDay) {
          strbf.append("(start_date between ? and ?) and (end_date between ? and ?)");
          Date[] startEndDate = DateUtil.getStartEndDayForDate(startDate);
          values.add(startEndDate[0]);
          values.add(startEndDate[1]);
          startEndDate = DateUtil.getStartEndDayForDate(endDate);
          values.add(startEndDate[0]);
          values.add(startEndDate[1]);
          types.add(Types.TIMESTAMP);
          types.add(Types.TIMESTAMP);
          types.add(Types.TIMESTAMP);
          types.add(Types.TIMESTAMP);
        } else {
          // Without day matching, the whole record must lie inside [startDate, endDate].
          strbf.append("start_date >= ? and end_date <= ?");
          values.add(startDate);
          values.add(endDate);
          types.add(Types.TIMESTAMP);
          types.add(Types.TIMESTAMP);
        }
      } else if (startDate != null) {
        if (matchEntireDay) {
          strbf.append("start_date between ? and ?");
          Date[] startEndDate = DateUtil.getStartEndDayForDate(startDate);
          values.add(startEndDate[0]);
          values.add(startEndDate[1]);
          types.add(Types.TIMESTAMP);
          types.add(Types.TIMESTAMP);
        } else {
          strbf.append("start_date >= ?");
          values.add(startDate);
          types.add(Types.TIMESTAMP);
        }
      } else {
        if (matchEntireDay) {
          strbf.append("end_date between ? and ?");
          Date[] startEndDate = DateUtil.getStartEndDayForDate(endDate);
          values.add(startEndDate[0]);
          values.add(startEndDate[1]);
          types.add(Types.TIMESTAMP);
          types.add(Types.TIMESTAMP);
        } else {
          strbf.append("end_date <= ?");
          values.add(endDate);
          types.add(Types.TIMESTAMP);
        }
      }
    }
  }

  private void appendQueryArguments(StringBuffer strbf, PolicyNode machines,
      DomainMember users, DesktopApplication deskApp, boolean onlyWhenUserLoggedIn, Date startDate,
      Date endDate, Collection<Object> objs, Collection<Integer> objTypes, boolean useRollup) {
    // " WHERE " is written only when at least one filter is present. With no filters, strbf, objs
    // and objTypes are left untouched.
    if (machines != null || users != null || startDate != null || endDate != null || deskApp != null
        || onlyWhenUserLoggedIn) {
      strbf.append(" WHERE ");
      if (machines != null) {
        if (machines instanceof Node || machines instanceof NodeGroup) {
          strbf.append("node_id ");
          if (machines instanceof Node) {
            strbf.append("= ?");
          } else if (machines instanceof NodeGroup) {
            strbf
                .append("in (select nodeid from tnt_config.nodegroup_node where nodegroupid = ?)");
          }
        } else {
          // Any other PolicyNode type is rejected before a parameter is added, so objs and
          // objTypes stay aligned.
          throw new IllegalArgumentException("Machines must be node or nodegroup");
        }
        objs.add(machines.getId());
        objTypes.add(Types.INTEGER);
      }
      if (deskApp != null) {
        // A non-empty objs is the only sign that an earlier condition was appended. objs must
        // therefore be empty on entry, or an " AND " lands right after " WHERE ".
        if (objs.size() > 0) {
          strbf.append(" AND ");
        }
        // The date filter is repeated inside this subquery. Parameters are added in the same order
        // as their placeholders appear, and binding depends on that order.
        strbf.append("(node_id, start_date, end_date) in (select node_id, start_date, end_date from " + fixRollupTable(getAuditSchemaName()
            + "." + getSummaryReportProcessStatsTableName(), useRollup) + " where desk_app_id = ?");
        objs.add(deskApp.getId());
        objTypes.add(Types.INTEGER);
        if (startDate != null || endDate != null) {
          strbf.append(" AND ");
          appendTimeSqlValues(strbf, objs, objTypes, startDate, endDate);
        }
        strbf.append(")");
      }
      if (users != null || onlyWhenUserLoggedIn) {
        if (objs.size() > 0) {
          strbf.append(" AND ");
        }
        if (users != null) {
          strbf.append("(node_id, start_date, end_date) in (select node_id, start_date, end_date from " + fixRollupTable(getAuditSchemaName()
              + "." + getSummaryReportLoginStatsTableName(), useRollup) + " where user_id");
          if (users instanceof User) {
            strbf.append(" = ?");
          } else if (users instanceof Group) {
            strbf.append(" in (select uid from tnt_config.identitygroup_identity where groupid = ?)");
          }
          objs.add(users.getId());
          objTypes.add(Types.INTEGER);

          if (startDate != null || endDate != null) {
            if (users != null) {
              strbf.append(" AND ");
            } else {
              strbf.append(" WHERE ");
            }
            appendTimeSqlValues(strbf, objs, objTypes, startDate, endDate);
          }
          strbf.append(")");
        } else {
          // This condition binds no parameter, so objs can still be empty here. That is why the
          // date clause below also checks onlyWhenUserLoggedIn before adding " AND ".
          strbf.append("(login_ids is not null and cardinality(login_ids) > 0)");
        }
      }
      // The outer date filter is applied in addition to any subquery filters. With deskApp and
      // users both set, the same dates are bound three times.
      if (startDate != null || endDate != null) {
        if (objs.size() > 0 || onlyWhenUserLoggedIn) {
          strbf.append(" AND ");
        }
        appendTimeSqlValues(strbf, objs, objTypes, startDate, endDate);
      }
    }
  }

}
