/*
 * Reads and maintains per-node summary reports and their per-report statistics tables through
 * Spring's JdbcTemplate, and also keeps per-node application install rows and datastore statistic
 * buckets. Read paths build a parameterised SQL filter and map each report row with
 * SummaryReportRowMapper. They then run one query per statistics table, keyed by node id, start
 * date and end date, and share id-to-object caches so each user, application and node is fetched
 * once per call. Passing useRollup sends every table name through fixRollupTable, so the same code
 * reads the rollup tables instead. Script rollup rules are compiled and cached per language and
 * column, and application instance updates take a static monitor shared by all instances of this
 * class.
 */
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
import com.bellator.common.sql.SqlUtils;
import com.bellator.common.util.StringUtil;
import com.bellator.common.util.TimeInterval;
import com.bellator.identity.common.data.Datastore;
import com.bellator.identity.common.data.DesktopApplicationType;
import com.bellator.identity.common.data.GpuInformation;
import com.bellator.identity.common.data.Network;
import com.bellator.identity.common.data.PolicyNodeType;
import com.bellator.identity.common.data.VirtualDisk;
import com.bellator.identity.common.data.stats.ContextSwitchStatistics;
import com.bellator.identity.common.data.stats.CpuStatistics;
import com.bellator.identity.common.data.stats.DatastoreStatistics;
import com.bellator.identity.common.data.stats.DiskType;
import com.bellator.identity.common.data.stats.DisplayProtocolStatistics;
import com.bellator.identity.common.data.stats.DisplayProtocolType;
import com.bellator.identity.common.data.stats.DisplayProtocolValueStatistics;
import com.bellator.identity.common.data.stats.GpuStatistics;
import com.bellator.identity.common.data.stats.LoginStatistics;
import com.bellator.identity.common.data.stats.MemoryStatistics;
import com.bellator.identity.common.data.stats.NetworkStatistics;
import com.bellator.identity.common.data.stats.PageFaultStatistics;
import com.bellator.identity.common.data.stats.QueueStatistics;
import com.bellator.identity.common.data.stats.Statistic;
import com.bellator.identity.common.data.stats.SwapStatistics;
import com.bellator.identity.common.data.stats.Trend;
import com.bellator.identity.common.reporting.QueryResult;
import com.bellator.identity.imanager.backend.dao.data.RollupRule;
import com.bellator.identity.imanager.backend.dao.data.RollupRuleDataCriteria;
import com.bellator.identity.imanager.backend.dao.data.RollupRuleResult;
import com.bellator.identity.imanager.backend.dao.event.TableDroppedEvent;
import com.google.common.collect.Sets;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import java.sql.Array;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;
import javax.script.Bindings;
import javax.script.Compilable;
import javax.script.ScriptException;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.bushe.swing.event.EventBus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Every schema and table name comes from a setter and is concatenated straight into SQL text, so
 * the names must be set before any query runs; an unset name would appear as the text null in the
 * statement.
 */
