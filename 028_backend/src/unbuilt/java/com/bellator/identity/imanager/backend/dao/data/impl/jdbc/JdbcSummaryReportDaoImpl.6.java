/*
 * Merges collected application and partition data into summary-report values, and maps audit query
 * rows back into statistic objects. updateApplicationInstanceValues derives a new column map for
 * one application instance from its stored values. updateDatastoreStatistics spreads one
 * partition's I/O peaks over a list of datastore buckets, and upgradeDatastoreStatistics writes a
 * single bucket back to the audit schema. The nested row mappers share a base that reads each
 * trend from an array column, or from a comma-separated legacy column when the array is null, and
 * build GPU, network, partition, ping and user-folder statistics.
 */
package com.bellator.identity.imanager.backend.dao.data.impl.jdbc;
import com.google.common.collect.Sets;
import com.bellator.common.sql.SqlUtils;
import com.bellator.common.util.StringUtil;
import com.bellator.identity.common.data.DesktopApplicationInstance;
import com.bellator.identity.common.data.Node;
import com.bellator.identity.common.data.VirtualDisk;
import com.bellator.identity.common.data.stats.DatastoreStatistics;
import com.bellator.identity.common.data.stats.DiskType;
import com.bellator.identity.common.data.stats.GpuStatistics;
import com.bellator.identity.common.data.stats.NetworkStatistics;
import com.bellator.identity.common.data.stats.PartitionStatistics;
import com.bellator.identity.common.data.stats.PingStatistics;
import com.bellator.identity.common.data.stats.QueueStatistics;
import com.bellator.identity.common.data.stats.StatisticUnit;
import com.bellator.identity.common.data.stats.Trend;
import com.bellator.identity.common.data.stats.UserFolderExtensionStatistics;
import com.bellator.identity.common.data.stats.UserFolderStatistics;
import com.bellator.identity.imanager.backend.dao.data.SummaryReportDao;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Array;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.commons.collections.Transformer;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;

