/*
 * Quartz job that computes per-host statistics for one virtual management system (VMS), whose id
 * comes from a job attribute, and writes one row per host and sample timestamp into
 * tnt_audit.hoststats. executeImpl lists the VMs currently known to the VMS, groups them by host,
 * and processes each host in its own new transaction through updateVmHostStats. For each host,
 * createDateTypeValueMap folds the host samples into a date-to-type-to-value map, and
 * getHostVmStats records VM host moves, counts powered-on VMs and merges per-VM aggregates into a
 * second map. cleanupDateTypeValueMap then drops sparse dates, and saveHostStats inserts the rows.
 * The set of known partition dates is shared by all hosts within one run, and jdbcTemplate exists
 * only after setDataSource has been called.
 */
package com.bellator.identity.imanager.backend.job;

import com.bellator.common.util.DateUtil;
import com.bellator.common.util.StringUtil;
import com.bellator.common.util.TimeInterval;
import com.bellator.identity.common.data.Node;
import com.bellator.identity.common.data.VirtualManagementSystem;
import com.bellator.identity.common.data.VirtualManagementSystemType;
import com.bellator.identity.common.data.VmHost;
import com.bellator.identity.imanager.backend.dao.data.NodeDao;
import com.bellator.identity.imanager.backend.dao.data.VirtualManagementSystemDao;
import com.bellator.identity.imanager.backend.dao.data.VmHostDao;
import com.bellator.identity.imanager.backend.dao.vms.Host;
import com.bellator.identity.imanager.backend.dao.vms.VirtualMachine;
import com.bellator.identity.imanager.backend.dao.vms.VirtualManagementSystemDataDao;
import com.bellator.identity.imanager.backend.dao.vms.VirtualManagementSystemDataEvent;
import com.bellator.identity.imanager.backend.dao.vms.VirtualManagementSystemDataListener;
import com.bellator.identity.imanager.backend.dao.vms.VirtualMetric;
import com.bellator.identity.imanager.backend.dao.vms.VirtualMetricSampleInterval;
import com.bellator.identity.imanager.backend.dao.vms.VirtualMetricType;
import com.bellator.identity.imanager.backend.i18n.Strings;
import com.bellator.identity.imanager.backend.server.VirtualMachineIdentifierHardwareProfileTranslator;
import com.bellator.identity.imanager.backend.util.ReportUtil;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.math.stat.descriptive.StatisticalSummary;
import org.apache.commons.math.stat.descriptive.SummaryStatistics;
import org.quartz.StatefulJob;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Implementing StatefulJob tells Quartz not to run executions of the same job detail concurrently,
 * so two runs for one VMS never overlap.
 */
