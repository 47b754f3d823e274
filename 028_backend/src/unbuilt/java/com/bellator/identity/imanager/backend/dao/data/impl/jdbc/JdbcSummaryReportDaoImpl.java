/*
 * Reads and prepares summary-report statistics for a JDBC store. Static row mappers turn
 * result-set rows into folder, extension and ping statistics objects. Private helpers rescale
 * byte-valued report statistics to kilobytes and resample trend arrays to a fixed length. The
 * query builders append SQL text to a StringBuffer while filling two parallel collections, one of
 * bind values and one of java.sql.Types codes, which must stay in the same order as the
 * placeholders. The static cache, monitor and node set are shared by every instance of this DAO.
 */
package com.bellator.identity.imanager.backend.dao.data.impl.jdbc;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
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

/**
 * Mappers and shared constants are static and built once. Collaborators, schema and table names
 * and the VDI profile names are instance fields filled through setters.
 */
public class JdbcSummaryReportDaoImpl extends AbstractJdbcDaoImpl implements SummaryReportDao
{
    /**
     * Maps one row with name, count and size columns. The query must supply these columns, and the
     * size must already be in kilobytes. The subclass below reuses this mapping.
     */
    private static class UserFolderSubfolderStatisticsRowMapper extends AbstractLoggingRowMapper
    {
        @Override
        public Object mapRow(ResultSet rs, int rowNum) throws SQLException
        {
            UserFolderStatistics userFoldStats = new UserFolderStatistics();
            userFoldStats.setName(rs.getString("name"));
            userFoldStats.setCount(rs.getInt("count"));
            userFoldStats.setSize(rs.getLong("size"));
            // The unit is fixed to kilobytes no matter what the query returns, so a query that
            // returns bytes would be reported 1024 times too large.
            userFoldStats.setSizeUnit(StatisticUnit.KILOBYTES);
            return userFoldStats;
        }
    }

    /**
     * Same mapping as its parent plus the cfgname column, so any query using this mapper must also
     * select cfgname or getString fails.
     */
    private static class UserFolderStatisticsRowMapper extends UserFolderSubfolderStatisticsRowMapper
    {
        private UserFolderStatisticsRowMapper()
        {
            super();
        }

        @Override
        public Object mapRow(ResultSet rs, int rowNum) throws SQLException
        {
            // The cast holds because the parent mapRow always builds a UserFolderStatistics.
            UserFolderStatistics userFoldStats = (UserFolderStatistics) super.mapRow(rs, rowNum);
            userFoldStats.setConfigName(rs.getString("cfgname"));
            return userFoldStats;
        }
    }

    /**
     * The query's name column holds the file extension, which is stored through setExtension
     * rather than setName.
     */
    private static class UserFolderExtensionStatisticsRowMapper extends AbstractLoggingRowMapper
    {
        @Override
        public Object mapRow(ResultSet rs, int rowNum) throws SQLException
        {
            UserFolderExtensionStatistics userFoldExtStats = new UserFolderExtensionStatistics();
            userFoldExtStats.setExtension(rs.getString("name"));
            userFoldExtStats.setCount(rs.getInt("count"));
            userFoldExtStats.setSize(rs.getLong("size"));
            userFoldExtStats.setSizeUnit(StatisticUnit.KILOBYTES);
            return userFoldExtStats;
        }
    }