public class JdbcSummaryReportDaoImpl extends AbstractJdbcDaoImpl implements SummaryReportDao {
	/**
	 * Returns a new map, leaving currentValueMap unchanged, in which a field from the instance
	 * overwrites the stored value only when the instance has it and it differs. Stored values for
	 * fields the instance leaves null carry over unchanged. The only exception is process_paths,
	 * which is always rewritten as a union.
	 */
	private Map<String, Object> updateApplicationInstanceValues(Node node, DesktopApplicationInstance deskAppInstance,
			Map currentValueMap) throws SQLException {
		if (getLog().isTraceEnabled()) {
			getLog().trace("Checking app instance " + deskAppInstance.getDesktopApplication().getName() + ", version: "
					+ deskAppInstance.getDesktopApplication().getAppVersion() + " node " + node.getName()
					+ " for changes.  Current values: " + currentValueMap);
		}

		// Starting from a copy means keys this method never touches keep their stored values. It
		// also means a stored "exists" value, even false, is left alone by the next check.
		Map<String, Object> newValueMap = new HashMap<String, Object>(currentValueMap);

		if (!currentValueMap.containsKey("exists"))
			newValueMap.put("exists", Boolean.TRUE);

		if (deskAppInstance.getInstallDate() != null) {
			// Install date only moves forward: it is replaced when nothing is stored or the stored
			// time is earlier. For example, stored 1000 ms and instance 2000 ms gives 2000. Stored
			// 3000 ms and instance 2000 ms keeps 3000.
			if ((currentValueMap.get("install_date") == null) || (((Date) currentValueMap.get("install_date")).getTime()
					< deskAppInstance.getInstallDate().getTime())) {
				if (getLog().isTraceEnabled()) {
					getLog().trace("install date changed from " + currentValueMap.get("install_date") + " to "
							+ deskAppInstance.getInstallDate());
				}
				newValueMap.put("install_date", deskAppInstance.getInstallDate());

			}
		}

		if (deskAppInstance.getSource() != null) {
			// The stored value is read as a Number and compared by intValue, so a stored Long 5
			// and an instance source of 5 count as equal and nothing is put.
			if ((currentValueMap.get("app_src") == null) || (((Number) currentValueMap.get("app_src")).intValue() != deskAppInstance.getSource().intValue())) {
				if (getLog().isTraceEnabled()) {
					getLog().trace("app instance source changed from " + currentValueMap.get("app_src") + " to "
							+ deskAppInstance.getSource());
				}
				newValueMap.put("app_src", deskAppInstance.getSource());

			}
		}

		if (deskAppInstance.getSize() != null) {
			if ((currentValueMap.get("size") == null) || (((Number) currentValueMap.get("size")).intValue() != deskAppInstance.getSize().intValue())) {
				if (getLog().isTraceEnabled()) {
					getLog().trace("size changed from " + currentValueMap.get("size") + " to "
							+ deskAppInstance.getSize());
				}
				newValueMap.put("size", deskAppInstance.getSize());

			}
		}

		if (deskAppInstance.getMinorVersionDetails() != null) {
			if ((currentValueMap.get("minor_version_details") == null) || !StringUtil.equals(currentValueMap.get("minor_version_details"), deskAppInstance.getMinorVersionDetails())) {
				if (getLog().isTraceEnabled()) {
					getLog().trace("minor version details changed from " + currentValueMap.get("minor_version_details") + " to "
							+ deskAppInstance.getMinorVersionDetails());
				}
				newValueMap.put("minor_version_details", deskAppInstance.getMinorVersionDetails());
			}
		}

		// Paths are only ever added, never removed: the result is the instance's paths plus every
		// stored path. A null list on the instance yields just the stored paths. The put below
		// runs even when both sides are empty, so process_paths is always present as a Set.
		Set<String> instanceProcessPaths = deskAppInstance.getProcessPaths() != null ? new HashSet<String>(deskAppInstance.getProcessPaths())
				: new HashSet<String>();
		Object currentProcessPaths = currentValueMap.get("process_paths");
		if (currentProcessPaths != null) {
			if (getLog().isTraceEnabled()) {
				getLog().trace("Current process paths: " + currentProcessPaths + ", in instance: "
						+ instanceProcessPaths);
			}
			// A stored value read from the database arrives as a JDBC Array whose content is cast
			// to String[]; a value already held as a Collection is merged directly. Any other type
			// is ignored.
			if (currentProcessPaths instanceof Array) {
				instanceProcessPaths.addAll(Sets.newHashSet((String[]) ((Array) currentProcessPaths).getArray()));
			} else if (currentProcessPaths instanceof Collection<?>) {
				instanceProcessPaths.addAll((Collection<String>) currentProcessPaths);
			}
		}
		newValueMap.put("process_paths", instanceProcessPaths);
		if (getLog().isTraceEnabled()) {
			getLog().trace("Current process paths {}, instance process paths {}, union {}",
					new Object[] { currentProcessPaths, deskAppInstance.getProcessPaths(), instanceProcessPaths });
		}

		if (deskAppInstance.getArchitecture() != null) {
			if ((currentValueMap.get("arch") == null) || (!StringUtil.equals(currentValueMap.get("arch"), deskAppInstance.getArchitecture()))) {
				if (getLog().isTraceEnabled()) {
					getLog().trace("arch changed from " + currentValueMap.get("arch") + " to "
							+ deskAppInstance.getArchitecture());
				}
				newValueMap.put("arch", deskAppInstance.getArchitecture());
			}
		}

		return newValueMap;
	}