public class QuartzUpdateVmHostStatisticsJob extends
		AbstractQuartzStorableJobExecutionAction implements StatefulJob
{
	/**
	 * The 15 metric types read for each host; the host rows' columns are filled from these, and
	 * the array length also sets the sparse-date threshold, 15 / 2 = 7 types per date with integer
	 * division.
	 */
	private static final VirtualMetricType[] HOST_METRICS = new VirtualMetricType[] {
			VirtualMetricType.CPU_AVERAGE_USAGE_PERCENT,
			VirtualMetricType.CPU_UTILIZATION_MAX_LIMITED_5,
			VirtualMetricType.MEMORY_AVERAGE_USAGE_PERCENT,
			VirtualMetricType.DISK_AVERAGE_IO_KBS,
			VirtualMetricType.DISK_MAX_LATENCY_MS,
			VirtualMetricType.NETWORK_AVERAGE_IO_KBS,
			VirtualMetricType.NETWORK_PACKETS_TOTAL_RX,
			VirtualMetricType.NETWORK_PACKETS_TOTAL_TX,
			VirtualMetricType.DISK_READ_COUNT,
			VirtualMetricType.DISK_WRITE_COUNT,
			VirtualMetricType.MEMORY_AVERAGE_HOST_SWAP_USAGE_KB,
			VirtualMetricType.MEMORY_AVERAGE_SWAP_IN_KBS,
			VirtualMetricType.MEMORY_AVERAGE_SWAP_OUT_KBS,
			VirtualMetricType.MEMORY_AVERAGE_BALLOON_SIZE_KB,
			VirtualMetricType.CPU_TOTAL_READY_TIME_MS };

	/**
	 * The 3 metric types read for every VM on a host and aggregated across VMs; 3 / 2 = 1, so a VM
	 * date survives cleanup with a single type. CPU_TOTAL_READY_TIME_MS is in both arrays: the
	 * host value and the VM aggregate go to different columns.
	 */
	private static final VirtualMetricType[] VM_METRICS = new VirtualMetricType[] {
			VirtualMetricType.CPU_TOTAL_READY_TIME_MS,
			VirtualMetricType.MEMORY_AVERAGE_SWAP_USAGE_KB,
			VirtualMetricType.MEMORY_SWAP_SIZE_KB };

	/**
	 * Accumulates the samples of one metric type at one timestamp across all VMs of a host,
	 * keeping the mean, the running sum and the sample count together.
	 */
	private class AverageTotalCountHolder
	{
		private SummaryStatistics stats;
		/**
		 * Stays null until the first updateTotal; the first value keeps its own Number type, and
		 * every later addition turns it into a Double, e.g. Integer 3 then 4 gives Double 7.0.
		 */
		private Number total;
		private int count;

		public AverageTotalCountHolder()
		{
			this.stats = new SummaryStatistics();
			this.count = 0;
		}

		public Number getAverageValue()
		{
			// SummaryStatistics returns NaN for the mean when no value was added; the double is
			// autoboxed to Double before the cast.
			return (Number) stats.getMean();
		}

		public int getCount()
		{
			return count;
		}

		public void updateAverage(Number num)
		{
			// Callers pair this with updateTotal on the same value, so count, mean and total
			// always describe the same set of samples.
			stats.addValue(num.doubleValue());
			++count;
		}

		public Number getTotal()
		{
			return total;
		}

		public void updateTotal(Number num)
		{
			if (total == null)
			{
				total = num;
			}
			else
			{
				total = total.doubleValue() + num.doubleValue();
			}
		}
	}

	private VirtualManagementSystemDao virtualManagementSystemDao;
	/**
	 * Key under which the job attributes hold the VMS id as a decimal string, read in executeImpl.
	 */
	private String vmsIdPropertyName;
	/**
	 * One data DAO per VMS type; getVmsDataDao picks the first whose expected type matches.
	 */
	private Collection<VirtualManagementSystemDataDao> vmsDataDaos;
	private ReportUtil reportUtil;
	private DataSource dataSource;
	/**
	 * Built from dataSource in setDataSource and has no setter of its own; saveHostStats needs it,
	 * so setDataSource must be called before the job runs.
	 */
	private JdbcTemplate jdbcTemplate;
	private VmHostDao vmHostDao;
	private NodeDao<Node> nodeDao;
	private Collection<VirtualMachineIdentifierHardwareProfileTranslator> vmHwProfileTranslators;

	public Collection<VirtualMachineIdentifierHardwareProfileTranslator> getVmHwProfileTranslators()
	{
		return vmHwProfileTranslators;
	}

	public void setVmHwProfileTranslators(
			Collection<VirtualMachineIdentifierHardwareProfileTranslator> vmHwProfileTranslators)
	{
		this.vmHwProfileTranslators = vmHwProfileTranslators;
	}

	public NodeDao<Node> getNodeDao()
	{
		return nodeDao;
	}

	public void setNodeDao(NodeDao<Node> nodeDao)
	{
		this.nodeDao = nodeDao;
	}

	public VmHostDao getVmHostDao()
	{
		return vmHostDao;
	}

	public void setVmHostDao(VmHostDao vmHostDao)
	{
		this.vmHostDao = vmHostDao;
	}

	public ReportUtil getReportUtil()
	{
		return reportUtil;
	}

	public DataSource getDataSource()
	{
		return dataSource;
	}

	public void setDataSource(DataSource dataSource)
	{
		this.dataSource = dataSource;
		// Recreated on every call, so replacing the data source also replaces the template.
		this.jdbcTemplate = new JdbcTemplate(this.getDataSource());
	}

	public void setReportUtil(ReportUtil reportUtil)
	{
		this.reportUtil = reportUtil;
	}

	public Collection<VirtualManagementSystemDataDao> getVmsDataDaos()
	{
		return vmsDataDaos;
	}

	public void setVmsDataDaos(
			Collection<VirtualManagementSystemDataDao> vmsDataDaos)
	{
		this.vmsDataDaos = vmsDataDaos;
	}

	public VirtualManagementSystemDao getVirtualManagementSystemDao()
	{
		return virtualManagementSystemDao;
	}

	public void setVirtualManagementSystemDao(
			VirtualManagementSystemDao virtualManagementSystemDao)
	{
		this.virtualManagementSystemDao = virtualManagementSystemDao;
	}

	public String getVmsIdPropertyName()
	{
		return vmsIdPropertyName;
	}

	public void setVmsIdPropertyName(String vmsIdPropertyName)
	{
		this.vmsIdPropertyName = vmsIdPropertyName;
	}

	/**
	 * Linear search over the configured DAOs by type identity; returns null when none matches,
	 * which executeImpl turns into an IllegalStateException.
	 */
	private VirtualManagementSystemDataDao getVmsDataDao(
			VirtualManagementSystem vms)
	{
		VirtualManagementSystemDataDao vmsDataDao = null;
		for (VirtualManagementSystemDataDao dao : this.getVmsDataDaos())
		{
			if (dao.getExpectedVirtualManagementSystemType() == vms.getType())
			{
				vmsDataDao = dao;
				break;
			}
		}

		return vmsDataDao;
	}

	/**
	 * Builds a data-layer Host carrying only the stored host's name and VMS-side id.
	 */
	private Host toHost(VmHost vmHost)
	{
		Host host = new Host();
		host.setName(vmHost.getName());
		host.setId(vmHost.getVmId());

		return host;
	}

	/**
	 * True when at least one sample of the given type has a null or empty instance, meaning the
	 * VMS supplied a figure for the whole host rather than per device; the scan stops at the first
	 * such sample.
	 */
	private boolean containsNonInstanceMetrics(
			Collection<VirtualMetric> metrics, VirtualMetricType type)
	{
		boolean containsNonInstanceValues = false;
		for (VirtualMetric metric : metrics)
		{
			if (metric.getType() == type
					&& StringUtils.isEmpty(metric.getInstance()))
			{
				containsNonInstanceValues = true;
				break;
			}
		}

		return containsNonInstanceValues;
	}

	/**
	 * Decides how per-instance samples of one type are combined: listed types are averaged across
	 * instances, all others are summed. For example, two disks reporting DISK_AVERAGE_IO_KBS 10
	 * and 20 give 15, while DISK_READ_COUNT 10 and 20 give 30.
	 */
	private boolean isInstanceAveraged(VirtualMetricType type)
	{
		boolean isAveraged = false;

		switch (type)
		{
		case CPU_AVERAGE_USAGE_MHZ:
		case DISK_AVERAGE_IO_KBS:
		case CPU_AVERAGE_USAGE_PERCENT:
		case DISK_AVERAGE_LATENCY_MS:
		case DISK_MAX_LATENCY_MS:
		case MEMORY_AVERAGE_USAGE_KB:
		case MEMORY_AVERAGE_USAGE_PERCENT:
		case NETWORK_AVERAGE_IO_KBS:
		case MEMORY_AVERAGE_HOST_SWAP_USAGE_KB:
		case MEMORY_AVERAGE_SWAP_IN_KBS:
		case MEMORY_AVERAGE_SWAP_OUT_KBS:
		case MEMORY_AVERAGE_BALLOON_SIZE_KB:
		{
			isAveraged = true;
			break;
		}

		default:
		{
			break;
		}
		}

		return isAveraged;
	}

	/**
	 * Groups host samples by timestamp and type. If any sample of a type has no instance, only the
	 * instance-less samples are used and per-instance ones are dropped; otherwise per-instance
	 * samples are merged by mean or sum. Stored values are either a SummaryStatistics or a Number,
	 * which getTypeValueMapValue resolves later.
	 */
	private Map<Date, Map<VirtualMetricType, Object>> createDateTypeValueMap(
			Collection<VirtualMetric> metrics)
	{
		if (this.getLogger().isTraceEnabled())
		{
			this.getLogger().trace(
					"Creating date-type-value map for metrics: " + metrics);
		}

		// Caches, per type, whether instance-less samples exist, so the full scan in
		// containsNonInstanceMetrics runs once per type rather than once per sample.
		Map<VirtualMetricType, Boolean> typeInstanceStateMap = new HashMap<VirtualMetricType, Boolean>(
				VirtualMetricType.values().length);

		Map<Date, Map<VirtualMetricType, Object>> dateTypeValueMap = new HashMap<Date, Map<VirtualMetricType, Object>>(
				metrics.size());
		Map<VirtualMetricType, Object> typeValueMap = null;
		Boolean hasNonInstanceValue = null;
		Object existingValue = null;
		Boolean instancesAveraged = null;
		for (VirtualMetric metric : metrics)
		{
			if (this.getLogger().isTraceEnabled())
			{
				this.getLogger().trace("Processing metric: " + metric);
			}
			typeValueMap = dateTypeValueMap.get(metric.getTime());
			hasNonInstanceValue = typeInstanceStateMap.get(metric.getType());
			if (hasNonInstanceValue == null)
			{
				hasNonInstanceValue = this.containsNonInstanceMetrics(metrics,
						metric.getType());
				if (this.getLogger().isTraceEnabled())
				{
					this.getLogger().trace(
							"Type contains non-instances: "
									+ hasNonInstanceValue);
				}
				typeInstanceStateMap.put(metric.getType(), hasNonInstanceValue);
			}

			// The inner map is created for each new timestamp even when the sample is later
			// ignored, so a date can exist with an empty type map; cleanup removes such dates for
			// most VMS types.
			if (typeValueMap == null)
			{
				typeValueMap = new HashMap<VirtualMetricType, Object>(
						metrics.size());
				dateTypeValueMap.put(metric.getTime(), typeValueMap);
			}

			if (!hasNonInstanceValue)
			{
				if (StringUtil.defined(metric.getInstance()))
				{
					// Only samples with a defined instance name are combined here; an undefined
					// instance in this branch falls through to the ignore log below.
					instancesAveraged = this.isInstanceAveraged(metric
							.getType());
					existingValue = typeValueMap.get(metric.getType());
					if (this.getLogger().isTraceEnabled())
					{
						this.getLogger()
								.trace("Existing value: "
										+ (existingValue instanceof StatisticalSummary ? Double
												.valueOf(((StatisticalSummary) existingValue)
														.getMean())
												: existingValue)
										+ ", averaged: " + instancesAveraged);
					}
					// The first instance for a date and type seeds either an empty
					// SummaryStatistics or Integer 0 so that both merge paths always find a value.
					if (existingValue == null)
					{
						existingValue = instancesAveraged ? new SummaryStatistics()
								: Integer.valueOf(0);
						typeValueMap.put(metric.getType(), existingValue);
					}

					if (instancesAveraged)
					{
						if (this.getLogger().isTraceEnabled())
						{
							this.getLogger().trace(
									"Adding value " + metric.getValue()
											+ " to average");
						}
						((SummaryStatistics) existingValue).addValue(metric
								.getValue().doubleValue());
						if (this.getLogger().isTraceEnabled())
						{
							this.getLogger().trace(
									"New avg: "
											+ ((StatisticalSummary) existingValue)
													.getMean());
						}
					}
					else
					{
						// Replaces the stored sum with a new Double; two instances of 5 and 7 at
						// one timestamp go 0, then 5.0, then 12.0.
						typeValueMap
								.put(metric.getType(),
										((Number) existingValue)
												.doubleValue()
												+ metric.getValue()
														.doubleValue());
					}
				}
				else
				{
					if (this.getLogger().isTraceEnabled())
					{
						this.getLogger().trace(
								"Ignoring summary metric as there are instance values");
					}
				}
			}
			else
			{
				if (StringUtils.isEmpty(metric.getInstance()))
				{
					// With several instance-less samples for the same timestamp and type, the last
					// one in iteration order overwrites the earlier ones.
					typeValueMap.put(metric.getType(), metric.getValue());
				}
				else
				{
					if (this.getLogger().isTraceEnabled())
					{
						this.getLogger()
								.trace("Ignoring instance valuess in favor of global counter");
					}
				}
			}
		}

		if (this.getLogger().isTraceEnabled())
		{
			this.getLogger().trace("Created date-type-value map: " + dateTypeValueMap);
		}
		return dateTypeValueMap;
	}

	/**
	 * Returns null when the date or the type is missing, which the insert passes as SQL NULL; a
	 * SummaryStatistics is reduced to its mean, so averaged instances reach the table as one
	 * Double.
	 */
	private Number getTypeValueMapValue(
			Map<Date, Map<VirtualMetricType, Object>> dateTypeValueMap,
			Date date, VirtualMetricType type)
	{
		Object value = dateTypeValueMap.containsKey(date) ? dateTypeValueMap
				.get(date).get(type) : null;

		return value instanceof StatisticalSummary ? Double
				.valueOf(((StatisticalSummary) value).getMean())
				: (Number) value;
	}

	/**
	 * Writes one hoststats row per timestamp in the host map. VM aggregates are looked up by the
	 * exact same Date, so they appear in a row only when VM and host sample times coincide; VM
	 * timestamps with no host sample are not written.
	 */
	private void saveHostStats(
			VirtualManagementSystem vms,
			VmHost vmHost,
			Map<Date, Map<VirtualMetricType, Object>> hostDateTypeValueMap,
			Map<Date, Map<VirtualMetricType, Object>> vmDateTypeValueMap,
			Set<Date> existingPartitions, int activeVmCount)
	{
		if (this.getLogger().isDebugEnabled())
		{
			this.getLogger().debug(
					"Saving hosts stats for host: " + vmHost.getName()
							+ ", active vm count: " + activeVmCount);
		}
		Date partitionDate = null;
		Date startDate = null;
		Long totalVmSwapUsedKb = null;
		Long totalVmSwapKb = null;
		Double totalVmSwapUsedPercent = null;
		long numSecondsInPeriod = 0;
		for (Date date : hostDateTypeValueMap.keySet())
		{
			if (this.getLogger().isTraceEnabled())
			{
				this.getLogger().trace(
						"Saving host stat period " + date + ": host: "
								+ hostDateTypeValueMap.get(date) + ", vm: "
								+ vmDateTypeValueMap.get(date));
			}
			// The partition key is the sample date with its time-of-day fields cleared, so all
			// samples of one calendar day share one partition check.
			partitionDate = DateUtil.clearDateFields(date, new Integer[] {
					Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND,
					Calendar.MILLISECOND });
			if (this.getLogger().isTraceEnabled())
			{
				this.getLogger().trace(
						"Determining if host stat partition already exists for date: "
								+ partitionDate);
			}
			// The run-wide set is consulted first so each day is checked against the database at
			// most once per run, even across hosts.
			if (!existingPartitions.contains(partitionDate))
			{
				if (!this.getReportUtil().doesHostStatsPartitionExistForDate(
						partitionDate))
				{
					this.getLogger().trace(
							"Creating host stat partition already exists for date: "
									+ partitionDate);
					try
					{
						this.getReportUtil().createNewHostStatsPartition(
								partitionDate);
					}
					catch (Exception e)
					{
						this.getLogger()
								.error("failed to create new partition, will insert into parent table and move later",
										e);
					}
				}

				// Recorded even when creation failed, so later samples of the same day in this run
				// neither recheck nor retry; as the error log says, those rows go to the parent
				// table.
				existingPartitions.add(partitionDate);
			}

			// The row covers the statistics interval ending at the sample time; with a 5-minute
			// interval the start is 300,000 ms earlier and numSecondsInPeriod is 300.
			startDate = new Date(date.getTime()
					- (vms.getStatisticsInterval() * 60 * 1000));
			numSecondsInPeriod = (date.getTime() - startDate.getTime()) / 1000;

			if (vmDateTypeValueMap.get(date) != null)
			{
				// VM values are Number[] {mean, total, count} from getHostVmStats; index 1 takes
				// the sum across VMs for swap used and swap size.
				totalVmSwapUsedKb = vmDateTypeValueMap.get(date).get(
						VirtualMetricType.MEMORY_AVERAGE_SWAP_USAGE_KB) != null ? ((Number[]) vmDateTypeValueMap
						.get(date).get(
								VirtualMetricType.MEMORY_AVERAGE_SWAP_USAGE_KB))[1]
						.longValue() : null;
						totalVmSwapKb = vmDateTypeValueMap.get(date).get(
								VirtualMetricType.MEMORY_SWAP_SIZE_KB) != null ? ((Number[]) vmDateTypeValueMap
										.get(date).get(VirtualMetricType.MEMORY_SWAP_SIZE_KB))[1]
										.longValue() : null;
			}

			if (totalVmSwapKb != null && totalVmSwapUsedKb != null)
			{
				// Share of the VMs' combined swap that is in use, e.g. 2048 KB used of 8192 KB
				// gives 25.0.
				totalVmSwapUsedPercent = ((double) totalVmSwapUsedKb
						.doubleValue() / (double) totalVmSwapKb.longValue()) * 100d;
				if (this.getLogger().isTraceEnabled())
				{
					this.getLogger().trace(
							"Total swap size for all vms on host for period: "
									+ totalVmSwapKb + ", total swap used by vms: "
									+ totalVmSwapUsedKb + ", percent used: "
									+ totalVmSwapUsedPercent);
				}
			}

			// The 23 column names, the 23 values and the 23 SQL types must stay in the same order.
			// The VM ready-time average comes from index 0 of the VM array, num_vms is the
			// powered-on count shared by all rows of the host, and the two IOPS values divide the
			// read and write counts by the period length, e.g. 600 reads over 300 s gives 2.0.
			this.getJdbcTemplate()
			.update("insert into tnt_audit.hoststats (vmhost_id, start_date, end_date, avg_cpu_used_percent, avg_mem_used_percent, avg_net_io_kbps, avg_disk_io_kbps, avg_disk_latency_ms, total_packets_rx, total_packets_tx, cpu_limited_percent, avg_vm_ready_time_ms, total_vm_ready_time_ms, num_vms, avg_swap_used_kb, avg_swap_used_percent,disk_read_count, disk_write_count, disk_read_iops, disk_write_iops, avg_swapin_kbs, avg_swapout_kbs, avg_mem_balloon_kb) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
					new Object[] {
							vmHost.getId(),
							startDate,
							date,
							this.getTypeValueMapValue(hostDateTypeValueMap,
									date, VirtualMetricType.CPU_AVERAGE_USAGE_PERCENT),
									this.getTypeValueMapValue(hostDateTypeValueMap, date,
											VirtualMetricType.MEMORY_AVERAGE_USAGE_PERCENT),
											this.getTypeValueMapValue(hostDateTypeValueMap,
													date, VirtualMetricType.NETWORK_AVERAGE_IO_KBS),
													this.getTypeValueMapValue(hostDateTypeValueMap,
															date, VirtualMetricType.DISK_AVERAGE_IO_KBS),
															this.getTypeValueMapValue(hostDateTypeValueMap,
																	date, VirtualMetricType.DISK_MAX_LATENCY_MS),
																	this.getTypeValueMapValue(hostDateTypeValueMap,
																			date, VirtualMetricType.NETWORK_PACKETS_TOTAL_RX),
																			this.getTypeValueMapValue(hostDateTypeValueMap,
																					date, VirtualMetricType.NETWORK_PACKETS_TOTAL_TX),
																					this.getTypeValueMapValue(hostDateTypeValueMap,
																							date, VirtualMetricType.CPU_UTILIZATION_MAX_LIMITED_5),
																							vmDateTypeValueMap
																							.containsKey(date)
																							&& vmDateTypeValueMap
																							.get(date)
																							.get(VirtualMetricType.CPU_TOTAL_READY_TIME_MS) != null ? ((Number[]) vmDateTypeValueMap
																									.get(date).get(
																											VirtualMetricType.CPU_TOTAL_READY_TIME_MS))[0]
																											: null,
																											this.getTypeValueMapValue(hostDateTypeValueMap,
																													date,
																													VirtualMetricType.CPU_TOTAL_READY_TIME_MS),
																													Integer.valueOf(activeVmCount),
																													this.getTypeValueMapValue(hostDateTypeValueMap,
																															date,
																															VirtualMetricType.MEMORY_AVERAGE_HOST_SWAP_USAGE_KB),
																															totalVmSwapUsedPercent,
																															this.getTypeValueMapValue(hostDateTypeValueMap,
																																	date, VirtualMetricType.DISK_READ_COUNT),
																																	this.getTypeValueMapValue(hostDateTypeValueMap,
																																			date, VirtualMetricType.DISK_WRITE_COUNT),
																																			this.getTypeValueMapValue(hostDateTypeValueMap,
																																					date, VirtualMetricType.DISK_READ_COUNT) != null ? Double
																																					.valueOf(this.getTypeValueMapValue(hostDateTypeValueMap,
																																							date, VirtualMetricType.DISK_READ_COUNT)
																																							.doubleValue()
																																							/ numSecondsInPeriod)
																																							: null,
																																							this.getTypeValueMapValue(hostDateTypeValueMap,
																																									date, VirtualMetricType.DISK_WRITE_COUNT) != null ? Double
																																									.valueOf(this.getTypeValueMapValue(hostDateTypeValueMap,
																																											date, VirtualMetricType.DISK_WRITE_COUNT)
																																											.doubleValue()
																																											/ numSecondsInPeriod)
																																											: null,
																																											this.getTypeValueMapValue(hostDateTypeValueMap,
																																													date, VirtualMetricType.MEMORY_AVERAGE_SWAP_IN_KBS),
																																													this.getTypeValueMapValue(hostDateTypeValueMap,
																																															date, VirtualMetricType.MEMORY_AVERAGE_SWAP_OUT_KBS),
																																															this.getTypeValueMapValue(hostDateTypeValueMap,
																																																	date, VirtualMetricType.MEMORY_AVERAGE_BALLOON_SIZE_KB) },
																																																	new int[] {
																																																			Types.INTEGER, Types.TIMESTAMP,
																																																			Types.TIMESTAMP, Types.REAL,
																																																			Types.REAL, Types.REAL,
																																																			Types.REAL, Types.REAL,
																																																			Types.REAL, Types.REAL,
																																																			Types.REAL, Types.REAL,
																																																			Types.REAL, Types.REAL,
																																																			Types.REAL, Types.REAL,
																																																			Types.REAL, Types.REAL,
																																																			Types.REAL, Types.REAL,
																																																			Types.REAL, Types.REAL,
																																																			Types.REAL });
		}
	}

	private JdbcTemplate getJdbcTemplate()
	{
		return this.jdbcTemplate;
	}

	/**
	 * Returns the first translator registered for the VMS type, or null when none is configured.
	 */
	private VirtualMachineIdentifierHardwareProfileTranslator getHwProfileTranslator(
			VirtualManagementSystemType type)
	{
		VirtualMachineIdentifierHardwareProfileTranslator hwProfileTranslator = null;
		for (VirtualMachineIdentifierHardwareProfileTranslator translator : this
				.getVmHwProfileTranslators())
		{
			if (type == translator.getVirtualManagementSystemType())
			{
				hwProfileTranslator = translator;
				break;
			}
		}

		return hwProfileTranslator;
	}

	/**
	 * Produces the key used to find the matching Node. A matching translator converts the VM id;
	 * without one the id's toString is used; with neither a translator nor an id the result is
	 * null.
	 */
	private String convertVmIdToHardwareProfile(Object vmId,
			VirtualManagementSystemType type)
	{
		String hwProfile = null;
		VirtualMachineIdentifierHardwareProfileTranslator hwProfileTranslator = this
				.getHwProfileTranslator(type);

		if (hwProfileTranslator != null)
		{
			hwProfile = hwProfileTranslator
					.convertIdentifierToHardwareProfileString(vmId);
		}
		else if (vmId != null)
		{
			hwProfile = vmId.toString();
		}

		return hwProfile;
	}

	/**
	 * Mutates the caller's dateTypeValueMap and returns the number of powered-on VMs. It first
	 * moves each known Node to this host when its stored host differs, then reads VM_METRICS for
	 * all the host's VMs over queryPeriod. For each timestamp and type it aggregates across VMs
	 * and stores the aggregate as Number[] {mean, total, count}.
	 */
	private int getHostVmStats(
			VirtualManagementSystem vms,
			VirtualManagementSystemDataDao vmsDataDao,
			Collection<VirtualMachine> hostVms,
			VmHost host,
			TimeInterval queryPeriod,
			Map<Date, Map<VirtualMetricType, Object>> dateTypeValueMap,
			VirtualMetricSampleInterval sampleInterval)
	{
		if (this.getLogger().isDebugEnabled())
		{
			this.getLogger().debug(
					"Getting " + hostVms.size()
							+ " VM stats for vms on host " + host.getName());
		}

		int activeVmCount = 0;
		// process any host moves
		for (VirtualMachine vm : hostVms)
		{
			String hwProfile = this.convertVmIdToHardwareProfile(vm.getId(),
					vms.getType());
			if (this.getLogger().isDebugEnabled())
			{
				this.getLogger().debug(
						"Checking host status for VM " + vm.getName()
								+ ", ID: " + hwProfile + ", current host: "
								+ vm.getCurrentHost().getName() + ", last boot: "
								+ vm.getLastBootTime() + ", powered-on: "
								+ vm.isPoweredOn());
			}

			// Counted before the Node lookup, so VMs with no matching Node still count as active.
			if (vm.isPoweredOn())
			{
				++activeVmCount;
			}

			Node existingNode = this.getNodeDao().getByHardwareProfile(
					hwProfile);
			if (existingNode != null)
			{
				if (this.getLogger().isTraceEnabled())
				{
					this.getLogger().trace(
							"VM currently associated with host: "
									+ (existingNode.getVmHost() != null ? existingNode
											.getVmHost().getName() : "None"));
				}
				// A Node is reassigned when it has no host or a host with a different id, and
				// saved right away inside the caller's per-host transaction, so a later failure
				// for this host rolls the move back too.
				if (existingNode.getVmHost() == null
						|| existingNode.getVmHost().getId() != host.getId())
				{
					if (this.getLogger().isDebugEnabled())
					{
						this.getLogger().debug(
								"Node " + existingNode.getName()
								+ " moved from "
								+ (existingNode.getVmHost() != null ? existingNode
										.getVmHost().getName() : "None")
										+ " to " + host.getName());
					}
					existingNode.setVmHost(host);
					this.getNodeDao().save(existingNode);
				}
			}
			else
			{
				if (this.getLogger().isDebugEnabled())
				{
					this.getLogger().debug(
							"No existing entry machine found for ID: "
									+ hwProfile);
				}
			}
		}

		// get average times
		Collection<VirtualMetric> vmMetrics = null;
		AverageTotalCountHolder avgTotalCountHolder = null;
		Map<Date, Map<VirtualMetricType, AverageTotalCountHolder>> dateMetricAvgMaxValueMap = new HashMap<Date, Map<VirtualMetricType, AverageTotalCountHolder>>();
		Map<VirtualMetricType, AverageTotalCountHolder> metricAvgMaxValueMap = null;
		Date metricTime = null;
		// Reads with queryPeriod rather than separate from/to dates; executeImpl derives both from
		// the same interval. The listener only logs, because the metrics come back as the return
		// value.
		vmMetrics = vmsDataDao.getMetrics(vms,
				hostVms.toArray(new VirtualMachine[0]), VM_METRICS, new Date(
						queryPeriod.getEpochStartMs()), new Date(
								queryPeriod.getEpochEndMs()), sampleInterval, false,
								new VirtualManagementSystemDataListener()
		{
			@Override
			public void warning(VirtualManagementSystemDataEvent event)
			{
				QuartzUpdateVmHostStatisticsJob.this.getLogger().warn(
						"Warning importing metrics: " + event.getErrorMessage(),
						event.getError());
			}

			@Override
			public void objectRead(VirtualManagementSystemDataEvent event)
			{
				// NOOP
			}

			@Override
			public void error(VirtualManagementSystemDataEvent event)
			{
				QuartzUpdateVmHostStatisticsJob.this.getLogger().error(
						"Error importing metrics: " + event.getErrorMessage(),
						event.getError());
			}
		});

		if (this.getLogger().isTraceEnabled())
		{
			this.getLogger().trace("Read VM stats: " + vmMetrics);
		}

		if (vmMetrics != null)
		{
			for (VirtualMetric metric : vmMetrics)
			{
				// skip samples outside the query period or with negative values
				metricTime = metric.getTime();
				// Samples whose time is not contained in queryPeriod or whose value is negative
				// are logged as a warning and left out of every aggregate.
				if (queryPeriod.contains(metricTime)
						&& metric.getValue().doubleValue() >= 0)
				{
					metricAvgMaxValueMap = dateMetricAvgMaxValueMap
							.get(metricTime);
					if (metricAvgMaxValueMap == null)
					{
						metricAvgMaxValueMap = new HashMap<VirtualMetricType, AverageTotalCountHolder>();
						dateMetricAvgMaxValueMap.put(metric.getTime(),
								metricAvgMaxValueMap);
					}

					avgTotalCountHolder = metricAvgMaxValueMap.get(metric
							.getType());
					if (avgTotalCountHolder == null)
					{
						avgTotalCountHolder = new AverageTotalCountHolder();
						metricAvgMaxValueMap.put(metric.getType(),
								avgTotalCountHolder);
					}

					avgTotalCountHolder.updateAverage(metric.getValue());
					avgTotalCountHolder.updateTotal(metric.getValue());
				}
				else
				{
					this.getLogger()
					.warn("Ignoring invalid metric "
							+ metric
							+ " as either time is outside range ("
							+ metric.getTime() + ") of value is invalid ("
							+ metric.getValue() + ")");
				}
			}
		}
		if (this.getLogger().isTraceEnabled())
		{
			this.getLogger().trace(
					"Generated date/metric/avg-max value map: "
							+ dateMetricAvgMaxValueMap);
		}

		Map<VirtualMetricType, Object> metricValueMap = null;
		// A timestamp seen only in VM data still gets an entry here, and such an entry is not
		// written by saveHostStats unless the host map has the same date.
		for (Date metricDate : dateMetricAvgMaxValueMap.keySet())
		{
			if (this.getLogger().isTraceEnabled())
			{
				this.getLogger().trace(
						"Merging vm metrics for date: " + metricDate);
			}
			metricValueMap = dateTypeValueMap.get(metricDate);
			if (metricValueMap == null)
			{
				metricValueMap = new HashMap<VirtualMetricType, Object>();
				dateTypeValueMap.put(metricDate, metricValueMap);
			}
			for (VirtualMetricType metricType : dateMetricAvgMaxValueMap.get(
					metricDate).keySet())
			{
				if (this.getLogger().isTraceEnabled())
				{
					this.getLogger().trace(
							"Processing avg/max VM values for metric: "
									+ metricType);
				}
				avgTotalCountHolder = dateMetricAvgMaxValueMap.get(metricDate)
						.get(metricType);
				if (this.getLogger().isTraceEnabled())
				{
					this.getLogger().trace(
							"Average is " + avgTotalCountHolder.getAverageValue()
							+ ", total is "
							+ avgTotalCountHolder.getTotal()
							+ ", vm count is "
							+ avgTotalCountHolder.getCount());
				}

				// Array order is relied on by saveHostStats: index 0 is the mean, 1 the sum, 2 the
				// count. Three VMs with ready times 100, 200 and 300 give {200.0, 600.0, 3}.
				metricValueMap.put(
						metricType,
						new Number[] { avgTotalCountHolder.getAverageValue(),
								avgTotalCountHolder.getTotal(),
								Integer.valueOf(avgTotalCountHolder.getCount())
						});
			}
		}

		return activeVmCount;
	}

	/**
	 * Maps the VMS statistics interval in minutes to the sample interval whose length in seconds
	 * equals minutes times 60; 5 minutes matches only a 300-second constant. No match throws,
	 * which fails the current host's transaction.
	 */
	private VirtualMetricSampleInterval getSampleInterval(
			VirtualManagementSystem vms)
	{
		VirtualMetricSampleInterval interval = null;
		int sampleLenSec = vms.getStatisticsInterval() * 60;

		for (VirtualMetricSampleInterval sampleInterval : VirtualMetricSampleInterval
				.values())
		{
			if (sampleInterval.getSampleLengthInSeconds() == sampleLenSec)
			{
				interval = sampleInterval;
				break;
			}
		}

		if (interval == null)
		{
			throw new IllegalArgumentException("Invalid sample interval: "
					+ vms.getStatisticsInterval());
		}

		return interval;
	}

	/**
	 * Looks up the stored host by the VMS-side id string and creates it when absent, then reads
	 * host metrics for from..to and builds the host and VM maps. It drops sparse dates and saves
	 * the rows. Any exception rolls back the whole host, including a newly created VmHost or Node
	 * moves.
	 */
	private void updateVmHostStats(
			VirtualManagementSystemDataDao vmsDataDao,
			VirtualManagementSystem vms,
			Host host,
			Collection<VirtualMachine> hostVms,
			TimeInterval queryPeriod,
			Date from,
			Date to,
			Set<Date> existingPartitions)
	{
		VmHost vmHost = this.getVmHostDao().getByVmId(vms,
				host.getId().toString());

		if (vmHost == null)
		{
			if (this.getLogger().isInfoEnabled())
			{
				this.getLogger().info(
						"Host " + host.getName() + " not found.  Will be added");
			}
			vmHost = new VmHost();
			vmHost.setName(host.getName());
			vmHost.setImportTime(new Date());
			vmHost.setVirtualManagementSystem(vms);
			vmHost.setVmId(host.getId().toString());

			vmHost = this.getVmHostDao().save(vmHost);
		}

		if (this.getLogger().isDebugEnabled())
		{
			this.getLogger().debug(
					"Updating stats for host " + vmHost.getName() + " for period "
							+ from.getTime() + " to " + to.getTime());
		}

		VirtualMetricSampleInterval sampleInterval = this
				.getSampleInterval(vms);
		Collection<VirtualMetric> hostMetrics = vmsDataDao.getMetrics(vms,
				new Host[] { host }, HOST_METRICS, from, to, sampleInterval,
				false, new VirtualManagementSystemDataListener()
		{
			@Override
			public void warning(VirtualManagementSystemDataEvent event)
			{
				QuartzUpdateVmHostStatisticsJob.this.getLogger().warn(
						"Warning importing metrics: " + event.getErrorMessage(),
						event.getError());
			}

			@Override
			public void objectRead(VirtualManagementSystemDataEvent event)
			{
				// NOOP
			}

			@Override
			public void error(VirtualManagementSystemDataEvent event)
			{
				QuartzUpdateVmHostStatisticsJob.this.getLogger().error(
						"Error importing metrics: " + event.getErrorMessage(),
						event.getError());
			}
		});

		// A null result is treated as no samples, so the host then gets no rows but still has its
		// VM moves processed.
		if (hostMetrics == null)
		{
			hostMetrics = new ArrayList<VirtualMetric>(0);
		}

		if (this.getLogger().isDebugEnabled())
		{
			this.getLogger().debug(
					hostMetrics.size()
							+ " metric samples read for host and period");
		}

		if (this.getLogger().isTraceEnabled())
		{
			this.getLogger()
					.trace("Host metric collection: " + hostMetrics);
		}

		Map<Date, Map<VirtualMetricType, Object>> hostDateTypeValueMap = this
				.createDateTypeValueMap(hostMetrics);
		Map<Date, Map<VirtualMetricType, Object>> vmDateTypeValueMap = new HashMap<Date, Map<VirtualMetricType, Object>>();
		int activeVmCount = this.getHostVmStats(vms, vmsDataDao, hostVms,
				vmHost, queryPeriod, vmDateTypeValueMap, sampleInterval);

		// drop dates with too few samples, except for Nutanix Prism
		if (vms.getType() != VirtualManagementSystemType.NUTANIX_PRISM)
		{
			// Runs after getHostVmStats because that call fills the VM map; host dates need at
			// least 7 of 15 types and VM dates at least 1 of 3.
			this.cleanupDateTypeValueMap(hostDateTypeValueMap,
					HOST_METRICS.length);
			this.cleanupDateTypeValueMap(vmDateTypeValueMap, VM_METRICS.length);
		}
		this.saveHostStats(vms, vmHost, hostDateTypeValueMap,
				vmDateTypeValueMap, existingPartitions, activeVmCount);
	}

	/**
	 * Removes every date whose type map holds fewer than metricSize / 2 entries. Dates are
	 * collected first and removed afterwards because removing keys while iterating keySet would
	 * throw ConcurrentModificationException.
	 */
	private void cleanupDateTypeValueMap(
			Map<Date, Map<VirtualMetricType, Object>> dateTypeValueMap,
			int metricSize)
	{
		Set<Date> datesToRemove = new HashSet<Date>();
		for (Date date : dateTypeValueMap.keySet())
		{
			if (this.getLogger().isTraceEnabled())
			{
				this.getLogger().trace(
						"Checking sample count for date " + date + ", values: "
								+ dateTypeValueMap.get(date));
			}
			// For host maps, a timestamp with 6 types is dropped and one with 7 is kept; an empty
			// type map always falls below the threshold.
			if (dateTypeValueMap.get(date).values().size() < (metricSize / 2))
			{
				if (this.getLogger().isTraceEnabled())
				{
					this.getLogger().trace(
							"Removing metrics for date " + date
									+ " as not enough samples");
				}
				datesToRemove.add(date);
			}
		}

		for (Date date : datesToRemove)
		{
			dateTypeValueMap.remove(date);
		}
	}

	/**
	 * Length of one schedule period in minutes, taken as the gap between the schedule start and
	 * the first fire time after one millisecond past it; a 15-minute schedule gives 900,000 ms and
	 * returns 15.
	 */
	private int getQueryPeriodMin()
	{
		long startTimeEpoch = this.getStorableJob().getSchedule()
				.getStartTime().getTime();
		long nextFireTimeEpoch = this
				.getStorableJob()
				.getSchedule()
				.getFireTimeAfter(new Date(startTimeEpoch + 1)).getTime();
		long fireTimeDiff = nextFireTimeEpoch - startTimeEpoch;

		// quartz stores as msec
		return (int) (fireTimeDiff / (60 * 1000));
	}

	/**
	 * Ends the query period at the most recent minute boundary aligned to the period, with seconds
	 * and milliseconds cleared, and starts it one period earlier. At 10:37:42 with 15 minutes, 37
	 * % 15 = 7 gives 10:30:00 back to 10:15:00.
	 */
	private TimeInterval getStartEndTime()
	{
		Calendar[] startEndTime = new Calendar[2];
		Calendar to = DateUtil.getCalendar(new Date());
		int curMin = to.get(Calendar.MINUTE);
		// Adding 60 makes the remainder count from the previous hour when the period does not
		// divide the hour evenly; with 45 minutes at 10:30, 90 % 45 = 0 keeps 10:30, whereas 30 %
		// 45 would step back to 10:00.
		if (curMin < this.getQueryPeriodMin())
		{
			curMin += 60;
		}
		int offsetToLastMin = curMin % this.getQueryPeriodMin();
		to.add(Calendar.MINUTE, -1 * offsetToLastMin);
		to.set(Calendar.SECOND, 0);
		to.set(Calendar.MILLISECOND, 0);
		Calendar from = (Calendar) to.clone();
		from.add(Calendar.MINUTE, -1 * this.getQueryPeriodMin());

		if (this.getLogger().isTraceEnabled())
		{
			this.getLogger()
					.trace("curMin = " + curMin
							+ ", offsetToLastMin = " + offsetToLastMin
							+ ", from = " + from.getTime() + ", to = "
							+ to.getTime());
		}

		startEndTime[0] = from;
		startEndTime[1] = to;
		return new TimeInterval(startEndTime[0], startEndTime[1]);
	}

	@Override
	protected boolean writeJobStatusToAuditLog()
	{
		return true;
	}

	/**
	 * Collects every VM the data DAO reports through the listener's objectRead callback, then
	 * groups them by their current host. VMs without a current host are left out, and hosts
	 * without VMs never become keys, so such hosts get no statistics in this run.
	 */
	private Map<Host, Collection<VirtualMachine>> getHostVirtualMachineCollectionMap(
			VirtualManagementSystemDataDao vmsDataDao, VirtualManagementSystem vms)
	{
		if (this.getLogger().isDebugEnabled())
		{
			this.getLogger().debug("Getting current VMs/hosts for VMS: " + vms.getName());
		}
		Map<Host, Collection<VirtualMachine>> hostVmColMap = new HashMap<Host, Collection<VirtualMachine>>();
		// Final so the anonymous listener can add to it; the callbacks fill it before
		// getVirtualMachines returns.
		final Collection<VirtualMachine> vmCol = new ArrayList<VirtualMachine>();

		vmsDataDao.getVirtualMachines(vms, null,
				new VirtualManagementSystemDataListener()
		{
			@Override
			public void warning(VirtualManagementSystemDataEvent event)
			{
				QuartzUpdateVmHostStatisticsJob.this.getLogger().warn(
						"Warning importing metrics: "
								+ event.getErrorMessage(), event.getError());
			}

			@Override
			public void objectRead(VirtualManagementSystemDataEvent event)
			{
				if (event.getDataObject() instanceof VirtualMachine)
				{
					vmCol.add(((VirtualMachine) event.getDataObject()));
				}
			}

			@Override
			public void error(VirtualManagementSystemDataEvent event)
			{
				QuartzUpdateVmHostStatisticsJob.this.getLogger().error(
						"Error importing metrics: "
								+ event.getErrorMessage(), event.getError());
			}
		});

		if (this.getLogger().isTraceEnabled())
		{
			this.getLogger().trace(vmCol.size()
					+ " total VMS read.  Assigning hosts");
		}

		Collection<VirtualMachine> hostVmCol = null;
		Host host = null;
		for (VirtualMachine vm : vmCol)
		{
			host = vm.getCurrentHost();
			if (host != null)
			{
				if (this.getLogger().isTraceEnabled())
				{
					this.getLogger().trace("Processing VM: " + vm.getName()
							+ ", on host: " + host.getName());
				}
				// Grouping relies on Host equality as a map key, so two VMs land in one bucket
				// only when their Host objects compare equal.
				hostVmCol = hostVmColMap.get(host);
				if (hostVmCol == null)
				{
					hostVmCol = new ArrayList<VirtualMachine>(vmCol.size());
					hostVmColMap.put(host, hostVmCol);
				}

				hostVmCol.add(vm);
			}
		}

		return hostVmColMap;
	}

	/**
	 * Validates the job input, lowers the thread priority for the run, resolves the VMS, its data
	 * DAO and its VMs by host, then updates each host in a separate REQUIRES_NEW transaction. It
	 * returns a localized summary with success and failure counts.
	 */
	@Override
	protected Object executeImpl() throws Exception
	{
		String vmsIdString = (String) this.getStorableJob().getAttributes()
				.get(this.getVmsIdPropertyName());
		if (vmsIdString == null)
		{
			// Asks the base job to unschedule itself, since a job without a VMS id can never
			// succeed; the later checks for missing hosts or DAO throw without unscheduling, so
			// those runs repeat.
			this.setUnscheduleOnReturn(true);
			throw new IllegalStateException(
					"VMS ID not found in job attributes");
		}

		// The original priority is restored in the finally block even when a check below throws.
		int curPriority = Thread.currentThread().getPriority();
		try
		{
			Thread.currentThread().setPriority(3);
			if (this.getLogger().isDebugEnabled())
			{
				this.getLogger().debug(
						"Updating hosts stats for VMS id: " + vmsIdString);
			}
			VirtualManagementSystem vms = this.getVirtualManagementSystemDao()
					.getById(Integer.parseInt(vmsIdString));
			if (vms == null)
			{
				this.setUnscheduleOnReturn(true);
				throw new IllegalStateException("No VMS found for id: "
						+ vmsIdString);
			}

			if (this.getLogger().isTraceEnabled())
			{
				this.getLogger().trace("Found VMS: " + vms.getName());
			}
			Collection<VmHost> hostCol = this.getVmHostDao()
					.getByVirtualManagementSystem(vms);
			// Only requires that some host was stored by an earlier import; the hosts actually
			// processed come from the live VM list.
			if (hostCol == null || hostCol.size() == 0)
			{
				throw new IllegalStateException("No hosts associated with VMS "
						+ vms.getName() + ".  Has an import been performed?");
			}

			final VirtualManagementSystemDataDao vmsDataDao = this
					.getVmsDataDao(vms);
			if (vmsDataDao == null)
			{
				throw new IllegalStateException(
						"No VMS data DAO found for vms type: " + vms.getType());
			}
			if (this.getLogger().isTraceEnabled())
			{
				this.getLogger().trace(
						"Using VMS data dao " + vmsDataDao
						+ " to read stats");
			}

			Map<Host, Collection<VirtualMachine>> hostVmMap = this.getHostVirtualMachineCollectionMap(vmsDataDao, vms);

			if (this.getLogger().isDebugEnabled())
			{
				this.getLogger().debug(
						"Found " + hostVmMap.keySet().size() + " hosts");
			}

			final TimeInterval queryPeriod = this.getStartEndTime();

			Date startTime = new Date(queryPeriod.getEpochStartMs());
			Date endTime = new Date(queryPeriod.getEpochEndMs());
			// Final copy so the anonymous transaction callback can capture the VMS.
			final VirtualManagementSystem finalVms = vms;
			if (this.getLogger().isDebugEnabled())
			{
				this.getLogger().debug(
						"Query period is " + startTime + " to " + endTime);
			}

			// REQUIRES_NEW gives each host its own transaction, so a failure rolls back only that
			// host's rows, host record and node moves.
			TransactionTemplate tt = new TransactionTemplate(
					this.getTransactionManager(),
					new DefaultTransactionDefinition(
							TransactionDefinition.PROPAGATION_REQUIRES_NEW));
			// Shared by all hosts of this run so each day's partition is checked once; it starts
			// empty on every run.
			Set<Date> existingPartitions = new HashSet<Date>();
			// Atomic counters serve as mutable holders reachable from the anonymous callback;
			// TransactionTemplate runs the callback on this thread.
			final AtomicInteger successHostCount = new AtomicInteger();
			final AtomicInteger failedHostCount = new AtomicInteger();
			for (final Host host : hostVmMap.keySet())
			{
				try
				{
					tt.execute(new TransactionCallback()
					{
						public Object doInTransaction(
								TransactionStatus status)
										{
							QuartzUpdateVmHostStatisticsJob.this
							.updateVmHostStats(vmsDataDao, finalVms, host,
									hostVmMap.get(host), queryPeriod, startTime,
									endTime, existingPartitions);
							successHostCount.incrementAndGet();
							return null;
										}
					});
				}
				catch (Exception e)
				{
					// Errors are logged and counted rather than rethrown, so the remaining hosts
					// are still processed.
					this.getLogger().error("Error updating stats for host: " +
							host.getName(), e);
					failedHostCount.incrementAndGet();
				}
			}

			TimeZone localTz = this.getTimezone();
			// The start and end are passed through DateUtil.convertTimeZone with the configured
			// zone, which may be null, before formatting.
			return Strings.getString(
					"QuartzUpdateVmHostStatisticsJob.Result.Format",
					new Object[] {
					vms.getName(), successHostCount.get(),
					DateUtil.convertTimeZone(startTime, localTz, null),
					DateUtil.convertTimeZone(endTime, localTz, null),
					failedHostCount.get() });
		}
		finally
		{
			Thread.currentThread().setPriority(curPriority);
		}
	}

	/**
	 * Returns the configured time zone, or null when none is defined or reading it fails;
	 * TimeZone.getTimeZone falls back to GMT for an unrecognized id.
	 */
	private TimeZone getTimezone()
	{
		try
		{
			String timezone = this.getSystemConfigurationDao().getTimeZone();

			if (!StringUtil.defined(timezone))
			{
				return null;
			}

			return TimeZone.getTimeZone(timezone);
		}
		catch (Exception e)
		{
			this.getLogger().error(
					"Error grabbing timezone during policy violation alert", e);
		}

		return null;
	}
}
