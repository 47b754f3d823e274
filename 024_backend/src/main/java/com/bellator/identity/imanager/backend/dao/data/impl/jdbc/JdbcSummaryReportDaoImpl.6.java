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
	 * Returns a copy of the stored values with this instance's changes merged in. The map passed
	 * in is never modified. A field is written only when the instance has a non-null value for it.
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
		    // The install date only moves forward. An older date from the instance never replaces
		    // a newer stored one.
		    if((currentValueMap.get("install_date") == null) || (((Date)currentValueMap.get("install_date")).getTime() < deskAppInstance.getInstallDate().getTime())) {
		        if(getLog().isTraceEnabled()) {
		            getLog().trace("install date changed from " + currentValueMap.get("install_date") + " to " + deskAppInstance.getInstallDate());    
		        }
			    newValueMap.put("install_date", deskAppInstance.getInstallDate());
		    }
	    }
	    
	    if(deskAppInstance.getSource() != null) {
		    // Compared as ints, so the stored number may be any Number type. Any other type in the
		    // map throws ClassCastException.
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
	 	            getLog().trace("size changed from " + currentValueMap.get("size") + " to " + deskAppInstance.getSize());    
	 	        }
			    newValueMap.put("size", deskAppInstance.getSize());
	    	}

	    }
	    
	    // Process paths are merged as a union, so paths are added but never removed. The
	    // instance's own collection is copied, not changed.
	    Set<String> instanceProcessPaths = (deskAppInstance.getProcessPaths() != null? new HashSet<String>(deskAppInstance.getProcessPaths()) : new HashSet<String>());
	    Object currentProcessPaths = currentValueMap.get("process_paths");
	    if(currentProcessPaths != null) {
            if(getLog().isTraceEnabled()) {
                getLog().trace("Current process paths: " + currentProcessPaths + ", in instance: " + instanceProcessPaths);
            }
	    	// A JDBC array is expected to hold String elements. Any other element type fails the
	    	// cast.
	    	if(currentProcessPaths instanceof java.sql.Array) {
	    		instanceProcessPaths.addAll(Sets.newHashSet((String[])((java.sql.Array)currentProcessPaths).getArray()));
	    	} else if(currentProcessPaths instanceof Collection) {
	    		instanceProcessPaths.addAll((Collection)currentProcessPaths);
	    	}
	    	
	    }
	    
	    // Always written, so the returned map holds a Set here even when the stored value was a
	    // JDBC array.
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
	 * Spreads one partition's samples over the datastore buckets. The rate is samples per bucket,
	 * e.g. 24 normalized read samples over 6 buckets gives 4.0. With no read trend the sample
	 * count is taken as 1. Both read and write totals use this read-derived rate.
	 */
	private void updateDatastoreStatistics(Node node, List<DatastoreStatistics> datastoreStats, PartitionStatistics partStats, Date reportStartDate, Date reportEndDate) {
		float[] readIoTrendWeight = calculateTrendWeight(partStats.getReadIoTrends(), datastoreStats.size());
		float[] writeIoTrendWeight = calculateTrendWeight(partStats.getWriteIoTrends(), datastoreStats.size());

		float expansionContractionRate = new Float(partStats.getReadIoTrends() != null ? partStats.getReadIoTrends().getNormalized().size() : 1F) / datastoreStats.size();
	
		if(getLog().isDebugEnabled()) {
			getLog().debug("Original # samples: " + (partStats.getReadIoTrends() != null? partStats.getReadIoTrends().getNormalized().size() : 1) + ", num buckets: " + datastoreStats.size()  + ", expansion/contraction rate: " + expansionContractionRate);
		}
		
		// The position in the list picks the trend weight, so the weights must be computed for the
		// buckets in this same order.
		int i=0;
		for(DatastoreStatistics dStats : datastoreStats) {
			float periodPercentCovered = this.calculateDatastoreStatisticsCoveragePercent(dStats, reportStartDate, reportEndDate);
			if(getLog().isTraceEnabled()) {
				getLog().trace("Updatating datastore stat period: " + dStats + " with partition stats " + partStats + ", coverage percent is: " + periodPercentCovered);
			}

			// Each total grows by peak × rate × trend weight × coverage of the report period, so a
			// bucket only half inside the period gets half the share.
			dStats.setTotalReadCount(getDoubleValueOrZero(dStats.getTotalReadCount()) + getDoubleValueOrZero(partStats.getReadPeak()) * expansionContractionRate * readIoTrendWeight[i] * periodPercentCovered);
			dStats.setTotalWriteCount(getDoubleValueOrZero(dStats.getTotalWriteCount()) + getDoubleValueOrZero(partStats.getWritePeak()) * expansionContractionRate * writeIoTrendWeight[i] * periodPercentCovered);
			dStats.setTotalReadIo(getDoubleValueOrZero(dStats.getTotalReadIo()) + getDoubleValueOrZero(partStats.getReadIoPeak()) * expansionContractionRate * readIoTrendWeight[i] * periodPercentCovered);
			dStats.setTotalWriteIo(getDoubleValueOrZero(dStats.getTotalWriteIo()) + getDoubleValueOrZero(partStats.getWriteIoPeak()) * expansionContractionRate * writeIoTrendWeight[i] * periodPercentCovered);

			// Capacity is added only when this node is not yet listed for the bucket, so merging
			// the same node twice does not count its size twice. The node id list itself is not
			// changed here.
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
	 * Overwrites every stat column of the row for this datastore and date. The types array must
	 * stay in the same order as the parameters. Node ids go out as an int4 array, or SQL NULL when
	 * absent.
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
	 * The logger is created per instance from getClass(), so log lines carry the concrete mapper's
	 * class name.
	 */
	private abstract static class AbstractLoggingRowMapper implements RowMapper {

		private Logger LOG = null;
		
		protected AbstractLoggingRowMapper() {
			LOG = LoggerFactory.getLogger(getClass());
		}
		
		/**
		 * A null array gives a null list, not an empty one. Null elements stay as null entries.
		 * The elements must be Numbers.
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
		 * Prefers the "_ary" array column. The older comma-separated string column is read only
		 * when no array value exists and checkLegacy is set. Otherwise a missing array gives a
		 * null normalized list.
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
		 * Raw values are set only when the "_ary_raw" column exists and is non-null. Otherwise the
		 * trend's raw list is left as it was.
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
		 * A null or empty string gives null. Split drops trailing empty entries, so "0.5,1.25,"
		 * gives [0.5, 1.25]. An empty middle entry or non-numeric text throws
		 * NumberFormatException.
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
	
	private static class GpuStatisticsRowMapper extends AbstractLoggingRowMapper {

		@Override
		public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
			
			GpuStatistics gpuStats = new GpuStatistics();
			// getDouble returns 0 for SQL NULL, so a missing value cannot be told apart from a
			// real zero.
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
	 * Converts an InetAddress to its textual IP without a reverse lookup. Null maps to null. Any
	 * other input type throws ClassCastException.
	 */
	private static class InetAddressStringTransformer implements Transformer {

		@Override
		public Object transform(Object input) {
			return input != null? ((InetAddress) input).getHostAddress() : null;
		}
		
	}
	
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
			
			// Addresses are stored comma-separated. Names that fail to resolve are logged and
			// skipped. The address set is assigned only when at least one entry resolves.
			String allAddresses = rs.getString("addresses");
			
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
	
	private static class PartitionStatisticsRowMapper extends AbstractLoggingRowMapper {

		/**
		 * Physical disks also read the device and type columns and never fall back to the legacy
		 * string trend columns.
		 */
		private boolean isPhysical = false;
		
		private PartitionStatisticsRowMapper(boolean isDisk) {
			this.isPhysical = isDisk;
		}
		
		@Override
		public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
			PartitionStatistics partStat = new PartitionStatistics();
			// Read with getObject so that SQL NULL leaves the field unset instead of turning it
			// into 0.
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
			
			VirtualDisk vd = new VirtualDisk();
			vd.setIndex(rs.getInt("disk_id"));
			partStat.setVirtualDisk(vd);
			if(isPhysical) {
				// valueOf throws for a type name that is not in DiskType. Network disks get no
				// local type. Every other type stores its enum name as the local type.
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
				// Virtual disks read the flags from columns instead. getBoolean yields false for
				// SQL NULL.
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
	
	private static class PingStatisticsRowMapper extends AbstractLoggingRowMapper {

		@Override
		public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
			PingStatistics pingStat = new PingStatistics();
			try {
				// A failed lookup is logged and the row is still returned with no address.
				pingStat.setAddress(InetAddress.getByName(rs.getString("address")));
			} catch (UnknownHostException e) {
				getLog().error("Failed to map ping stat host", e);
			}
			pingStat.setAverageUsed(rs.getDouble("avg"));
			pingStat.setMinUsed(rs.getDouble("min"));
			pingStat.setPeakUsed(rs.getDouble("peak"));
			pingStat.setPacketsSent(rs.getShort("packets_sent"));
			pingStat.setPacketsLost(rs.getShort("packets_lost"));
			pingStat.setTrends(this.getNormalizedTrendValue(rs, "trend"));
			setRawTrendValue(rs, "trend", pingStat.getTrends());
			
			pingStat.setInputValue(rs.getString("name"));
			
			return pingStat;
		}
	
	}
	

	private static class UserFolderExtensionStatisticsRowMapper extends AbstractLoggingRowMapper {

		@Override
		public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
			UserFolderExtensionStatistics userFoldExtStats = new UserFolderExtensionStatistics();
			userFoldExtStats.setExtension(rs.getString("name"));
			userFoldExtStats.setCount(rs.getInt("count"));
			userFoldExtStats.setSize(rs.getLong("size"));
			// Sizes from these rows are always taken as kilobytes.
			userFoldExtStats.setSizeUnit(StatisticUnit.KILOBYTES);
			return userFoldExtStats;
		}
	
	}
	
	private static class UserFolderStatisticsRowMapper extends UserFolderSubfolderStatisticsRowMapper {
		
		private UserFolderStatisticsRowMapper() {
			super();
		}
		
		@Override
		public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
			// Relies on the parent mapper creating a UserFolderStatistics. The query must also
			// return the cfgname column.
			UserFolderStatistics userFoldStats = (UserFolderStatistics) super.mapRow(rs, rowNum);
			userFoldStats.setConfigName(rs.getString("cfgname"));
			return userFoldStats;
		}
	
	}
	
	private static class UserFolderSubfolderStatisticsRowMapper extends AbstractLoggingRowMapper {

		@Override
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