	private void updateDatastoreStatistics(Node node, List<DatastoreStatistics> datastoreStats,
			PartitionStatistics partStats, Date reportStartDate, Date reportEndDate) {
		// calculateTrendWeight is asked for one weight per bucket, and the loop reads them by
		// bucket position i. Both the read and write weights use the same bucket count.
		float[] readIoTrendWeight = calculateTrendWeight(partStats.getReadIoTrends(), datastoreStats.size());
		float[] writeIoTrendWeight = calculateTrendWeight(partStats.getWriteIoTrends(), datastoreStats.size());
		// number of original trend samples per datastore statistics bucket
		float expansionContractionRate = new Float(partStats.getReadIoTrends() != null ? partStats.getReadIoTrends().getNormalized().size() : 1) / datastoreStats.size();

		// The rate uses the read trend's sample count for both reads and writes. With 24
		// normalized samples and 6 buckets it is 4.0. With no read trend the numerator is 1,
		// giving 1/6.
		if (getLog().isDebugEnabled()) {
			getLog().debug("Original # samples: " + (partStats.getReadIoTrends() != null ? partStats.getReadIoTrends().getNormalized().size() : 1) + ", num buckets: " + datastoreStats.size()
					+ ", expansion/contraction rate: " + expansionContractionRate);
		}
		int i = 0;
		for (DatastoreStatistics dStats : datastoreStats) {
			// Each bucket's share is scaled by the fraction of it that falls inside the report
			// window, so a bucket half outside the window receives half the amount.
			float periodPercentCovered = calculateDatastoreStatisticsCoveragePercent(dStats, reportStartDate,
					reportEndDate);
			if (getLog().isTraceEnabled()) {
				getLog().trace("Updatating datastore stat period: " + dStats + " with partition stats " + partStats
						+ ", coverage percent is: " + periodPercentCovered);
			}
			// Each total accumulates peak × rate × weight × coverage, so repeated calls for other
			// partitions add to the same buckets. For example, readPeak 10, rate 4.0, weight 0.25
			// and coverage 1.0 add 10 to the read count. A null total or peak counts as zero.
			dStats.setTotalReadCount(
					getDoubleValueOrZero(dStats.getTotalReadCount()) + (getDoubleValueOrZero(partStats.getReadPeak())
							* expansionContractionRate * readIoTrendWeight[i] * periodPercentCovered));
			dStats.setTotalWriteCount(
					getDoubleValueOrZero(dStats.getTotalWriteCount()) + (getDoubleValueOrZero(partStats.getWritePeak())
							* expansionContractionRate * writeIoTrendWeight[i] * periodPercentCovered));

			dStats.setTotalReadIo(getDoubleValueOrZero(dStats.getTotalReadIo())
					+ (getDoubleValueOrZero(partStats.getReadIoPeak()) * expansionContractionRate * readIoTrendWeight[i]
							* periodPercentCovered));
			dStats.setTotalWriteIo(getDoubleValueOrZero(dStats.getTotalWriteIo()) + (getDoubleValueOrZero(partStats.getWriteIoPeak())
					* expansionContractionRate * writeIoTrendWeight[i] * periodPercentCovered));

			// Sizes are added only while the bucket's nodeIds is null or lacks this node's id.
			// nodeIds itself is not changed here.
			if (dStats.getNodeIds() == null || !dStats.getNodeIds().contains(node.getId())) {
				dStats.setDatastoreTotalSize(getDoubleValueOrZero(dStats.getDatastoreTotalSize())
						+ getDoubleValueOrZero(partStats.getTotalSizeAllocated()));
				dStats.setDatastoreUsedSize(getDoubleValueOrZero(dStats.getDatastoreUsedSize())
						+ getDoubleValueOrZero(partStats.getAverageSizeUsed()));
			}
			if (getLog().isTraceEnabled()) {
				getLog().trace("Datastore stat is now: " + dStats);
			}

			i++;
		}
	}