    /**
     * Maps one ping row, with address, latency figures, packet counts, trend and input name.
     */
    private static class PingStatisticsRowMapper extends AbstractLoggingRowMapper
    {
        @Override
        public Object mapRow(ResultSet rs, int rowNum) throws SQLException
        {
            PingStatistics pingStat = new PingStatistics();
            // A literal IP text is parsed without a lookup, but a host name triggers resolution.
            // If that fails, the error is logged, the address stays unset and the rest of the row
            // is still mapped, so one bad host does not abort the whole query.
            try
            {
                pingStat.setAddress(InetAddress.getByName(rs.getString("address")));
            }
            catch (UnknownHostException e)
            {
                getLog().error("Failed to map ping stat host", e);
            }
            pingStat.setAverageUsed(rs.getDouble("avg"));
            pingStat.setMinUsed(rs.getDouble("min"));
            pingStat.setPeakUsed(rs.getDouble("peak"));
            pingStat.setPacketsSent(rs.getShort("packets_sent"));
            pingStat.setPacketsLost(rs.getShort("packets_lost"));
            // The normalized trend is stored first because the next call takes
            // pingStat.getTrends() as its argument.
            pingStat.setTrends(getNormalizedTrendValue(rs, "trend"));
            setRawTrendValue(rs, "trend", pingStat.getTrends());
            pingStat.setInputValue(rs.getString("name"));
            return pingStat;
        }
    }
    
    private static class InetAddressStringTransformer implements Transformer
    {
        @Override
        public Object transform(Object input)
        {
            return (input != null ? ((InetAddress) input).getHostAddress() : null);
        }
    }

    /**
     * Bounded to 1000 entries by Guava's size-based eviction and keyed by integer id. Being
     * static, it is shared across all DAO instances.
     */
    private static final Cache<Integer, DesktopApplication> DESKTOP_APP_CACHE = CacheBuilder.newBuilder().maximumSize(1000).build();
    /**
     * Separator and null marker of the PostgreSQL hstore text format, where a pair is written as
     * key=>value.
     */
    private static final String HSTORE_KEY_VALUE_SEPARATOR = "=>";
    private static final String HSTORE_NULL = "NULL";

    /**
     * Reads a column as its JDBC object and maps SQL NULL to Integer 0, so callers need no null
     * checks. A non-numeric column fails with ClassCastException.
     */
    private static Number getNumberOrZero(ResultSet rs, String name) throws SQLException
    {
        Number num = (Number) rs.getObject(name);
        return (num != null ? num : Integer.valueOf(0));
    }

    /**
     * The same mapper class is built twice, once per boolean flag, and each instance is reused for
     * every query of its kind.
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
     * Static, so whatever these two guard or record applies across every DAO instance in the JVM.
     * The set is wrapped with Collections.synchronizedSet for concurrent add and remove.
     */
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
    /**
     * Per-language state for rollup-rule scripts: an engine per language, compiled scripts keyed
     * by string within each language, and a use counter per language.
     */
    private Map<RollupRuleLanguage, ScriptEngine> scriptEngineMap = new HashMap<RollupRuleLanguage, ScriptEngine>();
    private Map<RollupRuleLanguage, Map<String, CompiledScript>> compiledScriptMap = new HashMap<RollupRuleLanguage, Map<String, CompiledScript>>();
    private Map<RollupRuleLanguage, AtomicInteger> scriptEngineUseCount = new HashMap<RollupRuleLanguage, AtomicInteger>();

    /**
     * Only the script engine manager is made here, so engines can later be looked up by language.
     * Every other collaborator must be injected through a setter before use.
     */
    public JdbcSummaryReportDaoImpl()
    {
        scriptFactory = new ScriptEngineManager();
    }

    public UrlDetailsDao getUrlDetailsDao()
    {
        return urlDetailsDao;
    }

    public void setUrlDetailsDao(UrlDetailsDao urlDetailsDao)
    {
        this.urlDetailsDao = urlDetailsDao;
    }

    public VdiProfileUtil getVdiProfileUtil()
    {
        return vdiProfileUtil;
    }

    public void setVdiProfileUtil(VdiProfileUtil vdiProfileUtil)
    {
        this.vdiProfileUtil = vdiProfileUtil;
    }

    public String getVdiFitRatingProfileName()
    {
        return vdiFitRatingProfileName;
    }

    public void setVdiFitRatingProfileName(String vdiFitRatingProfileName)
    {
        this.vdiFitRatingProfileName = vdiFitRatingProfileName;
    }

    public String getVdiFitServerRatingProfileName()
    {
        return vdiFitServerRatingProfileName;
    }

