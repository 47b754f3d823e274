package com.bellator.identity.imanager.backend.dao.data.impl.jdbc;
import com.bellator.common.util.TimeInterval;
import com.bellator.identity.common.data.DesktopApplication;
import com.bellator.identity.common.data.Node;
import com.bellator.identity.common.data.PolicyNodeType;
import com.bellator.identity.common.data.VirtualDisk;
import com.bellator.identity.common.data.stats.DiskStatistics;
import com.bellator.identity.common.data.stats.DiskType;
import com.bellator.identity.common.data.stats.SummaryReport;
import com.bellator.identity.common.data.stats.UserFolderStatistics;
import com.bellator.identity.imanager.backend.dao.data.PortalDao;
import com.bellator.identity.imanager.backend.dao.data.RollupRuleDao;
import com.bellator.identity.imanager.backend.dao.data.RollupRuleLanguage;
import com.bellator.identity.imanager.backend.dao.data.SummaryReportDao;
import com.bellator.identity.imanager.backend.dao.data.UserDao;
import com.bellator.identity.imanager.backend.util.ReportUtil;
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
import org.springframework.jdbc.core.RowMapper;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.Transactional;

/**
 * Table names come in through setters and are always qualified with the audit schema name in the
 * SQL built here.
 */
public class JdbcSummaryReportDaoImpl extends AbstractJdbcDaoImpl implements SummaryReportDao
{
	/*** Static properties	***/
	
	//Row mappers
	private static final RowMapper USER_FOLDER_STATS_ROW_MAPPER = new UserFolderStatisticsRowMapper();
	private static final RowMapper USER_FOLDER_EXT_STATS_ROW_MAPPER = new UserFolderExtensionStatisticsRowMapper();
	private static final RowMapper USER_FOLDER_SUB_STATS_ROW_MAPPER = new UserFolderSubfolderStatisticsRowMapper();
	
	/*** Instance properties	***/
	
	//Table names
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
	
	private UserDao userDao;
	private int rollupPeriodMin;
	private PlatformTransactionManager transactionManager;

	/**
	 * Report Utils.
	 */
	private ReportUtil reportUtil;
	
	private boolean rollupDatastoreStats;
	private String vmwareThinAppNameFormat;
	
	private PortalDao portalDao;
	private RollupRuleDao rollupRuleDao;
	private ScriptEngineManager scriptFactory;
	/**
	 * These maps are plain HashMaps. They are changed only inside the synchronized
	 * getScriptEngine, and compiledScriptMap additionally under its own lock.
	 */
	private Map<RollupRuleLanguage, ScriptEngine> scriptEngineMap = new HashMap<RollupRuleLanguage, ScriptEngine>();
	private Map<RollupRuleLanguage, Map<String, CompiledScript>> compiledScriptMap = new HashMap<RollupRuleLanguage, Map<String, CompiledScript>>();
	private Map<RollupRuleLanguage, AtomicInteger> scriptEngineUseCount = new HashMap<RollupRuleLanguage, AtomicInteger>();
	private int scriptEngineResetCount;

	/*** Public methods	***/
	
	/**
	 * Gets the portal DAO.
	 *
	 * @return the portal DAO
	 */
	public PortalDao getPortalDao() {
		return portalDao;
	}

	/**
	 * Sets the portal DAO.
	 *
	 * @param portalDao {@link PortalDao} instance
	 */
	public void setPortalDao(PortalDao portalDao) {
		this.portalDao = portalDao;
	}

	/**
	 * Gets the report util.
	 *
	 * @return the report util
	 */
	public ReportUtil getReportUtil() {
		return reportUtil;
	}

	/**
	 * Sets the report util.
	 *
	 * @param reportUtil {@link ReportUtil} instance
	 */
	public void setReportUtil(ReportUtil reportUtil) {
		this.reportUtil = reportUtil;
	}

	/**
	 * Gets the rollup period min.
	 *
	 * @return the rollup period min
	 */
	public int getRollupPeriodMin() {
		return rollupPeriodMin;
	}

