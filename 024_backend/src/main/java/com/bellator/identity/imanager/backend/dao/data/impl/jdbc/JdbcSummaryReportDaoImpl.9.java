package com.bellator.identity.imanager.backend.dao.data.impl.jdbc;
import com.bellator.identity.common.data.Datastore;
import com.bellator.identity.common.data.Node;
import com.bellator.identity.common.data.VirtualDisk;
import com.bellator.identity.common.data.stats.ContextSwitchStatistics;
import com.bellator.identity.common.data.stats.CpuStatistics;
import com.bellator.identity.common.data.stats.DatastoreStatistics;
import com.bellator.identity.common.data.stats.DiskStatistics;
import com.bellator.identity.common.data.stats.MemoryStatistics;
import com.bellator.identity.common.data.stats.PageFaultStatistics;
import com.bellator.identity.common.data.stats.PartitionStatistics;
import com.bellator.identity.common.data.stats.QueueStatistics;
import com.bellator.identity.common.data.stats.SummaryReport;
import com.bellator.identity.common.data.stats.SwapStatistics;
import com.bellator.identity.imanager.backend.dao.data.SummaryReportDao;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;

public class JdbcSummaryReportDaoImpl extends AbstractJdbcDaoImpl implements SummaryReportDao {
    
    private class SummaryReportRowMapper extends AbstractLoggingRowMapper {

        private Map<Integer, Node> idNodeMap;

        public SummaryReportRowMapper(Map<Integer, Node> idNodeMap) {
            this.idNodeMap = idNodeMap;
        }

        @Override
        public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
            SummaryReport r = new SummaryReport();

            int nodeId = rs.getInt("node_id");
            // Nodes are looked up in the shared idNodeMap first and only fetched from the node DAO
            // on a miss. A successful fetch is cached for later rows, but a missing node is not,
            // so every row for a deleted node queries the DAO again.
            Node node = idNodeMap.get(nodeId);
            if (node == null) {
                node = getNodeDao().getById(nodeId);
                if (node != null) {
                    idNodeMap.put(nodeId, node);
                }
                else {
                    getLog().warn("Report references deleted machine with id "+nodeId +", will be ignored");
                    // A row whose node no longer exists maps to null instead of throwing, so
                    // callers must skip null entries in the mapped list.
                    r = null;
                }
            }
            
