package com.bellator.identity.imanager.backend.dao.data.impl.jdbc;

import com.bellator.common.util.DateUtil;
import com.bellator.identity.common.data.Datastore;
import com.bellator.identity.common.data.DesktopApplication;
import com.bellator.identity.common.data.DomainMember;
import com.bellator.identity.common.data.Gateway;
import com.bellator.identity.common.data.GpuInformation;
import com.bellator.identity.common.data.Node;
import com.bellator.identity.common.data.PolicyNode;
import com.bellator.identity.common.data.User;
import com.bellator.identity.common.data.stats.DatastoreStatistics;
import com.bellator.identity.common.data.stats.DiskStatistics;
import com.bellator.identity.common.data.stats.DiskType;
import com.bellator.identity.common.data.stats.LoginStatistics;
import com.bellator.identity.common.data.stats.PartitionStatistics;
import com.bellator.identity.common.data.stats.Statistic;
import com.bellator.identity.common.data.stats.SummaryReport;
import com.bellator.identity.common.reporting.QueryResult;
import com.bellator.identity.imanager.backend.dao.data.DesktopApplicationDao;
import com.bellator.identity.imanager.backend.dao.data.GatewayDao;
import com.bellator.identity.imanager.backend.dao.data.LicenseDao;
import com.bellator.identity.imanager.backend.dao.data.LogRecordDao;
import com.bellator.identity.imanager.backend.dao.data.NetworkDao;
import com.bellator.identity.imanager.backend.dao.data.NodeDao;
import com.bellator.identity.imanager.backend.dao.data.SummaryReportDao;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Transformer;
import org.apache.commons.lang3.StringUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.InvalidDataAccessApiUsageException;
import org.springframework.jdbc.core.RowMapper;

public class JdbcSummaryReportDaoImpl extends AbstractJdbcDaoImpl implements SummaryReportDao {
	private static final RowMapper PART_STATS_ROW_MAPPER = new PartitionStatisticsRowMapper(false);
	
	private static final RowMapper DISK_STATS_ROW_MAPPER = new PartitionStatisticsRowMapper(true);

	private static final RowMapper NET_STATS_ROW_MAPPER = new NetworkStatisticsRowMapper();

	private static final RowMapper GPU_STATS_ROW_MAPPER = new GpuStatisticsRowMapper();
	
	private NodeDao<Node> nodeDao;
	
	private NetworkDao networkDao;
	
	private ExecutorService executorService;

	private GatewayDao<Gateway> gatewayDao;
	
	private DesktopApplicationDao desktopApplicationDao;
	
	private LicenseDao licenseDao;
	
	private LogRecordDao logRecordDao;
	