	/**
	 * Sets the rollup period min.
	 *
	 * @param rollupPeriodMin the new rollup period min
	 */
	public void setRollupPeriodMin(int rollupPeriodMin) {
		this.rollupPeriodMin = rollupPeriodMin;
	}

	/**
	 * Gets the rollup rule DAO.
	 *
	 * @return {@link RollupRuleDao} instance
	 */
	public RollupRuleDao getRollupRuleDao() {
		return rollupRuleDao;
	}

	/**
	 * Sets the rollup rule DAO.
	 *
	 * @param rollupRuleDao {@link RollupRuleDao} instance
	 */
	public void setRollupRuleDao(RollupRuleDao rollupRuleDao) {
		this.rollupRuleDao = rollupRuleDao;
	}


	
	/**
	 * Gets the desktop app map key.
	 *
	 * @param app an application
	 * @return the desktop app map key
	 */
	private Integer getDesktopAppMapKey(DesktopApplication app)
	{
		// Equal name and version give the same key. A null app gives the builder's initial value
		// with nothing appended. Being a hash, the key can also collide for different apps.
		HashCodeBuilder hcb = new HashCodeBuilder();
		
		if (app != null)
		{
			if (getLog().isTraceEnabled()) { getLog().trace("Getting map key for app: {}", new Object[] {app}); }
			hcb.append(app.getName());
			hcb.append(app.getAppVersion());
			if (getLog().isTraceEnabled()) { getLog().trace("Map key is {}", hcb.toHashCode()); }
		}
		
		return hcb.toHashCode();
	}
	
	/**
	 * Gets the script engine.
	 *
	 * @param language the language
	 * @return the script engine
	 */
	private synchronized ScriptEngine getScriptEngine(RollupRuleLanguage language)
	{
		// Engines are cached per language only when the factory's THREADING parameter is
		// "MULTITHREADED". Any other engine is built fresh on each call, never stored and never
		// counted. This method is synchronized, and that lock guards scriptEngineMap and
		// scriptEngineUseCount.
		if (getLog().isDebugEnabled()) { getLog().debug("Getting script engine for type: " + language); }
		ScriptEngine engine = scriptEngineMap.get(language);
		
		// With a positive reset count, a cached engine is dropped once it has been handed out that
		// many times. The count starts at 1 on creation and rises on each cached hit. With a reset
		// count of 3, one engine serves three calls and the fourth call builds a new one. A count
		// of zero or less keeps the engine for good.
		if (engine != null && getScriptEngineResetCount() > 0)
		{
			AtomicInteger useCount = scriptEngineUseCount.get(language);
			
			if (useCount.get() >= getScriptEngineResetCount())
			{
				if (getLog().isDebugEnabled()) { getLog().debug("Cached engine usage count at " + useCount.get() + " for language " + language + ", removing cached engine"); }
				engine = null;
				// The engine, its counter and its compiled scripts are removed together. Compiled
				// scripts belong to the engine that compiled them and must not outlive it.
				scriptEngineMap.remove(language);
				scriptEngineUseCount.remove(language);
				// compiledScriptMap is also locked on itself, so it must stay consistent with any
				// code that reads it under that lock rather than under this method's.
				synchronized(compiledScriptMap)
				{
					compiledScriptMap.remove(language);
				}
			}
		}
			
		if (engine == null)
		{
			engine = scriptFactory.getEngineByName(language.toString().toLowerCase());
			Object isMultiThread = engine.getFactory().getParameter("THREADING");
			
			if (isMultiThread instanceof String && ((String)isMultiThread).equals("MULTITHREADED"))
			{
				scriptEngineMap.put(language, engine);
				// The engine and its use counter are always stored together. The lookup at the
				// reset check depends on a counter existing for every cached engine.
				scriptEngineUseCount.put(language, new AtomicInteger(1));
				
				synchronized(compiledScriptMap)
				{
					compiledScriptMap.put(language, new HashMap<String, CompiledScript>());
				}
			}
		}
		else if (getScriptEngineResetCount() > 0)
		{
			scriptEngineUseCount.get(language).incrementAndGet();
		}
		
		return engine;
	}
	
