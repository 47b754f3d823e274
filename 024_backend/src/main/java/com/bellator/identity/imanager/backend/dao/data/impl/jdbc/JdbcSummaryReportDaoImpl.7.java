package com.bellator.identity.imanager.backend.dao.data.impl.jdbc;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.bellator.identity.common.data.ApplicationService;
import com.bellator.identity.common.data.Datastore;
import com.bellator.identity.common.data.DesktopApplication;
import com.bellator.identity.common.data.User;
import com.bellator.identity.common.data.stats.ApplicationStatistics;
import com.bellator.identity.common.data.stats.DatastoreStatistics;
import com.bellator.identity.imanager.backend.dao.data.SummaryReportDao;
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

public class JdbcSummaryReportDaoImpl extends AbstractJdbcDaoImpl implements SummaryReportDao {

    /**
     * Maps each row to an ApplicationStatistics. The id maps are shared with the caller and act as
     * lookup caches across rows, so each id is fetched through a DAO at most once while it
     * resolves.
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

            // The raw call writes into the trends object that the setter just stored, so it must
            // stay after the setter.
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

            // Unlike the metrics above, a missing launch delay stays null rather than zero.
            Number launchDelay = (Number) rs.getObject("launch_delay_ms");
            appStats.setLaunchDelayMs(launchDelay != null ? launchDelay.longValue() : null);

            appStats.setOwnerName(rs.getString("owner_name"));

            appStats.setGraphicsIntensityAverage(getNumberOrZero(rs, "graph_avg").doubleValue());
            appStats.setGraphicsIntensityPeak(getNumberOrZero(rs, "graph_peak").doubleValue());
            appStats.setGraphicsIntensityMin(getNumberOrZero(rs, "graph_min").doubleValue());
            appStats.setGraphicsIntensityTrends(getNormalizedTrendValue(rs, "graph_trend"));
            setRawTrendValue(rs, "graph_trend", appStats.getGraphicsIntensityTrends());

            value = getObjectIfExists(rs, "pr_start_time");
            if (value != null) {
                appStats.setStartTime(new Date(((Timestamp) value).getTime()));
            }

            value = getObjectIfExists(rs, "pr_end_time");
            if (value != null) {
                appStats.setEndTime(new Date(((Timestamp) value).getTime()));
            }

            value = getObjectIfExists(rs, "owner_id");
            // In shallow mode the owner, desktop application and services are never resolved.
            // Otherwise each id is looked up in the caller's map first, and the map is filled as
            // rows are read.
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
            // When the query has no non_responsive column, the flag defaults to false.
            appStats.setNonResponsive(hasColumn(rs, "non_responsive") ? rs.getBoolean("non_responsive") : false);

            appStats.setWindowTitle((String) getObjectIfExists(rs, "window_title"));
            appStats.setUserOsId((String) getObjectIfExists(rs, "user_os_id"));

            // The cast needs the driver to return a Double, as it does for a double precision
            // column. A column of another numeric type would throw here. When the value is null,
            // the setter is not called, so the field keeps the default from ApplicationStatistics.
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

            // This is read with getArray rather than getObjectIfExists, so the query must select
            // service_ids even when shallow is set.
            value = rs.getArray("service_ids");
            if (!shallow && value != null) {
                // The array must come back from the driver as Integer[]. Any other element type
                // fails this cast with ClassCastException.
                Integer[] serviceIds = (Integer[]) ((Array) value).getArray();
                Collection<ApplicationService> services = new ArrayList<ApplicationService>(serviceIds.length);

                Integer serviceId = null;
                ApplicationService service = null;
                for (int i = 0; i < serviceIds.length; i++) {
                    serviceId = serviceIds[i];
                    service = idAppServiceMap.get(serviceId);
                    // A service found in the cache or by the DAO is cached, keyed by its own id.
                    // An id with no service is left out of the list and warned about, so a later
                    // row with that id queries the DAO again.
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

            // Per JDBC getBoolean, an SQL NULL here reads as false.
            appStats.setFirstRecord(rs.getBoolean("first_record"));

            return appStats;
        }
        
    }

    /**
     * Runs in one of two modes. Either one fixed datastore is set on every row, or each row's
     * datastore_id is resolved through a shared id map.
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
            // The fixed-datastore constructor leaves the map null and the map constructor leaves
            // the datastore null, so at least one of them must be set.
            if (datastore == null && idDatastoreMap == null) {
                throw new IllegalStateException("No pre-defined datastore and no map to store resolved datastores.  That's bad.");
            }

            DatastoreStatistics dstats = new DatastoreStatistics();
            // Per JDBC getInt, an SQL NULL id reads as 0.
            int dsId = rs.getInt("datastore_id");
            Datastore ds = datastore != null ? datastore : idDatastoreMap.get(dsId);
            // With a fixed datastore, ds is never null, so this branch only runs in map mode and
            // the map is non-null when it is written below. A datastore that is not found is not
            // cached, so every row with that id queries and warns again.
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
            // A null node_ids array gives a null set rather than an empty one.
            dstats.setNodeIds(nodeIdArrayToIntegerSet(nodeIds != null ? nodeIds.getArray() : null));

            dstats.setTotalReadCount(getNumberOrZero(rs, "num_reads").doubleValue());
            dstats.setTotalWriteCount(getNumberOrZero(rs, "num_writes").doubleValue());
            dstats.setTotalReadIo(getNumberOrZero(rs, "read_io").doubleValue());
            dstats.setTotalWriteIo(getNumberOrZero(rs, "write_io").doubleValue());
            dstats.setDatastoreTotalSize(getNumberOrZero(rs, "datastore_size").doubleValue());
            dstats.setDatastoreUsedSize(getNumberOrZero(rs, "datastore_used").doubleValue());
            return dstats;
        }

        /**
         * Duplicate ids collapse into one entry. The input must be an Integer[], or the cast
         * throws.
         */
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

}