	/**
	 * Both dates are required and from may equal to; only from later than to is rejected. A null
	 * datastore drops the datastore filter, so rows for every datastore in the range come back,
	 * largest datastore_used first.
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
		// Parameters are added in placeholder order, so the datastore id must go in before the two
		// dates.
		if(ds != null) {
			query.append("datastore_id = ? AND ");
			sqlParams.add(ds.getId());
			sqlTypes.add(java.sql.Types.INTEGER);
		}
		query.append("date between ? and ?");
		// Both ends are rounded down to a rollup boundary so they line up with the slot dates
		// stored in the table.
		sqlParams.add(getDatastoreSummaryDate(from));
		sqlTypes.add(java.sql.Types.TIMESTAMP);
		sqlParams.add(getDatastoreSummaryDate(to));
		sqlTypes.add(java.sql.Types.TIMESTAMP);
		query.append(" order by datastore_used desc");
		Map<Integer, Datastore> idDatastoreMap = new HashMap();
		return this.getJdbcTemplate().query(query.toString(), sqlParams.toArray(), (int[])intCollectionToArray(sqlTypes, true), new DatastoreStatisticsRowMapper(idDatastoreMap, shallow));
	}
	
	/**
	 * The datastore must not be null. When the table has no rows for the period, one empty
	 * statistic is built per rollup slot, so callers always get a slot-aligned series.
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
			// Slots run from the rounded start up to the unrounded endDate, inclusive. With a
			// 15-minute rollup, start 10:07 and end 10:40 give slots 10:00, 10:15 and 10:30; 10:45
			// is past the end.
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
	 * Returns null for a SQL NULL instead of failing, and hands back a plain Date rather than the
	 * Timestamp.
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
	 * Groups partition rows by virtual disk index. The first row seen for an index fixes the disk
	 * type: NETWORK when is_network is true, otherwise the upper-cased local_type. An empty or
	 * unknown local_type gives LOCAL. is_network must be present in the transient values, because
	 * unboxing a missing value throws NullPointerException.
	 */
	private void assocDiskStats(SummaryReport report, Collection<PartitionStatistics> partStats, Map<Integer, DiskStatistics> idDiskStatMap) {
		for(PartitionStatistics partStat : partStats) {
			DiskStatistics diskStat = idDiskStatMap.get(partStat.getVirtualDisk().getIndex());
			if(diskStat == null) {
				diskStat = new DiskStatistics();
				diskStat.setId(partStat.getVirtualDisk().getIndex());
				// Sized to the whole input, which is the most partitions one disk can hold.
				diskStat.setPartitionStatistics(new ArrayList(partStats.size()));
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
			partStat.setVirtualDisk(getVirtualDisk(report.getNode(), idDiskStatMap.size(), partStat.getVirtualDisk().getIndex(), diskStat.getType()));
			diskStat.getPartitionStatistics().add(partStat);
		}
	}

	/**
	 * One map is reused for every report and both passes. Clearing it before each pass keeps disk
	 * indexes from one report or pass out of the next. Both passes sort by combined read and write
	 * peak, highest first.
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
				// Physical disk statistics are set only when at least one disk row exists;
				// otherwise the report keeps what it had.
				if(idDiskStatMap.size() > 0) {
					report.setPhysicalDiskStatistics(idDiskStatMap.values()); // assign a group of disks for physical disks
				}
			}
		}
	}
	
	private void getDisplayProtocolStats(Map<Integer, User> idUserMap, Collection<SummaryReport> reports, boolean useRollup) {
		if(reports != null) {
			for(SummaryReport report : reports) {
				report.setDisplayProtocolStatistics(getStatsCommon(this.getSummaryReportDisplayProtocolStatsTableName(), new DisplayProtocolStatisticsRowMapper(idUserMap), report, null, "desc", useRollup));
			}
		}
	}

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
	
	@Override
	public Collection<SummaryReport> getForNode(Node node, Date startDate, Date endDate, boolean matchEntireDay, boolean getAllStatistics, boolean shallow) throws DataAccessException {
		return getForNode(node, startDate, endDate, matchEntireDay, getAllStatistics, shallow, false);
	}

	/**
	 * Throws when node is null. Statistics are loaded only when getAllStatistics is set. The same
	 * idUserMap is passed to the app, login and display-protocol loaders.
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
	 * Hardware ids are matched case-insensitively and the first match wins. A null GPU collection
	 * or no match throws IllegalStateException.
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

	private void getGpuStats(Collection<SummaryReport> reports, boolean useRollup) {
		if(reports != null) {
			for(SummaryReport report : reports) {
				report.setGpuStatistics(getStatsCommon(this.getSummaryReportGpuStatsTableName(), GPU_STATS_ROW_MAPPER, report, null, "desc", useRollup));
			}
		}
	}
	
	/**
	 * Returns null for a null or empty input. Otherwise it returns the distinct non-null ids in no
	 * set order, which is an empty array when every id is null.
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
		// The limit and offset feed straight into the paging clause, so they are checked here.
		if(limit <= 0) { throw new InvalidDataAccessApiUsageException("limit must be > 0"); }
		if(offset < 0) { throw new InvalidDataAccessApiUsageException("offset must be >= 0"); }
    	Collection<SummaryReport> reports = new ArrayList();
    	Collection<Object> objs = new ArrayList(2);
    	Collection<Integer> objTypes = new ArrayList(2);
    	// %SV% is replaced by count(*) for the total count and by * for the rows
    	StringBuffer strbf = new StringBuffer("select %SV% from " + fixRollupTable((getAuditSchemaName() + "." + this.getSummaryReportTableName()), useRollup));
    	// Lookup of a node's single latest report by its stored last-seen window. It is used only
    	// for limit 1, offset 0, no user or app filter, no logged-in requirement, a Node with both
    	// last-seen dates and no rollup. Every other case goes through the general criteria.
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
    	
    	// Stays -1 when no total count is asked for.
    	int totalCount = -1;
    	if(wantTotalCount) {
    		if(getLog().isTraceEnabled()) {
    			getLog().trace("Getting count with query " + strbf);
    		}
    		// The count runs before ordering and paging are appended, so it covers every matching
    		// row, not just this page.
    		totalCount = this.getJdbcTemplate().queryForInt(strbf.toString().replaceAll("%SV%", "count(*)"), objs.toArray(), (int[])intCollectionToArray(objTypes, true));
    		if(getLog().isTraceEnabled()) {
    			getLog().trace("Total count: " + totalCount);
    		}
    	}

    	Map<Integer, Node> idNodeMap = new HashMap();
    	// Offset is added before limit so the values match the order of the placeholders.
    	strbf.append(" order by end_date desc offset ? limit ?");
    	objs.add(offset);
    	objs.add(limit);
    	objTypes.add(java.sql.Types.INTEGER);
    	objTypes.add(java.sql.Types.INTEGER);
    	if(getLog().isTraceEnabled()) {
    		getLog().trace("Getting latest via query: {}", strbf);
    	}
    	reports = this.getJdbcTemplate().query(strbf.toString().replaceAll("%SV%", "*"), objs.toArray(), (int[]) intCollectionToArray(objTypes, true), new SummaryReportRowMapper(idNodeMap));
    	// Null rows from the mapper are dropped, so the result may hold fewer than limit reports.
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
	 * Counts with the same criteria as getLatest, against the base table only (no rollup).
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
	 * Seconds of the report window covered by one login. The start is the login time when it falls
	 * after the report start, else the report start. The end is the logout time when it falls
	 * strictly inside the window, else the report end. A null logout counts as still logged in.
	 * Report 10:00–11:00, login 10:20 and logout 10:50 give 1800.
	 */
	private int getLoginStatReportCoverageSeconds(LoginStatistics loginStats, SummaryReport report) {
		return (int) (
				((loginStats.getLogoutTime() != null && loginStats.getLogoutTime().compareTo(report.getEndDate()) < 0 && loginStats.getLogoutTime().compareTo(report.getStartDate()) > 0) ? loginStats.getLogoutTime() : report.getEndDate()).getTime() -
				((loginStats.getLoginTime() != null && loginStats.getLoginTime().compareTo(report.getStartDate()) > 0) ? loginStats.getLoginTime() : report.getStartDate()).getTime()
				) / 1000;
	}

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

	private void getNetStats(Collection<SummaryReport> reports, boolean useRollup) {
		if(reports != null) {
			for(SummaryReport report : reports) {
				// The columns are listed so that the addresses array is flattened into one
				// comma-separated string with array_to_string. Rows are ordered by combined send
				// and receive peak, highest first.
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
}