	/**
	 * Gets the script engine reset count.
	 *
	 * @return the script engine reset count
	 */
	public int getScriptEngineResetCount()
	{
		return scriptEngineResetCount;
	}
	
	/**
	 * Sets the script engine reset count.
	 *
	 * @param scriptEngineResetCount the new script engine reset count
	 */
	public void setScriptEngineResetCount(int scriptEngineResetCount)
	{
		this.scriptEngineResetCount = scriptEngineResetCount;
	}
	
	/**
	 * Gets the stats common.
	 *
	 * @param tableName the table name
	 * @param rowMapper the row mapper
	 * @param report the report
	 * @param orderByField the order by field
	 * @param orderByDirection the order by direction
	 * @return the stats common
	 */
	private Collection getStatsCommon(String tableName, RowMapper rowMapper, SummaryReport report, String orderByField, String orderByDirection)
	{

		// Selects every column.
		return getStatsCommon(tableName, "*", rowMapper, report, orderByField, orderByDirection);

	}
	
	/**
	 * Gets the stats common.
	 *
	 * @param tableName the table name
	 * @param fieldList the field list
	 * @param rowMapper the row mapper
	 * @param report the report
	 * @param orderByField the order by field
	 * @param orderByDirection the order by direction
	 * @return the stats common
	 */
	private Collection getStatsCommon(String tableName, String fieldList, RowMapper rowMapper, SummaryReport report, String orderByField, String orderByDirection)
	{

		// fieldList, tableName, orderByField and orderByDirection are joined into the SQL text as
		// they are. Only column and table names written in code belong here, never values. Rows
		// match the node ID and the exact start and end dates of the report. A null orderByField
		// leaves out ORDER BY and ignores the direction.
		return getJdbcTemplate().query("select " + fieldList + " from " + getAuditSchemaName() + "." + tableName + 
				" where node_id = ? and start_date = ? and end_date = ?" + 
				(orderByField != null ? " ORDER BY " + orderByField + (orderByDirection != null ? " " + orderByDirection : "") : ""),
				new Object[] {report.getNode().getId(), report.getStartDate(), report.getEndDate()},
				new int[] {Types.INTEGER, Types.TIMESTAMP, Types.TIMESTAMP},
				rowMapper);
	}
	
	/**
	 * Gets the summary report datastore stats table name.
	 *
	 * @return the summary report datastore stats table name
	 */
	public String getSummaryReportDatastoreStatsTableName() {
		return summaryReportDatastoreStatsTableName;
	}

	/**
	 * Sets the summary report datastore stats table name.
	 *
	 * @param summaryReportDatastoreStatsTableName the new summary report datastore stats table name
	 */
	public void setSummaryReportDatastoreStatsTableName(String summaryReportDatastoreStatsTableName) {
		this.summaryReportDatastoreStatsTableName = summaryReportDatastoreStatsTableName;
	}

	/**
	 * Gets the summary report display protocol stats table name.
	 *
	 * @return the summary report display protocol stats table name
	 */
	public String getSummaryReportDisplayProtocolStatsTableName() {
		return summaryReportDisplayProtocolStatsTableName;
	}

	/**
	 * Sets the summary report display protocol stats table name.
	 *
	 * @param summaryReportDisplayProtocolStatsTableName the new summary report display protocol stats table name
	 */
	public void setSummaryReportDisplayProtocolStatsTableName(
			String summaryReportDisplayProtocolStatsTableName) {
		this.summaryReportDisplayProtocolStatsTableName = summaryReportDisplayProtocolStatsTableName;
	}

	/**
	 * Gets the summary report gpu stats table name.
	 *
	 * @return the summary report gpu stats table name
	 */
	public String getSummaryReportGpuStatsTableName()
	{
		return summaryReportGpuStatsTableName;
	}
	
