/*
 * Maps rows of summary-report queries into four kinds of statistics object: per-process
 * application figures, datastore I/O and size, display-protocol session traffic, and logins. Each
 * inner row mapper reads named columns, turns SQL NULLs and timestamps into nullable Java values,
 * and resolves referenced ids into domain objects through DAOs reached from the enclosing
 * instance. The caller supplies id-to-object maps, and the mappers fill them as they resolve ids,
 * so an id seen again in a later row can be served without another DAO call. Where a mapper takes
 * a shallow flag, setting it skips those lookups and leaves the related objects unset.
 */
package com.bellator.identity.imanager.backend.dao.data.impl.jdbc;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.bellator.identity.common.data.ApplicationService;
import com.bellator.identity.common.data.Datastore;
import com.bellator.identity.common.data.DesktopApplication;
import com.bellator.identity.common.data.Network;
import com.bellator.identity.common.data.User;
import com.bellator.identity.common.data.stats.ApplicationStatistics;
import com.bellator.identity.common.data.stats.DatastoreStatistics;
import com.bellator.identity.common.data.stats.DisplayProtocolStatistics;
import com.bellator.identity.common.data.stats.DisplayProtocolType;
import com.bellator.identity.common.data.stats.DisplayProtocolValueStatistics;
import com.bellator.identity.common.data.stats.LoginStatistics;
import com.bellator.identity.imanager.backend.dao.data.SummaryReportDao;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Array;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Implements the summary-report DAO over JDBC, with the mapping work done by the inner row
 * mappers; they are non-static so they can call getUserDao(), getDatastoreDao() and the other DAO
 * getters of this instance.
 */
public class JdbcSummaryReportDaoImpl extends AbstractJdbcDaoImpl implements SummaryReportDao {

        /**
         * Builds one ApplicationStatistics per process row, covering CPU, I/O, memory, page
         * faults, graphics intensity, read/write IO and IOPS, and, unless shallow, the owner,
         * desktop application and services.
         */
        private class ApplicationStatisticsRowMapper extends AbstractLoggingRowMapper {
                /**
                 * Shared with the caller and written to during mapping, so it carries resolved
                 * users across rows and across any mappers given the same map.
                 */
                private Map<Integer, User> idUserMap;
                private Map<Integer, DesktopApplication> idDeskAppMap;
                private Map<Integer, ApplicationService> idAppServiceMap;
                /**
                 * When true, owner, desktop application and service lookups are skipped and those
                 * properties stay unset, which avoids a DAO query per row.
                 */
                private boolean shallow;
                private Gson gson;
                
                /**
                 * The maps are stored by reference and never copied, so the caller sees every
                 * entry added while rows are mapped.
                 */
                public ApplicationStatisticsRowMapper(Map<Integer, User> idUserMap, Map<Integer, DesktopApplication> idDeskAppMap, Map<Integer, ApplicationService> idAppServiceMap, boolean shallow) {
                        this.idUserMap = idUserMap;
                        this.idDeskAppMap = idDeskAppMap;
                        this.idAppServiceMap = idAppServiceMap;
                        this.shallow = shallow;
                }
                /**
                 * Builds a pretty-printing Gson into the gson field; the constructor does not call
                 * it, so gson is null until this runs.
                 */
                private void initGson() {
                        final GsonBuilder gsonBuilder = new GsonBuilder();
                        gsonBuilder.setPrettyPrinting();
                        gson = gsonBuilder.create();
                }

                @Override
                public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
                        Object value = null;
                        ApplicationStatistics appStats = new ApplicationStatistics();
                        // Columns are read by label, so the SELECT feeding this mapper must supply
                        // every name used below, with the aliases spelled exactly.
                        appStats.setPid(rs.getInt("pid"));
                        appStats.setName(rs.getString("name"));
                        
                        appStats.setUserTotalCpu(rs.getDouble("cpu_total_user"));
                        appStats.setSystemTotalCpu(rs.getDouble("cpu_total_sys"));
                        appStats.setUserAverageCpu(rs.getDouble("cpu_avg_user"));
                        appStats.setSystemAverageCpu(rs.getDouble("cpu_avg_sys"));
                        appStats.setAverageIo(rs.getDouble("io_avg"));
                        appStats.setAverageMemory(rs.getDouble("mem_avg"));
                        appStats.setAveragePageFault(rs.getDouble("pf_avg"));
                        