	/**
	 * Overwrites every measured column of the row that matches the bucket's datastore id and date.
	 * If no row matches, nothing is written. The SQL type array is positional and must stay in
	 * step with the nine bound values.
	 */
	private void upgradeDatastoreStatistics(DatastoreStatistics stats) throws SQLException {
		if (getLog().isTraceEnabled()) {
			getLog().trace("Updating datastore stat: " + stats);
		}
		getJdbcTemplate()
				.update("update " + getAuditSchemaName() + "." + getSummaryReportDatastoreStatsTableName()
						+ " set node_ids = ?, num_reads = ?, num_writes = ?, read_io = ?, write_io = ?, datastore_size = ?, datastore_used = ? where datastore_id = ? and date = ?",
						new Object[] { stats.getNodeIds() != null ? SqlUtils.convertArrayToSqlArray(stats.getNodeIds().toArray(), Types.INTEGER, "int4") : null,
								stats.getTotalReadCount(), stats.getTotalWriteCount(), stats.getTotalReadIo(),
								stats.getTotalWriteIo(), stats.getDatastoreTotalSize(), stats.getDatastoreUsedSize(),
								stats.getDatastore().getId(), stats.getDate() },
						new int[] { Types.ARRAY, Types.DECIMAL, Types.DECIMAL, Types.DECIMAL, Types.DECIMAL,
								Types.DECIMAL, Types.DECIMAL, Types.INTEGER, Types.TIMESTAMP });
	}

	/**
	 * Base for the mappers below, supplying a logger and the conversion of trend columns into
	 * Trend objects.
	 */
	private abstract static class AbstractLoggingRowMapper implements RowMapper<Object> {

		private Logger LOG = null;

		protected AbstractLoggingRowMapper() {
			// getClass() names the concrete subclass, so each mapper logs under its own class
			// rather than this base.
			LOG = LoggerFactory.getLogger(getClass());
		}