	/**
	 * Sets the summary report gpu stats table name.
	 *
	 * @param summaryReportGpuStatsTableName the new summary report gpu stats table name
	 */
	public void setSummaryReportGpuStatsTableName(String summaryReportGpuStatsTableName)
	{
		this.summaryReportGpuStatsTableName = summaryReportGpuStatsTableName;
	}
	
	/**
	 * Gets the summary report login stats table name.
	 *
	 * @return the summary report login stats table name
	 */
	public String getSummaryReportLoginStatsTableName() {
		return summaryReportLoginStatsTableName;
	}

	/**
	 * Sets the summary report login stats table name.
	 *
	 * @param summaryReportLoginStatsTableName the new summary report login stats table name
	 */
	public void setSummaryReportLoginStatsTableName(
			String summaryReportLoginStatsTableName) {
		this.summaryReportLoginStatsTableName = summaryReportLoginStatsTableName;
	}

	/**
	 * Gets the summary report network stats table name.
	 *
	 * @return the summary report network stats table name
	 */
	public String getSummaryReportNetworkStatsTableName() {
		return summaryReportNetworkStatsTableName;
	}

	/**
	 * Sets the summary report network stats table name.
	 *
	 * @param summaryReportNetworkStatsTableName the new summary report network stats table name
	 */
	public void setSummaryReportNetworkStatsTableName(
			String summaryReportNetworkStatsTableName) {
		this.summaryReportNetworkStatsTableName = summaryReportNetworkStatsTableName;
	}

	/**
	 * Gets the summary report partition stats table name.
	 *
	 * @return the summary report partition stats table name
	 */
	public String getSummaryReportPartitionStatsTableName() {
		return summaryReportPartitionStatsTableName;
	}

	/**
	 * Sets the summary report partition stats table name.
	 *
	 * @param summaryReportPartitionStatsTableName the new summary report partition stats table name
	 */
	public void setSummaryReportPartitionStatsTableName(
			String summaryReportPartitionStatsTableName) {
		this.summaryReportPartitionStatsTableName = summaryReportPartitionStatsTableName;
	}

	/**
	 * Gets the summary report disk stats table name.
	 *
	 * @return the summary report disk stats table name
	 */
	public String getSummaryReportDiskStatsTableName() {
		return summaryReportDiskStatsTableName;
	}

	/**
	 * Sets the summary report disk stats table name.
	 *
	 * @param summaryReportDiskStatsTableName the new summary report disk stats table name
	 */
	public void setSummaryReportDiskStatsTableName(
			String summaryReportDiskStatsTableName) {
		this.summaryReportDiskStatsTableName = summaryReportDiskStatsTableName;
	}

	/**
	 * Gets the summary report ping stats table name.
	 *
	 * @return the summary report ping stats table name
	 */
	public String getSummaryReportPingStatsTableName() {
		return summaryReportPingStatsTableName;
	}

	/**
	 * Sets the summary report ping stats table name.
	 *
	 * @param summaryReportPingStatsTableName the new summary report ping stats table name
	 */
	public void setSummaryReportPingStatsTableName(
			String summaryReportPingStatsTableName) {
		this.summaryReportPingStatsTableName = summaryReportPingStatsTableName;
	}

	/**
	 * Gets the summary report process stats table name.
	 *
	 * @return the summary report process stats table name
	 */
	public String getSummaryReportProcessStatsTableName() {
		return summaryReportProcessStatsTableName;
	}

	/**
	 * Sets the summary report process stats table name.
	 *
	 * @param summaryReportProcessStatsTableName the new summary report process stats table name
	 */
	public void setSummaryReportProcessStatsTableName(
			String summaryReportProcessStatsTableName) {
		this.summaryReportProcessStatsTableName = summaryReportProcessStatsTableName;
	}

	/**
	 * Gets the summary report table name.
	 *
	 * @return the summary report table name
	 */
	public String getSummaryReportTableName() {
		return summaryReportTableName;
	}