                        appStats.setUserPeakCpu(rs.getDouble("cpu_peak_user"));
                        appStats.setSystemPeakCpu(rs.getDouble("cpu_peak_sys"));
                        appStats.setPeakIo(rs.getDouble("io_peak"));
                        appStats.setPeakMemory(rs.getDouble("mem_peak"));
                        appStats.setPeakPageFault(rs.getDouble("pf_peak"));
                        
                        appStats.setUserMinCpu(rs.getDouble("cpu_min_user"));
                        appStats.setSystemMinCpu(rs.getDouble("cpu_min_sys"));
                        
                        // Each trend is set first and then handed back through its getter to
                        // setRawTrendValue, so the raw step acts on the object just stored;
                        // swapping the two lines would pass whatever the getter held before.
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
                        
                        // Read through getObject rather than getLong because getLong turns SQL
                        // NULL into 0; this way a missing delay stays null instead of looking like
                        // a zero-millisecond launch.
                        final Number launchDelay = (Number) rs.getObject("launch_delay_ms");
                        appStats.setLaunchDelayMs(launchDelay != null ? launchDelay.longValue() : null);
                        
                        appStats.setOwnerName(rs.getString("owner_name"));
                        
                        // These casts rely on the driver returning java.lang.Double for the
                        // graphics columns; a NULL column gives null, which the setters receive
                        // unchanged.
                        appStats.setGraphicsIntensityAverage((Double) rs.getObject("graph_avg"));
                        appStats.setGraphicsIntensityPeak((Double) rs.getObject("graph_peak"));
                        appStats.setGraphicsIntensityMin((Double) rs.getObject("graph_min"));
                        appStats.setGraphicsIntensityTrends(getNormalizedTrendValue(rs, "graph_trend"));
                        setRawTrendValue(rs, "graph_trend", appStats.getGraphicsIntensityTrends());
                        
                        // The Timestamp is turned into a plain java.util.Date of the same
                        // millisecond instant, so any sub-millisecond part is dropped; a NULL
                        // column leaves the start time unset.
                        value = rs.getTimestamp("pr_start_time");
                        if (value != null) {
                                appStats.setStartTime(new Date(((Timestamp) value).getTime()));
                        }
                        
                        value = rs.getTimestamp("pr_end_time");
                        if (value != null) {
                                appStats.setEndTime(new Date(((Timestamp) value).getTime()));
                        }
                        
                        // getInt yields a primitive that is boxed here, and a SQL NULL reads as 0,
                        // so the lookup below runs with id 0 in that case.
                        value = rs.getInt("owner_id");
                        if (!shallow && value != null) {
                                // The map is checked before the DAO; an id the DAO does not know
                                // is stored with a null value, and because get then returns null
                                // again, such an id goes back to the DAO on every row.
                                User user = idUserMap.get((Integer) value);
                                if (user == null) {
                                        user = (User) getUserDao().getById((Integer) value);
                                        idUserMap.put((Integer) value, user);
                                }
                                appStats.setOwner(user);  // nulls just as well as users
                        }
                        
                        value = rs.getInt("desk_app_id");
                        if (!shallow && value != null) {
                                // Resolved the same way as the owner, through the caller's
                                // desktop-application map first and the DAO second.
                                DesktopApplication deskApp = idDeskAppMap.get((Integer) value);
                                if (deskApp == null) {
                                        deskApp = (DesktopApplication) getDesktopApplicationDao().getById((Integer) value);
                                        idDeskAppMap.put((Integer) value, deskApp);
                                }
                                appStats.setDesktopApplication(deskApp);  // nulls just as well as apps
                        }
                        
                        appStats.setNonResponsive(rs.getBoolean("non_responsive"));
                        appStats.setWindowTitle(rs.getString("window_title"));
                        
                        appStats.setUserOsId(rs.getString("user_os_id"));
                        
                        // getDouble returns a primitive, so value is a boxed Double and a SQL NULL
                        // arrives as 0.0; the same holds for every read/write IO and IOPS figure
                        // below.
                        value = rs.getDouble("read_io_peak");
                        if (value != null) {
                                appStats.setPeakReadIo((Double) value);
                        }
                        value = rs.getDouble("read_io_avg");
                        if (value != null) {
                                appStats.setAverageReadIo((Double) value);
                        }
                        value = rs.getDouble("read_io_min");
                        if (value != null) {
                                appStats.setMinReadIo((Double) value);
                        }
                        // Read IO trend follows the same set-then-raw order as the other trends
                        // above.
                        appStats.setReadIoTrends(getNormalizedTrendValue(rs, "read_io_trend"));
                        setRawTrendValue(rs, "read_io_trend", appStats.getReadIoTrends());
                        