public class JdbcSummaryReportDaoImpl extends AbstractJdbcDaoImpl implements
    SummaryReportDao {

  /**
   * Maps one ping statistics row. An address that InetAddress cannot parse or resolve is logged
   * and left unset, so one bad row does not fail the whole query.
   */
  private static class PingStatisticsRowMapper extends AbstractLoggingRowMapper {
    public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
      PingStatistics pingStat = new PingStatistics();
      try {
        // getByName returns a literal IP address without a lookup but resolves a host name through
        // DNS, so rows holding names can make mapping slow.
        pingStat.setAddress(InetAddress.getByName(rs.getString("address")));
      } catch (UnknownHostException e) {
        getLog().error("Failed to map ping stat host", e);
      }
      pingStat.setAverageUsed(rs.getDouble("avg"));
      pingStat.setMinUsed(rs.getDouble("min"));
      pingStat.setPeakUsed(rs.getDouble("peak"));
      pingStat.setPacketsSent(rs.getShort("packets_sent"));
      pingStat.setPacketsLost(rs.getShort("packets_lost"));
      // The normalized series comes from trend_ary, or from the legacy comma-separated trend
      // column when the array is absent. The raw series from trend_ary_raw is then attached to
      // that same Trend object.
      pingStat.setTrends(getNormalizedTrendValue(rs, "trend"));
      setRawTrendValue(rs, "trend", pingStat.getTrends());
      pingStat.setInputValue(rs.getString("name"));
      return pingStat;
    }
  }

  /**
   * Size is tagged as kilobytes without any conversion, so the size column is read as already
   * holding KB.
   */
  private static class UserFolderExtensionStatisticsRowMapper extends AbstractLoggingRowMapper {
    public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
      UserFolderExtensionStatistics userFoldExtStats = new UserFolderExtensionStatistics();
      userFoldExtStats.setExtension(rs.getString("name"));
      userFoldExtStats.setCount(rs.getInt("count"));
      userFoldExtStats.setSize(rs.getLong("size"));
      userFoldExtStats.setSizeUnit(StatisticUnit.KILOBYTES);
      return userFoldExtStats;
    }
  }

  /**
   * Reuses the subfolder mapping and adds the configuration name from cfgname, which only the
   * top-level folder rows are read for.
   */
  private static class UserFolderStatisticsRowMapper extends UserFolderSubfolderStatisticsRowMapper {
    private UserFolderStatisticsRowMapper() {
      super();
    }

    @Override
    public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
      // The cast holds because the parent mapper builds a UserFolderStatistics on every call.
      UserFolderStatistics userFoldStats = (UserFolderStatistics) super.mapRow(rs,
          rowNum);
      userFoldStats.setConfigName(rs.getString("cfgname"));
      return userFoldStats;
    }
  }

  /**
   * Maps a folder or subfolder row to name, file count and size. Size is labelled kilobytes as
   * read, with no conversion.
   */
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

  /**
   * Turns an InetAddress into its textual IP form for commons-collections transforms, and passes
   * null through unchanged.
   */
  private static class InetAddressStringTransformer implements Transformer {
    @Override
    public Object transform(Object input) {
      return (input != null ? ((InetAddress) input).getHostAddress() : null);
    }
  }

  private static final String HSTORE_KEY_VALUE_SEPARATOR = "=>";
  private static final String HSTORE_NULL = "NULL";
  /**
   * Partition and disk tables share one mapper class: false reads the virtual partition layout and
   * true the physical disk layout. These mappers hold no per-call state, so single static
   * instances are shared by all threads.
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
  /**
   * Static, so the per-node exclusion in updateApplicationInstances covers every instance of this
   * DAO loaded by the same class loader, not just one bean.
   */
  private static final Monitor APP_INSTANCE_MONITOR = new Monitor();
  /**
   * Holds the node ids currently inside updateApplicationInstances. The monitor guard reads it,
   * and it is changed only while the monitor is held.
   */
  private static final Set<Integer> APP_INSTANCE_NODE_SET = Collections.synchronizedSet(new HashSet<Integer>());

  /**
   * These profile names are passed to VdiProfileUtil by recalculateVdiRatings, which uses the
   * server fit profile for SERVER nodes and the plain fit profile for every other node type.
   */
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
  /**
   * Gives the bucket width in minutes for datastore statistics. getDatastoreSummaryDate takes the
   * minute modulo this value, so zero makes it throw ArithmeticException.
   */
  private int rollupPeriodMin;
  private PlatformTransactionManager transactionManager;
  private ExecutorService executorService;
  private GatewayDao<Gateway> gatewayDao;
  private ReportUtil reportUtil;
  private DesktopApplicationDao desktopApplicationDao;
  private byte[] datastoreStatsLock = new byte[0];
  /**
   * When true, each partition row bound by the batch setter also adds its I/O into the datastore
   * buckets it was given.
   */
  private boolean rollupDatastoreStats;
  /**
   * A MessageFormat pattern applied to ThinApp application names, with {0} standing for the
   * original name; null leaves names unchanged.
   */
  private String vmwareThinAppNameFormat;
  private LicenseDao licenseDao;
  private LogRecordDao logRecordDao;
  private DataObjectFactory dataObjectFactory;
  private PortalDao portalDao;
  private ApplicationServiceDao applicationServiceDao;
  private RollupRuleDao rollupRuleDao;

  private ScriptEngineManager scriptFactory;
  /**
   * Number of calls a cached script engine serves before it is discarded and rebuilt. Zero or less
   * keeps cached engines without limit and stops use counting.
   */
  private int scriptEngineResetCount;
  /**
   * scriptEngineMap and scriptEngineUseCount are touched only inside the synchronized
   * getScriptEngine. compiledScriptMap is also locked on itself, because executeScript reads and
   * writes it outside that method.
   */
  private Map<RollupRuleLanguage, ScriptEngine> scriptEngineMap = new HashMap<RollupRuleLanguage, ScriptEngine>();
  private Map<RollupRuleLanguage, Map<String, CompiledScript>> compiledScriptMap = new HashMap<RollupRuleLanguage, Map<String, CompiledScript>>();
  private Map<RollupRuleLanguage, AtomicInteger> scriptEngineUseCount = new HashMap<RollupRuleLanguage, AtomicInteger>();

  /**
   * One ScriptEngineManager is created per DAO. It discovers engines through the constructing
   * thread's context class loader.
   */
  public JdbcSummaryReportDaoImpl() {
    this.scriptFactory = new ScriptEngineManager();
  }

  /**
   * Walks the result-set metadata on every call and compares names case-sensitively with equals,
   * so the name must match the case the driver reports. Mappers repeat this scan for each optional
   * column of each row.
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
   * Returns null both for a column that is absent and for a SQL NULL, so callers cannot tell the
   * two apart.
   */
  public static Object getObjectIfExists(ResultSet rs, String columnName) throws SQLException {
    return hasColumn(rs, columnName) ? rs.getObject(columnName) : null;
  }

  /**
   * Missing columns and NULL values both become Integer 0. A column whose value is not a Number
   * throws ClassCastException on the cast.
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

  /**
   * Kept to satisfy the interface. Every call throws InvalidDataAccessApiUsageException, whatever
   * the arguments.
   */
  @Override
  @Transactional
  public SummaryReport add(SummaryReport report, Collection<DesktopApplication> desktopApplications,
      Collection<DesktopApplicationInstance> desktopApplicationInstances,
      Collection<ApplicationService> applicationServices,
      InetAddress currentNodeAddress) throws DataAccessException {
    throw new InvalidDataAccessApiUsageException("No longer used");
  }

  /**
   * Rewrites average, peak and total to kilobytes in place, using the statistic's own unit. A null
   * statistic is skipped.
   */
  private void adjustAbstractByteTotalAveragePeakStatisticsByteUnits(
      AbstractByteTotalAveragePeakStatistics stats) {
    if (stats != null) {
      stats.setAverageUsed(toKb(stats.getAverageUsed(), stats.getUnit()));
      stats.setPeakUsed(toKb(stats.getPeakUsed(), stats.getUnit()));
      stats.setTotalAllocated(toKb(stats.getTotalAllocated(), stats.getUnit()));
    }
  }

  /**
   * Normalises every byte-valued field of a report to kilobytes in place: memory, swap, each
   * application's memory and I/O, and both virtual and physical disk partitions. The unit fields
   * are not changed here, so converting the same report a second time would scale the values
   * again.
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
   * Only partitions with a non-null total allocation are converted. Size fields use the disk's
   * storage unit and I/O fields its I/O unit, and null values become 0 first. Peak size and total
   * allocation are truncated to whole kilobytes by longValue. Example: with a MEGABYTES storage
   * unit, an average of 1.5 becomes 1536.0.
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
    // calculateTrendWeight divides by 9, so filling with 9 gives every bucket a weight of 1.0.
    if (trendValues == null) {
      for (int i = 0; i < newSize; i++) {
        newTrendValues[i] = 9f;
      }
    } else if (trendValues.length == newSize) {
      for (int i = 0; i < newSize; i++) {
        newTrendValues[i] = new Double(trendValues[i]).floatValue();
      }
    } else if (trendValues.length < newSize) {
      // Example: 4 values into 8 slots gives sizeDiff 2.0, so slot i copies value floor(i / 2) and
      // each input appears twice.
      float sizeDiff = (float) newSize / trendValues.length;
      for (int i = 0; i < newSize; i++) {
        newTrendValues[i] = new Double(trendValues[(int) Math.floor(i / sizeDiff)]).floatValue();
      }
    } else {
      // Example: 6 values into 3 slots gives sizeDiff 2.0. Inputs 0–1 sum into slot 0, inputs 2–3
      // into slot 1 and inputs 4–5 into slot 2, and each slot is divided by its count once the
      // index moves on.
      float sizeDiff = (float) trendValues.length / newSize;
      int lastIndex = 0, reduceCount = 0;
      for (int i = 0; i < trendValues.length; i++) {
        // With a non-integer ratio the buckets differ in size. For 7 values into 3 slots, sizeDiff
        // is about 2.33, giving buckets of 3, 2 and 2 inputs.
        int index = (int) Math.floor(i / sizeDiff);
        if (index != lastIndex) {
          // Closes the previous bucket by turning its running sum into a mean, then starts
          // counting for the new one.
          newTrendValues[lastIndex] /= reduceCount;
          lastIndex = index;
          reduceCount = 0;
        }
        newTrendValues[index] += trendValues[i];
        reduceCount++;
      }
      // The last bucket never sees an index change inside the loop, so it is averaged here.
      newTrendValues[newTrendValues.length - 1] /= reduceCount;
    }
    return newTrendValues;
  }

  /**
   * When either date is given, this appends a clause that begins with ' AND ', so the caller must
   * already have written a condition after WHERE. Values and types are appended in placeholder
   * order and must stay parallel. With matchEntireDay, each date is widened to the bounds of its
   * whole day returned by DateUtil.getStartEndDayForDate.
   */
  private void appendDateCriteriaCommon(StringBuffer strbf, Date startDate, Date endDate,
      boolean matchEntireDay, Collection values, Collection<Integer> types) {
    if ((startDate != null || endDate != null)) {
      strbf.append(" AND ");
      if (startDate != null && endDate != null) {
        if (matchEntireDay) {
          // Example: a start at 14:00 on one day and an end at 09:00 two days later match reports
          // that start any time on the first day and end any time on the third day.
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
          // Without matchEntireDay, a report must lie wholly inside the range: it starts at or
          // after startDate and ends at or before endDate.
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

  /**
   * Builds the WHERE clause shared by getLatest and getLatestCount. objs.size() tells whether a
   * condition has already been written and so whether to join with AND. The login_ids test binds
   * no parameter, so onlyWhenUserLoggedIn is checked separately before the final time clause.
   */
  private void appendQueryArguments(StringBuffer strbf, PolicyNode machines,
      DomainMember users, DesktopApplication deskApp, boolean onlyWhenUserLoggedIn, Date startDate,
      Date endDate, Collection<Object> objs, Collection<Integer> objTypes, boolean useRollup) {
    if (machines != null || users != null || startDate != null || endDate != null || deskApp != null
        || onlyWhenUserLoggedIn) {
      // Example: a Node with id 5 and both dates gives ' WHERE node_id = ? AND end_date between ?
      // and ?', with values [5, start, end] and types [INTEGER, TIMESTAMP, TIMESTAMP].
      strbf.append(" WHERE ");
      if (machines != null) {
        // Only a Node, matched by id, and a NodeGroup, matched through a membership subquery, are
        // accepted. Any other PolicyNode type throws IllegalArgumentException before a parameter
        // is added.
        if (machines instanceof Node || machines instanceof NodeGroup) {
          strbf.append("node_id ");
          if (machines instanceof Node) {
            strbf.append("= ?");
          } else if (machines instanceof NodeGroup) {
            strbf
                .append("in (select nodeid from tnt_config.nodegroup_node where nodegroupid = ?)");
          }
        } else {
          throw new IllegalArgumentException("Machines must be node or nodegroup");
        }
        objs.add(machines.getId());
        objTypes.add(Types.INTEGER);
      }
      if (deskApp != null) {
        if (objs.size() > 0) {
          strbf.append(" AND ");
        }
        // Keeps only reports whose node, start and end key has a process-stats row for this
        // application. The subquery carries its own time filter on the joined table when dates are
        // given.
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
          // Users are matched through the login stats table on the same node and period key:
          // directly for a User, or through group membership for a Group.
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
          // With no specific user, a logged-in report is one whose row holds a non-empty login_ids
          // array.
          strbf.append("(login_ids is not null and cardinality(login_ids) > 0)");
        }
      }
      // The outer time filter is still needed, because the subqueries limit only the rows of the
      // joined tables, not the report rows themselves.
      if (startDate != null || endDate != null) {
        if (objs.size() > 0 || onlyWhenUserLoggedIn) {
          strbf.append(" AND ");
        }
        appendTimeSqlValues(strbf, objs, objTypes, startDate, endDate);
      }
    }
  }


	/**
	 * Counts rows in tnt_audit.summaryreports directly, not through the configured schema and
	 * table names. Returns true only for a count of exactly one, so zero or several matching rows
	 * both give false.
	 */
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

		exists = (reportCount == 1 ? true : false);

		return exists;
	}

	/**
	 * Filters on end_date only. Both bounds give an inclusive between, and a single bound gives a
	 * strict comparison. With neither date nothing is written, which is why callers check for a
	 * date before appending AND.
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

	/**
	 * Chooses how a rule is evaluated from its language; the table name plays no part in the
	 * choice.
	 */
	private RollupRuleResult applyRollupRule(RollupRule rule, final String tableName, final SummaryReport report) {
		if (getLog().isDebugEnabled()) {
			getLog().debug("Applying rule: " + rule);
		}

		RollupRuleResult result = null;

		switch (rule.getLanguage()) {
		// GROOVY has no body and falls through, so Groovy and JavaScript rules both take the
		// script path. A language not listed leaves the result null.
		case GROOVY:

		case JAVASCRIPT:
			result = applyScriptRollupRule(rule, report);
			break;
		case SQL:
			throw new UnsupportedOperationException("SQL rollup rules not currently implemented");
		}

		return result;
	}

	/**
	 * Loads every rule registered for the table under the ALL_DATA and NEW_DATA_ONLY criteria and
	 * applies them to this report.
	 */
	private void applyRollupRules(final String tableName, final SummaryReport report) {
		if (getLog().isDebugEnabled()) {
			getLog().debug("Applying rollup rules against table: " + tableName);
		}

		applyRollupRules(tableName, report, getRollupRuleDao().getRulesForTableName(tableName, Arrays.asList(RollupRuleDataCriteria.ALL_DATA, RollupRuleDataCriteria.NEW_DATA_ONLY)));
	}

	/**
	 * Evaluates each rule once, then writes all results in a single UPDATE of the report's row
	 * through saveRollupRuleResults.
	 */
	private void applyRollupRules(final String tableName, final SummaryReport report, final Collection<RollupRule> rules) {
		if (getLog().isTraceEnabled()) {
			getLog().trace("Applying " + rules.size() + " rule(s)");
		}

		final Map<RollupRule, RollupRuleResult> ruleResultMap = new HashMap<RollupRule, RollupRuleResult>(rules.size());

		for (RollupRule rule : rules) {
			ruleResultMap.put(rule, applyRollupRule(rule, tableName, report));
		}

		saveRollupRuleResults(tableName, report, ruleResultMap);
	}

	/**
	 * The main expression supplies the stored value. When the rule records a count, the count
	 * expression runs separately against the same report and must return a Number, or the cast
	 * throws ClassCastException.
	 */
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

		if (rule.isRecordCount()) {
			result.setCount((Number) executeScript(rule, report, true));
		}

		return result;
	}

	/**
	 * Returns the share of the report's data window that falls inside the hour starting at the
	 * bucket date. updateDatastoreStatistics uses it to scale how much of a partition's I/O this
	 * bucket receives.
	 */
	private float calculateDatastoreStatisticsCoveragePercent(final DatastoreStatistics dStats, final Date start, final Date end) {
		float percent = 1f;

		if (getLog().isDebugEnabled()) {
			getLog().debug(
					"Query start: " + dStats.getDate() + ", query end: " + new Date(dStats.getDate().getTime() + ((60 * 60 * 1000) - 1)) + ", data start: " + start + ", data end: " + end
							+ ", determining coverage percent");
		}

		// The query window runs from the bucket start to one millisecond before the next hour, so
		// neighbouring hourly buckets share no instant.
		final TimeInterval queryTi = new TimeInterval(dStats.getDate(), new Date(dStats.getDate().getTime() + ((60 * 60 * 1000) - 1)));
		final TimeInterval dataTi = new TimeInterval(start, end);

		// Example: a two-hour data window that fully covers the bucket hour gives about 3,600,000
		// / 7,200,000 = 0.5. A 20-minute window inside the hour keeps 1.0.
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

	/**
	 * Resamples the normalized trend to one value per datastore bucket and divides by 9. A trend
	 * value of 4.5 therefore gives weight 0.5, and a missing trend gives 1.0 for every bucket.
	 */
	private float[] calculateTrendWeight(final Trend trend, final int numDatastoreSamples) {
		final float[] weights = new float[numDatastoreSamples];
		final float[] adjTrendValues = adjustTrendValues(trend != null ? trend.getNormalized().toArray(new Double[] {}) : null, numDatastoreSamples);

		for (int i = 0; i < numDatastoreSamples; i++) {
			weights[i] = (new Double(adjTrendValues[i] / 9f)).floatValue();
		}

		return weights;
	}

	/**
	 * Builds the pending insert for an instance, keyed by the node_application column names that
	 * the insert batch reads back. exists is FALSE so updateApplicationInstances routes it to
	 * inserts. process_paths here holds the application's process names, not the instance's own
	 * paths.
	 */
	private Map<String, Object> createApplicationInstanceValues(final Node node, final DesktopApplicationInstance deskAppInstance) {
		final Map<String, Object> createValues = new HashMap<String, Object>();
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

	/**
	 * Inserts one node_application row directly, with last_seen set to the current time. Returns
	 * the application id, not a generated key. Process names are sent as a SQL text array, or NULL
	 * when absent.
	 */
	private Integer createApplicationInstance(final Node node, final DesktopApplicationInstance deskAppInstance) {
		if (getLog().isTraceEnabled()) {
			getLog().trace(
					"Creating app instance " + deskAppInstance.getDesktopApplication().getName() + ", version: " + deskAppInstance.getDesktopApplication().getAppVersion() + " for node "
							+ node.getName());
		}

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

		return (Integer) deskAppInstance.getDesktopApplication().getId();
	}

	/**
	 * Creates an empty bucket for one datastore and date; its totals start unset and are read as
	 * zero by the accumulation code.
	 */
	private DatastoreStatistics createDatastoreStatistics(final Datastore ds, final Date date) {
		final DatastoreStatistics dStat = new DatastoreStatistics();
		dStat.setDatastore(ds);
		dStat.setDate(date);

		return dStat;
	}

	/**
	 * Removes only the main report row for the node and period; the per-statistic tables are not
	 * touched by this statement.
	 */
	@Override
	@Transactional
	public void delete(final SummaryReport report) throws DataAccessException {
		getJdbcTemplate().update("delete from " + getAuditSchemaName() + "." + getSummaryReportTableName() + " where node_id = ? and start_date = ? and end_date = ?",
				new Object[] { report.getNode().getId(), report.getStartDate(), report.getEndDate() }, new int[] { Types.INTEGER, Types.TIMESTAMP, Types.TIMESTAMP });
	}

	/**
	 * Clears the datastore reference from partition and disk statistics before deleting the
	 * datastore's bucket rows. The returned count covers only the deleted bucket rows, not the
	 * rows updated before.
	 */
	@Override
	@Transactional
	public int deleteForDatastore(final Datastore ds) throws DataAccessException {
		getJdbcTemplate().update("update " + getAuditSchemaName() + ".summaryreport_partition_stats set vdisk_datastoreid = null where vdisk_datastoreid = ?", new Object[] { ds.getId() },
				new int[] { Types.INTEGER });
		getJdbcTemplate().update("update " + getAuditSchemaName() + ".summaryreport_disk_stats set vdisk_datastoreid = null where vdisk_datastoreid = ?", new Object[] { ds.getId() },
				new int[] { Types.INTEGER });

		int retval = getJdbcTemplate().update("delete from " + getAuditSchemaName() + "." + getSummaryReportDatastoreStatsTableName() + " where datastore_id = ?", new Object[] { ds.getId() },
				new int[] { Types.INTEGER });

		return retval;
	}

	/**
	 * Deletes every row whose end_date falls on the given day, across a fixed list of tnt_audit
	 * tables, and returns the sum of deleted rows. The day bounds use the default time zone of
	 * Calendar.getInstance().
	 */
	@Override
	@Transactional
	public int deleteForDay(final Date date) throws DataAccessException {
		if (date == null) {
			throw new InvalidDataAccessApiUsageException("Date is required");
		}

		final Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		final Date startDate = cal.getTime();

		// The same calendar now becomes the last millisecond of that day, which is read below as
		// the inclusive upper bound.
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 59);
		cal.set(Calendar.SECOND, 59);
		cal.set(Calendar.MILLISECOND, 999);

		int reportDeleteCount = 0;
		for (final String table : new String[] { "summaryreports", "summaryreport_process_stats", "summaryreport_login_stats", "summaryreport_partition_stats", "summaryreport_disk_stats",
				"summaryreport_ping_stats", "summaryreport_nic_stats", "summaryreport_gpu_stats", "summaryreport_display_proto_stats", "summaryreport_browser_stats",
				"summaryreport_browser_tab_stats", "summaryreport_browser_extension_stats", "summaryreport_browser_process_stats", "summaryreport_login_event_stats",
				"summaryreport_login_session_stats", "summaryreport_traceroute_stats", "summaryreport_folder_stats", "summaryreport_folder_ext_stats" }) {
			reportDeleteCount += getJdbcTemplate().update("delete from tnt_audit." + table + " where end_date between ? and ?", new Object[] { startDate, cal.getTime() }, new int[] { Types.TIMESTAMP, Types.TIMESTAMP });
		}

		return reportDeleteCount;
	}

	/**
	 * Queues the delete on the executor and returns 0 at once, so the result never reflects
	 * deleted rows. The delete runs on another thread, outside the caller's transaction, and
	 * clears only the main report table.
	 */
	@Override
	@Transactional
	public int deleteForNode(final Node node) throws DataAccessException {
		if (node == null) {
			throw new InvalidDataAccessApiUsageException("Node is required");
		}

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

	/**
	 * Runs the single-table delete for each name given; each name must be a table in the audit
	 * schema.
	 */
	private void deleteStatsForNode(final Node node, final Collection<String> partitionNames) {
		for (final String partition : partitionNames) {
			deleteStatsForNode(node, partition);
		}
	}

	/**
	 * The table name is concatenated into the SQL, while the node id is bound as a parameter.
	 */
	private void deleteStatsForNode(final Node node, final String tableName) {
		getJdbcTemplate().update("delete from " + getAuditSchemaName() + "." + tableName + " where node_id = ?", new Object[] { node.getId() }, new int[] { Types.INTEGER });
	}

	/**
	 * True only when exactly one node_application row pairs this application with this node.
	 */
	private boolean doesAppInstanceDetailExistForNode(final Integer appId, final Integer nodeId) {
		return (getJdbcTemplate().queryForInt("select count(*) from tnt_config.node_application where desktop_app_id = ? and node_id = ?", new Object[] {appId, nodeId}) == 1 ? true : false);
	}

	/**
	 * Drops the table if present, then publishes TableDroppedEvent on the EventBus whether or not
	 * a table existed, so listeners hear of every call.
	 */
	private int dropTable(final String tableName) throws DataAccessException {
		int res = getJdbcTemplate().update("drop table if exists " + tableName);
		EventBus.publish(new TableDroppedEvent(this, tableName));
		return res;
	}

	/**
	 * Compiled scripts are cached per language under 'table_column', with '_count' appended for
	 * count expressions. Each rule column therefore holds at most two cached scripts per engine.
	 */
	private Object executeScript(final RollupRule rule, final SummaryReport report, final boolean isCount) {
		final String mapKey = rule.getTableName() + "_" + rule.getColumnName() + (isCount ? "_count" : "");

		CompiledScript script = null;
		synchronized (compiledScriptMap) {
			// Read under the map's lock. A language with no entry, such as one whose engine is not
			// cached, yields no compiled script here.
			script = compiledScriptMap.containsKey(rule.getLanguage()) ? compiledScriptMap.get(rule.getLanguage()).get(mapKey) : null;
		}

		// Fetching the engine also advances its use count. Once the reset limit is reached, this
		// can discard the engine and every compiled script of that language.
		final ScriptEngine engine = getScriptEngine(rule.getLanguage());

		Object value = null;
		try {
			if (script == null) {
				if (getLog().isTraceEnabled()) {
					getLog().trace("Got script engine: " + engine);
				}

				// Only engines that implement Compilable get their expression compiled and cached.
				// Other engines evaluate the source text on every call.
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

			final Bindings bindings = engine.createBindings();
			bindings.put("summaryReport", report);

			if (script != null) {
				// Evaluation is serialised on the compiled script, because several threads can
				// hold the same cached instance.
				synchronized(script) {
					value = script.eval(bindings);
				}
			} else {
				value = engine.eval(isCount ? rule.getCountExpression() : rule.getRuleExpression(), bindings);
			}
		} catch (ScriptException e) {
			// Script failures become a DataAccessResourceFailureException, so one bad rule aborts
			// the whole rollup that called it.
			throw new DataAccessResourceFailureException("Failed to evaluate rollup script", e);
		}
		return value;
	}

	/**
	 * Returns the display name for an application statistic. When only the application id is set,
	 * it first fills in the DesktopApplication from appIdMap or the DAO, and caches any
	 * application it loads.
	 */
	private String formatAppName(final ApplicationStatistics appStat, Map<Integer, DesktopApplication> appIdMap) {
		String name = appStat.getName();

		if ((appStat.getDesktopApplicationId() != null) && (appStat.getDesktopApplication() == null)) {
			if (getLog().isTraceEnabled()) {
				getLog().trace("App ID in stat but no object, popoulating");
			}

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

		// For ThinApp applications with a configured pattern, the name is substituted as {0}. For
		// example, the pattern '{0} (ThinApp)' turns 'editor' into 'editor (ThinApp)'.
		if ((appStat.getDesktopApplication() != null) && (appStat.getDesktopApplication().getType() == DesktopApplicationType.VMWARE_THINAPP) && (getVmwareThinAppNameFormat() != null)) {
			name = MessageFormat.format(getVmwareThinAppNameFormat(), appStat.getName());
		}

		return name;
	}

	/**
	 * Truncates each normalized trend value to an int and packs the values into a SQL smallint
	 * (int2) array, so 3.7 is stored as 3. A null trend or a null normalized list gives a null
	 * array.
	 */
	private Array generateNormalizedTrendArray(final String label, final Trend trend, final Double minValue, final Double maxValue) {
		Array sqlArray = null;

		final List<Double> trendValues = trend != null ? trend.getNormalized() : null;
		if (trendValues != null) {
			final int[] intTrends = new int[trendValues.size()];
			for (int i = 0; i < trendValues.size(); i++) {
				intTrends[i] = trendValues.get(i).intValue();
			}

			sqlArray = SqlUtils.convertArrayToSqlArray(intTrends, Types.SMALLINT, "int2");
		}

		return sqlArray;
	}

	/**
	 * Copies the raw trend values unchanged into a float4 array, keeping null elements as SQL
	 * NULLs; a null trend or raw list gives a null array.
	 */
	private Array generateRawTrendArray(final String label, final Trend trend, final Double minValue, final Double maxValue) {
		Array sqlArray = null;

		final List<Double> trendValues = trend != null ? trend.getRaw() : null;
		if (trendValues != null) {
			final Double[] doubleValues = new Double[trendValues.size()];

			Double value = null;

			for (int i = 0; i < trendValues.size(); i++) {
				value = trendValues.get(i);
				doubleValues[i] = (value != null ? value.doubleValue() : null);
			}

			sqlArray = SqlUtils.convertArrayToSqlArray(doubleValues, Types.REAL, "float4");
		}

		return sqlArray;
	}

	/**
	 * Wraps the int2 array from generateNormalizedTrendArray, which may be null, as an array-typed
	 * JdbcParameter.
	 */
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

	/**
	 * Returns the seconds of the report period during which the process was seen. The start is the
	 * later of process start and report start; the end is the process end only when it lies
	 * strictly inside the report, otherwise the report end. Example: a report 10:00–11:00 with a
	 * process 10:15–10:45 gives 1800, and a process ending at 11:30 gives 2700.
	 */
	private int getApplicationStatReportCoverageSeconds(final ApplicationStatistics appStats, final SummaryReport report) {
		return (int) ((appStats.getEndTime() != null && appStats.getEndTime().compareTo(report.getEndDate()) < 0 && appStats.getEndTime().compareTo(report.getStartDate()) > 0 ? appStats.getEndTime()
				: report.getEndDate()).getTime() - (appStats.getStartTime() != null && appStats.getStartTime().compareTo(report.getStartDate()) > 0 ? appStats.getStartTime() : report.getStartDate())
				.getTime()) / 1000;
	}

	/**
	 * Loads process statistics for each report, heaviest first by user plus system CPU total. The
	 * three maps are shared across all reports, so each user, application and service is fetched
	 * from its DAO once per call.
	 */
	private void getAppStats(final Map<Integer, User> idUserMap, final Collection<SummaryReport> reports, final boolean shallow, final boolean useRollup) {
		if (reports != null) {
			final Map<Integer, DesktopApplication> idDeskAppMap = new HashMap<Integer, DesktopApplication>();
			final Map<Integer, ApplicationService> idAppServiceMap = new HashMap<Integer, ApplicationService>();

			for (SummaryReport report : reports) {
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

	/**
	 * Delegates with shallow set to false, so each row's datastore is resolved.
	 */
	@Override
	public Collection<DatastoreStatistics> getDatastoreStatistcs(final Datastore ds, final Date from, final Date to) throws DataAccessException {
		return getDatastoreStatistcs(ds, from, to, false);
	}
	
	/**
	 * Both dates are required and must not be reversed. They are floored to their buckets with
	 * getDatastoreSummaryDate and matched inclusively. A null datastore returns buckets for all
	 * datastores, largest used size first.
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
		StringBuffer query = new StringBuffer("select * from " + getAuditSchemaName() + "." + this.getSummaryReportDatastoreStatsTableName() + " WHERE ");
		Collection<Object> sqlParams = new ArrayList(2);
		Collection<Integer> sqlTypes = new ArrayList(2);
		if(ds != null) {
			query.append("datastore_id = ? AND ");
			sqlParams.add(ds.getId());
			sqlTypes.add(java.sql.Types.INTEGER);
		}
		query.append("date between ? and ?");
		sqlParams.add(getDatastoreSummaryDate(from));
		sqlTypes.add(java.sql.Types.TIMESTAMP);
		sqlParams.add(getDatastoreSummaryDate(to));
		sqlTypes.add(java.sql.Types.TIMESTAMP);
		query.append(" order by datastore_used desc");
		Map<Integer, Datastore> idDatastoreMap = new HashMap();
		// The mapper resolves each datastore id once through idDatastoreMap, unless shallow is
		// set.
		return this.getJdbcTemplate().query(query.toString(), sqlParams.toArray(), (int[])intCollectionToArray(sqlTypes, true), new DatastoreStatisticsRowMapper(idDatastoreMap, shallow));
	}
	
	/**
	 * Returns the stored buckets for the datastore in date order. When none exist, it builds empty
	 * buckets covering the period so updateDatastoreStatistics has somewhere to add its values.
	 */
	private List<DatastoreStatistics> getDatastoreStatisticsForPeriod(Datastore ds, Date startDate, Date endDate) {
		if(getLog().isDebugEnabled()) {
			getLog().debug("Getting datastore stats for datastore  " + ds.getName() + " between " + startDate + " and " + endDate);
		}
		Date dsStart = getDatastoreSummaryDate(startDate);
		Date dsEnd = getDatastoreSummaryDate(endDate);
		List<DatastoreStatistics> datastoreStats = this.getJdbcTemplate().query(
				"select * from " + getAuditSchemaName() + "." + this.getSummaryReportDatastoreStatsTableName() + " where datastore_id = ? and date between ? and ? order by date asc", 
				new Object[]{ds.getId(), dsStart, dsEnd},
				new int[]{java.sql.Types.INTEGER, java.sql.Types.TIMESTAMP, java.sql.Types.TIMESTAMP},
				new DatastoreStatisticsRowMapper(ds));
		if(datastoreStats == null || datastoreStats.size() == 0) {
			if(getLog().isDebugEnabled()) {
				getLog().debug("No stats found.  Initializing new hour stats");
			};
			datastoreStats = new ArrayList();
			// Example: a start of 10:07, an end of 10:52 and a 15-minute period step from the
			// floored 10:00 while the bucket is at or before the unfloored end, giving 10:00,
			// 10:15, 10:30 and 10:45.
			for (Date queryDate = dsStart; queryDate.compareTo(endDate) <=0 ; queryDate = new Date(queryDate.getTime() + (getRollupPeriodMin() * 60 * 1000))) {
				datastoreStats.add(createDatastoreStatistics(ds, queryDate));
			}
			if(getLog().isDebugEnabled()) {
				getLog().debug("Initialized stats: " + datastoreStats);
			};
		} else {
			if(getLog().isDebugEnabled()) {
				getLog().debug("Read stats: " + datastoreStats);
			}
		}
		return datastoreStats;
	}

	@Override
	public Date getDatastoreSummaryDate(Date date) {
		Calendar cal = DateUtil.getCalendar(date);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		int min = cal.get(Calendar.MINUTE);
		cal.set(Calendar.MINUTE, min - (min % getRollupPeriodMin()));
		return cal.getTime();
	}

	/**
	 * Copies the Timestamp into a plain Date, dropping nanoseconds, and keeps SQL NULL as null.
	 */
	private Date getDate(ResultSet rs, String columnName) throws SQLException {
		Timestamp ts = rs.getTimestamp(columnName);
		return ts != null ? new Date(ts.getTime()) : null;
	}

	public DesktopApplicationDao getDesktopApplicationDao() {
		return desktopApplicationDao;
	}

	public void setDesktopApplicationDao(
			DesktopApplicationDao desktopApplicationDao) {
		this.desktopApplicationDao = desktopApplicationDao;
	}
	
	/**
	 * Groups partition rows into one DiskStatistics per disk index, creating each disk the first
	 * time its index appears. The type comes from the transient values the partition mapper
	 * stored: NETWORK when is_network is true, otherwise local_type parsed case-insensitively,
	 * with LOCAL when it is empty or not a known constant.
	 */
	private void assocDiskStats(SummaryReport report, Collection<PartitionStatistics> partStats, Map<Integer, DiskStatistics> idDiskStatMap) {
		for(PartitionStatistics partStat : partStats) {
			DiskStatistics diskStat = idDiskStatMap.get(partStat.getVirtualDisk().getIndex());
			if(diskStat == null) {
				diskStat = new DiskStatistics();
				diskStat.setId(partStat.getVirtualDisk().getIndex());
				diskStat.setPartitionStatistics(new ArrayList(partStats.size()));
				// The partition mapper stores is_network for every row, which this unboxing
				// depends on.
				DiskType type = ((Boolean) partStat.getVirtualDisk().getTransientValues().get("is_network")).booleanValue() ? DiskType.NETWORK : null;
				if(type == null) {
					String localType = (String) partStat.getVirtualDisk().getTransientValues().get("local_type");
					if(StringUtils.isNotEmpty(localType)) {
						try {
							type = DiskType.valueOf(localType.toUpperCase());
						} catch(IllegalArgumentException iae) {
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
			// The VirtualDisk built by the mapper carries only an index. It is replaced here by
			// the node's own disk, which is null when the node has no matching disk.
			partStat.setVirtualDisk(getVirtualDisk(report.getNode(), idDiskStatMap.size(), partStat.getVirtualDisk().getIndex(), diskStat.getType()));
			diskStat.getPartitionStatistics().add(partStat);
		}
	}

	/**
	 * For each report, reads virtual partition rows first and physical disk rows second, reusing
	 * one map that is cleared before each pass. Physical statistics are set only when at least one
	 * physical row exists. Both passes sort by combined read and write peak.
	 */
	private void getDiskStats(Collection<SummaryReport> reports, boolean useRollup) {
		if(reports != null) {
			Map<Integer, DiskStatistics> idDiskStatMap = new HashMap();
			for(SummaryReport report : reports) {
				idDiskStatMap.clear();
				assocDiskStats(report, getStatsCommon(this.getSummaryReportPartitionStatsTableName(), PART_STATS_ROW_MAPPER, report, "(write_peak + read_peak)", "desc", useRollup), idDiskStatMap);
				report.setDiskStatistics(idDiskStatMap.values()); // assign a group of disks for virtual disks
				idDiskStatMap.clear();
				assocDiskStats(report, getStatsCommon(this.getSummaryReportDiskStatsTableName(), DISK_STATS_ROW_MAPPER, report, "(write_peak + read_peak)", "desc", useRollup), idDiskStatMap);
				if(idDiskStatMap.size() > 0) {
					report.setPhysicalDiskStatistics(idDiskStatMap.values()); // assign a group of disks for physical disks
				}
			}
		}
	}
	
	/**
	 * Display protocol rows come back in table order, because a null order field drops the ORDER
	 * BY clause together with its direction.
	 */
	private void getDisplayProtocolStats(Map<Integer, User> idUserMap, Collection<SummaryReport> reports, boolean useRollup) {
		if(reports != null) {
			for(SummaryReport report : reports) {
				report.setDisplayProtocolStatistics(getStatsCommon(this.getSummaryReportDisplayProtocolStatsTableName(), new DisplayProtocolStatisticsRowMapper(idUserMap), report, null, "desc", useRollup));
			}
		}
	}

	/**
	 * Reads a null number as 0 so that accumulation and binding never unbox null.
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
	
	/**
	 * Delegates with useRollup false, so the base audit tables are read.
	 */
	@Override
	public Collection<SummaryReport> getForNode(Node node, Date startDate, Date endDate, boolean matchEntireDay, boolean getAllStatistics, boolean shallow) throws DataAccessException {
		return getForNode(node, startDate, endDate, matchEntireDay, getAllStatistics, shallow, false);
	}

	/**
	 * Loads every report for a node, optionally limited by date, with no ORDER BY. When
	 * getAllStatistics is set, every statistics collection is filled in, and one user cache is
	 * shared across the app, login and display protocol mappers.
	 */
	public Collection<SummaryReport> getForNode(Node node, Date startDate, Date endDate, boolean matchEntireDay, boolean getAllStatistics, boolean shallow, boolean useRollup) throws DataAccessException {
		if(node == null) {
			throw new InvalidDataAccessApiUsageException("Node is required");
		}
		Collection<SummaryReport> reports = new ArrayList();
		StringBuffer strbf = new StringBuffer("select * from " + fixRollupTable(getAuditSchemaName() + "." + this.getSummaryReportTableName(), useRollup) + " WHERE ");
		Collection<Object> objs = new ArrayList(3);
		Collection<Integer> objTypes = new ArrayList(2);
		strbf.append("node_id = ?");
		objs.add(node.getId());
		objTypes.add(java.sql.Types.INTEGER);
		appendDateCriteriaCommon(strbf, startDate, endDate, matchEntireDay, objs, objTypes);
		Map<Integer, Node> idNodeMap = new HashMap();
		reports = this.getJdbcTemplate().query(strbf.toString(), objs.toArray(), (int[]) intCollectionToArray(objTypes, true), new SummaryReportRowMapper(idNodeMap));
		if(getAllStatistics) {
			Map<Integer, User> idUserMap = new HashMap();
			getAppStats(idUserMap, reports, shallow, useRollup);
			getDiskStats(reports, useRollup);
			getLoginStats(idUserMap, reports, shallow, useRollup);
			getNetStats(reports, useRollup);
			getPingStats(reports, useRollup);
			getUserFolderStats(reports, useRollup);
			getGpuStats(reports, useRollup);
			getDisplayProtocolStats(idUserMap, reports, useRollup);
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
	 * Finds the GPU whose hardware id equals hwId, ignoring case, and returns its database id. A
	 * null list or no match throws IllegalStateException.
	 */
	private int getGpuHardwareId(Collection<GpuInformation> gpuInfo, String hwId) {
		GpuInformation matchGpu = null;
		if(getLog().isDebugEnabled()) {
			getLog().debug("Checking GPUs " + gpuInfo + " for hardware ID " + hwId);
		}
		if(gpuInfo != null) {
			for(GpuInformation gpu : gpuInfo) {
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

	/**
	 * Loads GPU statistics for each report in table order, since no order field is given.
	 */
	private void getGpuStats(Collection<SummaryReport> reports, boolean useRollup) {
		if(reports != null) {
			for(SummaryReport report : reports) {
				report.setGpuStatistics(getStatsCommon(this.getSummaryReportGpuStatsTableName(), GPU_STATS_ROW_MAPPER, report, null, "desc", useRollup));
			}
		}
	}
	
	/**
	 * Applies the transformer to each statistic and collects the distinct non-null ids, so
	 * duplicates collapse and order is lost. A null or empty collection returns null, while a
	 * collection whose ids are all null returns an empty array.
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
			return intSet.toArray(new Integer[]{});
		}
		return ((loginIds == null) || (loginIds.length <= 0)) ? null : loginIds;
	}

	/**
	 * Delegates with useRollup false, so the base audit tables are read.
	 */
	@Override
	public QueryResult<Collection<SummaryReport>> getLatest(PolicyNode machines, DomainMember users,
			DesktopApplication deskApp, boolean onlyWhenUserLoggedIn, Date startDate,
			Date endDate, int limit,
			int offset, boolean getAllStatistics, boolean wantTotalCount, boolean shallow)
			throws DataAccessException {
		return getLatest(machines, users, deskApp, onlyWhenUserLoggedIn, startDate,
			endDate, limit,
			offset, getAllStatistics, wantTotalCount, shallow, false);
	}

	/**
	 * Pages reports with the newest end_date first. Limit must be positive and offset
	 * non-negative. When wantTotalCount is set, the count query runs before offset and limit are
	 * appended, so it counts every match; otherwise totalCount stays -1.
	 */
	@Override
	public QueryResult<Collection<SummaryReport>> getLatest(PolicyNode machines, DomainMember users,
			DesktopApplication deskApp, boolean onlyWhenUserLoggedIn, Date startDate,
			Date endDate, int limit,
			int offset, boolean getAllStatistics, boolean wantTotalCount, boolean shallow, boolean useRollup)
			throws DataAccessException {
		if(getLog().isTraceEnabled()) {
			getLog().trace("Getting latest, machine {}, user {}, app {}, only-when-logged-in {}, start date {}, end {}, limit {}, offset {}, all {}, want-count {}, shallow {}, rollup {}", 
				new Object[]{machines, users, deskApp, onlyWhenUserLoggedIn, startDate, endDate, limit, offset, getAllStatistics, wantTotalCount, shallow, useRollup});
		}
		if(limit <= 0) { throw new InvalidDataAccessApiUsageException("limit must be > 0"); }
		if(offset < 0) { throw new InvalidDataAccessApiUsageException("offset must be >= 0"); }
    	Collection<SummaryReport> reports = new ArrayList();
    	Collection<Object> objs = new ArrayList(2);
    	Collection<Integer> objTypes = new ArrayList(2);
    	// %SV% is replaced by count(*) for the total count and by * for the rows
    	StringBuffer strbf = new StringBuffer("select %SV% from " + fixRollupTable((getAuditSchemaName() + "." + this.getSummaryReportTableName()), useRollup));
    	// Fast path for one node's latest report: when the node knows the start and end of the
    	// last report it saw, the row is fetched by its exact key instead of a filtered, ordered
    	// scan. It applies only to limit 1 at offset 0 on the base tables, with no user,
    	// application or login filter.
    	if(limit == 1 && offset == 0 && users == null && deskApp == null && onlyWhenUserLoggedIn == false && 
    			machines instanceof Node && ((Node)machines).getLastReportSeenStartDate() != null &&
    			((Node)machines).getLastReportSeenEndDate() != null && useRollup == false) {
    		strbf.append(" where node_id = ? and start_date = ? and end_date = ?");
    		objs.add(machines.getId());
    		objTypes.add(java.sql.Types.INTEGER);
    		objs.add(((Node)machines).getLastReportSeenStartDate());
    		objTypes.add(java.sql.Types.TIMESTAMP);
    		objs.add(((Node)machines).getLastReportSeenEndDate());
    		objTypes.add(java.sql.Types.TIMESTAMP);
    	} else {
    		appendQueryArguments(strbf, machines, users, deskApp, onlyWhenUserLoggedIn, startDate, endDate, objs, objTypes, useRollup);
    	}
    	
    	int totalCount = -1;
    	if(wantTotalCount) {
    		if(getLog().isTraceEnabled()) {
    			getLog().trace("Getting count with query " + strbf);
    		}
    		// replaceAll treats the token as a regular expression; % and the letters S and V have
    		// no special meaning there, so the text is replaced literally.
    		totalCount = this.getJdbcTemplate().queryForInt(strbf.toString().replaceAll("%SV%", "count(*)"), objs.toArray(), (int[])intCollectionToArray(objTypes, true));
    		if(getLog().isTraceEnabled()) {
    			getLog().trace("Total count: " + totalCount);
    		}
    	}

    	Map<Integer, Node> idNodeMap = new HashMap();
    	// Offset and limit are bound last, so their parameters follow every filter placeholder in
    	// order.
    	strbf.append(" order by end_date desc offset ? limit ?");
    	objs.add(offset);
    	objs.add(limit);
    	objTypes.add(java.sql.Types.INTEGER);
    	objTypes.add(java.sql.Types.INTEGER);
    	if(getLog().isTraceEnabled()) {
    		getLog().trace("Getting latest via query: {}", strbf);
    	}
    	reports = this.getJdbcTemplate().query(strbf.toString().replaceAll("%SV%", "*"), objs.toArray(), (int[]) intCollectionToArray(objTypes, true), new SummaryReportRowMapper(idNodeMap));
    	// SummaryReportRowMapper returns null for reports whose node was deleted. Those entries
    	// are dropped here, so a page can hold fewer than limit reports.
    	for(Iterator<SummaryReport> it = reports.iterator(); it.hasNext(); ) {
    		if(it.next() == null) {
    			it.remove();
    		}
    	}
    	if(getAllStatistics) {
			Map<Integer, User> idUserMap = new HashMap();
    		getAppStats(idUserMap, reports, shallow, useRollup);
    		getDiskStats(reports, useRollup);
    		getLoginStats(idUserMap, reports, shallow, useRollup);
    		getNetStats(reports, useRollup);
    		getPingStats(reports, useRollup);
    		getUserFolderStats(reports, useRollup);
    		getGpuStats(reports, useRollup);
    	}
    	QueryResult<Collection<SummaryReport>> result = new QueryResult<Collection<SummaryReport>>();
    	result.setTotalCount(totalCount);
    	result.setResult(reports);
    	return result;
	}

	/**
	 * Counts matches using the same WHERE builder as getLatest's general path, always against the
	 * base table rather than the rollup table.
	 */
	@Override
	public int getLatestCount(PolicyNode machines, DomainMember users,
			DesktopApplication deskApp, boolean onlyWhenUserLoggedIn,
			Date startDate, Date endDate) throws DataAccessException {
    	Collection<SummaryReport> reports = new ArrayList();
    	Collection<Object> objs = new ArrayList(2);
    	Collection<Integer> objTypes = new ArrayList(2);
    	StringBuffer strbf = new StringBuffer("select %SV% from " + getAuditSchemaName() + "." + this.getSummaryReportTableName());
    	appendQueryArguments(strbf, machines, users, deskApp, onlyWhenUserLoggedIn, startDate, endDate, objs, objTypes, false);
		if(getLog().isTraceEnabled()) {
			getLog().trace("Getting count with query " + strbf);
		}
		return this.getJdbcTemplate().queryForInt(strbf.toString().replaceAll("%SV%", "count(*)"), objs.toArray(), (int[])intCollectionToArray(objTypes, true));
	}

	public LicenseDao getLicenseDao() {
		return licenseDao;
	}

	public void setLicenseDao(LicenseDao licenseDao) {
		this.licenseDao = licenseDao;
	}

	/**
	 * Returns the seconds of the report period covered by a login, clamped the same way as
	 * application coverage. Example: a report 10:00–11:00 with login at 09:30 and logout at 10:20
	 * gives 1200.
	 */
	private int getLoginStatReportCoverageSeconds(LoginStatistics loginStats, SummaryReport report) {
		return (int) (
				((loginStats.getLogoutTime() != null && loginStats.getLogoutTime().compareTo(report.getEndDate()) < 0 && loginStats.getLogoutTime().compareTo(report.getStartDate()) > 0) ? loginStats.getLogoutTime() : report.getEndDate()).getTime() -
				((loginStats.getLoginTime() != null && loginStats.getLoginTime().compareTo(report.getStartDate()) > 0) ? loginStats.getLoginTime() : report.getStartDate()).getTime()
				) / 1000;
	}

	/**
	 * Loads login rows with the newest login_time first. The user cache is shared with the other
	 * mappers of the same call.
	 */
	private void getLoginStats(Map<Integer, User> idUserMap, Collection<SummaryReport> reports, boolean shallow, boolean useRollup) {
		if(reports != null) {
			for(SummaryReport report : reports) {
				report.setLoginStatistics(getStatsCommon(this.getSummaryReportLoginStatsTableName(), 
						new LoginStatisticsRowMapper(idUserMap, shallow), report, "login_time", "desc", useRollup));
			}
		}
	}
	
	public LogRecordDao getLogRecordDao() {
		return logRecordDao;
	}

	public void setLogRecordDao(LogRecordDao logRecordDao) {
		this.logRecordDao = logRecordDao;
	}

	public NetworkDao getNetworkDao() {
		return networkDao;
	}

	/**
	 * Names the columns explicitly so that addresses arrive as one comma-joined string through
	 * array_to_string, which NetworkStatisticsRowMapper splits back into InetAddress objects. Rows
	 * are sorted by combined send and receive peak.
	 */
	private void getNetStats(Collection<SummaryReport> reports, boolean useRollup) {
		if(reports != null) {
			for(SummaryReport report : reports) {
				report.setNetworkStatistics(getStatsCommon(this.getSummaryReportNetworkStatsTableName(), 
						"node_id,start_date,end_date,name,speed,bw_percent,send_total,send_avg,send_rate,send_peak,send_min,send_trend,send_trend_ary,send_trend_ary_raw,receive_total,receive_avg,receive_rate,receive_peak,receive_min,receive_trend,receive_trend_ary,receive_trend_ary_raw,array_to_string(addresses, ',') as addresses",
						NET_STATS_ROW_MAPPER, report, "(send_peak + receive_peak)", "desc", useRollup));
			}
		}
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
	 * Returns one node per matching login row, so a node appears again for each of its logins in
	 * range, and each row costs a NodeDao lookup. A user is required; the date filter can start
	 * with AND because 'user_id = ?' is written first.
	 */
	@Override
	@Transactional
	public Collection<Node> getNodesWithReportsForUser(final User user, Date startDate, Date endDate, 
			boolean matchEntireDay) throws DataAccessException {
		if (user == null) {
			throw new InvalidDataAccessApiUsageException("User is required");
		}
		StringBuffer strbf = new StringBuffer("select node_id from " +
				getAuditSchemaName() + "." + getSummaryReportLoginStatsTableName() +
				" WHERE ");
		Collection<Object> objs = new ArrayList<Object>(3);
		Collection<Integer> objTypes = new ArrayList<Integer>(1);
		strbf.append("user_id = ?");
		objs.add(user.getId());
		objTypes.add(Types.INTEGER);
		appendDateCriteriaCommon(strbf, startDate, endDate, matchEntireDay, objs, objTypes);
		return getJdbcTemplate().query(strbf.toString(), objs.toArray(), 
				(int[])intCollectionToArray(objTypes, true), new RowMapper() {
			public Object mapRow(ResultSet arg0, int arg1) throws SQLException {
				return getNodeDao().getById(arg0.getInt(1));
			}
		});
	}
	
	/**
	 * Loads ping statistics for each report, highest average first.
	 */
	private void getPingStats(Collection<SummaryReport> reports, boolean useRollup) {
		if (reports != null) {
			for (SummaryReport report : reports) {
				report.setPingStatistics(getStatsCommon(getSummaryReportPingStatsTableName(), 
						PING_STATS_ROW_MAPPER, report, "avg", "desc", useRollup));
			}
		}
	}

	public RollupRuleDao getRollupRuleDao() {
		return rollupRuleDao;
	}

	public void setRollupRuleDao(RollupRuleDao rollupRuleDao) {
		this.rollupRuleDao = rollupRuleDao;
	}
	
	/**
	 * Keys an application by a hash of its name and version rather than its id, so that
	 * applications without an id yet can be matched against the supplied list. A null application
	 * gets the builder's initial hash.
	 */
	private Integer getDesktopAppMapKey(DesktopApplication app) {
		HashCodeBuilder hcb = new HashCodeBuilder();
		if (app != null) {
			if (getLog().isTraceEnabled()) {
				getLog().trace("Getting map key for app: {}", app);
			}
			hcb.append(app.getName());
			hcb.append(app.getAppVersion());
			
			if (getLog().isTraceEnabled()) {
				getLog().trace("Map key is {}", hcb.toHashCode());
			}
		}
		return hcb.toHashCode();
	}
	/**
	 * Synchronized, so only one thread at a time reads or replaces the cached engines and use
	 * counts. Engines are looked up by the lowercased language name, such as 'groovy' or
	 * 'javascript'. They are cached only when their factory reports THREADING as MULTITHREADED;
	 * other engines are created fresh on every call.
	 */
	private synchronized ScriptEngine getScriptEngine(RollupRuleLanguage language) {
		if (getLog().isDebugEnabled()) {
			getLog().debug("Getting script engine for type: " + language);
		}
		ScriptEngine engine = scriptEngineMap.get(language);
		if (engine != null && getScriptEngineResetCount() > 0) {
			AtomicInteger useCount = scriptEngineUseCount.get(language);
			// Example with a reset count of 3: creation sets the count to 1, the next two calls
			// raise it to 2 and 3, and the fourth call finds 3 and replaces the engine. Each
			// engine therefore serves three calls.
			if (useCount.get() >= getScriptEngineResetCount()) {
				if (getLog().isDebugEnabled()) {
					getLog().debug("Cached engine usage count at " + useCount.get() +
							" for language " + language + ", removing cached engine");
				}
				engine = null;
				scriptEngineMap.remove(language);
				scriptEngineUseCount.remove(language);
				// Compiled scripts belong to the discarded engine, so they are dropped together
				// with it.
				synchronized (compiledScriptMap) {
					compiledScriptMap.remove(language);
				}
			}
		}
		
		if (engine == null) {
			engine = scriptFactory.getEngineByName(language.toString().toLowerCase());
			// An unknown language name makes getEngineByName return null, and this line then
			// throws NullPointerException.
			Object isMultiThread = engine.getFactory().getParameter("THREADING");
			if (isMultiThread instanceof String && isMultiThread.equals("MULTITHREADED")) {
				//cache only if the engine supports multithreaded use
				scriptEngineMap.put(language, engine);
				scriptEngineUseCount.put(language, new AtomicInteger(1));
				synchronized (compiledScriptMap) {
					compiledScriptMap.put(language, new HashMap<String, CompiledScript>());
				}
			}
		} else {
			if (getScriptEngineResetCount() > 0) {
				//increment the count only if script engine resetting is in use
				scriptEngineUseCount.get(language).incrementAndGet();
			}
		}
		
		return engine;
	}
	
	public PortalDao getPortalDao() {
		return portalDao;
	}

	public void setPortalDao(PortalDao portalDao) {
		this.portalDao = portalDao;
	}
	
	public ReportUtil getReportUtil() {
		return reportUtil;
	}

	public void setReportUtil(ReportUtil reportUtil) {
		this.reportUtil = reportUtil;
	}
	
	public int getRollupPeriodMin() {
		return rollupPeriodMin;
	}

	public void setRollupPeriodMin(int rollupPeriodMin) {
		this.rollupPeriodMin = rollupPeriodMin;
	}
	
	/**
	 * Selects every column; see the overload below for how the query is built.
	 */
	private Collection getStatsCommon(String tableName, RowMapper rowMapper, SummaryReport report, 
			String orderByField, String orderByDirection, boolean useRollup) {
		return getStatsCommon(tableName, "*", rowMapper, report, orderByField, orderByDirection, useRollup);
	}
	
	/**
	 * Loads one statistics table's rows for a report by its node, start and end key, optionally
	 * sorted. The field list and the order expressions are spliced into the SQL text, and the
	 * direction is added only when an order field is given.
	 */
	private Collection getStatsCommon(String tableName, String fieldList, RowMapper rowMapper, SummaryReport report, 
			String orderByField, String orderByDirection, boolean useRollup) {
		final String query = "select " + fieldList + " from " + 
				fixRollupTable(getAuditSchemaName() + "." + tableName, useRollup) + 
				" where node_id = ? and start_date = ? and end_date = ?" +
				(orderByField != null ? " ORDER BY " + orderByField + 
						(orderByDirection != null ? " " + orderByDirection : "") : "");
		
		if (getLog().isTraceEnabled()) {
			getLog().trace("Getting stats, table {}, fields {}, order by {}, order dir {}, rollup {}, query {}", 
					tableName, fieldList, orderByField, orderByDirection, useRollup, query);
		}
		
		return (Collection) getJdbcTemplate().query(query, 
				new Object[]{report.getNode().getId(), report.getStartDate(), report.getEndDate()},
				new int[]{Types.INTEGER, Types.TIMESTAMP, Types.TIMESTAMP}, rowMapper);
	}
	
	public String getSummaryReportDatastoreStatsTableName() {
		return summaryReportDatastoreStatsTableName;
	}

	public void setSummaryReportDatastoreStatsTableName(
			String summaryReportDatastoreStatsTableName) {
		this.summaryReportDatastoreStatsTableName = summaryReportDatastoreStatsTableName;
	}

	public String getSummaryReportDisplayProtocolStatsTableName() {
		return summaryReportDisplayProtocolStatsTableName;
	}

	public void setSummaryReportDisplayProtocolStatsTableName(
			String summaryReportDisplayProtocolStatsTableName) {
		this.summaryReportDisplayProtocolStatsTableName = summaryReportDisplayProtocolStatsTableName;
	}

	public String getSummaryReportGpuStatsTableName() {
		return summaryReportGpuStatsTableName;
	}

	public void setSummaryReportGpuStatsTableName(
			String summaryReportGpuStatsTableName) {
		this.summaryReportGpuStatsTableName = summaryReportGpuStatsTableName;
	}

	public String getSummaryReportLoginStatsTableName() {
		return summaryReportLoginStatsTableName;
	}

	public void setSummaryReportLoginStatsTableName(
			String summaryReportLoginStatsTableName) {
		this.summaryReportLoginStatsTableName = summaryReportLoginStatsTableName;
	}

	public String getSummaryReportNetworkStatsTableName() {
		return summaryReportNetworkStatsTableName;
	}

	public void setSummaryReportNetworkStatsTableName(
			String summaryReportNetworkStatsTableName) {
		this.summaryReportNetworkStatsTableName = summaryReportNetworkStatsTableName;
	}

	public String getSummaryReportPartitionStatsTableName() {
		return summaryReportPartitionStatsTableName;
	}

	public void setSummaryReportPartitionStatsTableName(
			String summaryReportPartitionStatsTableName) {
		this.summaryReportPartitionStatsTableName = summaryReportPartitionStatsTableName;
	}

	public String getSummaryReportDiskStatsTableName() {
		return summaryReportDiskStatsTableName;
	}

	public void setSummaryReportDiskStatsTableName(
			String summaryReportDiskStatsTableName) {
		this.summaryReportDiskStatsTableName = summaryReportDiskStatsTableName;
	}

	public String getSummaryReportPingStatsTableName() {
		return summaryReportPingStatsTableName;
	}

	public void setSummaryReportPingStatsTableName(
			String summaryReportPingStatsTableName) {
		this.summaryReportPingStatsTableName = summaryReportPingStatsTableName;
	}

	public String getSummaryReportProcessStatsTableName() {
		return summaryReportProcessStatsTableName;
	}

	public void setSummaryReportProcessStatsTableName(
			String summaryReportProcessStatsTableName) {
		this.summaryReportProcessStatsTableName = summaryReportProcessStatsTableName;
	}

	/**
	 * For rollup reads, replaces the first 'tnt_audit.summaryreport' with 'lwl_rollup.sr', renames
	 * process_stats to app_stats and appends '_da'. Example:
	 * 'tnt_audit.summaryreport_process_stats' becomes 'lwl_rollup.sr_app_stats_da', and
	 * 'tnt_audit.summaryreports' becomes 'lwl_rollup.srs_da'. Both replacements are regular
	 * expressions, and a name under another schema only gets the suffix.
	 */
	public String fixRollupTable(String tableName, boolean useRollup) {
		return useRollup ? tableName.replaceFirst("tnt_audit.summaryreport", 
				"lwl_rollup.sr").replaceFirst("process_stats", "app_stats") + "_da" : tableName;
	}
	
	public String getSummaryReportTableName() {
		return summaryReportTableName;
	}

	public void setSummaryReportTableName(String summaryReportTableName) {
		this.summaryReportTableName = summaryReportTableName;
	}

	public String getSummaryReportUserFolderExtensionStatsTableName() {
        return summaryReportUserFolderExtensionStatsTableName;
    }

    public void setSummaryReportUserFolderExtensionStatsTableName(
            String summaryReportUserFolderExtensionStatsTableName) {
        this.summaryReportUserFolderExtensionStatsTableName = summaryReportUserFolderExtensionStatsTableName;
    }

    public String getSummaryReportUserFolderSubFolderStatsTableName() {
        return summaryReportUserFolderSubFolderStatsTableName;
    }

    public void setSummaryReportUserFolderSubFolderStatsTableName(
            String summaryReportUserFolderSubFolderStatsTableName) {
        this.summaryReportUserFolderSubFolderStatsTableName = summaryReportUserFolderSubFolderStatsTableName;
    }

    public String getSummaryReportUserFolderStatsTableName() {
		return summaryReportUserFolderStatsTableName;
	}

	public void setSummaryReportUserFolderStatsTableName(
			String summaryReportUserFolderStatsTableName) {
		this.summaryReportUserFolderStatsTableName = summaryReportUserFolderStatsTableName;
	}

	
	/**
	 * Returns the name unchanged; saveRollupRuleResults routes its table name through here.
	 */
	private String getTableName(String tableName, SummaryReport report) {
    	if (getLog().isTraceEnabled()) {
    		getLog().trace("Getting table name for " + tableName + ", end date: " + report.getEndDate());
    	}
    	String newTableName = tableName;
		
		return newTableName;
	}

	public PlatformTransactionManager getTransactionManager() {
		return transactionManager;
	}

	public void setTransactionManager(PlatformTransactionManager transactionManager) {
		this.transactionManager = transactionManager;
	}
	
	public UserDao getUserDao() {
		return userDao;
	}

	public void setUserDao(UserDao userDao) {
		this.userDao = userDao;
	}
	
	/**
	 * For each folder row, largest first, runs two more queries. Extension rows are matched on
	 * folder_name, and subfolder rows on both parent_name and parent_cfgname, each sorted by size.
	 */
	private void getUserFolderStats(Collection<SummaryReport> reports, boolean useRollup) {
		if (reports != null) {
			for (SummaryReport report : reports) {
				Collection<UserFolderStatistics> folderStats = 
						(Collection<UserFolderStatistics>) getStatsCommon(getSummaryReportUserFolderStatsTableName(), 
						USER_FOLDER_STATS_ROW_MAPPER, report, "size", "desc", useRollup);
				for (UserFolderStatistics folderStat : folderStats) {
                    folderStat.setExtensionStatistics(getJdbcTemplate().query("select * from " + 
                            fixRollupTable(getAuditSchemaName() + "." + getSummaryReportUserFolderExtensionStatsTableName(), useRollup) + 
                            " where node_id = ? and start_date = ? and end_date = ? and folder_name = ? order by size desc", 
                            new Object[]{
                            report.getNode().getId(),
                            report.getStartDate(),
                            report.getEndDate(),
                            folderStat.getName()
                            }, new int[] { 
                                Types.INTEGER,
                                Types.TIMESTAMP,
                                Types.TIMESTAMP,
                                Types.VARCHAR
                            }, USER_FOLDER_EXT_STATS_ROW_MAPPER));
                    
                    folderStat.setSubFolderStatistics(getJdbcTemplate().query("select * from " + 
                            fixRollupTable(getAuditSchemaName() + "." + getSummaryReportUserFolderSubFolderStatsTableName(), useRollup) + 
                            " where node_id = ? and start_date = ? and end_date = ? and parent_name = ? and parent_cfgname = ? " +
                            "order by size desc", 
                            new Object[]{
                            report.getNode().getId(),
                            report.getStartDate(),
                            report.getEndDate(),
                            folderStat.getName(),
                            folderStat.getConfigName()
                            }, new int[] { 
                                Types.INTEGER,
                                Types.TIMESTAMP,
                                Types.TIMESTAMP,
                                Types.VARCHAR,
                                Types.VARCHAR
                            }, USER_FOLDER_SUB_STATS_ROW_MAPPER));
				}
				report.setUserFolderStatistics(folderStats);
			}
		}
	}
		
	/**
	 * When the node has exactly one disk, that disk is used for any LOCAL disk whatever the index.
	 * Otherwise the disk with the same index is chosen, or null when none matches or the node
	 * lists no disks.
	 */
	private VirtualDisk getVirtualDisk(Node node, int numDisks, int index, DiskType type) {
		VirtualDisk vd = null;
		if (node.getDisks() != null) {
			if (node.getDisks().size() == 1 && type == DiskType.LOCAL) {
				vd = node.getDisks().iterator().next();
			} else {
				for (VirtualDisk disk : node.getDisks()) {
					if (disk.getIndex() == index) {
						vd = disk;
						break;
					}
				}
			}
		}
		return vd;
	}
	
	public String getVmwareThinAppNameFormat() {
		return vmwareThinAppNameFormat;
	}

	public void setVmwareThinAppNameFormat(String vmwareThinAppNameFormat) {
		this.vmwareThinAppNameFormat = vmwareThinAppNameFormat;
	}
	
	/**
	 * Formats a map as hstore text: each pair becomes "key"=>"value", a null value becomes NULL,
	 * and pairs are comma-joined in the map's iteration order. A null map returns null and an
	 * empty map an empty string. Example: {a=1, b=null} gives "a"=>"1","b"=>NULL.
	 */
	private String mapToHstoreString(Map<String, String> map) {
		StringBuffer strbf = null;
		if (map != null) {
			strbf = new StringBuffer();
			Iterator<String> keyIt = map.keySet().iterator();
			String key = null;
			String value = null;
			while (keyIt.hasNext()) {
				key = keyIt.next();
				value = map.get(key);
				if (strbf.length() > 0) {
					strbf.append(",");
				}
				strbf.append("\"" + key + "\"");
				strbf.append("=>");
				strbf.append(value != null ? "\"" + value + "\"" : "NULL");
			}
		}
		if (getLog().isTraceEnabled()) {
			getLog().trace("hstore string: " + strbf);
		}
		return strbf != null ? strbf.toString() : null;
	}
	
	/**
	 * Returns an int[] or an Integer[] depending on the flag, built through reflection. Callers
	 * pass true and cast the result to int[] for JdbcTemplate's SQL type argument; with true, a
	 * null element throws NullPointerException on unboxing.
	 */
	private Object intCollectionToArray(Collection<Integer> intCol, boolean returnPrimitiveArray) {
		Object intArray = java.lang.reflect.Array.newInstance(
				returnPrimitiveArray ? Integer.TYPE : Integer.class, intCol.size());
		int index = 0;
		for (Integer intVal : intCol) {
			if (returnPrimitiveArray) {
				java.lang.reflect.Array.setInt(intArray, index++, intVal.intValue());
			} else {
				java.lang.reflect.Array.set(intArray, index++, intVal);
			}
		}
		return intArray;
	}
	
    /**
     * Accepts dates from one sample period before the report start up to the report end. Example:
     * a report 10:00–11:00 with 60000 ms accepts dates from 09:59 to 11:00.
     */
    private boolean isDateInReportPeriodThreshold(SummaryReport report, Date date, long samplePeriodMs) {
        return new TimeInterval(report.getStartDate().getTime() - samplePeriodMs, report.getEndDate().getTime()).
                contains(date);
    }

    public boolean isRollupDatastoreStats() {
		return rollupDatastoreStats;
	}

	public void setRollupDatastoreStats(boolean rollupDatastoreStats) {
		this.rollupDatastoreStats = rollupDatastoreStats;
	}	
	
	/**
	 * Stops at the first non-null element; an empty array returns false.
	 */
	private boolean objectArrayContainsNonNull(Object[] array) {
		boolean hasNonNull = false;
		for (int i = 0; !hasNonNull && i < array.length; i++) {
			if (array[i] != null) {
				hasNonNull = true;
			}
		}
		return hasNonNull;
	}
	
	public int getScriptEngineResetCount() {
		return scriptEngineResetCount;
	}

	public void setScriptEngineResetCount(int scriptEngineResetCount) {
		this.scriptEngineResetCount = scriptEngineResetCount;
	}
	
	/**
	 * Recomputes the ratings on the report object, using the server fit profile for SERVER nodes
	 * and the standard fit profile otherwise. It then writes all six ratings back and sets
	 * rolled_up to false, and returns the same report instance, now updated.
	 */
	@Override
	@Transactional
	public SummaryReport recalculateVdiRatings(SummaryReport report) throws DataAccessException {
		getVdiProfileUtil().populateVdiRatings(report,
				report.getNode().getType() == PolicyNodeType.SERVER ? 
						getVdiFitServerRatingProfileName() : getVdiFitRatingProfileName(), 
				getVdiUxRatingProfileName());

		update("update " + getAuditSchemaName() + "." + getSummaryReportTableName() + " set " +
				"vdi_fit_overall = ?, vdi_fit_x = ?, vdi_fit_y = ?, vdi_ux_overall = ?, " +
				"vdi_ux_x = ?, vdi_ux_y = ?, rolled_up = false " +
				"where node_id = ? and start_date = ? and end_date = ?",
				new AbstractJdbcDaoImpl.JdbcParameter[] {
				AbstractJdbcDaoImpl.JdbcParameter.decimalParameter(report.getVdiFitOverallRating()),
				AbstractJdbcDaoImpl.JdbcParameter.decimalParameter(report.getVdiFitXAxisRating()),
				AbstractJdbcDaoImpl.JdbcParameter.decimalParameter(report.getVdiFitYAxisRating()),
				AbstractJdbcDaoImpl.JdbcParameter.decimalParameter(report.getVdiUxOverallRating()),
				AbstractJdbcDaoImpl.JdbcParameter.decimalParameter(report.getVdiUxXAxisRating()),
				AbstractJdbcDaoImpl.JdbcParameter.decimalParameter(report.getVdiUxYAxisRating()),
				AbstractJdbcDaoImpl.JdbcParameter.intParameter(report.getNode().getId()),
				AbstractJdbcDaoImpl.JdbcParameter.timestampParameter(report.getStartDate()),
				AbstractJdbcDaoImpl.JdbcParameter.timestampParameter(report.getEndDate())});
		return report;
	}
	
	/**
	 * Sorts disks by id and renumbers LOCAL disks consecutively from 0, setting every other type
	 * to -1. A List argument is sorted and changed in place; any other collection is copied first.
	 * Example: ids 3 (LOCAL), 1 (NETWORK) and 2 (LOCAL) become -1 for disk 1, 0 for disk 2 and 1
	 * for disk 3.
	 */
	private Collection<DiskStatistics> reindexLocalDisks(Collection<DiskStatistics> disks) {
		if (disks != null) {
			disks = !(disks instanceof List) ? new ArrayList<DiskStatistics>(disks) : disks;
			Collections.sort((List<DiskStatistics>)disks, new Comparator<DiskStatistics>() {
				@Override
				public int compare(DiskStatistics ds1, DiskStatistics ds2) {
					int res = 0;
					if (ds1.getId() < ds2.getId()) {
						res = -1;
					} else if (ds1.getId() > ds2.getId()) {
						res = 1;
					}
					return res;
				}
			});
			if (getLog().isDebugEnabled()) {
				getLog().debug("ID-ordered disk list: " + disks);
			}
			int curDiskIndex = 0;
			for (DiskStatistics dStat : disks) {
				if (getLog().isDebugEnabled()) {
					getLog().debug("Checking disk " + dStat.getId() + ", type " + dStat.getType());
				}
				if (dStat.getType() == DiskType.LOCAL) {
					if (getLog().isDebugEnabled()) {
						getLog().debug("Changing ID for local disk from " + 
								dStat.getId() + " to " + curDiskIndex);
					}
					dStat.setId(curDiskIndex++);
				} else {
					if (getLog().isDebugEnabled()) {
						getLog().debug("Clearing disk ID for disk of type " + dStat.getType());
					}
					dStat.setId(-1);
				}
			}
		}
		return disks;
	}

  /**
   * Buckets without node ids are new: they all receive the same one-element set holding this node
   * and are batch-inserted at the end. Buckets read from the table get the node added and are
   * updated at once, with one statement each.
   */
  private void saveDatastoreStatistics(final Node node, Collection<DatastoreStatistics> datastoreStats)
    throws SQLException
  {
    Set<Integer> newNodeIds = new HashSet<>(1);
    newNodeIds.add(node.getId());

    final List<DatastoreStatistics> newDstatList = new ArrayList<>(datastoreStats.size());
    for (DatastoreStatistics dStats : datastoreStats)
    {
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
            // batchIndex indexes newDstatList directly, so the list must not change between the
            // loop above and the batch run.
            DatastoreStatistics stats = newDstatList.get(batchIndex);
            if (getLog().isTraceEnabled())
            {
              getLog().trace("Saving datastore stat: " + stats);
            }

            ps.setInt(1, stats.getDatastore().getId());
            ps.setTimestamp(2, toTimestamp(stats.getDate()));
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

  /**
   * Writes every rule result for a report as one UPDATE of its row. Columns are appended in the
   * map's iteration order, and values and types are added in the same pass, so placeholders stay
   * aligned. Example: a count rule on column x and a plain rule on column y give 'set x = ?,
   * x_count = ?, y = ? where node_id = ? and start_date = ? and end_date = ?'.
   */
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
      strbf.append((!firstUpdate ? ", " : "") + rule.getColumnName() + " = ?");

      result = ruleResultMap.get(rule);

      // Maps results to SQL types: null to NULL, numbers to NUMERIC, arrays and collections to an
      // int4 array. Any other result throws UnsupportedOperationException.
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

      if (rule.isRecordCount() == true)
      {
        strbf.append(", " + rule.getColumnName() + "_count = ?");
        resultValues.add(result.getCount());
        resultValueTypes.add((result.getCount() != null ? Types.INTEGER : Types.NULL));
      }

      firstUpdate = false;
    }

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
    // Any outcome other than exactly one updated row, such as a missing report row, is only logged
    // as a warning.
    if (getJdbcTemplate().update(strbf.toString(), resultValues.toArray(), typeArray) != 1)
    {
      getLog().warn("Rollup results not applied as no record updated");
    }
  }

  /**
   * Converts the parameter's value in place and returns the same parameter object.
   */
  private JdbcParameter toKb(JdbcParameter param, StatisticUnit unit)
  {
    param.value = toKb((Number)param.value, unit);
    return param;
  }

  /**
   * Converts a byte-unit value to kilobytes with factors of 1024, and keeps null as null. Example:
   * 2048 BYTES gives 2.0, and 3 MEGABYTES gives 3072.0. Any unit besides the four listed throws
   * IllegalArgumentException.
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

  /**
   * Reconciles a node's node_application rows with the instances and applications it reported.
   * Instances are merged into pending insert or update maps inside one transaction and written as
   * two batches. Applications with no instance data then get a bare row when none exists.
   * last_used is refreshed only for ids in usedAppIds.
   */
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
    // Uses updateDate, or the current time when it is absent, as last_used for applications listed
    // in usedAppIds.
    final Timestamp lastSeenUsedDate = new Timestamp(updateDate != null ? updateDate.getTime() :
                                                                          System.currentTimeMillis());

    try
    {
      // The guard waits while another thread is processing the same node. The monitor is entered
      // here and left only in the finally block, so the whole update runs while holding it.
      Monitor.Guard appInstanceNodeGuard = new Monitor.Guard(APP_INSTANCE_MONITOR)
      {
        public boolean isSatisfied()
        {
          return !APP_INSTANCE_NODE_SET.contains(node.getId());
        }
      };
      APP_INSTANCE_MONITOR.enterWhenUninterruptibly(appInstanceNodeGuard);
      // Marks the node as busy; the finally block removes it before leaving the monitor.
      APP_INSTANCE_NODE_SET.add(node.getId());

      // Each execute call below runs in a transaction from this template, using the default
      // definition.
      TransactionDefinition td = new DefaultTransactionDefinition();
      TransactionTemplate tt = new TransactionTemplate(getTransactionManager(), td);

      //try to update an app reference prior to inserting or updating
      final Map<Integer, DesktopApplication> deskAppCache = new HashMap<>();
      final Set<Integer> instanceAppIds = new HashSet<>();
      if (desktopApplicationInstances != null)
      {
        if (desktopApplications != null)
        {
          // Only applications with both a name and a version are cached, because the key is built
          // from those two fields.
          for (DesktopApplication dApp : desktopApplications)
          {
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
                // An instance whose application has no positive id is matched to a supplied
                // application by its name and version key. On a hit, the instance's application
                // takes over that id.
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

                  // A second instance for the same application reuses the pending map from the
                  // first instead of reading the table again, so later values merge over earlier
                  // ones.
                  if (resultMap == null)
                  {
                    try
                    {
                      // queryForMap throws IncorrectResultSizeDataAccessException when no row
                      // exists; resultMap then stays null and an insert is built instead.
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
                  // Records the id so the pass over desktopApplications below does not create a
                  // bare row for this application.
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
                // A failure for one instance is logged and the loop moves on, so one bad instance
                // does not stop the others.
                getLog().warn("Failed to update node/app instance: " + deskAppInstance, e);
              }
            }

            // The exists flag splits the pending maps: rows read from the table go to the update
            // batch and new rows to the insert batch.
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
              // Eleven placeholders; last_seen uses the database's now() rather than a bound
              // value.
              getJdbcTemplate().batchUpdate("insert into tnt_config.node_application (desktop_app_id, node_id, install_date"
                                              + ", size, svc_provided, svc_required, drv_provided, minor_version_details, " +
                                              "process_paths, last_seen, last_used, arch)"
                                              + " values (?, ?, ?, ?, ?, ?, ?, ?, ?, now(), ?, ?)", new BatchPreparedStatementSetter() {
                @Override
                public void setValues(PreparedStatement preparedStatement, int i) throws SQLException {
                  // Bind order: application id, node id, install date, the four numeric fields,
                  // minor version, process paths, last_used and arch. Null numbers and dates are
                  // bound as typed NULLs.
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

                  // last_used is set only for applications in usedAppIds; other new rows get NULL.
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
              // Twelve placeholders: install date, the five numeric fields including app_src,
              // process paths, minor version, last_used and arch, then the key of application id
              // and node id.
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
                                                // For applications not used this time, the last_used
                                                // value read from the row is written back, so the
                                                // stored value is kept.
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

      // Applications with no instance data in this call get a bare node_application row when none
      // exists yet. Each check-then-insert runs in its own execute call.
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
      // Every failure is logged here and not rethrown, so callers get no sign that the update
      // failed.
      getLog().error("Failed to update application instances for node " + node.getId(), e);
    }
    finally
    {
      // Cleared before leaving, so a thread waiting on this node's guard finds it satisfied as
      // soon as it can enter.
      APP_INSTANCE_NODE_SET.remove(node.getId());
      APP_INSTANCE_MONITOR.leave();
    }
  }
    

	/**
	 * Merges instance data into a copy of the current values, changing only the fields the
	 * instance supplies. exists is set to TRUE only when the source map lacks that key, so a table
	 * row becomes an update while a pending insert map keeps FALSE.
	 */
	private Map<String, Object> updateApplicationInstanceValues(Node node, DesktopApplicationInstance deskAppInstance, Map currentValueMap) throws SQLException {
	    
	    if(getLog().isTraceEnabled()) {
	        getLog().trace("Checking app instance " + deskAppInstance.getDesktopApplication().getName() + ", version: " + deskAppInstance.getDesktopApplication().getAppVersion() + " node " + node.getName() + " for changes.  Current values: " + currentValueMap);
	    }
	    
	    Map<String, Object> newValueMap = new HashMap<String, Object>(currentValueMap);
	    if(!currentValueMap.containsKey("exists")) {
		    newValueMap.put("exists", Boolean.TRUE);
	    }
	    
	    if(deskAppInstance.getInstallDate() != null) {
		    // The install date only moves forward. Example: stored 08:00 and instance 09:00 give
		    // 09:00, while stored 09:00 and instance 08:00 keep 09:00.
		    if((currentValueMap.get("install_date") == null) || (((Date)currentValueMap.get("install_date")).getTime() < deskAppInstance.getInstallDate().getTime())) {
		        if(getLog().isTraceEnabled()) {
		            getLog().trace("install date changed from " + currentValueMap.get("install_date") + " to " + deskAppInstance.getInstallDate());    
		        }
			    newValueMap.put("install_date", deskAppInstance.getInstallDate());
		    }
	    }
	    
	    if(deskAppInstance.getSource() != null) {
		    if((currentValueMap.get("app_src") == null) || (((Number)currentValueMap.get("app_src")).intValue() != deskAppInstance.getSource().intValue())) {
		        if(getLog().isTraceEnabled()) {
		            getLog().trace("app instance source changed from " + currentValueMap.get("app_src") + " to " + deskAppInstance.getSource());    
		        }
			    newValueMap.put("app_src", deskAppInstance.getSource());
		    }
	    }
	    	    
	    if(deskAppInstance.getSize() != null) {
	    	if((currentValueMap.get("size") == null) || (((Number)currentValueMap.get("size")).intValue() != deskAppInstance.getSize().intValue())) {
	    	     if(getLog().isTraceEnabled()) {
	 	            getLog().trace("size changed from " + currentValueMap.get("size") + " to " + deskAppInstance.getSize());    
	 	        }
			    newValueMap.put("size", deskAppInstance.getSize());
	    	}

	    }
	    
	    if(deskAppInstance.getMinorVersionDetails() != null) {
	    	if((currentValueMap.get("minor_version_details") == null) || (!StringUtil.equals(currentValueMap.get("minor_version_details"),deskAppInstance.getMinorVersionDetails()))) {
	    	     if(getLog().isTraceEnabled()) {
	 	            getLog().trace("minor version details changed from " + currentValueMap.get("minor_version_details") + " to " + deskAppInstance.getMinorVersionDetails());    
	 	        }
			    newValueMap.put("minor_version_details", deskAppInstance.getMinorVersionDetails());
	    	}

	    }
	    
	    // Process paths are the union of the instance's paths and the stored ones. The stored
	    // paths come from a JDBC array for table rows or from a collection for pending maps, so no
	    // path is ever removed.
	    Set<String> instanceProcessPaths = (deskAppInstance.getProcessPaths() != null? new HashSet<String>(deskAppInstance.getProcessPaths()) : new HashSet<String>());
	    Object currentProcessPaths = currentValueMap.get("process_paths");
	    if(currentProcessPaths != null) {
            if(getLog().isTraceEnabled()) {
                getLog().trace("Current process paths: " + currentProcessPaths + ", in instance: " + instanceProcessPaths);
            }
	    	if(currentProcessPaths instanceof java.sql.Array) {
	    		instanceProcessPaths.addAll(Sets.newHashSet((String[])((java.sql.Array)currentProcessPaths).getArray()));
	    	} else if(currentProcessPaths instanceof Collection) {
	    		instanceProcessPaths.addAll((Collection)currentProcessPaths);
	    	}
	    	
	    }
	    
	    newValueMap.put("process_paths", instanceProcessPaths);
	    if(getLog().isTraceEnabled()) {
            getLog().trace("Current process paths {}, instance process paths {}, union {}", currentProcessPaths, deskAppInstance.getProcessPaths(), instanceProcessPaths);
        }
	    
	    if(deskAppInstance.getArchitecture() != null) {
	    	if((currentValueMap.get("arch") == null) || (!StringUtil.equals(currentValueMap.get("arch"), deskAppInstance.getArchitecture()))) {
	    		 if(getLog().isTraceEnabled()) {
		 	            getLog().trace("arch changed from " + currentValueMap.get("arch") + " to " + deskAppInstance.getArchitecture());    
		 	        }
				    newValueMap.put("arch", deskAppInstance.getArchitecture());
	    	}	    		    	
	    }
	    
		return newValueMap;
	}
	

	/**
	 * Spreads one partition's I/O over the datastore buckets: bucket i gets peak × rate × trend
	 * weight[i] × coverage added to its totals. Example: 12 trend samples over 4 buckets give rate
	 * 3, so a read peak of 100 with weight 0.5 and full coverage adds 150 reads.
	 */
	private void updateDatastoreStatistics(Node node, List<DatastoreStatistics> datastoreStats, PartitionStatistics partStats, Date reportStartDate, Date reportEndDate) {
		float[] readIoTrendWeight = calculateTrendWeight(partStats.getReadIoTrends(), datastoreStats.size());
		float[] writeIoTrendWeight = calculateTrendWeight(partStats.getWriteIoTrends(), datastoreStats.size());

		// The rate comes from the read trend's sample count and is used for writes too. With no
		// read trend, it is 1 divided by the bucket count.
		float expansionContractionRate = new Float(partStats.getReadIoTrends() != null ? partStats.getReadIoTrends().getNormalized().size() : 1F) / datastoreStats.size();
	
		if(getLog().isDebugEnabled()) {
			getLog().debug("Original # samples: " + (partStats.getReadIoTrends() != null? partStats.getReadIoTrends().getNormalized().size() : 1) + ", num buckets: " + datastoreStats.size()  + ", expansion/contraction rate: " + expansionContractionRate);
		}
		
		int i=0;
		for(DatastoreStatistics dStats : datastoreStats) {
			float periodPercentCovered = this.calculateDatastoreStatisticsCoveragePercent(dStats, reportStartDate, reportEndDate);
			if(getLog().isTraceEnabled()) {
				getLog().trace("Updatating datastore stat period: " + dStats + " with partition stats " + partStats + ", coverage percent is: " + periodPercentCovered);
			}

			dStats.setTotalReadCount(getDoubleValueOrZero(dStats.getTotalReadCount()) + getDoubleValueOrZero(partStats.getReadPeak()) * expansionContractionRate * readIoTrendWeight[i] * periodPercentCovered);
			dStats.setTotalWriteCount(getDoubleValueOrZero(dStats.getTotalWriteCount()) + getDoubleValueOrZero(partStats.getWritePeak()) * expansionContractionRate * writeIoTrendWeight[i] * periodPercentCovered);
			dStats.setTotalReadIo(getDoubleValueOrZero(dStats.getTotalReadIo()) + getDoubleValueOrZero(partStats.getReadIoPeak()) * expansionContractionRate * readIoTrendWeight[i] * periodPercentCovered);
			dStats.setTotalWriteIo(getDoubleValueOrZero(dStats.getTotalWriteIo()) + getDoubleValueOrZero(partStats.getWriteIoPeak()) * expansionContractionRate * writeIoTrendWeight[i] * periodPercentCovered);

			// Size totals are added only when the bucket does not yet list this node, so several
			// reports from one node do not add its allocation twice.
			if((dStats.getNodeIds() == null) || !dStats.getNodeIds().contains(node.getId())) {
				dStats.setDatastoreTotalSize(getDoubleValueOrZero(dStats.getDatastoreTotalSize()) + getDoubleValueOrZero(partStats.getTotalSizeAllocated()));
				dStats.setDatastoreUsedSize(getDoubleValueOrZero(dStats.getDatastoreUsedSize()) + getDoubleValueOrZero(partStats.getAverageSizeUsed()));
			}
			if(getLog().isTraceEnabled()) {
				getLog().trace("Datastore stat is now: " + dStats);
			}

			i++;
			
		}
	}
	

	/**
	 * Overwrites an existing bucket row, matched by datastore and date, with the node id set and
	 * all accumulated totals.
	 */
	private void upgradeDatastoreStatistics(DatastoreStatistics stats) throws SQLException {
		if(getLog().isTraceEnabled()) {
			getLog().trace("Updating datastore stat: " + stats);
		}
		getJdbcTemplate().update("update " + getAuditSchemaName() + "." + getSummaryReportDatastoreStatsTableName() + " set node_ids = ?, num_reads = ?, num_writes = ?, read_io = ?, write_io = ?, datastore_size = ?, datastore_used = ? where datastore_id = ? and date = ?",
				new Object[] {stats.getNodeIds() != null? SqlUtils.convertArrayToSqlArray(stats.getNodeIds().toArray(), java.sql.Types.INTEGER, "int4") : null, stats.getTotalReadCount(), stats.getTotalWriteCount(), stats.getTotalReadIo(), stats.getTotalWriteIo(), stats.getDatastoreTotalSize(), stats.getDatastoreUsedSize(), stats.getDatastore().getId(), stats.getDate()},
				new int[] {java.sql.Types.ARRAY,java.sql.Types.DECIMAL, java.sql.Types.DECIMAL, java.sql.Types.DECIMAL, java.sql.Types.DECIMAL, java.sql.Types.DECIMAL, java.sql.Types.DECIMAL, java.sql.Types.INTEGER, java.sql.Types.TIMESTAMP});
	}
	
	/**
	 * Base class for the row mappers. It supplies a logger named after the concrete subclass and
	 * reads trend columns stored either as SQL arrays or in a legacy comma-separated text form.
	 */
	private abstract static class AbstractLoggingRowMapper implements RowMapper {

		/**
		 * Created in the constructor through getClass(), so each subclass logs under its own class
		 * name.
		 */
		private Logger LOG = null;
		
		protected AbstractLoggingRowMapper() {
			LOG = LoggerFactory.getLogger(getClass());
		}
		
		/**
		 * The cast to Number[] accepts any boxed numeric array the driver returns, such as
		 * Integer[] or Float[], because Java arrays are covariant. Null elements stay null.
		 */
		private List<Double> arrayTrendToDoubleList(java.sql.Array sqlArray) throws SQLException {
			List<Double> list = null;
			if((sqlArray != null) && (sqlArray.getArray() != null)) {
				Number[] intArray = ((Number[])(sqlArray.getArray()));
				list = new ArrayList<Double>(intArray.length);
				for(int i=0; i < intArray.length; i++) {
					list.add(intArray[i] != null? intArray[i].doubleValue() : null);
				}
			}
			return list;		
		}

		protected Logger getLog() {
            return LOG;
        }
		
		protected Trend getNormalizedTrendValue(ResultSet rs, String colBaseName) throws SQLException {
			return getNormalizedTrendValue(rs, colBaseName, true);
		}
		
		/**
		 * Reads '<base>_ary' first. When that column is absent or NULL and checkLegacy is set, it
		 * falls back to the text column '<base>', which is also optional. A new Trend is returned
		 * every time, possibly with a null normalized list, so callers can attach raw values to
		 * it.
		 */
		protected Trend getNormalizedTrendValue(ResultSet rs, String colBaseName, boolean checkLegacy) throws SQLException {
			Trend trend = new Trend();
			Array arrayValue = hasColumn(rs, colBaseName + "_ary") ? rs.getArray(colBaseName + "_ary") : null;
			if((arrayValue == null) && checkLegacy) {
				trend.setNormalized(hasColumn(rs, colBaseName) ? stringTrendToDoubleList(rs.getString(colBaseName)) : null);
			} else {
				trend.setNormalized(arrayTrendToDoubleList(arrayValue));
			}
			return trend;
		}
		
		/**
		 * Attaches '<base>_ary_raw' when the column exists and is not NULL; otherwise the trend's
		 * raw list is left as it was.
		 */
		protected void setRawTrendValue(ResultSet rs, String colBaseName, Trend trend) throws SQLException {
			@SuppressWarnings("unused")
			String currentColumn = null;
			Array arrayValue = hasColumn(rs, (currentColumn = (colBaseName + "_ary_raw"))) ? rs.getArray(currentColumn) : null;
			if(arrayValue != null) {
				trend.setRaw(arrayTrendToDoubleList(arrayValue));
			}
		}
		
		/**
		 * Example: '1,2.5,3' gives [1.0, 2.5, 3.0]. Null or empty text gives null, and an entry
		 * that is not a number throws NumberFormatException.
		 */
		private List<Double> stringTrendToDoubleList(String trend) {
			List<Double> list = null;
			if(StringUtils.isNotEmpty(trend)) {
				String[] trendValues = trend.split(",");
				list = new ArrayList<Double>(trendValues.length);
				for(int i=0; i < trendValues.length; i++) {
					list.add(Double.parseDouble(trendValues[i]));
				}
			}
			return list;			
		}
	}
	
	/**
	 * Maps GPU core and memory usage; getDouble reads a NULL as 0, and each trend is read through
	 * the array-or-legacy helpers.
	 */
	private static class GpuStatisticsRowMapper extends AbstractLoggingRowMapper {

		@Override
		public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
			
			GpuStatistics gpuStats = new GpuStatistics();
			gpuStats.setCoreAverageUsed(rs.getDouble("core_avg"));
			gpuStats.setCorePeakUsed(rs.getDouble("core_peak"));
			gpuStats.setCoreMinUsed(rs.getDouble("core_min"));
			gpuStats.setCoreTrends(getNormalizedTrendValue(rs, "core_trend"));
			setRawTrendValue(rs, "core_trend", gpuStats.getCoreTrends());
			
			gpuStats.setMemAverageUsed(rs.getDouble("mem_avg"));
			gpuStats.setMemPeakUsed(rs.getDouble("mem_peak"));
			gpuStats.setMemMinUsed(rs.getDouble("mem_min"));
			gpuStats.setMemTrends(getNormalizedTrendValue(rs, "mem_trend"));
			setRawTrendValue(rs, "mem_trend", gpuStats.getMemTrends());
			
			return gpuStats;
		}
		
	}
	
	/**
	 * Numeric columns go through getNumberOrZero, so a missing column reads as 0. The addresses
	 * column must be selected, as getNetStats does.
	 */
	private static class NetworkStatisticsRowMapper extends AbstractLoggingRowMapper {

		@Override
		public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
			NetworkStatistics networkStat = new NetworkStatistics();
			networkStat.setName(rs.getString("name"));
			networkStat.setSpeed(getNumberOrZero(rs, "speed").intValue());
			networkStat.setPercentOfBandwidth(getNumberOrZero(rs, "bw_percent").floatValue());
			networkStat.setSendTotal(getNumberOrZero(rs, "send_total").longValue());
			networkStat.setReceiveTotal(getNumberOrZero(rs, "receive_total").longValue());
			
			networkStat.setSendAverage(getNumberOrZero(rs, "send_avg").doubleValue());
			networkStat.setAverageSendRate(getNumberOrZero(rs, "send_rate").doubleValue());
			networkStat.setPeakSendRate(getNumberOrZero(rs, "send_peak").doubleValue());
			networkStat.setMinSendRate(getNumberOrZero(rs, "send_min").doubleValue());
			networkStat.setSendTrends(getNormalizedTrendValue(rs, "send_trend"));
			setRawTrendValue(rs, "send_trend", networkStat.getSendTrends());
			

			networkStat.setReceiveAverage(getNumberOrZero(rs, "receive_avg").doubleValue());
			networkStat.setAverageReceiveRate(getNumberOrZero(rs, "receive_rate").doubleValue());
			networkStat.setPeakReceiveRate(getNumberOrZero(rs, "receive_peak").doubleValue());
			networkStat.setMinReceiveRate(getNumberOrZero(rs, "receive_min").doubleValue());
			networkStat.setReceiveTrends(getNormalizedTrendValue(rs, "receive_trend"));
			setRawTrendValue(rs, "receive_trend", networkStat.getReceiveTrends());
			
			String allAddresses = rs.getString("addresses");
			
			// Addresses that cannot be parsed are logged and skipped. The address set is assigned
			// only when at least one address was parsed.
			if(allAddresses != null) {
				String[] addresses = allAddresses.split(",");
				if(addresses.length > 0) {
					Set<InetAddress> ipAddresses = new HashSet<InetAddress>(addresses.length);
					for(String address : addresses) {
						try {
							ipAddresses.add(InetAddress.getByName(address));
						} catch (UnknownHostException e) {
							getLog().warn("Invalid IP address read from database: " + address, e);
						}
					}
					if(ipAddresses.size() > 0) {
						networkStat.setIpAddresses(ipAddresses);
					}
				}
			}
			
			return networkStat;
		}
	
	}
	
	/**
	 * The flag selects the physical disk layout: device and type columns are read, and the legacy
	 * text trend columns are not tried. The virtual layout reads is_network and local_type
	 * instead.
	 */
	private static class PartitionStatisticsRowMapper extends AbstractLoggingRowMapper {

		private boolean isPhysical = false;
		
		private PartitionStatisticsRowMapper(boolean isDisk) {
			this.isPhysical = isDisk;
		}
		
		@Override
		public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
			PartitionStatistics partStat = new PartitionStatistics();
			// avg_used and peak_used stay unset when NULL, unlike the read and write columns,
			// where getDouble turns NULL into 0.
			Object num = rs.getObject("avg_used");
			if(num != null) {
				partStat.setAverageSizeUsed(((Number)num).doubleValue());
			}
			
			partStat.setName(rs.getString("name"));
			
			if(isPhysical) {
				partStat.setDevice(rs.getString("device"));
			}
			
			num = rs.getObject("peak_used");
			if(num != null) {
				partStat.setPeakSizeUsed(((Number)num).longValue());
			}
			
			partStat.setReadAverage(rs.getDouble("read_avg"));
			partStat.setReadIoAverage(rs.getDouble("read_io_avg"));
			partStat.setReadIoPeak(rs.getDouble("read_io_peak"));
			partStat.setReadIoTrends(this.getNormalizedTrendValue(rs, "read_io_trend", !isPhysical));
			this.setRawTrendValue(rs, "read_io_trend", partStat.getReadIoTrends());
			
			partStat.setReadPeak(rs.getDouble("read_peak"));
			partStat.setTotalSizeAllocated((rs.getLong("size")));
			partStat.setWriteAverage(rs.getDouble("write_avg"));
			partStat.setWriteIoAverage(rs.getDouble("write_io_avg"));
			partStat.setWriteIoPeak(rs.getDouble("write_io_peak"));

			partStat.setWriteIoTrends(this.getNormalizedTrendValue(rs, "write_io_trend", !isPhysical));
			this.setRawTrendValue(rs, "write_io_trend", partStat.getWriteIoTrends());
			
			partStat.setWritePeak(rs.getDouble("write_peak"));
			
			// Only the disk index is known at this point. assocDiskStats later swaps this object
			// for the node's own VirtualDisk, using the transient values set below.
			VirtualDisk vd = new VirtualDisk();
			vd.setIndex(rs.getInt("disk_id"));
			partStat.setVirtualDisk(vd);
			if(isPhysical) {
				// The type text must name a DiskType constant exactly, or valueOf throws
				// IllegalArgumentException and the whole query fails.
				DiskType type = DiskType.valueOf(rs.getString("type"));
				switch(type) {
					case NETWORK:
						vd.getTransientValues().put("is_network",true);
						vd.getTransientValues().put("local_type", null);
						break;
					default:
						vd.getTransientValues().put("is_network",false);
						vd.getTransientValues().put("local_type", type.toString());			
						break;
				}				
			} else {
				vd.getTransientValues().put("is_network",rs.getBoolean("is_network"));
				vd.getTransientValues().put("local_type", rs.getString("local_type"));			
			}
			
			QueueStatistics queueStats = new QueueStatistics();
			partStat.setQueueStatistics(queueStats);
			queueStats.setMinUsed(getNumberOrZero(rs, "queue_min").doubleValue());
			queueStats.setPeakUsed(getNumberOrZero(rs, "queue_peak").doubleValue());
			queueStats.setAverageUsed(getNumberOrZero(rs, "queue_avg").doubleValue());
			queueStats.setTrends(this.getNormalizedTrendValue(rs, "queue_trend", !isPhysical));
			setRawTrendValue(rs, "queue_trend", queueStats.getTrends());
						
			return partStat;
		}
	
	}

    /**
     * Non-static so it can reach this DAO's user, application and service DAOs. With shallow set,
     * those lookups are skipped and owner, application and services stay unset. The caches come
     * from the caller and are shared across reports.
     */
    private class ApplicationStatisticsRowMapper extends AbstractLoggingRowMapper {

        private Map<Integer, User> idUserMap;
        private Map<Integer, DesktopApplication> idDeskAppMap;
        private Map<Integer, ApplicationService> idAppServiceMap;
        private boolean shallow;
        private Gson gson;

        public ApplicationStatisticsRowMapper(Map<Integer, User> idUserMap,
                Map<Integer, DesktopApplication> idDeskAppMap,
                Map<Integer, ApplicationService> idAppServiceMap,
                boolean shallow) {
            this.idUserMap = idUserMap;
            this.idDeskAppMap = idDeskAppMap;
            this.idAppServiceMap = idAppServiceMap;
            this.shallow = shallow;
        }

        private void initGson() {
            GsonBuilder gsonBuilder = new GsonBuilder();
            gsonBuilder.setPrettyPrinting();
            gson = gsonBuilder.create();
        }

        public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
            Object value = null;
            ApplicationStatistics appStats = new ApplicationStatistics();

            // Core columns go through getNumberOrZero, so each reads 0 when missing or NULL.
            appStats.setPid(getNumberOrZero(rs, "pid").intValue());
            appStats.setName(rs.getString("name"));

            appStats.setUserTotalCpu(getNumberOrZero(rs, "cpu_total_user").doubleValue());
            appStats.setSystemTotalCpu(getNumberOrZero(rs, "cpu_total_sys").doubleValue());
            appStats.setUserAverageCpu(getNumberOrZero(rs, "cpu_avg_user").doubleValue());
            appStats.setSystemAverageCpu(getNumberOrZero(rs, "cpu_avg_sys").doubleValue());
            appStats.setAverageIo(getNumberOrZero(rs, "io_avg").doubleValue());
            appStats.setAverageMemory(getNumberOrZero(rs, "mem_avg").doubleValue());
            appStats.setAveragePageFault(getNumberOrZero(rs, "pf_avg").doubleValue());
            appStats.setUserPeakCpu(getNumberOrZero(rs, "cpu_peak_user").doubleValue());
            appStats.setSystemPeakCpu(getNumberOrZero(rs, "cpu_peak_sys").doubleValue());
            appStats.setPeakIo(getNumberOrZero(rs, "io_peak").doubleValue());
            appStats.setPeakMemory(getNumberOrZero(rs, "mem_peak").doubleValue());
            appStats.setPeakPageFault(getNumberOrZero(rs, "pf_peak").doubleValue());
            appStats.setUserMinCpu(getNumberOrZero(rs, "cpu_min_user").doubleValue());
            appStats.setSystemMinCpu(getNumberOrZero(rs, "cpu_min_sys").doubleValue());

            appStats.setUserCpuTrends(getNormalizedTrendValue(rs, "cpu_trend_user"));
            setRawTrendValue(rs, "cpu_trend_user", appStats.getUserCpuTrends());

            appStats.setSystemCpuTrends(getNormalizedTrendValue(rs, "cpu_trend_sys"));
            setRawTrendValue(rs, "cpu_trend_sys", appStats.getSystemCpuTrends());

            appStats.setIoTrends(getNormalizedTrendValue(rs, "io_trend"));
            setRawTrendValue(rs, "io_trend", appStats.getIoTrends());

            appStats.setMemoryTrends(getNormalizedTrendValue(rs, "mem_trend"));
            setRawTrendValue(rs, "mem_trend", appStats.getMemoryTrends());

            appStats.setPageFaultTrends(getNormalizedTrendValue(rs, "pf_trend"));
            setRawTrendValue(rs, "pf_trend", appStats.getPageFaultTrends());

            Number launchDelay = (Number) rs.getObject("launch_delay_ms");
            appStats.setLaunchDelayMs(launchDelay != null ? launchDelay.longValue() : null);

            appStats.setOwnerName(rs.getString("owner_name"));

            appStats.setGraphicsIntensityAverage(getNumberOrZero(rs, "graph_avg").doubleValue());
            appStats.setGraphicsIntensityPeak(getNumberOrZero(rs, "graph_peak").doubleValue());
            appStats.setGraphicsIntensityMin(getNumberOrZero(rs, "graph_min").doubleValue());
            appStats.setGraphicsIntensityTrends(getNormalizedTrendValue(rs, "graph_trend"));
            setRawTrendValue(rs, "graph_trend", appStats.getGraphicsIntensityTrends());

            // Optional columns are read with getObjectIfExists, so rows from tables without them
            // still map.
            value = getObjectIfExists(rs, "pr_start_time");
            if (value != null) {
                appStats.setStartTime(new Date(((Timestamp) value).getTime()));
            }

            value = getObjectIfExists(rs, "pr_end_time");
            if (value != null) {
                appStats.setEndTime(new Date(((Timestamp) value).getTime()));
            }

            value = getObjectIfExists(rs, "owner_id");
            if (!shallow && value != null) {
                User user = idUserMap.get((Integer) value);
                if (user == null) {
                    user = (User) getUserDao().getById((Integer) value);
                    idUserMap.put((Integer) value, user);
                }
                appStats.setOwner(user);
            }

            value = getObjectIfExists(rs, "desk_app_id");
            if (!shallow && value != null) {
                DesktopApplication deskApp = idDeskAppMap.get((Integer) value);
                if (deskApp == null) {
                    deskApp = (DesktopApplication) getDesktopApplicationDao().getById((Integer) value);
                    idDeskAppMap.put((Integer) value, deskApp);
                }
                appStats.setDesktopApplication(deskApp);
            }
            appStats.setNonResponsive(hasColumn(rs, "non_responsive") ? rs.getBoolean("non_responsive") : false);

            appStats.setWindowTitle((String) getObjectIfExists(rs, "window_title"));
            appStats.setUserOsId((String) getObjectIfExists(rs, "user_os_id"));

            // These casts need the driver to return Double for the I/O columns; any other numeric
            // type throws ClassCastException.
            value = getObjectIfExists(rs, "read_io_peak");
            if (value != null) {
                appStats.setPeakReadIo((Double) value);
            }

            value = getObjectIfExists(rs, "read_io_avg");
            if (value != null) {
                appStats.setAverageReadIo((Double) value);
            }

            value = getObjectIfExists(rs, "read_io_min");
            if (value != null) {
                appStats.setMinReadIo((Double) value);
            }

            appStats.setReadIoTrends(getNormalizedTrendValue(rs, "read_io_trend"));
            setRawTrendValue(rs, "read_io_trend", appStats.getReadIoTrends());

            value = getObjectIfExists(rs, "read_iops_peak");
            if (value != null) {
                appStats.setPeakReadIops((Double) value);
            }

            value = getObjectIfExists(rs, "read_iops_avg");
            if (value != null) {
                appStats.setAverageReadIops((Double) value);
            }

            value = getObjectIfExists(rs, "read_iops_min");
            if (value != null) {
                appStats.setMinReadIops((Double) value);
            }

            appStats.setReadIopsTrends(getNormalizedTrendValue(rs, "read_iops_trend"));
            setRawTrendValue(rs, "read_iops_trend", appStats.getReadIopsTrends());

            value = getObjectIfExists(rs, "write_io_peak");
            if (value != null) {
                appStats.setPeakWriteIo((Double) value);
            }

            value = getObjectIfExists(rs, "write_io_avg");
            if (value != null) {
                appStats.setAverageWriteIo((Double) value);
            }

            value = getObjectIfExists(rs, "write_io_min");
            if (value != null) {
                appStats.setMinWriteIo((Double) value);
            }

            appStats.setWriteIoTrends(getNormalizedTrendValue(rs, "write_io_trend"));
            setRawTrendValue(rs, "write_io_trend", appStats.getWriteIoTrends());

            value = getObjectIfExists(rs, "write_iops_peak");
            if (value != null) {
                appStats.setPeakWriteIops((Double) value);
            }

            value = getObjectIfExists(rs, "write_iops_avg");
            if (value != null) {
                appStats.setAverageWriteIops((Double) value);
            }

            value = getObjectIfExists(rs, "write_iops_min");
            if (value != null) {
                appStats.setMinWriteIops((Double) value);
            }

            appStats.setWriteIopsTrends(getNormalizedTrendValue(rs, "write_iops_trend"));
            setRawTrendValue(rs, "write_iops_trend", appStats.getWriteIopsTrends());

            // service_ids must be present in the row. Each id is resolved through the shared
            // cache, and ids with no matching service are logged and left out.
            value = rs.getArray("service_ids");
            if (!shallow && value != null) {
                Integer[] serviceIds = (Integer[]) ((Array) value).getArray();
                Collection<ApplicationService> services = new ArrayList<ApplicationService>(serviceIds.length);

                Integer serviceId = null;
                ApplicationService service = null;
                for (int i = 0; i < serviceIds.length; i++) {
                    serviceId = serviceIds[i];
                    service = idAppServiceMap.get(serviceId);
                    if (service == null) {
                        service = (ApplicationService) getApplicationServiceDao().getById(serviceId);
                        if (service != null) {
                            services.add(service);
                            idAppServiceMap.put(service.getId(), service);
                        } else {
                            getLog().warn("Process references service " + serviceId + " but no service found for ID");
                        }
                    } else {
                        services.add(service);
                    }
                }

                appStats.setServices(services);
            }

            appStats.setArguments((String) getObjectIfExists(rs, "args"));

            // first_record is read without a column check, so every table this mapper reads must
            // have it.
            appStats.setFirstRecord(rs.getBoolean("first_record"));

            return appStats;
        }
        
    }

    /**
     * Either fills every row with one known datastore, or resolves each id through a shared map. A
     * mapper built with neither throws on its first row.
     */
    private class DatastoreStatisticsRowMapper extends AbstractLoggingRowMapper {

        private Datastore datastore;
        private Map<Integer, Datastore> idDatastoreMap;
        private boolean shallow;

        public DatastoreStatisticsRowMapper(Datastore datastore) {
            this.datastore = datastore;
        }

        public DatastoreStatisticsRowMapper(Map<Integer, Datastore> idDatastoreMap, boolean shallow) {
            this.idDatastoreMap = idDatastoreMap;
            this.shallow = shallow;
        }

        public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
            if (datastore == null && idDatastoreMap == null) {
                throw new IllegalStateException("No pre-defined datastore and no map to store resolved datastores.  That's bad.");
            }

            DatastoreStatistics dstats = new DatastoreStatistics();
            int dsId = rs.getInt("datastore_id");
            Datastore ds = datastore != null ? datastore : idDatastoreMap.get(dsId);
            // In map mode with shallow set, an id not yet in the map leaves the datastore null.
            if (!shallow && ds == null) {
                ds = (Datastore) getDatastoreDao().getById(dsId);
                if (ds == null) {
                    getLog().warn("No datastore found for id: " + dsId);
                } else {
                    idDatastoreMap.put(dsId, ds);
                }
            }
            dstats.setDatastore(ds);
            dstats.setDate(rs.getTimestamp("date"));
            Array nodeIds = rs.getArray("node_ids");
            // The cast in nodeIdArrayToIntegerSet needs node_ids to come back as Integer[]; a NULL
            // column gives a null set.
            dstats.setNodeIds(nodeIdArrayToIntegerSet(nodeIds != null ? nodeIds.getArray() : null));

            dstats.setTotalReadCount(getNumberOrZero(rs, "num_reads").doubleValue());
            dstats.setTotalWriteCount(getNumberOrZero(rs, "num_writes").doubleValue());
            dstats.setTotalReadIo(getNumberOrZero(rs, "read_io").doubleValue());
            dstats.setTotalWriteIo(getNumberOrZero(rs, "write_io").doubleValue());
            dstats.setDatastoreTotalSize(getNumberOrZero(rs, "datastore_size").doubleValue());
            dstats.setDatastoreUsedSize(getNumberOrZero(rs, "datastore_used").doubleValue());
            return dstats;
        }

        private Set<Integer> nodeIdArrayToIntegerSet(Object nodeIdArray) {
            if (nodeIdArray == null) {
                return null;
            }
            Set<Integer> intSet = new HashSet<Integer>((int) ((Integer[]) nodeIdArray).length);
            for (int i = 0; i < ((Integer[]) nodeIdArray).length; i++) {
                intSet.add(((Integer[]) nodeIdArray)[i]);
            }
            return intSet;
        }

    }
    /**
     * Each metric group reads total, average, max and min columns and is attached only when at
     * least one of them is non-null. The latency and image quality groups have no total column, so
     * their first slot is null.
     */
    private class DisplayProtocolStatisticsRowMapper extends AbstractLoggingRowMapper {
        private Map<Integer, User> idUserMap;

        public DisplayProtocolStatisticsRowMapper(Map<Integer, User> idUserMap) {
            this.idUserMap = idUserMap;
        }

        private DisplayProtocolValueStatistics createTotalAvgMaxMinTrendValueStat(ResultSet rs, Object[] values,
                String trendName) throws SQLException {
            DisplayProtocolValueStatistics valueStat = new DisplayProtocolValueStatistics();
            valueStat.setTotalAllocated(values[0] != null ? ((Number) values[0]).doubleValue() : null);
            valueStat.setAverageUsed(values[1] != null ? ((Number) values[1]).doubleValue() : null);
            valueStat.setPeakUsed(values[2] != null ? ((Number) values[2]).doubleValue() : null);
            valueStat.setMinUsed(values[3] != null ? ((Number) values[3]).doubleValue() : null);
            valueStat.setTrends(getNormalizedTrendValue(rs, trendName));
            setRawTrendValue(rs, trendName, valueStat.getTrends());
            return valueStat;
        }

        @Override
        public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
            DisplayProtocolStatistics dispStats = new DisplayProtocolStatistics();
            dispStats.setStartTime(rs.getTimestamp("session_start"));
            dispStats.setEndTime(rs.getTimestamp("session_end"));
            // type must name a DisplayProtocolType constant, or valueOf throws.
            dispStats.setType(DisplayProtocolType.valueOf(rs.getString("type")));
            dispStats.setInstanceName(rs.getString("instance_name"));
            // Only a user that was found is cached, so a missing user is looked up again on each
            // of its rows.
            Object userId = getObjectIfExists(rs, "user_id");
            if (userId != null) {
                User user = idUserMap.get(userId);
                if (user == null) {
                    user = (User) getUserDao().getById((Integer) userId);
                }
                if (user != null) {
                    idUserMap.put((Integer) userId, user);
                    dispStats.setUser(user);
                }
            }
            dispStats.setUserOsId(rs.getString("user_os_id"));
            
            Object[] values = new Object[] { getObjectIfExists(rs, "recv_total_kbyte"),
                    getObjectIfExists(rs, "recv_avg_kbit"), getObjectIfExists(rs, "recv_max_kbit"),
                    getObjectIfExists(rs, "recv_min_kbit") };
            if (objectArrayContainsNonNull(values)) {
                dispStats.setReceiveStats(createTotalAvgMaxMinTrendValueStat(rs, values, "recv_trend"));
            }
            
            values = new Object[] { getObjectIfExists(rs, "sent_total_kbyte"),
                    getObjectIfExists(rs, "sent_avg_kbit"), getObjectIfExists(rs, "sent_max_kbit"),
                    getObjectIfExists(rs, "sent_min_kbit") };
            if (objectArrayContainsNonNull(values)) {
                dispStats.setSentStats(createTotalAvgMaxMinTrendValueStat(rs, values, "sent_trend"));
            }
            
            values = new Object[] { null, getObjectIfExists(rs, "round_trip_latency_avg_ms"),
                    getObjectIfExists(rs, "round_trip_latency_max_ms"),
                    getObjectIfExists(rs, "round_trip_latency_min_ms") };
            if (objectArrayContainsNonNull(values)) {
                dispStats.setRoundTripLatencyStats(createTotalAvgMaxMinTrendValueStat(rs, values, "round_trip_latency_trend"));
            }
            
            values = new Object[] { null, getObjectIfExists(rs, "min_img_quality_avg_percent"),
                    getObjectIfExists(rs, "min_img_quality_max_percent"),
                    getObjectIfExists(rs, "min_img_quality_min_percent") };
            if (objectArrayContainsNonNull(values)) {
                dispStats.setMinimumImageQualityPercentStats(createTotalAvgMaxMinTrendValueStat(rs, values, "min_img_quality_trend"));
            }

            values = new Object[] { getObjectIfExists(rs, "recv_total_audio_kbyte"),
                    getObjectIfExists(rs, "recv_avg_audio_kbit"), getObjectIfExists(rs, "recv_max_audio_kbit"),
                    getObjectIfExists(rs, "recv_min_audio_kbit") };
            if (objectArrayContainsNonNull(values)) {
                dispStats.setAudioReceiveStats(createTotalAvgMaxMinTrendValueStat(rs, values, "recv_audio_trend"));
            }
            
            values = new Object[] { getObjectIfExists(rs, "sent_total_audio_kbyte"),
                    getObjectIfExists(rs, "sent_avg_audio_kbit"), getObjectIfExists(rs, "sent_max_audio_kbit"),
                    getObjectIfExists(rs, "sent_min_audio_kbit") };
            if (objectArrayContainsNonNull(values)) {
                dispStats.setAudioSentStats(createTotalAvgMaxMinTrendValueStat(rs, values, "sent_audio_trend"));
            }

            values = new Object[] { getObjectIfExists(rs, "recv_total_img_kbyte"),
                    getObjectIfExists(rs, "recv_avg_img_kbit"), getObjectIfExists(rs, "recv_max_img_kbit"),
                    getObjectIfExists(rs, "recv_min_img_kbit") };
            if (objectArrayContainsNonNull(values)) {
                dispStats.setImagingReceiveStats(createTotalAvgMaxMinTrendValueStat(rs, values, "recv_img_trend"));
            }
            
            values = new Object[] { getObjectIfExists(rs, "sent_total_img_kbyte"),
                    getObjectIfExists(rs, "sent_avg_img_kbit"), getObjectIfExists(rs, "sent_max_img_kbit"),
                    getObjectIfExists(rs, "sent_min_img_kbit") };
            if (objectArrayContainsNonNull(values)) {
                dispStats.setImagingSentStats(createTotalAvgMaxMinTrendValueStat(rs, values, "sent_img_trend"));
            }

            values = new Object[] { getObjectIfExists(rs, "recv_total_usb_kbyte"),
                    getObjectIfExists(rs, "recv_avg_usb_kbit"), getObjectIfExists(rs, "recv_max_usb_kbit"),
                    getObjectIfExists(rs, "recv_min_usb_kbit") };
            if (objectArrayContainsNonNull(values)) {
                dispStats.setUsbReceiveStats(createTotalAvgMaxMinTrendValueStat(rs, values, "recv_usb_trend"));
            }
            
            values = new Object[] { getObjectIfExists(rs, "sent_total_usb_kbyte"),
                    getObjectIfExists(rs, "sent_avg_usb_kbit"), getObjectIfExists(rs, "sent_max_usb_kbit"),
                    getObjectIfExists(rs, "sent_min_usb_kbit") };
            if (objectArrayContainsNonNull(values)) {
                dispStats.setUsbSentStats(createTotalAvgMaxMinTrendValueStat(rs, values, "sent_usb_trend"));
            }

            Object value = getObjectIfExists(rs, "recv_packet_loss_percent");
            dispStats.setReceivePacketLossPercent(value != null ? ((Number) value).floatValue() : null);

            value = getObjectIfExists(rs, "sent_packet_loss_percent");
            dispStats.setSentPacketLossPercent(value != null ? ((Number) value).floatValue() : null);

            // details must come back from the driver as a Map, or the cast throws
            // ClassCastException.
            dispStats.setDetailsMap((Map) rs.getObject("details"));
            if (getLog().isTraceEnabled()) {
                getLog().trace("Read display proto record: " + dispStats);
            }
            return dispStats;
        }
    }
    
    /**
     * Resolves the user through the shared cache unless shallow is set. The network is fetched
     * from NetworkDao on every row that has one, with no cache.
     */
    private class LoginStatisticsRowMapper extends AbstractLoggingRowMapper {
        private Map<Integer, User> idUserMap;
        private boolean shallow;

        public LoginStatisticsRowMapper(Map<Integer, User> idUserMap, boolean shallow) {
            this.idUserMap = idUserMap;
            this.shallow = shallow;
        }

        @Override
        public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
            LoginStatistics loginStats = new LoginStatistics();
            loginStats.setName(rs.getString("name"));
            loginStats.setLoginTime(getDate(rs, "login_time"));
            loginStats.setLogoutTime(getDate(rs, "logout_time"));
            if (!shallow) {
                if (getObjectIfExists(rs, "user_id") != null) {
                    int userId = rs.getInt("user_id");
                    User user = idUserMap.get(userId);
                    if (user == null) {
                        user = (User) getUserDao().getById(userId);
                        idUserMap.put(userId, user);
                    }
                    loginStats.setUser(user);
                }
            }
            Object value = getObjectIfExists(rs, "login_delay_ms");
            if (value != null) {
                loginStats.setLoginDelayMs(((Number) value).floatValue());
            }
            value = getObjectIfExists(rs, "network_id");
            if (value != null) {
                loginStats.setNetwork((Network) (getNetworkDao().getById(((Number) value).intValue())));
            }
            value = getObjectIfExists(rs, "remote_ip");
            if (value != null) {
                try {
                    // remote_ip is parsed through InetAddress. On failure the error is logged and
                    // the address stays unset.
                    loginStats.setRemoteAddress(InetAddress.getByName(value.toString()));
                } catch (UnknownHostException e) {
                    getLog().warn("Failed inet conversion", e);
                }
            }
            loginStats.setRemoteMachineName(rs.getString("remote_machine_name"));
            value = getObjectIfExists(rs, "error");
            if (value != null) {
                loginStats.setErrorString(value.toString());
            }
            value = getObjectIfExists(rs, "status");
            if (value != null) {
                // status must name a LoginStatus constant, or valueOf throws.
                loginStats.setStatus(LoginStatistics.LoginStatus.valueOf(value.toString()));
            }
            loginStats.setAdmin(rs.getBoolean("is_admin"));
            loginStats.setUserOsId(rs.getString("user_os_id"));
            loginStats.setFirstRecord(rs.getBoolean("first_record"));
            return loginStats;
        }
    }
    
    /**
     * Returns null for rows whose node no longer exists, so callers must drop nulls from the
     * results.
     */
    private class SummaryReportRowMapper extends AbstractLoggingRowMapper {

        private Map<Integer, Node> idNodeMap;

        public SummaryReportRowMapper(Map<Integer, Node> idNodeMap) {
            this.idNodeMap = idNodeMap;
        }

        @Override
        public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
            SummaryReport r = new SummaryReport();

            int nodeId = rs.getInt("node_id");
            // Nodes are cached per call in idNodeMap. A missing node is not cached, so each of its
            // rows repeats the lookup.
            Node node = idNodeMap.get(nodeId);
            if (node == null) {
                node = getNodeDao().getById(nodeId);
                if (node != null) {
                    idNodeMap.put(nodeId, node);
                }
                else {
                    getLog().warn("Report references deleted machine with id "+nodeId +", will be ignored");
                    r = null;
                }
            }
            
            if (r != null) {
                r.setNode(node);

                r.setStartDate(getDate(rs, "start_date"));
                r.setEndDate(getDate(rs, "end_date"));

                CpuStatistics cpuStats = new CpuStatistics();
                r.setUserCpuStatistics(cpuStats);
                cpuStats.setPeakUsed(getNumberOrZero(rs, "cpu_peak_user").doubleValue());
                cpuStats.setAverageUsed(getNumberOrZero(rs, "cpu_avg_user").doubleValue());
                cpuStats.setMinUsed(getNumberOrZero(rs, "cpu_min_user").doubleValue());
                cpuStats.setTotalAllocated(getNumberOrZero(rs, "cpu_total_user").doubleValue());

                cpuStats.setTrends(getNormalizedTrendValue(rs, "cpu_trend_user"));
                setRawTrendValue(rs, "cpu_trend_user", cpuStats.getTrends());

                cpuStats = new CpuStatistics();
                r.setSystemCpuStatistics(cpuStats);
                cpuStats.setPeakUsed(getNumberOrZero(rs, "cpu_peak_sys").doubleValue());
                cpuStats.setAverageUsed(getNumberOrZero(rs, "cpu_avg_sys").doubleValue());
                cpuStats.setMinUsed(getNumberOrZero(rs, "cpu_min_sys").doubleValue());
                cpuStats.setTotalAllocated(getNumberOrZero(rs, "cpu_total_sys").doubleValue());
                cpuStats.setTrends(getNormalizedTrendValue(rs, "cpu_trend_sys"));
                setRawTrendValue(rs, "cpu_trend_sys", cpuStats.getTrends());

                QueueStatistics cpuQueueStats = new QueueStatistics();
                r.setCpuQueueStatistics(cpuQueueStats);
                cpuQueueStats.setPeakUsed(getNumberOrZero(rs, "cpu_queue_peak").doubleValue());
                cpuQueueStats.setMinUsed(getNumberOrZero(rs, "cpu_queue_min").doubleValue());
                cpuQueueStats.setAverageUsed(getNumberOrZero(rs, "cpu_queue_avg").doubleValue());
                cpuQueueStats.setTrends(getNormalizedTrendValue(rs, "cpu_queue_trend"));
                setRawTrendValue(rs, "cpu_queue_trend", cpuQueueStats.getTrends());

                MemoryStatistics memStats = new MemoryStatistics();
                r.setMemoryStatistics(memStats);
                memStats.setPeakUsed(getNumberOrZero(rs, "mem_peak").doubleValue());
                memStats.setAverageUsed(getNumberOrZero(rs, "mem_avg").doubleValue());
                memStats.setTotalAllocated(getNumberOrZero(rs, "mem_alloc").doubleValue());
                memStats.setTrends(getNormalizedTrendValue(rs, "mem_trend"));
                setRawTrendValue(rs, "mem_trend", memStats.getTrends());

                SwapStatistics swapStats = new SwapStatistics();
                r.setSwapStatistics(swapStats);
                swapStats.setPeakUsed(getNumberOrZero(rs, "swap_peak").doubleValue());
                swapStats.setAverageUsed(getNumberOrZero(rs, "swap_avg").doubleValue());
                swapStats.setTotalAllocated(getNumberOrZero(rs, "swap_alloc").doubleValue());
                swapStats.setTrends(getNormalizedTrendValue(rs, "swap_trend"));
                setRawTrendValue(rs, "swap_trend", swapStats.getTrends());
                
                // Optional groups, namely network response times, context switches, I/O wait and
                // swap page faults, are built only when their lead column is present and non-null.
                Number numValue = (Number) JdbcSummaryReportDaoImpl.getObjectIfExists(rs, "avg_center_nrt");
                if (numValue != null) {
                    r.setAverageCenterNetworkResponseTime(numValue.floatValue());
                }
                
                numValue = (Number) JdbcSummaryReportDaoImpl.getObjectIfExists(rs, "avg_inc_nrt");
                if (numValue != null) {
                    r.setAverageIncomingNetworkResponseTime(numValue.floatValue());
                }
                
                r.setVdiFitOverallRating(getNumberOrZero(rs, "vdi_fit_overall").doubleValue());
                r.setVdiFitXAxisRating(getNumberOrZero(rs, "vdi_fit_x").doubleValue());
                r.setVdiFitYAxisRating(getNumberOrZero(rs, "vdi_fit_y").doubleValue());
                
                r.setVdiUxOverallRating(getNumberOrZero(rs, "vdi_ux_overall").doubleValue());
                r.setVdiUxXAxisRating(getNumberOrZero(rs, "vdi_ux_x").doubleValue());
                r.setVdiUxYAxisRating(getNumberOrZero(rs, "vdi_ux_y").doubleValue());

                r.setIncompleteConnectionCount(getNumberOrZero(rs, "inc_conn_count").intValue());
                numValue = (Number) JdbcSummaryReportDaoImpl.getObjectIfExists(rs, "cpu_cswitch_min");
                if (numValue != null) {
                    r.setCpuContextSwitchStatistics(new ContextSwitchStatistics());
                    r.getCpuContextSwitchStatistics().setMinUsed(numValue.doubleValue());
                    r.getCpuContextSwitchStatistics().setAverageUsed(getNumberOrZero(rs, "cpu_cswitch_avg").doubleValue());
                    r.getCpuContextSwitchStatistics().setPeakUsed(getNumberOrZero(rs, "cpu_cswitch_peak").doubleValue());
                    r.getCpuContextSwitchStatistics().setTrends(getNormalizedTrendValue(rs, "cpu_cswitch_trend"));
                    setRawTrendValue(rs, "cpu_cswitch_trend", r.getCpuContextSwitchStatistics().getTrends());
                }
                
                numValue = (Number) JdbcSummaryReportDaoImpl.getObjectIfExists(rs, "cpu_iowait_min");
                if (numValue != null) {
                    r.setIoWaitStatistics(new CpuStatistics());
                    r.getIoWaitStatistics().setMinUsed(numValue.doubleValue());
                    r.getIoWaitStatistics().setPeakUsed(getNumberOrZero(rs, "cpu_iowait_peak").doubleValue());
                    r.getIoWaitStatistics().setAverageUsed(getNumberOrZero(rs, "cpu_iowait_avg").doubleValue());
                    r.getIoWaitStatistics().setTrends(getNormalizedTrendValue(rs, "cpu_iowait_trend"));
                    setRawTrendValue(rs, "cpu_iowait_trend", r.getIoWaitStatistics().getTrends());
                }
                
                numValue = (Number) JdbcSummaryReportDaoImpl.getObjectIfExists(rs, "swap_pf_peak");
                if (numValue != null) {
                    r.getSwapStatistics().setPageFaultStatistics(new PageFaultStatistics());
                    r.getSwapStatistics().getPageFaultStatistics().setPeakUsed(numValue.doubleValue());
                    r.getSwapStatistics().getPageFaultStatistics().setMinUsed(getNumberOrZero(rs, "swap_pf_min").doubleValue());
                    r.getSwapStatistics().getPageFaultStatistics().setAverageUsed(getNumberOrZero(rs, "swap_pf_avg").doubleValue());
                    r.getSwapStatistics().getPageFaultStatistics().setTrends(getNormalizedTrendValue(rs, "swap_pf_trend"));
                    setRawTrendValue(rs, "swap_pf_trend", r.getSwapStatistics().getPageFaultStatistics().getTrends());
                }

                // details is read as a string map. bootTimeEpoch is treated as epoch milliseconds
                // by new Date, and bootDelayms is parsed as a float; malformed text throws
                // NumberFormatException.
                Map<String, String> detailsMap = (Map<String, String>) JdbcSummaryReportDaoImpl.getObjectIfExists(rs, "details");
                if (detailsMap != null) {
                    if (detailsMap.get("bootTimeEpoch") != null) {
                        r.setBootTime(new Date(Long.parseLong(detailsMap.get("bootTimeEpoch"))));
                    }
                    if (detailsMap.get("bootDelayms") != null) {
                        r.setBootDelayMs(Float.parseFloat(detailsMap.get("bootDelayms")));
                    }
                }
            }
            return r;
        }
    }
    
    /**
     * Binds one partition statistic per batch row for partition or disk inserts. Columns specific
     * to one table are left to setValuesImpl.
     */
    private abstract class AbstractPartitionStatisticsBatchPreparedStatementSetter implements BatchPreparedStatementSetter {
        private SummaryReport report;
        private Iterator<PartitionStatistics> partIt;
        private int totalCount;
        private VirtualDisk vd;
        private Datastore unknownDatastore;
        private DiskStatistics diskStat;
        private List<DatastoreStatistics> datastoreStats;
        private int detailsColumnId;

        private AbstractPartitionStatisticsBatchPreparedStatementSetter(SummaryReport report, Iterator<PartitionStatistics> partIt, 
                int totalCount, VirtualDisk vd, Datastore unknownDatastore, DiskStatistics diskStat, List<DatastoreStatistics> datastoreStats, int detailsColumnId) {
            this.report = report;
            this.partIt = partIt;
            this.totalCount = totalCount;
            this.vd = vd;
            this.unknownDatastore = unknownDatastore;
            this.diskStat = diskStat;
            this.datastoreStats = datastoreStats;
            this.detailsColumnId = detailsColumnId;
        }
        
        /**
         * totalCount must equal the number of items left in the iterator, or next() fails or some
         * statistics are never written.
         */
        @Override
        public int getBatchSize() {
            return totalCount;
        }

        // Hook for subclasses to prepare a partition statistic before its values are written.
        protected void setupPartitionStatistic(PartitionStatistics partStat) {
            
        }
        
        @Override
        public final void setValues(PreparedStatement ps, int i) throws SQLException {
            // Statistics come from the iterator, not from index i, so this depends on setValues
            // being called once per row, in order.
            PartitionStatistics partStat = partIt.next();
            setupPartitionStatistic(partStat);
            
            ps.setInt(1, report.getNode().getId());
            ps.setTimestamp(2, toTimestamp(report.getStartDate()));
            ps.setTimestamp(3, toTimestamp(report.getEndDate()));
            setIntOrNull(ps, 4, vd != null ? Integer.valueOf(vd.getId()) : null);
            // When the virtual disk has no datastore, the unknown datastore's id is used, so
            // unknownDatastore must be non-null in that case.
            setIntOrNull(ps, 5, vd != null && vd.getDatastore() != null ? vd.getDatastore().getId() : unknownDatastore.getId());
            ps.setString(6, partStat.getName());
            ps.setDouble(7, getDoubleValueOrZero(partStat.getReadAverage()));
            ps.setDouble(8, getDoubleValueOrZero(partStat.getReadPeak()));
            ps.setDouble(9, getDoubleValueOrZero(partStat.getWriteAverage()));
            ps.setDouble(10, getDoubleValueOrZero(partStat.getWritePeak()));
            ps.setDouble(11, getDoubleValueOrZero(partStat.getReadIoAverage()));
            ps.setDouble(12, getDoubleValueOrZero(partStat.getReadIoPeak()));
            ps.setDouble(13, getDoubleValueOrZero(partStat.getWriteIoAverage()));
            ps.setDouble(14, getDoubleValueOrZero(partStat.getWriteIoPeak()));
            ps.setDouble(15, getDoubleValueOrZero(partStat.getTotalSizeAllocated()));
            ps.setDouble(16, partStat.getAverageSizeUsed());
            ps.setDouble(17, partStat.getPeakSizeUsed().longValue());
            ps.setInt(18, diskStat.getId());
            ps.setArray(19, generateNormalizedTrendArray("partStat.getReadIo", partStat.getReadIoTrends(), partStat.getReadIoMin(), partStat.getReadIoPeak()));
            ps.setArray(20, generateNormalizedTrendArray("partStat.getWriteIo", partStat.getWriteIoTrends(), partStat.getWriteIoMin(), partStat.getWriteIoPeak()));
            // Columns 21 and 22 are always written as 0.
            ps.setInt(21, 0);
            ps.setInt(22, 0);
            ps.setDouble(24, getDoubleValueOrZero(partStat.getQueueStatistics() != null ? partStat.getQueueStatistics().getMinUsed() : null));
            ps.setDouble(25, getDoubleValueOrZero(partStat.getQueueStatistics() != null ? partStat.getQueueStatistics().getPeakUsed() : null));
            ps.setDouble(26, getDoubleValueOrZero(partStat.getQueueStatistics() != null ? partStat.getQueueStatistics().getAverageUsed() : null));
            ps.setArray(27, partStat.getQueueStatistics() != null ?
                    generateNormalizedTrendArray("partStat.getQueueStatistics()", partStat.getQueueStatistics().getTrends()
                            , partStat.getQueueStatistics().getMinUsed(), partStat.getQueueStatistics().getPeakUsed()) : null);
            ps.setDouble(28, getDoubleValueOrZero(partStat.getReadMin()));
            ps.setDouble(29, getDoubleValueOrZero(partStat.getWriteMin()));

            ps.setArray(31, generateRawTrendArray("partStat.getWriteIo", partStat.getWriteIoTrends(), partStat.getWriteIoMin(), partStat.getWriteIoPeak()));
            ps.setArray(32, generateRawTrendArray("partStat.getReadIo", partStat.getReadIoTrends(), partStat.getReadIoMin(), partStat.getReadIoPeak()));
            ps.setArray(33, partStat.getQueueStatistics() != null ?
                    generateRawTrendArray("partStat.getQueueStatistics()", partStat.getQueueStatistics().getTrends()
                            , partStat.getQueueStatistics().getMinUsed(), partStat.getQueueStatistics().getPeakUsed()) : null);
            // The index of the details column depends on the statement and is supplied by the
            // caller. Indexes 23 and 30 are not bound in this method, so any placeholder there has
            // to be bound by setValuesImpl.
            ps.setObject(detailsColumnId, partStat.toMap());

            setValuesImpl(diskStat, partStat, ps, i);

            // Datastore buckets are updated after binding, once per partition row, so they build
            // up while the batch is being assembled.
            if (isRollupDatastoreStats() && datastoreStats != null) {
                updateDatastoreStatistics(report.getNode(), datastoreStats, partStat, report.getStartDate(), report.getEndDate());
            }
        }
        
        protected abstract void setValuesImpl(DiskStatistics diskStats, PartitionStatistics partStats, PreparedStatement ps, int i) throws SQLException;
    }
}