	/**
	 * Sets the summary report table name.
	 *
	 * @param summaryReportTableName the new summary report table name
	 */
	public void setSummaryReportTableName(String summaryReportTableName) {
		this.summaryReportTableName = summaryReportTableName;
	}

	/**
	 * Gets the summary report user folder extension stats table name.
	 *
	 * @return the summary report user folder extension stats table name
	 */
	public String getSummaryReportUserFolderExtensionStatsTableName() {
		return summaryReportUserFolderExtensionStatsTableName;
	}

	/**
	 * Sets the summary report user folder extension stats table name.
	 *
	 * @param summaryReportUserFolderExtensionStatsTableName the new summary report user folder extension stats table name
	 */
	public void setSummaryReportUserFolderExtensionStatsTableName(
			String summaryReportUserFolderExtensionStatsTableName) {
		this.summaryReportUserFolderExtensionStatsTableName = summaryReportUserFolderExtensionStatsTableName;
	}

	/**
	 * Gets the summary report user folder sub folder stats table name.
	 *
	 * @return the summary report user folder sub folder stats table name
	 */
	public String getSummaryReportUserFolderSubFolderStatsTableName() {
		return summaryReportUserFolderSubFolderStatsTableName;
	}

	/**
	 * Sets the summary report user folder sub folder stats table name.
	 *
	 * @param summaryReportUserFolderSubFolderStatsTableName the new summary report user folder sub folder stats table name
	 */
	public void setSummaryReportUserFolderSubFolderStatsTableName(
			String summaryReportUserFolderSubFolderStatsTableName) {
		this.summaryReportUserFolderSubFolderStatsTableName = summaryReportUserFolderSubFolderStatsTableName;
	}

	/**
	 * Gets the summary report user folder stats table name.
	 *
	 * @return the summary report user folder stats table name
	 */
	public String getSummaryReportUserFolderStatsTableName() {
		return summaryReportUserFolderStatsTableName;
	}

	/**
	 * Sets the summary report user folder stats table name.
	 *
	 * @param summaryReportUserFolderStatsTableName the new summary report user folder stats table name
	 */
	public void setSummaryReportUserFolderStatsTableName(
			String summaryReportUserFolderStatsTableName) {
		this.summaryReportUserFolderStatsTableName = summaryReportUserFolderStatsTableName;
	}

	/**
	 * Gets the table name.
	 *
	 * @param tableName the table name
	 * @param report the report
	 * @return the table name
	 */
	private String getTableName(String tableName, SummaryReport report)
	{
		// The name is returned unchanged. The report's end date is only read when trace logging is
		// on.
		if (getLog().isTraceEnabled()) { getLog().trace("Getting table name for " + tableName + ", end date: " + report.getEndDate());}
		String newTableName = tableName;
		
		return newTableName;
	}

	public PlatformTransactionManager getTransactionManager() {
		return transactionManager;
	}

	public void setTransactionManager(PlatformTransactionManager transactionManager) {
		this.transactionManager = transactionManager;
	}

	public UserDao getUserDao() {
		return userDao;
	}

	public void setUserDao(UserDao userDao) {
		this.userDao = userDao;
	}

