package com.bellator.identity.imanager.backend.dao.data.impl.jdbc;
import com.bellator.common.util.TimeInterval;
import com.bellator.identity.common.data.DesktopApplication;
import com.bellator.identity.common.data.Node;
import com.bellator.identity.common.data.PolicyNodeType;
import com.bellator.identity.common.data.User;
import com.bellator.identity.common.data.VirtualDisk;
import com.bellator.identity.common.data.stats.DiskStatistics;
import com.bellator.identity.common.data.stats.DiskType;
import com.bellator.identity.common.data.stats.SummaryReport;
import com.bellator.identity.common.data.stats.UserFolderStatistics;
import com.bellator.identity.imanager.backend.dao.data.NodeDao;
import com.bellator.identity.imanager.backend.dao.data.PortalDao;
import com.bellator.identity.imanager.backend.dao.data.RollupRuleDao;
import com.bellator.identity.imanager.backend.dao.data.RollupRuleLanguage;
import com.bellator.identity.imanager.backend.dao.data.SummaryReportDao;
import com.bellator.identity.imanager.backend.dao.data.UserDao;
import com.bellator.identity.imanager.backend.util.ReportUtil;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import javax.script.CompiledScript;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.InvalidDataAccessApiUsageException;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.Transactional;

public class JdbcSummaryReportDaoImpl extends AbstractJdbcDaoImpl 
		implements SummaryReportDao {
			
	private NodeDao<Node> nodeDao;
	
	public void setNodeDao(NodeDao<Node> nodeDao) {
		this.nodeDao = nodeDao;
	}

	@Override
	@Transactional
	public Collection<Node> getNodesWithReportsForUser(final User user, Date startDate, Date endDate, 
			boolean matchEntireDay) throws DataAccessException {
		// A null user is rejected before any SQL is built.
		if (user == null) {
			throw new InvalidDataAccessApiUsageException("User is required");
		}
		// objs and objTypes go to the query as the args and argTypes arrays, so they must stay the
		// same length and in the same order.
		StringBuffer strbf = new StringBuffer("select node_id from " +
				getAuditSchemaName() + "." + getSummaryReportLoginStatsTableName() +
				" WHERE ");
		Collection<Object> objs = new ArrayList<Object>(3);
		Collection<Integer> objTypes = new ArrayList<Integer>(1);
		strbf.append("user_id = ?");
		objs.add(user.getId());
		objTypes.add(Types.INTEGER);
		appendDateCriteriaCommon(strbf, startDate, endDate, matchEntireDay, objs, objTypes);
		// JdbcTemplate wants a primitive int[] for the arg types, hence true. Rows are not made
		// distinct, so a node with several matching rows appears several times. Each row costs one
		// node lookup.
		return getJdbcTemplate().query(strbf.toString(), objs.toArray(), 
				(int[])intCollectionToArray(objTypes, true), new RowMapper() {
			public Object mapRow(ResultSet arg0, int arg1) throws SQLException {
				return getNodeDao().getById(arg0.getInt(1));
			}
		});
	}
	
	private static final RowMapper PING_STATS_ROW_MAPPER = new PingStatisticsRowMapper();
	
	/**
	 * Ping rows are ordered by avg, highest first. A null collection does nothing.
	 */
	private void getPingStats(Collection<SummaryReport> reports, boolean useRollup) {
		if (reports != null) {
			for (SummaryReport report : reports) {
				report.setPingStatistics(getStatsCommon(getSummaryReportPingStatsTableName(), 
						PING_STATS_ROW_MAPPER, report, "avg", "desc", useRollup));
			}
		}
	}
	
	private RollupRuleDao rollupRuleDao;

	public RollupRuleDao getRollupRuleDao() {
		return rollupRuleDao;
	}

	public void setRollupRuleDao(RollupRuleDao rollupRuleDao) {
		this.rollupRuleDao = rollupRuleDao;
	}
	
	/**
	 * Apps with the same name and version get the same key. A null app gets the empty builder's
	 * hash. Different apps can also share a key, since only the hash is kept.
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
	
	private Map<RollupRuleLanguage, ScriptEngine> scriptEngineMap = 
			new HashMap<RollupRuleLanguage, ScriptEngine>();
	private Map<RollupRuleLanguage, Map<String, CompiledScript>> compiledScriptMap = 
			new HashMap<RollupRuleLanguage, Map<String,CompiledScript>>();
	private Map<RollupRuleLanguage, AtomicInteger> scriptEngineUseCount =
			new HashMap<RollupRuleLanguage, AtomicInteger>();
	
	private ScriptEngineManager scriptFactory;
	/**
	 * Returns a script engine for the language, reusing a cached one where allowed. The method is
	 * synchronized, so the three maps keyed by language are only read and changed under this
	 * object's lock. With a reset count of zero or less, a cached engine is kept forever and its
	 * use count is never changed.
	 */
	private synchronized ScriptEngine getScriptEngine(RollupRuleLanguage language) {
		if (getLog().isDebugEnabled()) {
			getLog().debug("Getting script engine for type: " + language);
		}
		ScriptEngine engine = scriptEngineMap.get(language);
		if (engine != null && getScriptEngineResetCount() > 0) {
			AtomicInteger useCount = scriptEngineUseCount.get(language);
			// The creation call counts as 1, and each cached return adds 1. With a reset count of
			// 100 the engine serves calls 1 to 100, and call 101 sees 100 >= 100, drops it and
			// builds a new one.
			if (useCount.get() >= getScriptEngineResetCount()) {
				if (getLog().isDebugEnabled()) {
					getLog().debug("Cached engine usage count at " + useCount.get() +
							" for language " + language + ", removing cached engine");
				}
				engine = null;
				scriptEngineMap.remove(language);
				scriptEngineUseCount.remove(language);
				// Compiled scripts belong to the dropped engine, so they are discarded with it.
				// That map is locked on its own monitor.
				synchronized (compiledScriptMap) {
					compiledScriptMap.remove(language);
				}
			}
		}
		
		if (engine == null) {
			// The enum's lower-cased name must match an engine name known to the
			// ScriptEngineManager.
			engine = scriptFactory.getEngineByName(language.toString().toLowerCase());
			Object isMultiThread = engine.getFactory().getParameter("THREADING");
			// The instanceof test also covers a factory that returns no THREADING value. Engines
			// that are not MULTITHREADED are never cached, so every call builds a fresh one and no
			// use count or script map exists for that language.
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
	
	private PortalDao portalDao;
	
	public PortalDao getPortalDao() {
		return portalDao;
	}

	public void setPortalDao(PortalDao portalDao) {
		this.portalDao = portalDao;
	}
	
	private ReportUtil reportUtil;
	
	public ReportUtil getReportUtil() {
		return reportUtil;
	}

	public void setReportUtil(ReportUtil reportUtil) {
		this.reportUtil = reportUtil;
	}
	
	private int rollupPeriodMin;
	
	public int getRollupPeriodMin() {
		return rollupPeriodMin;
	}

	public void setRollupPeriodMin(int rollupPeriodMin) {
		this.rollupPeriodMin = rollupPeriodMin;
	}
	
	private Collection getStatsCommon(String tableName, RowMapper rowMapper, SummaryReport report, 
			String orderByField, String orderByDirection, boolean useRollup) {
		return getStatsCommon(tableName, "*", rowMapper, report, orderByField, orderByDirection, useRollup);
	}
	
	private Collection getStatsCommon(String tableName, String fieldList, RowMapper rowMapper, SummaryReport report, 
			String orderByField, String orderByDirection, boolean useRollup) {
		// fieldList, orderByField and orderByDirection are pasted into the SQL text. Callers pass
		// fixed column names and keywords here. Only the node id and the two dates are bound.
		final String query = "select " + fieldList + " from " + 
				fixRollupTable(getAuditSchemaName() + "." + tableName, useRollup) + 
				" where node_id = ? and start_date = ? and end_date = ?" +
				(orderByField != null ? " ORDER BY " + orderByField + 
						(orderByDirection != null ? " " + orderByDirection : "") : "");
		
		if (getLog().isTraceEnabled()) {
			getLog().trace("Getting stats, table {}, fields {}, order by {}, order dir {}, rollup {}, query {}", 
					tableName, fieldList, orderByField, orderByDirection, useRollup, query);
		}
		
		// A row must match the report's exact start and end dates, not a range. The report must
		// have a node.
		return (Collection) getJdbcTemplate().query(query, 
				new Object[]{report.getNode().getId(), report.getStartDate(), report.getEndDate()},
				new int[]{Types.INTEGER, Types.TIMESTAMP, Types.TIMESTAMP}, rowMapper);
	}
	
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
	 * Maps a live table name to its rollup table when useRollup is set. For example,
	 * "tnt_audit.summaryreport_process_stats" becomes "lwl_rollup.sr_app_stats_da". replaceFirst
	 * takes a regex, so the "." matches any character. "_da" is appended even if neither
	 * replacement matched.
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

	private static final RowMapper USER_FOLDER_STATS_ROW_MAPPER = new UserFolderStatisticsRowMapper();
	private static final RowMapper USER_FOLDER_EXT_STATS_ROW_MAPPER = new UserFolderExtensionStatisticsRowMapper();
	private static final RowMapper USER_FOLDER_SUB_STATS_ROW_MAPPER = new UserFolderSubfolderStatisticsRowMapper();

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

	
	private String getTableName(String tableName, SummaryReport report) {
    	if (getLog().isTraceEnabled()) {
    		getLog().trace("Getting table name for " + tableName + ", end date: " + report.getEndDate());
    	}
    	String newTableName = tableName;
		
		return newTableName;
	}
	
	
	private PlatformTransactionManager transactionManager;

	public PlatformTransactionManager getTransactionManager() {
		return transactionManager;
	}

	public void setTransactionManager(PlatformTransactionManager transactionManager) {
		this.transactionManager = transactionManager;
	}

	private UserDao userDao;
	
	public UserDao getUserDao() {
		return userDao;
	}

	public void setUserDao(UserDao userDao) {
		this.userDao = userDao;
	}
	
	/**
	 * Each folder costs two more queries. Extensions are matched by folder name only, while
	 * sub-folders are matched by both name and config name. Null reports do nothing.
	 */
	private void getUserFolderStats(Collection<SummaryReport> reports, boolean useRollup) {
		if (reports != null) {
			for (SummaryReport report : reports) {
				Collection<UserFolderStatistics> folderStats = 
						(Collection<UserFolderStatistics>) getStatsCommon(getSummaryReportUserFolderStatsTableName(), 
						USER_FOLDER_STATS_ROW_MAPPER, report, "size", "desc", useRollup);
				// folderStats is assumed non-null here. JdbcTemplate.query returns a list, which
				// is empty when there are no rows.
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
	 * A node with exactly one disk returns that disk for a LOCAL lookup, whatever the index.
	 * Otherwise the first disk with the matching index is returned. The result is null when the
	 * node has no disks or none match.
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
	
	private String vmwareThinAppNameFormat;
	
	public String getVmwareThinAppNameFormat() {
		return vmwareThinAppNameFormat;
	}

	public void setVmwareThinAppNameFormat(String vmwareThinAppNameFormat) {
		this.vmwareThinAppNameFormat = vmwareThinAppNameFormat;
	}
	
	/**
	 * Builds an hstore literal. For example, {a=1, b=null} becomes "a"=>"1","b"=>NULL, in map
	 * iteration order. An empty map gives "" and a null map gives null.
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
	 * With returnPrimitiveArray the result is an int[], otherwise an Integer[]. An int[] cannot
	 * hold null, so the collection must have no null elements in that case.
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
     * Widens the report window backwards by one sample period. A 10:00–11:00 report with a 5
     * minute sample accepts dates from 09:55.
     */
    private boolean isDateInReportPeriodThreshold(SummaryReport report, Date date, long samplePeriodMs) {
        return new TimeInterval(report.getStartDate().getTime() - samplePeriodMs, report.getEndDate().getTime()).
                contains(date);
    }        

	private boolean rollupDatastoreStats;

    public boolean isRollupDatastoreStats() {
		return rollupDatastoreStats;
	}

	public void setRollupDatastoreStats(boolean rollupDatastoreStats) {
		this.rollupDatastoreStats = rollupDatastoreStats;
	}	
	
	/**
	 * Stops at the first non-null element. An empty array gives false.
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
	
	private int scriptEngineResetCount;
	
	public int getScriptEngineResetCount() {
		return scriptEngineResetCount;
	}

	public void setScriptEngineResetCount(int scriptEngineResetCount) {
		this.scriptEngineResetCount = scriptEngineResetCount;
	}
	
	@Override
	@Transactional
	public SummaryReport recalculateVdiRatings(SummaryReport report) throws DataAccessException {
		// Server nodes are rated with the server fit profile, and all other node types with the
		// standard one.
		getVdiProfileUtil().populateVdiRatings(report,
				report.getNode().getType() == PolicyNodeType.SERVER ? 
						getVdiFitServerRatingProfileName() : getVdiFitRatingProfileName(), 
				getVdiUxRatingProfileName());

		// Only the row with this node and exact start and end dates is updated. If none matches,
		// nothing changes and the report is still returned.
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
	 * Sorts disks by id, then numbers LOCAL disks 0, 1, 2… in that order and sets every other type
	 * to -1. For example, ids 2 (non-local), 5 (LOCAL) and 7 (LOCAL) become -1, 0 and 1. A List
	 * argument is sorted and changed in place; other collections are copied first. A null
	 * collection is returned unchanged.
	 */
	private Collection<DiskStatistics> reindexLocalDisks(Collection<DiskStatistics> disks) {
		if (disks != null) {
			disks = !(disks instanceof List) ? new ArrayList<DiskStatistics>(disks) : disks;
			Collections.sort((List<DiskStatistics>)disks, new Comparator<DiskStatistics>() {
				@Override
				public int compare(DiskStatistics ds1, DiskStatistics ds2) {
					// Compares with < and > rather than subtracting, so large ids cannot overflow
					// the result.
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
}