    public void setVdiFitServerRatingProfileName(String vdiFitServerRatingProfileName)
    {
        this.vdiFitServerRatingProfileName = vdiFitServerRatingProfileName;
    }

    public String getVdiUxRatingProfileName()
    {
        return vdiUxRatingProfileName;
    }

    public void setVdiUxRatingProfileName(String vdiUxRatingProfileName)
    {
        this.vdiUxRatingProfileName = vdiUxRatingProfileName;
    }

    @Override
    @Transactional
    public SummaryReport add(SummaryReport report, Collection<DesktopApplication> desktopApplications, Collection<DesktopApplicationInstance> desktopApplicationInstances,
            Collection<ApplicationService> applicationServices, InetAddress currentNodeAddress) throws DataAccessException
    {
        throw new InvalidDataAccessApiUsageException("No longer used");
    }

    /**
     * Converts average, peak and total allocated to kilobytes, each using the unit stored on the
     * same object. A null stats object is skipped.
     */
    private void adjustAbstractByteTotalAveragePeakStatisticsByteUnits(AbstractByteTotalAveragePeakStatistics stats)
    {
        if (stats != null)
        {
            stats.setAverageUsed(toKb(stats.getAverageUsed(), stats.getUnit()));
            stats.setPeakUsed(toKb(stats.getPeakUsed(), stats.getUnit()));
            stats.setTotalAllocated(toKb(stats.getTotalAllocated(), stats.getUnit()));
        }
    }
    