	/**
	 * Loads the user folder stats into each of the given reports.
	 *
	 * @param reports the reports
	 */
	private void getUserFolderStats(Collection<SummaryReport> reports)
	{
		// A null collection of reports is a no-op. Each report gets its folder statistics set,
		// even when the list is empty.
		if (reports != null)
		{
			for (SummaryReport report : reports)
			{
				
				// Top-level folders come largest first. Each folder then runs two more queries, so
				// a report with n folders costs 1 + 2n queries. Extensions are matched on the
				// folder name alone, and subfolders on both the parent name and the parent config
				// name.
				Collection<UserFolderStatistics> folderStats = getStatsCommon(getSummaryReportUserFolderStatsTableName(), USER_FOLDER_STATS_ROW_MAPPER, report, "size", "desc");
				
				//Populate sub statistics
				for (UserFolderStatistics folderStat : folderStats)
				{
					//Add extension statistics
					folderStat.setExtensionStatistics(getJdbcTemplate().query("select * from " + getAuditSchemaName() + "." + getSummaryReportUserFolderExtensionStatsTableName() + " where node_id = ? and start_date = ? and end_date = ? and folder_name = ? order by size desc",
						new Object[] {report.getNode().getId(), report.getStartDate(), report.getEndDate(), folderStat.getName()},
						new int[] {Types.INTEGER, Types.TIMESTAMP, Types.TIMESTAMP, Types.VARCHAR},
						USER_FOLDER_EXT_STATS_ROW_MAPPER));
					
					//Add subfolder statistics
					folderStat.setSubFolderStatistics(getJdbcTemplate().query("select * from " + getAuditSchemaName() + "." + getSummaryReportUserFolderSubFolderStatsTableName() + " where node_id = ? and start_date = ? and end_date = ? and parent_name = ? and parent_cfgname = ? order by size desc",
							new Object[] {report.getNode().getId(), report.getStartDate(), report.getEndDate(), folderStat.getName(), folderStat.getConfigName()},
							new int[] {Types.INTEGER, Types.TIMESTAMP, Types.TIMESTAMP, Types.VARCHAR, Types.VARCHAR},
							USER_FOLDER_SUB_STATS_ROW_MAPPER));
				}
				
				report.setUserFolderStatistics(folderStats);
			}
		}
	}
	
	/**
	 * Gets the virtual disk.
	 *
	 * @param node {@link Node} to get the virtual disk for
	 * @param numDisks the number of disks the node has
	 * @param index the index
	 * @param type the type of disk
	 * @return the virtual disk
	 */
	private VirtualDisk getVirtualDisk(Node node, int numDisks, int index, DiskType type)
	{
		// A node with exactly one disk returns that disk for a LOCAL lookup whatever the index.
		// Otherwise the first disk with a matching index wins. The result is null when the node
		// has no disk list or nothing matches.
		VirtualDisk vd = null;
		
		if (node.getDisks() != null)
		{
			// A single local disk is returned as is; otherwise match on the disk index
			if (node.getDisks().size() == 1 && type == DiskType.LOCAL)
			{
				vd = node.getDisks().iterator().next();
			}
			else
			{
				for (VirtualDisk disk : node.getDisks())
				{
					if (disk.getIndex() == index)
					{
						vd = disk;
						break;
					}
				}
			}
		}
		
		return vd;
	}
	
	/**
	 * Gets the vmware thin app name format.
	 *
	 * @return the vmware thin app name format
	 */
	public String getVmwareThinAppNameFormat()
	{
		return vmwareThinAppNameFormat;
	}
	
	/**
	 * Sets the vmware thin app name format.
	 *
	 * @param vmwareThinAppNameFormat the new vmware thin app name format
	 */
	public void setVmwareThinAppNameFormat(String vmwareThinAppNameFormat)
	{
		this.vmwareThinAppNameFormat = vmwareThinAppNameFormat;
	}
	
	/**
	 * Map to hstore string.
	 *
	 * @param map a {@link Map}
	 * @return an hstore representation of the given map
	 */
	private String mapToHstoreString(Map<String, String> map)
	{
		// Builds the PostgreSQL hstore text form, for example {a=1, b=null} becomes
		// "a"=>"1","b"=>NULL. A null value is written as an unquoted NULL. Pairs follow the map's
		// iteration order. An empty map gives an empty string and a null map gives null.
		StringBuffer strbf = null;
		
		if (map != null)
		{
			strbf = new StringBuffer();
			Iterator<String> keyIt = map.keySet().iterator();
			String key = null;
			String value = null;
			
			while (keyIt.hasNext())
			{
				key = keyIt.next();
				value = map.get(key);
				
				if (strbf.length() > 0)
				{
					strbf.append(",");
				}
				
				strbf.append("\"" + key + "\"");
				strbf.append("=>");
				strbf.append(value != null ? ("\"" + value + "\"") : "NULL");
			}
		}
		
		if (getLog().isTraceEnabled()) { getLog().trace("hstore string: " + strbf); }
		
		return strbf != null ? strbf.toString() : null;
	}
	