                        value = rs.getDouble("read_iops_peak");
                        if (value != null) {
                                appStats.setPeakReadIops((Double) value);
                        }
                        value = rs.getDouble("read_iops_avg");
                        if (value != null) {
                                appStats.setAverageReadIops((Double) value);
                        }
                        value = rs.getDouble("read_iops_min");
                        if (value != null) {
                                appStats.setMinReadIops((Double) value);
                        }
                        appStats.setReadIopsTrends(getNormalizedTrendValue(rs, "read_iops_trend"));
                        setRawTrendValue(rs, "read_iops_trend", appStats.getReadIopsTrends());
                        
                        value = rs.getDouble("write_io_peak");
                        if (value != null) {
                                appStats.setPeakWriteIo((Double) value);
                        }
                        value = rs.getDouble("write_io_avg");
                        if (value != null) {
                                appStats.setAverageWriteIo((Double) value);
                        }
                        value = rs.getDouble("write_io_min");
                        if (value != null) {
                                appStats.setMinWriteIo((Double) value);
                        }
                        appStats.setWriteIoTrends(getNormalizedTrendValue(rs, "write_io_trend"));
                        setRawTrendValue(rs, "write_io_trend", appStats.getWriteIoTrends());
                        
                        value = rs.getDouble("write_iops_peak");
                        if (value != null) {
                                appStats.setPeakWriteIops((Double) value);
                        }
                        value = rs.getDouble("write_iops_avg");
                        if (value != null) {
                                appStats.setAverageWriteIops((Double) value);
                        }
                        value = rs.getDouble("write_iops_min");
                        if (value != null) {
                                appStats.setMinWriteIops((Double) value);
                        }
                        appStats.setWriteIopsTrends(getNormalizedTrendValue(rs, "write_iops_trend"));
                        setRawTrendValue(rs, "write_iops_trend", appStats.getWriteIopsTrends());
                        