            if (r != null) {
                r.setNode(node);

                r.setStartDate(getDate(rs, "start_date"));
                r.setEndDate(getDate(rs, "end_date"));

                CpuStatistics cpuStats = new CpuStatistics();
                r.setUserCpuStatistics(cpuStats);
                // getNumberOrZero turns a SQL null into 0, so for these fields a missing value and
                // a real zero read the same.
                cpuStats.setPeakUsed(getNumberOrZero(rs, "cpu_peak_user").doubleValue());
                cpuStats.setAverageUsed(getNumberOrZero(rs, "cpu_avg_user").doubleValue());
                cpuStats.setMinUsed(getNumberOrZero(rs, "cpu_min_user").doubleValue());
                cpuStats.setTotalAllocated(getNumberOrZero(rs, "cpu_total_user").doubleValue());

                // setRawTrendValue writes into the trends object that setTrends has just stored,
                // so it must come after setTrends.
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
                
                // Network response times stay unset when their column is null, unlike the
                // zero-defaulted fields above.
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
                // The context switch statistics exist only when cpu_cswitch_min is non-null. Once
                // they exist, the other cswitch columns default to zero.
                numValue = (Number) JdbcSummaryReportDaoImpl.getObjectIfExists(rs, "cpu_cswitch_min");
                if (numValue != null) {
                    r.setCpuContextSwitchStatistics(new ContextSwitchStatistics());
                    r.getCpuContextSwitchStatistics().setMinUsed(numValue.doubleValue());
                    r.getCpuContextSwitchStatistics().setAverageUsed(getNumberOrZero(rs, "cpu_cswitch_avg").doubleValue());
                    r.getCpuContextSwitchStatistics().setPeakUsed(getNumberOrZero(rs, "cpu_cswitch_peak").doubleValue());
                    r.getCpuContextSwitchStatistics().setTrends(getNormalizedTrendValue(rs, "cpu_cswitch_trend"));
                    setRawTrendValue(rs, "cpu_cswitch_trend", r.getCpuContextSwitchStatistics().getTrends());
                }
                
                // I/O wait statistics are keyed on cpu_iowait_min in the same way.
                numValue = (Number) JdbcSummaryReportDaoImpl.getObjectIfExists(rs, "cpu_iowait_min");
                if (numValue != null) {
                    r.setIoWaitStatistics(new CpuStatistics());
                    r.getIoWaitStatistics().setMinUsed(numValue.doubleValue());
                    r.getIoWaitStatistics().setPeakUsed(getNumberOrZero(rs, "cpu_iowait_peak").doubleValue());
                    r.getIoWaitStatistics().setAverageUsed(getNumberOrZero(rs, "cpu_iowait_avg").doubleValue());
                    r.getIoWaitStatistics().setTrends(getNormalizedTrendValue(rs, "cpu_iowait_trend"));
                    setRawTrendValue(rs, "cpu_iowait_trend", r.getIoWaitStatistics().getTrends());
                }
                
                // Page fault statistics are keyed on the peak column, not the min. They hang off
                // the swap statistics, so this block must stay after the swap statistics are set.
                numValue = (Number) JdbcSummaryReportDaoImpl.getObjectIfExists(rs, "swap_pf_peak");
                if (numValue != null) {
                    r.getSwapStatistics().setPageFaultStatistics(new PageFaultStatistics());
                    r.getSwapStatistics().getPageFaultStatistics().setPeakUsed(numValue.doubleValue());
                    r.getSwapStatistics().getPageFaultStatistics().setMinUsed(getNumberOrZero(rs, "swap_pf_min").doubleValue());
                    r.getSwapStatistics().getPageFaultStatistics().setAverageUsed(getNumberOrZero(rs, "swap_pf_avg").doubleValue());
                    r.getSwapStatistics().getPageFaultStatistics().setTrends(getNormalizedTrendValue(rs, "swap_pf_trend"));
                    setRawTrendValue(rs, "swap_pf_trend", r.getSwapStatistics().getPageFaultStatistics().getTrends());
                }

                Map<String, String> detailsMap = (Map<String, String>) JdbcSummaryReportDaoImpl.getObjectIfExists(rs, "details");
                if (detailsMap != null) {
                    if (detailsMap.get("bootTimeEpoch") != null) {
                        // bootTimeEpoch is read as milliseconds, as java.util.Date expects. A
                        // non-numeric value throws NumberFormatException and fails the whole row.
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
     * Binds one insert row per partition statistic of a single disk statistic. Subclasses supply
     * setupPartitionStatistic and setValuesImpl, since setValues itself is final.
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
        
        @Override
        public int getBatchSize() {
            // Rows are taken from partIt in order, not by index i. The iterator must yield at
            // least totalCount elements, and a setter instance can fill only one batch.
            return totalCount;
        }

        // Hook for subclasses to prepare a partition statistic before its values are written.
        protected void setupPartitionStatistic(PartitionStatistics partStat) {
            
        }
        
        @Override
        public final void setValues(PreparedStatement ps, int i) throws SQLException {
            PartitionStatistics partStat = partIt.next();
            // This runs before any field is read, so whatever the hook changes is what gets bound.
            setupPartitionStatistic(partStat);
            
            ps.setInt(1, report.getNode().getId());
            ps.setTimestamp(2, toTimestamp(report.getStartDate()));
            ps.setTimestamp(3, toTimestamp(report.getEndDate()));
            // Without a virtual disk the disk id is bound as SQL null.
            setIntOrNull(ps, 4, vd != null ? Integer.valueOf(vd.getId()) : null);
            // Without a virtual disk or its datastore, the row falls back to unknownDatastore's
            // id, so unknownDatastore must be non-null in that case.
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
            // The peak size is cut to a whole number before binding, so 12.7 is stored as 12.0.
            ps.setDouble(17, partStat.getPeakSizeUsed().longValue());
            ps.setInt(18, diskStat.getId());
            ps.setArray(19, generateNormalizedTrendArray("partStat.getReadIo", partStat.getReadIoTrends(), partStat.getReadIoMin(), partStat.getReadIoPeak()));
            ps.setArray(20, generateNormalizedTrendArray("partStat.getWriteIo", partStat.getWriteIoTrends(), partStat.getWriteIoMin(), partStat.getWriteIoPeak()));
            // Parameters 21 and 22 are always bound as 0 here.
            ps.setInt(21, 0);
            ps.setInt(22, 0);
            // With no queue statistics, parameters 24 to 26 are bound as zero while 27 and 33 are
            // bound as SQL null.
            ps.setDouble(24, getDoubleValueOrZero(partStat.getQueueStatistics() != null ? partStat.getQueueStatistics().getMinUsed() : null));
            ps.setDouble(25, getDoubleValueOrZero(partStat.getQueueStatistics() != null ? partStat.getQueueStatistics().getPeakUsed() : null));
            ps.setDouble(26, getDoubleValueOrZero(partStat.getQueueStatistics() != null ? partStat.getQueueStatistics().getAverageUsed() : null));
            ps.setArray(27, partStat.getQueueStatistics() != null ?
                    generateNormalizedTrendArray("partStat.getQueueStatistics()", partStat.getQueueStatistics().getTrends()
                            , partStat.getQueueStatistics().getMinUsed(), partStat.getQueueStatistics().getPeakUsed()) : null);
            ps.setDouble(28, getDoubleValueOrZero(partStat.getReadMin()));
            ps.setDouble(29, getDoubleValueOrZero(partStat.getWriteMin()));

            // The raw arrays go write first, then read. That is the reverse of the normalized
            // arrays at 19 and 20, so the column order must match this order.
            ps.setArray(31, generateRawTrendArray("partStat.getWriteIo", partStat.getWriteIoTrends(), partStat.getWriteIoMin(), partStat.getWriteIoPeak()));
            ps.setArray(32, generateRawTrendArray("partStat.getReadIo", partStat.getReadIoTrends(), partStat.getReadIoMin(), partStat.getReadIoPeak()));
            ps.setArray(33, partStat.getQueueStatistics() != null ?
                    generateRawTrendArray("partStat.getQueueStatistics()", partStat.getQueueStatistics().getTrends()
                            , partStat.getQueueStatistics().getMinUsed(), partStat.getQueueStatistics().getPeakUsed()) : null);
            // Indexes 23 and 30 are not bound above. detailsColumnId or setValuesImpl must cover
            // them before the batch runs.
            ps.setObject(detailsColumnId, partStat.toMap());

            setValuesImpl(diskStat, partStat, ps, i);

            if (isRollupDatastoreStats() && datastoreStats != null) {
                // The datastore rollup runs while each row is being bound, before the batch
                // executes. The accumulated datastoreStats are therefore not undone if the insert
                // later fails.
                updateDatastoreStatistics(report.getNode(), datastoreStats, partStat, report.getStartDate(), report.getEndDate());
            }
        }
        
        protected abstract void setValuesImpl(DiskStatistics diskStats, PartitionStatistics partStats, PreparedStatement ps, int i) throws SQLException;
    }
}