	/**
	 * Int collection to array.
	 *
	 * @param ints a collection of integers
	 * @param returnPrimitiveArray TRUE to return an array of primitive integers
	 * rather than Integer objects
	 * @return either an Integer[] or an int[] representing the given collection
	 */
	private Object intCollectionToArray(Collection<Integer> ints, boolean returnPrimitiveArray)
	{
		// The result is an int[] or an Integer[] typed as Object, so the caller must cast it to
		// match the flag. ints must not be null. A null element can only go into an Integer[],
		// because setInt has to unbox it.
		Object intArray = java.lang.reflect.Array.newInstance(returnPrimitiveArray ? int.class : Integer.class, ints.size());
		int index = 0;
		
		for (Integer intVal : ints)
		{
			if (returnPrimitiveArray)
			{
				java.lang.reflect.Array.setInt(intArray, index++, intVal);
			}
			else
			{
				java.lang.reflect.Array.set(intArray, index++, intVal);
			}
		}
		
		return intArray;
	}
	
	/**
	 * Indicates whether or not the given date falls within the report period +
	 * the given threshold period.  The "report period" is considered to be
	 * the start time specified on the report minus the given sample period,
	 * up to the end time specified on the report
	 *
	 * @param report a {@link SummaryReport}
	 * @param date a date to check
	 * @param samplePeriodMs the sample period, in milliseconds
	 * @return TRUE if the given date falls within the report period, FALSE otherwise
	 */
	private boolean isDateInReportPeriodThreshold(SummaryReport report, Date date, long samplePeriodMs)
	{
		// The window is pushed back by one sample period so that a sample stamped just before the
		// report start still counts. With a 10:00 start and a 5-minute period, the window runs
		// from 9:55 to the report end.
		return new TimeInterval(report.getStartDate().getTime() - samplePeriodMs, report.getEndDate().getTime()).contains(date);
	}
	
	/**
	 * Checks if is rollup datastore stats.
	 *
	 * @return the rollupDatastoreStats
	 */
	public boolean isRollupDatastoreStats()
	{
		return rollupDatastoreStats;
	}

	/**
	 * Sets the rollup datastore stats.
	 *
	 * @param rollupDatastoreStats the rollupDatastoreStats to set
	 */
	public void setRollupDatastoreStats(boolean rollupDatastoreStats)
	{
		this.rollupDatastoreStats = rollupDatastoreStats;
	}
	
	/**
	 * Object array contains non null.
	 *
	 * @param params an array of parameters
	 * @return TRUE if at least one entry in the given array is non-null
	 */
	private boolean objectArrayContainsNonNull(Object[] params)
	{
		// The scan stops at the first non-null entry. An empty array gives false, and params
		// itself must not be null.
		boolean hasNonNull = false;
		
		for (int i = 0; !hasNonNull && i < params.length; i++)
		{
			if (params[i] != null)
			{
				hasNonNull = true;
			}
		}
		
		return hasNonNull;
	}
	
