/*
 * Reads summary-report rows and fills batched per-partition statistics statements over JDBC with
 * Spring's callback interfaces. A row mapper turns one result-set row into a SummaryReport with
 * CPU, queue, memory, swap, context-switch, I/O-wait and page-fault statistics. It resolves the
 * node through a caller-supplied id-to-node cache and falls back to the node DAO. An abstract
 * batch setter takes one partition from an iterator per batch index and binds the report's node,
 * dates, disk, datastore, measures and trend arrays. It then hands the statement to a subclass and
 * can roll partition figures into datastore statistics.
 */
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

public class JdbcSummaryReportDaoImpl extends AbstractJdbcDaoImpl implements
		SummaryReportDao {

	/**
	 * One instance can map many rows. Nodes fetched from the DAO are added to the map it was
	 * given, so later rows with the same node id skip the DAO lookup.
	 */
	private class SummaryReportRowMapper extends AbstractLoggingRowMapper {
		/**
		 * Owned by the caller and changed here, so its contents outlive the mapping call.
		 */
		private Map<Integer, Node> idNodeMap;

		public SummaryReportRowMapper(Map<Integer, Node> idNodeMap) {
			this.idNodeMap = idNodeMap;
		}

		@Override
		public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
			SummaryReport r = new SummaryReport();
			int nodeId = rs.getInt("node_id");

			// If the node is in neither the cache nor the DAO, the report is dropped and mapRow
			// returns null, so callers must skip null results.
			Node m = idNodeMap.get(nodeId);
			if (m == null) {
				m = (Node) JdbcSummaryReportDaoImpl.this.getNodeDao().getById(nodeId);
				if (m != null) {
					idNodeMap.put(nodeId, m);
				} else {
					getLog().warn(
							"Report references deleted machine with id "
									+ nodeId + ", will be ignored");
					r = null;
				}
			}

			if (r != null) {
				r.setNode(m);
				r.setStartDate(JdbcSummaryReportDaoImpl.this.getDate(rs, "start_date"));
				r.setEndDate(JdbcSummaryReportDaoImpl.this.getDate(rs, "end_date"));

				CpuStatistics cpu = new CpuStatistics();
				r.setUserCpuStatistics(cpu);
				// ResultSet.getDouble returns 0 for SQL NULL, so a missing CPU column reads as
				// 0.0, not as an absent value.
				cpu.setPeakUsed(rs.getDouble("cpu_peak_user"));
				cpu.setAverageUsed(rs.getDouble("cpu_avg_user"));
				cpu.setMinUsed(rs.getDouble("cpu_min_user"));
				cpu.setTotalAllocated(rs.getDouble("cpu_total_user"));
				cpu.setTrends(this.getNormalizedTrendValue(rs, "cpu_trend_user"));
				// Receives the trends object just stored by the normalized call, so these two
				// calls must stay in this order. The same pairing repeats for every statistic
				// below.
				this.setRawTrendValue(rs, "cpu_trend_user", cpu.getTrends());

				cpu = new CpuStatistics();
				r.setSystemCpuStatistics(cpu);
				cpu.setPeakUsed(rs.getDouble("cpu_peak_sys"));
				cpu.setAverageUsed(rs.getDouble("cpu_avg_sys"));
				cpu.setMinUsed(rs.getDouble("cpu_min_sys"));
				cpu.setTotalAllocated(rs.getDouble("cpu_total_sys"));
				cpu.setTrends(this.getNormalizedTrendValue(rs, "cpu_trend_sys"));
				this.setRawTrendValue(rs, "cpu_trend_sys", cpu.getTrends());

				// Queue statistics carry min, average and peak but no allocated total.
				QueueStatistics qs = new QueueStatistics();
				r.setCpuQueueStatistics(qs);
				qs.setPeakUsed(rs.getDouble("cpu_queue_peak"));
				qs.setMinUsed(rs.getDouble("cpu_queue_min"));
				qs.setAverageUsed(rs.getDouble("cpu_queue_avg"));
				qs.setTrends(this.getNormalizedTrendValue(rs, "cpu_queue_trend"));
				this.setRawTrendValue(rs, "cpu_queue_trend", qs.getTrends());

				// Memory and swap read peak, average and allocated, with no minimum.
				MemoryStatistics mem = new MemoryStatistics();
				r.setMemoryStatistics(mem);
				mem.setPeakUsed(rs.getDouble("mem_peak"));
				mem.setAverageUsed(rs.getDouble("mem_avg"));
				mem.setTotalAllocated(rs.getDouble("mem_alloc"));
				mem.setTrends(this.getNormalizedTrendValue(rs, "mem_trend"));
				this.setRawTrendValue(rs, "mem_trend", mem.getTrends());

				SwapStatistics swap = new SwapStatistics();
				r.setSwapStatistics(swap);
				swap.setPeakUsed(rs.getDouble("swap_peak"));
				swap.setAverageUsed(rs.getDouble("swap_avg"));
				swap.setTotalAllocated(rs.getDouble("swap_alloc"));
				swap.setTrends(this.getNormalizedTrendValue(rs, "swap_trend"));
				this.setRawTrendValue(rs, "swap_trend", swap.getTrends());

				// getObject is used so that a NULL response time leaves the field unset instead of
				// becoming 0.
				Number nvq = (Number) rs.getObject("avg_center_nrt");
				if (nvq != null) {
					r.setAverageCenterNetworkResponseTime(nvq.floatValue());
				}

				nvq = (Number) rs.getObject("avg_inc_nrt");
				if (nvq != null) {
					r.setAverageIncomingNetworkResponseTime(nvq.floatValue());
				}

				r.setVdiFitOverallRating(getNumberOrZero(rs, "vdi_fit_overall")
						.doubleValue());
				r.setVdiFitXAxisRating(getNumberOrZero(rs, "vdi_fit_x")
						.doubleValue());
				r.setVdiFitYAxisRating(getNumberOrZero(rs, "vdi_fit_y")
						.doubleValue());
				r.setVdiUxOverallRating(getNumberOrZero(rs, "vdi_ux_overall")
						.doubleValue());
				r.setVdiUxXAxisRating(getNumberOrZero(rs, "vdi_ux_x")
						.doubleValue());
				r.setVdiUxYAxisRating(getNumberOrZero(rs, "vdi_ux_y")
						.doubleValue());

				r.setIncompleteConnectionCount(getNumberOrZero(rs,
						"inc_conn_count").intValue());

				// The whole context-switch group exists only when its min column is non-NULL. Its
				// average and peak come from getDouble, so a NULL there becomes 0.
				nvq = (Number) rs.getObject("cpu_cswitch_min");
				if (nvq != null) {
					r.setCpuContextSwitchStatistics(new ContextSwitchStatistics());
					r.getCpuContextSwitchStatistics().setMinUsed(
							nvq.doubleValue());
					r.getCpuContextSwitchStatistics().setAverageUsed(
							rs.getDouble("cpu_cswitch_avg"));
					r.getCpuContextSwitchStatistics().setPeakUsed(
							rs.getDouble("cpu_cswitch_peak"));
					r.getCpuContextSwitchStatistics().setTrends(
							this.getNormalizedTrendValue(rs,
									"cpu_cswitch_trend"));
					this.setRawTrendValue(rs, "cpu_cswitch_trend", r
							.getCpuContextSwitchStatistics().getTrends());
				}

				// Same pattern for I/O wait, keyed on the min column and stored as a
				// CpuStatistics.
				nvq = (Number) rs.getObject("cpu_iowait_min");
				if (nvq != null) {
					r.setIoWaitStatistics(new CpuStatistics());
					r.getIoWaitStatistics().setMinUsed(nvq.doubleValue());
					r.getIoWaitStatistics().setPeakUsed(
							rs.getDouble("cpu_iowait_peak"));
					r.getIoWaitStatistics().setAverageUsed(
							rs.getDouble("cpu_iowait_avg"));
					r.getIoWaitStatistics().setTrends(
							this.getNormalizedTrendValue(rs, "cpu_iowait_trend"));
					this.setRawTrendValue(rs, "cpu_iowait_trend", r
							.getIoWaitStatistics().getTrends());
				}

				// Keyed on the peak column, not the min. It attaches to the swap statistics
				// created above, so getSwapStatistics is non-null here.
				nvq = (Number) rs.getObject("swap_pf_peak");
				if (nvq != null) {
					r.getSwapStatistics().setPageFaultStatistics(
							new PageFaultStatistics());
					r.getSwapStatistics().getPageFaultStatistics()
							.setPeakUsed(nvq.doubleValue());
					r.getSwapStatistics().getPageFaultStatistics()
							.setMinUsed(rs.getDouble("swap_pf_min"));
					r.getSwapStatistics().getPageFaultStatistics()
							.setAverageUsed(rs.getDouble("swap_pf_avg"));
					r.getSwapStatistics()
							.getPageFaultStatistics()
							.setTrends(
									this.getNormalizedTrendValue(rs,
											"swap_pf_trend"));
					this.setRawTrendValue(rs, "swap_pf_trend", r
							.getSwapStatistics().getPageFaultStatistics().getTrends());
				}

				// The details column is cast to a string map. A value that is not a Map throws
				// ClassCastException out of mapRow.
				@SuppressWarnings("unchecked")
				Map<String, String> m2 = (Map<String, String>) rs
						.getObject("details");
				if (m2 != null) {
					if (m2.get("bootTimeEpoch") != null) {
						// The epoch value is milliseconds, as Date(long) takes it, so "1000" gives
						// one second after the epoch. Unparsable text throws
						// NumberFormatException.
						r.setBootTime(new Date(Long.parseLong(m2
								.get("bootTimeEpoch"))));
					}
					if (m2.get("bootDelayms") != null) {
						r.setBootDelayMs(Float.parseFloat(m2
								.get("bootDelayms")));
					}
				}
			}

			return r;
		}
	}

	/**
	 * Subclasses supply setValuesImpl and may override setupPartitionStatistic. The base class
	 * binds the parameter positions shared by all of them.
	 */
	private abstract class AbstractPartitionStatisticsBatchPreparedStatementSetter
			implements BatchPreparedStatementSetter {
		private SummaryReport report;
		private VirtualDisk vd;
		private Iterator<PartitionStatistics> partIt;
		private DiskStatistics diskStat;
		private List<DatastoreStatistics> datastoreStats;
		/**
		 * Must match the number of elements partIt yields. If it is larger, next() throws
		 * NoSuchElementException; if it is smaller, the remaining partitions are not written.
		 */
		private int totalCount;
		private Datastore unknownDatastore;
		/**
		 * Parameter index at which the partition's toMap() result is bound, supplied by the
		 * caller.
		 */
		private int detailsColumnId;

		private AbstractPartitionStatisticsBatchPreparedStatementSetter(
				SummaryReport report,
				Iterator<PartitionStatistics> partIt, int totalCount,
				VirtualDisk vd, Datastore unknownDatastore,
				DiskStatistics diskStat,
				List<DatastoreStatistics> datastoreStats, int detailsColumnId) {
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
			return totalCount;
		}

		// Does nothing by default; subclasses may prepare the statistic before it is written.
		protected void setupPartitionStatistic(
				PartitionStatistics partitionStatistics) {

		}

		/**
		 * Ignores i when choosing the partition and advances the iterator instead, so calls must
		 * arrive once per index in sequence.
		 */
		@Override
		public final void setValues(PreparedStatement ps, int i)
				throws SQLException {
			PartitionStatistics part = partIt.next();

			// Runs before any binding, so any change it makes to the partition is what gets
			// written.
			setupPartitionStatistic(part);

			ps.setInt(1, report.getNode().getId());
			ps.setTimestamp(2,
					toTimestamp(report.getStartDate()));
			ps.setTimestamp(3,
					toTimestamp(report.getEndDate()));
			// With no virtual disk, position 4 is NULL. Position 5 falls back to
			// unknownDatastore's id when the disk or its datastore is missing, so unknownDatastore
			// must be non-null in that case.
			setIntOrNull(ps, 4, (vd != null ? Integer.valueOf(vd.getId()) : null));
			setIntOrNull(ps, 5, (vd != null && vd.getDatastore() != null ? vd
					.getDatastore().getId() : unknownDatastore.getId()));
			ps.setString(6, part.getName());
			ps.setDouble(7, getDoubleValueOrZero(part.getReadAverage()));
			ps.setDouble(8, getDoubleValueOrZero(part.getReadPeak()));
			ps.setDouble(9, getDoubleValueOrZero(part.getWriteAverage()));
			ps.setDouble(10, getDoubleValueOrZero(part.getWritePeak()));
			ps.setDouble(11, getDoubleValueOrZero(part.getReadIoAverage()));
			ps.setDouble(12, getDoubleValueOrZero(part.getReadIoPeak()));
			ps.setDouble(13, getDoubleValueOrZero(part.getWriteIoAverage()));
			ps.setDouble(14, getDoubleValueOrZero(part.getWriteIoPeak()));

			ps.setDouble(15, getDoubleValueOrZero(part.getTotalSizeAllocated()));
			// Unlike its neighbours, the average is bound with no zero fallback. The peak goes
			// through longValue, so 12.7 is stored as 12.0, and it must be non-null.
			ps.setDouble(16, part.getAverageSizeUsed());
			ps.setDouble(17, part.getPeakSizeUsed().longValue());

			ps.setInt(18, diskStat.getId());
			// Normalized trend arrays are scaled with the matching min and peak values. Positions
			// 23 and 30 are not bound in this method.
			ps.setArray(
					19,
					generateNormalizedTrendArray("partStat.getReadIo",
							part.getReadIoTrends(), part.getReadIoMin(),
							part.getReadIoPeak()));
			ps.setArray(
					20,
					generateNormalizedTrendArray("partStat.getWriteIo",
							part.getWriteIoTrends(), part.getWriteIoMin(),
							part.getWriteIoPeak()));
			// Positions 21 and 22 are always written as zero here.
			ps.setInt(21, 0);
			ps.setInt(22, 0);

			// Without queue statistics, positions 24 to 26 pass null to getDoubleValueOrZero and
			// position 27 is bound as NULL.
			ps.setDouble(
					24,
					getDoubleValueOrZero(part.getQueueStatistics() != null ? part
							.getQueueStatistics().getMinUsed() : null));
			ps.setDouble(
					25,
					getDoubleValueOrZero(part.getQueueStatistics() != null ? part
							.getQueueStatistics().getPeakUsed() : null));
			ps.setDouble(
					26,
					getDoubleValueOrZero(part.getQueueStatistics() != null ? part
							.getQueueStatistics().getAverageUsed() : null));

			ps.setArray(
					27,
					part.getQueueStatistics() != null ? generateNormalizedTrendArray(
							"partStat.getQueueStatistics()",
							part.getQueueStatistics().getTrends(),
							part.getQueueStatistics().getMinUsed(),
							part.getQueueStatistics().getPeakUsed()) : null);

			ps.setDouble(28, getDoubleValueOrZero(part.getReadMin()));
			ps.setDouble(29, getDoubleValueOrZero(part.getWriteMin()));

			// Raw trend arrays put write at 31 and read at 32, the reverse of the normalized
			// arrays at 19 and 20.
			ps.setArray(
					31,
					generateRawTrendArray("partStat.getWriteIo",
							part.getWriteIoTrends(), part.getWriteIoMin(),
							part.getWriteIoPeak()));
			ps.setArray(
					32,
					generateRawTrendArray("partStat.getReadIo",
							part.getReadIoTrends(), part.getReadIoMin(),
							part.getReadIoPeak()));
			ps.setArray(
					33,
					part.getQueueStatistics() != null ? generateRawTrendArray(
							"partStat.getQueueStatistics()",
							part.getQueueStatistics().getTrends(),
							part.getQueueStatistics().getMinUsed(),
							part.getQueueStatistics().getPeakUsed()) : null);

			// The index comes from the constructor, so the details map can sit at any parameter
			// position the subclass's statement uses.
			ps.setObject(detailsColumnId, part.toMap());

			// Called after every common position is bound, so the subclass can fill the rest of
			// the statement or overwrite any common position.
			setValuesImpl(diskStat, part, ps, i);

			// Runs once per partition only when rollup is enabled and a list was given. It feeds
			// the node and the report's time window into updateDatastoreStatistics with the target
			// list.
			if (isRollupDatastoreStats() && datastoreStats != null) {
				updateDatastoreStatistics(report.getNode(),
						datastoreStats, part,
						report.getStartDate(),
						report.getEndDate());
			}
		}

		protected abstract void setValuesImpl(DiskStatistics diskStat,
				PartitionStatistics part, PreparedStatement ps, int i)
				throws SQLException;
	}
}