    /**
     * Rescales every byte-valued part of a report to kilobytes in place: memory and swap, each
     * application's memory and IO (each with its own unit), and both disk collections. A null
     * application list is skipped.
     */
    private void adjustByteUnits(SummaryReport report)
    {
        adjustAbstractByteTotalAveragePeakStatisticsByteUnits(report.getMemoryStatistics());
        adjustAbstractByteTotalAveragePeakStatisticsByteUnits(report.getSwapStatistics());
        if (report.getApplicationStatistics() != null)
        {
            for (ApplicationStatistics appStats : report.getApplicationStatistics())
            {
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
     * Partitions that are null or have no total allocated size are left untouched. Sizes use the
     * disk's storage unit and IO rates use its IO unit. Null averages and peaks are passed through
     * getDoubleValueOrZero before conversion.
     */
    private void adjustByteUnitsDiskStatistics(Collection<DiskStatistics> diskStatsCol)
    {
        if (diskStatsCol != null)
        {
            for (DiskStatistics diskStats : diskStatsCol)
            {
                if (diskStats.getPartitionStatistics() != null)
                {
                    for (PartitionStatistics partStats : diskStats.getPartitionStatistics())
                    {
                        if (partStats != null && partStats.getTotalSizeAllocated() != null)
                        {
                            partStats.setAverageSizeUsed(toKb(getDoubleValueOrZero(partStats.getAverageSizeUsed()), diskStats.getStorageUnit()).doubleValue());
                            // Peak and total sizes are stored through longValue(), so any
                            // fractional kilobyte is dropped, while the average keeps its
                            // fraction.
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
    
    /**
     * Resamples a trend series to exactly newSize points. A null series fills every slot with 9.
     * An equal length is copied as floats. A shorter series is stretched by repeating values. A
     * longer series is shrunk by averaging consecutive runs.
     */
    private float[] adjustTrendValues(Double[] trendValues, int newSize)
    {
        float[] newTrendValues = new float[newSize];
        if (trendValues == null)
        {
            for (int i = 0; i < newSize; i++)
            {
                newTrendValues[i] = 9;
            }
        }
        else if (trendValues.length == newSize)
        {
            for (int i = 0; i < newSize; i++)
            {
                newTrendValues[i] = new Double(trendValues[i]).floatValue();
            }
        }
        else if (trendValues.length < newSize)
        {
            // Each output slot takes source index floor(i / sizeDiff). For 2 values stretched to
            // 5, sizeDiff is 2.5 and the slots read indices 0,0,0,1,1.
            float sizeDiff = (float) newSize / trendValues.length;
            for (int i = 0; i < newSize; i++)
            {
                newTrendValues[i] = new Double(trendValues[(int) Math.floor(i / sizeDiff)]).floatValue();
            }
        }
        else
        {
            // Source point i falls into bucket floor(i / sizeDiff). For 7 values into 3, sizeDiff
            // is about 2.33 and the buckets get indices 0-2, 3-4 and 5-6, sizes 3, 2 and 2.
            float sizeDiff = (float) trendValues.length / newSize;
            int lastIndex = 0, reduceCount = 0;
            for (int i = 0; i < trendValues.length; i++)
            {
                int index = (int) Math.floor(i / sizeDiff);
                // Because bucket indices only grow with i, a change of index means the previous
                // bucket is complete, so its sum is turned into an average once.
                if (index != lastIndex)
                {
                    newTrendValues[lastIndex] /= reduceCount;
                    lastIndex = index;
                    reduceCount = 0;
                }
                newTrendValues[index] += trendValues[i];
                reduceCount++;
            }
            // The final bucket never sees an index change inside the loop, so it is averaged here.
            newTrendValues[newTrendValues.length - 1] /= reduceCount;
        }
        return newTrendValues;
    }

    /**
     * Appends date conditions, led by " AND ", so the caller must already have begun a WHERE
     * clause. Nothing is appended when both dates are null. Each placeholder gets one value and
     * one TIMESTAMP code, in order.
     */
    private void appendDateCriteriaCommon(StringBuffer strbf, Date startDate, Date endDate, boolean matchEntireDay, Collection values, Collection<Integer> types)
    {
        if (startDate != null || endDate != null)
        {
            strbf.append(" AND ");

            if (startDate != null && endDate != null)
            {
                if (matchEntireDay)
                {
                    // Whole-day matching uses four placeholders: start_date must fall within the
                    // start date's day and end_date within the end date's day, using the pair of
                    // bounds DateUtil returns for each day.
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
                }
                else
                {
                    // Without whole-day matching, a row must lie fully inside the range: it starts
                    // at or after startDate and ends at or before endDate.
                    strbf.append("start_date >= ? and end_date <= ?");
                    values.add(startDate);
                    values.add(endDate);
                    types.add(Types.TIMESTAMP);
                    types.add(Types.TIMESTAMP);
                }
                
            }
            else if (startDate != null)
            {
                if (matchEntireDay)
                {
                    strbf.append("start_date between ? and ?");
                    Date[] startEndDate = DateUtil.getStartEndDayForDate(startDate);
                    values.add(startEndDate[0]);
                    values.add(startEndDate[1]);
                    types.add(Types.TIMESTAMP);
                    types.add(Types.TIMESTAMP);
                    
                }
                else
                {
                    strbf.append("start_date >= ?");
                    values.add(startDate);
                    types.add(Types.TIMESTAMP);
                }
                
            }
            else if (endDate != null)
            {
                if (matchEntireDay)
                {
                    strbf.append("end_date between ? and ?");
                    Date[] startEndDate = DateUtil.getStartEndDayForDate(endDate);
                    values.add(startEndDate[0]);
                    values.add(startEndDate[1]);
                    types.add(Types.TIMESTAMP);
                    types.add(Types.TIMESTAMP);
                }
                else
                {
                    strbf.append("end_date <= ?");
                    values.add(endDate);
                    types.add(Types.TIMESTAMP);
                }
            }
        }
    }

    /**
     * Builds the WHERE clause for summary rows, joining each filter with AND. Values and Types
     * codes are appended in placeholder order. objs must be empty on entry, because its size is
     * used to tell whether an earlier condition has already been written.
     */
    private void appendQueryArguments(StringBuffer strbf, PolicyNode machines, DomainMember users, DesktopApplication deskApp, boolean onlyWhenUserLoggedIn,
        Date startDate, Date endDate, Collection<Object> objs, Collection<Integer> objTypes)
    {
        // With no filter at all, nothing is appended, and the query returns unfiltered rows.
        if (machines != null || users != null || startDate != null || endDate != null || deskApp != null || onlyWhenUserLoggedIn)
        {
            strbf.append(" WHERE ");
            if (machines != null)
            {
                // A Node matches its own id and a NodeGroup matches any member node through the
                // group table. Any other PolicyNode throws after " WHERE " was appended, so the
                // buffer must then be discarded.
                if (machines instanceof Node || machines instanceof NodeGroup)
                {
                    strbf.append("node_id ");
                    if (machines instanceof Node)
                    {
                        strbf.append("= ?");
                    }
                    else if (machines instanceof NodeGroup)
                    {
                        strbf
                            .append("in (select nodeid from tnt_config.nodegroup_node where nodegroupid = ?)");
                    }
                    objs.add(machines.getId());
                    objTypes.add(Types.INTEGER);
                }
                else
                {
                    throw new IllegalArgumentException("Machines must be node or nodegroup");
                }
            }
            if (deskApp != null)
            {
                // A non-empty objs here means the machine condition was written and needs a
                // joining AND.
                if (objs.size() > 0)
                {
                    strbf.append(" AND ");
                }
                // Keeps only report intervals that have a process row for this desktop
                // application. Schema and table names are concatenated because JDBC placeholders
                // cannot stand for identifiers.
                strbf.append("(node_id, start_date, end_date) in (select node_id, start_date, end_date from " + getAuditSchemaName() + "."
                    + getSummaryReportProcessStatsTableName() + " where desk_app_id = ?");
                objs.add(deskApp.getId());
                objTypes.add(Types.INTEGER);
                // With dates given, the time filter is also applied inside the subquery, so the
                // same time values are bound again later for the outer query.
                if (startDate != null || endDate != null)
                {
                    strbf.append(" AND ");
                    appendTimeSqlValues(strbf, objs, objTypes, startDate, endDate);
                }
                strbf.append(")");
            }
            if (users != null || onlyWhenUserLoggedIn)
            {
                if (objs.size() > 0)
                {
                    strbf.append(" AND ");
                }
                if (users != null)
                {
                    // Keeps only intervals whose login statistics hold this user, or any member of
                    // the group, matched on node and exact start and end.
                    strbf.append("(node_id, start_date, end_date) in (select node_id, start_date, end_date from " + getAuditSchemaName() + "." + getSummaryReportLoginStatsTableName()
                        + " where user_id");
                    if (users instanceof User)
                    {
                        strbf.append(" = ?");
                    }
                    else if (users instanceof Group)
                    {
                        strbf.append(" in (select uid from tnt_config.identitygroup_identity where groupid = ?)");
                    }
                    objs.add(users.getId());
                    objTypes.add(Types.INTEGER);
                    if (startDate != null || endDate != null)
                    {
                        if (users != null)
                        {
                            strbf.append(" AND ");
                        }
                        else
                        {
                            strbf.append(" WHERE ");
                        }
                        appendTimeSqlValues(strbf, objs, objTypes, startDate, endDate);
                    }
                    strbf.append(")");
                }
                else
                {
                    // Without a specific user, any interval with recorded logins qualifies. This
                    // adds no bind value, which is why the date step also checks
                    // onlyWhenUserLoggedIn.
                    strbf.append("(login_ids is not null)");
                }
            }
            if (startDate != null || endDate != null)
            {
                // The objs size alone misses the login_ids condition, which binds nothing. For
                // example, with only onlyWhenUserLoggedIn and startDate set, objs is still empty,
                // yet an AND is required.
                if (objs.size() > 0 || onlyWhenUserLoggedIn)
                {
                    strbf.append(" AND ");
                }
                // Example: a Node with id 5 plus a startDate gives " WHERE node_id = ? AND "
                // followed by the time SQL, with objs starting [5] and objTypes starting
                // [INTEGER].
                appendTimeSqlValues(strbf, objs, objTypes, startDate, endDate);
            }
        }
    }

}