	/**
	 * Recalculate vdi ratings using the values of the given report.
	 *
	 * @param report a {@link SummaryReport} object containing the rating components
	 * @return the report with rating values populated
	 * @throws DataAccessException the data access exception
	 */
	@Override
	@Transactional
	public SummaryReport recalculateVdiRatings(SummaryReport report) throws DataAccessException
	{
		// Server nodes are rated against the server fit profile and all other nodes against the
		// standard one. The UX profile is the same for both. The report is filled in first, and
		// its new values are then written.
		getVdiProfileUtil().populateVdiRatings(report, report.getNode().getType() == PolicyNodeType.SERVER ? getVdiFitServerRatingProfileName() : getVdiFitRatingProfileName(), getVdiUxRatingProfileName());
		
		// The row is found by node ID and exact start and end dates. rolled_up is set back to
		// false so the row is no longer marked as rolled up after its ratings change. The same
		// report instance is returned.
		update("update " + getAuditSchemaName() + "." + getSummaryReportTableName() + " set " +
				"vdi_fit_overall = ?, vdi_fit_x = ?, vdi_fit_y = ?, " +
				"vdi_ux_overall = ?, vdi_ux_x = ?, vdi_ux_y = ?, " +
				"rolled_up = false " +
				"where node_id = ? and start_date = ? and end_date = ?",
				JdbcParameter.decimalParameter(report.getVdiFitOverallRating()),
				JdbcParameter.decimalParameter(report.getVdiFitXAxisRating()),
				JdbcParameter.decimalParameter(report.getVdiFitYAxisRating()),
				JdbcParameter.decimalParameter(report.getVdiUxOverallRating()),
				JdbcParameter.decimalParameter(report.getVdiUxXAxisRating()),
				JdbcParameter.decimalParameter(report.getVdiUxYAxisRating()),
				JdbcParameter.intParameter(report.getNode().getId()),
				JdbcParameter.timestampParameter(report.getStartDate()),
				JdbcParameter.timestampParameter(report.getEndDate()));
		
		return report;
	}
	
	/**
	 * Re-indexes the given collection of disk stats such that all 
	 * {@link DiskType#LOCAL} disks have a contiguous ID of 0..n, where n is the
	 * last local disk in the list.  Disks of other types have their IDs set to 
	 * -1.
	 * <p>
	 * <b>Note</b>: modifies the contents of the given collection
	 * </p>
	 * @param dStats a {@link Collection} of {@link DiskStatistics} objects
	 * @return the modified collection
	 */
	private Collection<DiskStatistics> reindexLocalDisks(Collection<DiskStatistics> dStats)
	{
		// The re-indexing runs only for a non-null collection.
		if (dStats != null)
		{
			// A List is sorted in place, so the caller's own list changes order. Any other
			// collection is copied first, so the returned collection may not be the one passed in.
			// The elements are changed in either case.
			dStats = !(dStats instanceof List) ? new ArrayList<DiskStatistics>(dStats) : dStats;
			// Disks are sorted ascending by their current ID with explicit comparisons instead of
			// subtraction, which avoids int overflow on extreme IDs.
			Collections.sort((List)dStats, new Comparator<DiskStatistics>()
			{
				@Override
				public int compare(DiskStatistics ds1, DiskStatistics ds2)
				{
					int res = 0;
					
					if (ds1.getId() < ds2.getId())
					{
						res = -1;
					}
					else if (ds1.getId() > ds2.getId())
					{
						res = 1;
					}
					
					return res;
				}
			});
			
			if (getLog().isDebugEnabled()) { getLog().debug("ID-ordered disk list: " + dStats); }
			// Local disks get new IDs 0, 1, 2… in the order of their old IDs, and every other type
			// gets -1. Old IDs 5 LOCAL, 2 of another type and 3 LOCAL sort to 2, 3, 5 and become
			// -1, 0, 1. A null collection is returned as null.
			int curDiskIndex = 0;
			
			for (DiskStatistics dStat : dStats)
			{
				if (getLog().isDebugEnabled()) { getLog().debug("Checking disk " + dStat.getId() + ", type " + dStat.getType()); }
				
				if (dStat.getType() == DiskType.LOCAL)
				{
					if (getLog().isDebugEnabled()) { getLog().debug("Changing ID for local disk from " + dStat.getId() + " to " + curDiskIndex); }
					dStat.setId(curDiskIndex++);
				}
				else
				{
					if (getLog().isDebugEnabled()) { getLog().debug("Clearing disk ID for disk of type " + dStat.getType()); }
					dStat.setId(-1);
				}
			}
		}
		
		return dStats;
	}
	
}