		/**
		 * Returns null, not an empty list, when the array or its content is null. Null elements
		 * stay null in the list, and the column content must be a numeric array for the Number[]
		 * cast to hold.
		 */
		private List<Double> arrayTrendToDoubleList(Array sqlArray) throws SQLException {
			List<Double> list = null;
			if (sqlArray != null && sqlArray.getArray() != null) {
				Number[] intArray = (Number[]) sqlArray.getArray();
				list = new ArrayList<Double>(intArray.length);
				for (int i = 0; i < intArray.length; i++) {
					list.add(intArray[i] != null ? intArray[i].doubleValue() : null);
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
		 * Reads colBaseName + "_ary" first. Only when that is null and checkLegacy is true does it
		 * parse the plain colBaseName column as a comma string. For example, "core_trend" tries
		 * "core_trend_ary" and then "core_trend". With checkLegacy false, a null array leaves
		 * normalized null.
		 */
		protected Trend getNormalizedTrendValue(ResultSet rs, String colBaseName, boolean checkLegacy) throws SQLException {
			Trend trend = new Trend();
			Array arrayValue = rs.getArray(colBaseName + "_ary");
			if (arrayValue == null && checkLegacy) {
				trend.setNormalized(stringTrendToDoubleList(rs.getString(colBaseName)));
			} else {
				trend.setNormalized(arrayTrendToDoubleList(arrayValue));
			}
			return trend;
		}

		/**
		 * Sets raw values on the Trend already built from the normalized column, so it must run
		 * after that Trend has been assigned. When "_ary_raw" is null, the trend's raw list is
		 * left as it was.
		 */
		protected void setRawTrendValue(ResultSet rs, String colBaseName, Trend trend) throws SQLException {
			Array arrayValue = rs.getArray(colBaseName + "_ary_raw");
			if (arrayValue != null) {
				trend.setRaw(arrayTrendToDoubleList(arrayValue));
			}
		}

		/**
		 * A null or empty string gives null. "1.5,2,3" gives [1.5, 2.0, 3.0]. Any piece that is
		 * not a number throws NumberFormatException and fails the whole row.
		 */
		private List<Double> stringTrendToDoubleList(String trend) {
			List<Double> list = null;
			if (StringUtils.isNotEmpty(trend)) {
				String[] trendValues = trend.split(",");
				list = new ArrayList<Double>(trendValues.length);
				for (int i = 0; i < trendValues.length; i++) {
					list.add(Double.parseDouble(trendValues[i]));
				}
			}
			return list;
		}
	}

	private static class GpuStatisticsRowMapper extends AbstractLoggingRowMapper {
		/**
		 * The plain getDouble calls return 0 for SQL NULL under JDBC, so missing GPU values read
		 * as zero.
		 */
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

	private static class InetAddressStringTransformer implements Transformer {
		@Override
		public Object transform(Object input) {
			// Turns an InetAddress into its textual IP and passes null through.
			return input != null ? ((InetAddress) input).getHostAddress() : null;
		}

	}

	private static class NetworkStatisticsRowMapper extends AbstractLoggingRowMapper {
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

			// Each comma-separated entry is resolved with InetAddress.getByName. An entry that
			// cannot be resolved is logged and skipped rather than failing the row. IP addresses
			// are set only if at least one entry resolved, so an all-invalid list leaves them at
			// the object's default.
			String allAddresses = rs.getString("addresses");
			if (allAddresses != null) {
				String[] addresses = allAddresses.split(",");
				if (addresses.length > 0) {
					Set<InetAddress> ipAddresses = new HashSet<InetAddress>(addresses.length);
					for (String address : addresses) {
						try {
							ipAddresses.add(InetAddress.getByName(address));
						} catch (UnknownHostException e) {
							getLog().warn("Invalid IP address read from database: " + address, e);
						}
					}
					if (ipAddresses.size() > 0) {
						networkStat.setIpAddresses(ipAddresses);
					}
				}
			}

			return networkStat;
		}

	}

	private static class PartitionStatisticsRowMapper extends AbstractLoggingRowMapper {

		/**
		 * When true, rows are read as physical disks: device and type columns are used and legacy
		 * string trends are skipped.
		 */
		private boolean isPhysical = false;

		private PartitionStatisticsRowMapper(boolean isDisk) {
			this.isPhysical = isDisk;
		}

		public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
			PartitionStatistics partStat = new PartitionStatistics();
			// avg_used and peak_used are read through getObject so that SQL NULL leaves the field
			// unset instead of becoming 0.
			Object num = rs.getObject("avg_used");
			if (num != null)
				partStat.setAverageSizeUsed(((Number) num).doubleValue());
			partStat.setName(rs.getString("name"));
			if (isPhysical) {
				partStat.setDevice(rs.getString("device"));
			}
			num = rs.getObject("peak_used");
			if (num != null)
				partStat.setPeakSizeUsed(((Number) num).longValue());
			partStat.setReadAverage(rs.getDouble("read_avg"));
			partStat.setReadIoAverage(rs.getDouble("read_io_avg"));
			partStat.setReadIoPeak(rs.getDouble("read_io_peak"));
			// Legacy string trends are consulted only for non-physical rows, because checkLegacy
			// is passed as !isPhysical.
			partStat.setReadIoTrends(getNormalizedTrendValue(rs, "read_io_trend", !isPhysical));
			setRawTrendValue(rs, "read_io_trend", partStat.getReadIoTrends());
			partStat.setReadPeak(rs.getDouble("read_peak"));
			partStat.setTotalSizeAllocated(rs.getLong("size"));
			partStat.setWriteAverage(rs.getDouble("write_avg"));
			partStat.setWriteIoAverage(rs.getDouble("write_io_avg"));
			partStat.setWriteIoPeak(rs.getDouble("write_io_peak"));
			partStat.setWriteIoTrends(getNormalizedTrendValue(rs, "write_io_trend", !isPhysical));
			setRawTrendValue(rs, "write_io_trend", partStat.getWriteIoTrends());
			partStat.setWritePeak(rs.getDouble("write_peak"));
			// The VirtualDisk carries only its index from disk_id plus the transient values set
			// below.
			VirtualDisk vd = new VirtualDisk();
			vd.setIndex(rs.getInt("disk_id"));
			partStat.setVirtualDisk(vd);
			if (isPhysical) {
				// DiskType.valueOf throws for a type name it does not know or for a null column. A
				// NETWORK type maps to is_network true with no local_type. Every other type maps
				// to is_network false with the enum name as local_type.
				DiskType type = DiskType.valueOf(rs.getString("type"));
				switch (type) {
				case NETWORK:
					vd.getTransientValues().put("is_network", true);
					vd.getTransientValues().put("local_type", null);
					break;
				default:
					vd.getTransientValues().put("is_network", false);
					vd.getTransientValues().put("local_type", type.toString());
					break;
				}
			} else {
				// Non-physical rows take both flags straight from their own columns. getBoolean
				// yields false for SQL NULL.
				vd.getTransientValues().put("is_network", rs.getBoolean("is_network"));
				vd.getTransientValues().put("local_type", rs.getString("local_type"));
			}

			// The queue statistics are attached before they are filled, so the partition holds the
			// same object the following setters change.
			QueueStatistics queueStats = new QueueStatistics();
			partStat.setQueueStatistics(queueStats);
			queueStats.setMinUsed(getNumberOrZero(rs, "queue_min").doubleValue());
			queueStats.setPeakUsed(getNumberOrZero(rs, "queue_peak").doubleValue());
			queueStats.setAverageUsed(getNumberOrZero(rs, "queue_avg").doubleValue());
			queueStats.setTrends(getNormalizedTrendValue(rs, "queue_trend", !isPhysical));
			setRawTrendValue(rs, "queue_trend", queueStats.getTrends());

			return partStat;
		}

	}

	private static class PingStatisticsRowMapper extends AbstractLoggingRowMapper {
		public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
			PingStatistics pingStat = new PingStatistics();
			try {
				// If the address cannot be resolved, the error is logged and the address stays
				// unset, but the rest of the row is still mapped.
				pingStat.setAddress(InetAddress.getByName(rs.getString("address")));
			} catch (UnknownHostException e) {
				getLog().error("Failed to map ping stat host", e);
			}
			pingStat.setAverageUsed(rs.getDouble("avg"));
			pingStat.setMinUsed(rs.getDouble("min"));
			pingStat.setPeakUsed(rs.getDouble("peak"));
			// Packet counts are read as shorts, and SQL NULL becomes 0.
			pingStat.setPacketsSent(rs.getShort("packets_sent"));
			pingStat.setPacketsLost(rs.getShort("packets_lost"));
			pingStat.setTrends(getNormalizedTrendValue(rs, "trend"));
			setRawTrendValue(rs, "trend", pingStat.getTrends());
			// The name column is stored as the ping statistic's input value.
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
			// Sizes from these rows are always tagged as kilobytes.
			userFoldExtStats.setSizeUnit(StatisticUnit.KILOBYTES);
			return userFoldExtStats;
		}
	}

	/**
	 * Reuses the subfolder mapping and adds only the configuration name from cfgname. The cast
	 * holds because the parent mapRow always builds a UserFolderStatistics.
	 */
	private static class UserFolderStatisticsRowMapper extends UserFolderSubfolderStatisticsRowMapper {
		private UserFolderStatisticsRowMapper() {
			super();
		}

		@Override
		public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
			UserFolderStatistics userFoldStats = (UserFolderStatistics) super.mapRow(rs, rowNum);
			userFoldStats.setConfigName(rs.getString("cfgname"));
			return userFoldStats;
		}
	}

	private static class UserFolderSubfolderStatisticsRowMapper extends AbstractLoggingRowMapper {
		/**
		 * Builds the name, count and size fields shared by folder and subfolder rows, with the
		 * size unit fixed to kilobytes.
		 */
		public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
			UserFolderStatistics userFoldStats = new UserFolderStatistics();
			userFoldStats.setName(rs.getString("name"));
			userFoldStats.setCount(rs.getInt("count"));
			userFoldStats.setSize(rs.getLong("size"));
			userFoldStats.setSizeUnit(StatisticUnit.KILOBYTES);
			return userFoldStats;
		}
	}

}