                        // getArray gives null for a SQL NULL column, so a process with no service
                        // list is left without services when not shallow.
                        value = rs.getArray("service_ids");
                        if (!shallow && value != null) {
                                // The driver must return the array elements as Integer[]; any
                                // other element type fails this cast with a ClassCastException.
                                Integer[] serviceIds = (Integer[]) ((Array) value).getArray();
                                // Sized to the id count, but ids with no matching service are
                                // skipped, so the list can be shorter; for ids {3, 8, 3} where 8
                                // is unknown, the result holds service 3 twice and a warning is
                                // logged for 8.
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
                                                        // Cached under the id the service reports about
                                                        // itself, not under serviceId, so the two must agree
                                                        // for later rows to hit the cache.
                                                        idAppServiceMap.put(service.getId(), service);
                                                } else {
                                                        getLog().warn("Process references service " + serviceId + " but no service found for ID");
                                                }
                                        } else {
                                                services.add(service);
                                        }
                                }
                                // Only set when not shallow and the array is present; otherwise
                                // the services property keeps whatever ApplicationStatistics
                                // starts with.
                                appStats.setServices(services);
                        }
                        
                        appStats.setArguments(rs.getString("args"));
                        appStats.setFirstRecord(rs.getBoolean("first_record"));
                        
                        return appStats;
                }
                
        }
        
        /**
         * Builds one DatastoreStatistics per row, either tied to one known datastore or resolving
         * each row's datastore by id through a shared map.
         */
        private class DatastoreStatisticsRowMapper extends AbstractLoggingRowMapper {
                /**
                 * When set by the first constructor, every row is attributed to this datastore
                 * whatever its datastore_id column holds.
                 */
                private Datastore datastore;
                private Map<Integer,Datastore> idDatastoreMap;
                /**
                 * Left false by the single-datastore constructor; there the datastore is already
                 * known, so no lookup happens anyway.
                 */
                private boolean shallow;
                
                public DatastoreStatisticsRowMapper(Datastore datastore) {
                        this.datastore = datastore;
                }
                /**
                 * In this mode the map both answers repeated ids and gathers newly resolved
                 * datastores for the caller.
                 */
                public DatastoreStatisticsRowMapper(Map<Integer,Datastore> idDatastoreMap, boolean shallow) {
                        this.idDatastoreMap = idDatastoreMap;
                        this.shallow = shallow;
                }

                @Override
                public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
                        // One of the two sources must be present, since the datastore is taken
                        // either from the fixed field or from the map.
                        if (this.datastore == null && this.idDatastoreMap == null) {
                                throw new IllegalStateException("No pre-defined datastore and no map to store resolved datastores.  That's bad.");
                        }
                        DatastoreStatistics dstats = new DatastoreStatistics();
                        final int dsId = rs.getInt("datastore_id");
                        Datastore ds = this.datastore != null ? this.datastore : this.idDatastoreMap.get(dsId); 
                        // A DAO lookup is made only on a map miss and when not shallow; a shallow
                        // miss leaves the statistics with a null datastore and no warning.
                        if (!shallow && ds == null) {
                                ds = (Datastore) getDatastoreDao().getById(dsId);
                                if (ds == null) {
                                        getLog().warn("No datastore found for id: " + dsId);
                                } else {
                                        // Only found datastores are cached, so an unknown id is
                                        // looked up again on each row that carries it.
                                        this.idDatastoreMap.put(dsId, ds);
                                }
                        }
                        dstats.setDatastore(ds);
                        // Stored as the Timestamp itself, unlike the application mapper, which
                        // copies into a plain Date.
                        dstats.setDate(rs.getTimestamp("date"));
                        // The node_ids column must not be SQL NULL here, because getArray is
                        // called on the result of rs.getArray before the helper can handle a null.
                        dstats.setNodeIds(nodeIdArrayToIntegerSet(rs.getArray("node_ids").getArray()));
                        dstats.setTotalReadCount(rs.getDouble("num_reads"));
                        dstats.setTotalWriteCount(rs.getDouble("num_writes"));
                        dstats.setTotalReadIo(rs.getDouble("read_io"));
                        dstats.setTotalWriteIo(rs.getDouble("write_io"));
                        
                        // Total and used size are kept separately, so the free space is their
                        // difference, for example 500.0 total and 320.0 used leave 180.0.
                        dstats.setDatastoreTotalSize(rs.getDouble("datastore_size"));
                        dstats.setDatastoreUsedSize(rs.getDouble("datastore_used"));
                        
                        return dstats;
                }
                
                /**
                 * Turns the driver's Integer[] of node ids into a set, so duplicates collapse: {4,
                 * 7, 4} becomes {4, 7}. A null argument gives null rather than an empty set.
                 */
                private Set<Integer> nodeIdArrayToIntegerSet(Object nodeIdArray) {
                        if (nodeIdArray == null) {
                                return null;
                        }
                        final Set<Integer> intSet = new HashSet<Integer>(((Integer[]) nodeIdArray).length);
                        for (int i = 0; i < ((Integer[]) nodeIdArray).length; i++) {
                                intSet.add( ((Integer[]) nodeIdArray)[i] );
                        }
                        return intSet;
                }
        }
        
        /**
         * Builds one DisplayProtocolStatistics per session row, grouping each traffic channel's
         * total, average, peak and minimum into a value-statistics object; it has no shallow mode,
         * so users are always resolved.
         */
        private class DisplayProtocolStatisticsRowMapper extends AbstractLoggingRowMapper {
                private Map<Integer, User> idUserMap;

                public DisplayProtocolStatisticsRowMapper(Map<Integer, User> idUserMap) {
                        this.idUserMap = idUserMap;
                }
                
                /**
                 * Reads the four values by position, in the order total, average, peak, minimum,
                 * so callers must build the array in that order; each non-null entry is widened
                 * through Number.doubleValue, so integer, long or decimal columns all work.
                 * Example: {2048, 512, 900, 10} gives total 2048.0, average 512.0, peak 900.0,
                 * minimum 10.0.
                 */
                private DisplayProtocolValueStatistics createTotalAvgMaxMinTrendValueStat(ResultSet rs, Object[] values, String trendName) throws SQLException {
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
                        // Enum valueOf needs the exact constant name: an unknown string throws
                        // IllegalArgumentException and a NULL type column throws
                        // NullPointerException, either of which aborts mapping of the query.
                        dispStats.setType(DisplayProtocolType.valueOf(rs.getString("type")));
                        dispStats.setInstanceName(rs.getString("instance_name"));
                        // getObject keeps a SQL NULL as null, so sessions without a user skip the
                        // lookup instead of asking for id 0.
                        final Object userId = rs.getObject("user_id");
                        if (userId != null) {
                                User user = idUserMap.get((Integer) userId);
                                if (user == null) {
                                        user = (User) getUserDao().getById((Integer) userId);
                                }
                                // Unlike the other mappers, only found users are cached and set,
                                // so an unknown id leaves the user unset and is looked up again on
                                // later rows.
                                if (user != null) {
                                        idUserMap.put((Integer) userId, user);
                                        dispStats.setUser(user);
                                }
                        }
                        dispStats.setUserOsId(rs.getString("user_os_id"));
                        // The array order matches the total, average, peak, minimum slots the
                        // helper reads; the check before each set means a channel whose values are
                        // all NULL keeps no statistics object.
                        Object[] values = new Object[] { rs.getObject("recv_total_kbyte"), rs.getObject("recv_avg_kbit"), rs.getObject("recv_max_kbit"), rs.getObject("recv_min_kbit") };
                        if (objectArrayContainsNonNull(values)) {
                                dispStats.setReceiveStats(createTotalAvgMaxMinTrendValueStat(rs, values, "recv_trend"));
                        }
                        values = new Object[] { rs.getObject("sent_total_kbyte"), rs.getObject("sent_avg_kbit"), rs.getObject("sent_max_kbit"), rs.getObject("sent_min_kbit") };
                        if (objectArrayContainsNonNull(values)) {
                                dispStats.setSentStats(createTotalAvgMaxMinTrendValueStat(rs, values, "sent_trend"));
                        }
                        
                        // Latency has no total, so slot 0 is fixed at null and the resulting
                        // statistics have a null total allocation.
                        values = new Object[] { null, rs.getObject("round_trip_latency_avg_ms"), rs.getObject("round_trip_latency_max_ms"), rs.getObject("round_trip_latency_min_ms") };
                        if (objectArrayContainsNonNull(values)) {
                                dispStats.setRoundTripLatencyStats(createTotalAvgMaxMinTrendValueStat(rs, values, "round_trip_latency_trend"));
                        }
                        
                        // Image quality is likewise a percentage with no total, so it uses the
                        // same null first slot as latency.
                        values = new Object[] { null, rs.getObject("min_img_quality_avg_percent"), rs.getObject("min_img_quality_max_percent"), rs.getObject("min_img_quality_min_percent") };
                        if (objectArrayContainsNonNull(values)) {
                                dispStats.setMinimumImageQualityPercentStats(createTotalAvgMaxMinTrendValueStat(rs, values, "min_img_quality_trend"));
                        }
                        
                        // Audio, imaging and USB channels each repeat the receive/send pattern,
                        // each with its own trend column.
                        values = new Object[] { rs.getObject("recv_total_audio_kbyte"), rs.getObject("recv_avg_audio_kbit"), rs.getObject("recv_max_audio_kbit"), rs.getObject("recv_min_audio_kbit") };
                        if (objectArrayContainsNonNull(values)) {
                                dispStats.setAudioReceiveStats(createTotalAvgMaxMinTrendValueStat(rs, values, "recv_audio_trend"));
                        }
                        
                        values = new Object[] { rs.getObject("sent_total_audio_kbyte"), rs.getObject("sent_avg_audio_kbit"), rs.getObject("sent_max_audio_kbit"), rs.getObject("sent_min_audio_kbit") };
                        if (objectArrayContainsNonNull(values)) {
                                dispStats.setAudioSentStats(createTotalAvgMaxMinTrendValueStat(rs, values, "sent_audio_trend"));
                        }
                        
                        values = new Object[] { rs.getObject("recv_total_img_kbyte"), rs.getObject("recv_avg_img_kbit"), rs.getObject("recv_max_img_kbit"), rs.getObject("recv_min_img_kbit") };
                        if (objectArrayContainsNonNull(values)) {
                                dispStats.setImagingReceiveStats(createTotalAvgMaxMinTrendValueStat(rs, values, "recv_img_trend"));
                        }
                        
                        values = new Object[] { rs.getObject("sent_total_img_kbyte"), rs.getObject("sent_avg_img_kbit"), rs.getObject("sent_max_img_kbit"), rs.getObject("sent_min_img_kbit") };
                        if (objectArrayContainsNonNull(values)) {
                                dispStats.setImagingSentStats(createTotalAvgMaxMinTrendValueStat(rs, values, "sent_img_trend"));
                        }
                        
                        values = new Object[] { rs.getObject("recv_total_usb_kbyte"), rs.getObject("recv_avg_usb_kbit"), rs.getObject("recv_max_usb_kbit"), rs.getObject("recv_min_usb_kbit") };
                        if (objectArrayContainsNonNull(values)) {
                                dispStats.setUsbReceiveStats(createTotalAvgMaxMinTrendValueStat(rs, values, "recv_usb_trend"));
                        }
                        
                        values = new Object[] { rs.getObject("sent_total_usb_kbyte"), rs.getObject("sent_avg_usb_kbit"), rs.getObject("sent_max_usb_kbit"), rs.getObject("sent_min_usb_kbit") };
                        if (objectArrayContainsNonNull(values)) {
                                dispStats.setUsbSentStats(createTotalAvgMaxMinTrendValueStat(rs, values, "sent_usb_trend"));
                        }
                        
                        // Packet loss is narrowed to float through Number, keeping null when the
                        // column is NULL.
                        Object value = rs.getObject("recv_packet_loss_percent");
                        dispStats.setReceivePacketLossPercent(value != null ? ((Number) value).floatValue() : null);
                        
                        value = rs.getObject("sent_packet_loss_percent");
                        dispStats.setSentPacketLossPercent(value != null ? ((Number) value).floatValue() : null);
                        
                        // Relies on the driver returning a java.util.Map for the details column;
                        // this raw cast fails with a ClassCastException for any other type.
                        dispStats.setDetailsMap((Map) rs.getObject("details"));
                        
                        // The guard keeps the string concatenation, and thus dispStats.toString(),
                        // from running unless trace logging is on.
                        if (getLog().isTraceEnabled()) {
                                getLog().trace("Read display proto record: " + dispStats);
                        }
                        return dispStats;
                }
        }

        /**
         * Builds one LoginStatistics per login row, resolving the user (unless shallow) and the
         * network, and parsing the remote address.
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
                        final LoginStatistics loginStats = new LoginStatistics();
                        loginStats.setName(rs.getString("name"));
                        loginStats.setLoginTime(getDate(rs, "login_time"));
                        loginStats.setLogoutTime(getDate(rs, "logout_time"));
                        // getObject is tested first because getInt gives 0 for SQL NULL, which
                        // would otherwise be looked up as user 0.
                        if (!shallow && rs.getObject("user_id") != null) {
                                final int userId = rs.getInt("user_id");
                                // A user the DAO cannot find is cached as null, and since get
                                // returns null for that entry too, the DAO is asked again on later
                                // rows with the same id.
                                User user = idUserMap.get(userId);
                                if (user == null) {
                                        user = (User) getUserDao().getById(userId);
                                        idUserMap.put(userId, user);
                                }
                                loginStats.setUser(user);
                        }
                        // Read through getObject and Number so a NULL delay leaves the property
                        // untouched, and integer or decimal columns both narrow to float.
                        Object value = rs.getObject("login_delay_ms");
                        if (value != null) {
                                loginStats.setLoginDelayMs(((Number) value).floatValue());
                        }
                        
                        // Networks are not cached; each row with a network id makes its own DAO
                        // call.
                        value = rs.getObject("network_id");
                        if (value != null) {
                                loginStats.setNetwork((Network) getNetworkDao().getById(((Number) value).intValue()));
                        }
                        
                        value = rs.getObject("remote_ip");
                        if (value != null) {
                                try {
                                        loginStats.setRemoteAddress(InetAddress.getByName(value.toString()));
                                } catch (UnknownHostException e) {
                                        getLog().warn("Failed inet conversion", e);
                                }
                        }
                        loginStats.setRemoteMachineName(rs.getString("remote_machine_name"));
                        
                        value = rs.getObject("error");
                        if (value != null) {
                                loginStats.setErrorString(value.toString());
                        }
                        
                        // As with the display-protocol type, a status string that is not a
                        // LoginStatus constant name throws IllegalArgumentException.
                        value = rs.getObject("status");
                        if (value != null) {
                                loginStats.setStatus(LoginStatistics.LoginStatus.valueOf(value.toString()));
                        }
                        
                        // getBoolean reads SQL NULL as false, so a missing admin flag maps to a
                        // non-admin login.
                        loginStats.setAdmin(rs.getBoolean("is_admin"));
                        loginStats.setUserOsId(rs.getString("user_os_id"));
                        
                        loginStats.setFirstRecord(rs.getBoolean("first_record"));
                        
                        return loginStats;
                }
        }
}
