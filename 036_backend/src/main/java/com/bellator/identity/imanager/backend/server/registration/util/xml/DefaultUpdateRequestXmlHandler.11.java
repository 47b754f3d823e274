package com.bellator.identity.imanager.backend.server.registration.util.xml;

import com.google.common.base.Optional;
import com.google.common.cache.LoadingCache;
import com.bellator.common.io.ByteArraySerializableStringAdapter;
import com.bellator.common.util.DateUtil;
import com.bellator.common.util.StringUtil;
import com.bellator.identity.common.data.ApplicationService;
import com.bellator.identity.common.data.DesktopApplication;
import com.bellator.identity.common.data.DesktopApplicationInstance;
import com.bellator.identity.common.data.DesktopApplicationType;
import com.bellator.identity.common.data.HardwareInformation;
import com.bellator.identity.common.data.OsInformation;
import com.bellator.identity.common.data.Portal;
import com.bellator.identity.common.data.User;
import com.bellator.identity.common.data.stats.ApplicationStatistics;
import com.bellator.identity.common.data.stats.DisplayProtocolStatistics;
import com.bellator.identity.common.data.stats.GenericTotalAveragePeakStatistics;
import com.bellator.identity.common.data.stats.LoginStatistics;
import com.bellator.identity.common.data.stats.PartitionStatistics;
import com.bellator.identity.common.data.stats.QueueStatistics;
import com.bellator.identity.common.data.stats.StatisticUnit;
import com.bellator.identity.common.data.stats.SummaryReport;
import com.bellator.identity.imanager.backend.dao.data.NetworkDao;
import com.bellator.identity.imanager.backend.dao.data.PortalDao;
import com.bellator.identity.imanager.backend.dao.data.UserDao;
import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.commons.collections.Transformer;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.slf4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Parses an update request XML document and collects the reported statistics
 * and host information.
 */
public class DefaultUpdateRequestXmlHandler extends DefaultHandler implements UpdateRequestXmlHandler {

	/** Matches invalid characters that cause SAX to fail */
	private static final Pattern INVALID_XML_PATTERN;
	
	private static final Logger LOG;
	
	/** UID cache */
	private static LoadingCache<Integer, Optional<User>> uidCache;
	
	/**
	 * User cache keyed by OS id string. Values are Optional so that ids with no user can be cached
	 * too.
	 */
	private static LoadingCache<String, Optional<User>> osIdCache;
	
	/** SummaryReport being parsed currently. */
	private SummaryReport currentReport = null;

	/** Statistics for the current partition being parsed */
	private PartitionStatistics partStatistics;
	
	/** Whether or not the XML contains unsupported statistics */
	private boolean unsupportedStats;
	
	/** CPU percent divisor */
	private int cpuPercentDivisor;
	
	/** SID (Security ID) */
	private int sid;
	
	/** Driver type */
	private String driverType;
	
	/** OS information parsed out of the update */
	private OsInformation osInformation;
	
	/** Hardware information parsed out of the update */
	private HardwareInformation hardwareInformation;
	
	/** IP addresses parsed out of the update */
	private Collection<InetAddress[]> ipAddresses;
	
	/** Hostname reported by the sensor */
	private String hostname;
	
	/** Key table version reported back in the updated XML */
	private long keyTableVersion;
	
	/** Health level */
	private int healthLevel;
	
	/** String of hardware info */
	private String hardwareInfo;
	
	/** Virtual machine info */
	private String vmInfo;
	
	/** XML health report indicating health details */
	private String healthReport;
	
	/** Summary reports parsed out of the update */
	private Collection<SummaryReport> summaryReports;
	
	/** BIOS date parsed out of the update */
	private Date biosDate;
	
	/** Server boot time */
	private Date bootTime;
	
	/** Current host uptime */
	private Long uptime;
	
	/** Server boot delay time */
	private Long bootDelayMs;
	
	/** Desktop applications discovered */
	private Collection<DesktopApplication> desktopApplications;
	
	/** Application services discovered keyed on name*/
	private Map<String, ApplicationService> applicationServicesMap;
	
	/** Desktop application instances discovered */
	private Collection<DesktopApplicationInstance> desktopApplicationInstances;
	
	/** Default routes IP */
	private Set<InetAddress> defaultRoutes;
	
	/** Version separation patterns */
	private Collection<Pattern> versionSeparationPatterns;
	
	/** Major version group of the last matched version separation pattern */
	private String appVersionMajorString = null;
	
	/** Minor version group of the last matched version separation pattern */
	private String appVersionMinorString = null;
	
	/** Format string used to generate names for VMware Thinapps */
	private String vmwareThinAppNameFormat;
	
	/** Privacy name transformer */
	private Transformer privacyNameTransformer = null;
	
	/** String constant to use unknown app version */
	private String unknownApplicationVersionString;
	
	/** DAO for getting portal */
	private PortalDao portalDao;
	
	/** DAO for accessing networks */
	private NetworkDao networkDao;
	
	/** Custom user field mapping */
	private Map<String, String> customUserFields;
	
	/** Hardware type */
	private String hardwareType;
	
	/** Flag indicating to force a minute sampling mode */
	private boolean forceMinuteSamples = false;
	
	/** Server roles */
	private Set<String> serverRoles;
	
	/** Network file systems */
	private List<String[]> nfsFilesystems;
	
	/** Map of application PIDs and corresponding service names found to be contained by that application */
	private Map<Integer, Collection<String>> appPidServiceResolutionMap;
	
	/** DAO for access to users */
	private UserDao userDao;
	
	
	/** DNS servers */
	private Collection<String> dnsServers;
	
	/** NTP servers */
	private Collection<String> ntpServers;
	
	/** SSIDs from wireless connections, if any */
	private Collection<String> ssids;
	
	/** Portal being processed by this request */
	private Portal portal;
	
	/** Used to configure parsing */
	private ParseConfiguration parseConfiguration;
	
	
	
	/** Pattern cache */
	private LoadingCache<String, Pattern> patternCache;
	
	/**
	 * Return the application statistics for a given PID for the most
	 * recently set summary report in the currentReport field.  Return
	 * null if not found.
	 * 
	 * @param  pid  PID number
	 * 
	 * @return ApplicationStatistics
	 */
	private ApplicationStatistics findAppByPid(Integer pid) {
		ApplicationStatistics appStatForPid = null;
		// Returns the first statistic with an equal PID, or null if there is none. currentReport
		// must be set before this is called.
		for (ApplicationStatistics appStat : currentReport.getApplicationStatistics()) {
			if (appStat.getPid().equals(pid)) {
				appStatForPid = appStat;
				break;
			}
		}
		return appStatForPid;
	}
	
	/**
	 * Return the login statistics object associated with the
	 * event. If not found, build a temporary one so latencies can be assigned
	 * and set the isTemporary flag
	 * 
	 * @param  attributes  XML attributes of the XML element 
	 * @return LoginStatistics
	 */
	private LoginStatistics findLoginStatsForEvents(Attributes attributes) {
		String userName = attributes.getValue("user");
		String tuidString = attributes.getValue("tuid");
		String sessionId = attributes.getValue("session");
		// A missing "time" attribute leaves loginTime null. The match below then accepts the first
		// login stat with the same user name, whatever its login time.
		Date loginTime = attributes.getValue("time") != null ? DateUtil.parseXsdDateTimeType(attributes.getValue("time")) : null;
		Date bdLoginTime = attributes.getValue("BDtime") != null ? DateUtil.parseXsdDateTimeType(attributes.getValue("BDtime")) : null;
		// A malformed "delay" value throws NumberFormatException out of this method. The numeric
		// attributes are not guarded.
		Double bdLoginDelay = attributes.getValue("delay") != null ? Double.parseDouble(attributes.getValue("delay")) : null;
		LoginStatistics eventLoginStat = null;
		if (currentReport.getLoginStatistics() != null) {
			for (LoginStatistics loginStat : currentReport.getLoginStatistics()) {
				if (loginStat.getName().equals(userName)) {
					if ((loginTime == null) || (loginTime.equals(loginStat.getLoginTime()))) {
						eventLoginStat = loginStat;
						break;
					}
				}
			}
		}
		// No stat matched, so a temporary one is built and appended to the report. A later event
		// for the same user and time then finds this one and no duplicate is created.
		if (eventLoginStat == null) {
			if (LOG.isDebugEnabled())
				LOG.debug("No login stat found for login breakdown for user " + userName + ", tuid " + tuidString + ", time " + loginTime + ", creating temporary one");
			eventLoginStat = new LoginStatistics();
			eventLoginStat.setTemporary(true);
			eventLoginStat.setName(userName);
			eventLoginStat.setLoginTime(loginTime);
			// A failed user lookup is only logged, and the temporary stat is kept without a user.
			try {
				if (StringUtils.isNotEmpty(tuidString))
					eventLoginStat.setUser(getUser(Integer.parseInt(tuidString)));
			} catch (ExecutionException e) {
				LOG.warn("Failed to fetch user for TUID {} for temporary login stat", new Object[] { tuidString });
			} 
			if (currentReport.getLoginStatistics() == null)
				currentReport.setLoginStatistics(new ArrayList<LoginStatistics>());
			currentReport.getLoginStatistics().add(eventLoginStat);
		}
		// One delay value feeds two fields. For example, delay "1234.7" gives a breakdown delay of
		// 1234 ms (truncated to long) and a login delay of 1234.7 (as float).
		if (bdLoginDelay != null) {
			eventLoginStat.setBreakdownLoginDelayMs(bdLoginDelay.longValue());
			eventLoginStat.setLoginDelayMs(bdLoginDelay.floatValue());
		}
		// This is overwritten on every event, with null when "BDtime" is absent.
		eventLoginStat.setBreakdownLoginTime(bdLoginTime);
		if (StringUtils.isNotEmpty(sessionId)) {
			// The first session id recorded for a stat wins. Later events never replace an
			// existing "session" entry.
			if (eventLoginStat.getDetailsMap() == null || !eventLoginStat.getDetailsMap().containsKey("session")) {
				if (eventLoginStat.getDetailsMap() == null)
					eventLoginStat.setDetailsMap(new HashMap<>());
				eventLoginStat.getDetailsMap().put("session", sessionId);
			} 
		}
		return eventLoginStat;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public Collection<ApplicationService> getApplicationServices() {
		// Returns a new list holding the map's values, in the map's iteration order. Returns null
		// while no services have been collected.
		return applicationServicesMap != null ? new ArrayList<ApplicationService>(applicationServicesMap.values()) : null;
	}
	
	/**
	 * Return the desktop application type(s) found for the given deskApp
	 * 
	 * @deprecated    "Auto-learning" mechanism learns any application, which effectively makes this method obsolete for the
	 * 				  current implementations.
	 * 
	 * @param  deskApp     Desktop application
	 * 
	 * @return Set
	 */
	@Deprecated
	private Set<DesktopApplicationType> getApplicationTypes(DesktopApplication deskApp) {
		Set<DesktopApplicationType> typeSet = new HashSet<>();
		if (getStatisticsReports() != null) {
			ApplicationStatistics appStat = null;
			for (SummaryReport report : getStatisticsReports()) {
				if (report.getApplicationStatistics() != null) {
					for (Iterator i = report.getApplicationStatistics().iterator(); i.hasNext(); ) {
						appStat = (ApplicationStatistics)i.next(); 
						if (LOG.isTraceEnabled())
							LOG.trace("Checking process " + appStat.getPath() + " against desktop application " + deskApp.getProcessNames());
						if (isDesktopApplication(deskApp, appStat)) {
							if (LOG.isTraceEnabled())
								LOG.trace("Process " + appStat.getName() + " owned by " + deskApp.getName() + ", instanceof process is thin: " + appStat.isThin());
							// The same desktop application can collect both types if it matches
							// thin and non-thin processes across the reports.
							if (appStat.isThin()) {
								typeSet.add(DesktopApplicationType.VMWARE_THINAPP);
							} else {
								typeSet.add(DesktopApplicationType.NORMAL);
							}
						}
					}
				}
			}
		}
		// An empty set is returned when there are no reports or no process matches.
		return typeSet;
	}

	/**
	 * Return the version for the given XML version attribute if there is a version
	 * separation pattern.
	 * 
	 * @param  wholeVersion          FQ version number (set to appVersionMajorString if specified)
	 * 
	 * @return String
	 */
	private String getAppVersion(String wholeVersion) {
		// Every configured pattern is tried with no early exit, so the last matching pattern
		// decides the result. Only patterns with exactly two groups are used.
		String version = wholeVersion;
		if (versionSeparationPatterns != null) {
			if (version != null) {
				Matcher m = null;
				for (Pattern versionSeparationPattern : versionSeparationPatterns) {
					m = versionSeparationPattern.matcher(wholeVersion);
					if (m.matches()) {
						if (m.groupCount() == 2) {
							// With a pattern such as (\d+)\.(.*) and the input "10.2.3", major
							// becomes "10", minor becomes "2.3", and "10" is returned. These two
							// fields are not cleared when no pattern matches.
							version = appVersionMajorString = m.group(1);
							appVersionMinorString = m.group(2);
						} else {
							LOG.warn("Invalid group count match for version pattern: " + versionSeparationPattern);
						}
					}
				}
			}
		}
		return version;
	}
	
	/**
	 * Return attribute value.  If the value is not defined or empty but required is true,
	 * fail with IllegalArgumentException
	 * 
	 * @param  attrs	Pass in attributes
	 * @param  name		Name of the attribute
	 * @param  required	Flag
	 * 
	 * @return String
	 */
	private String getAttributeValue(Attributes attrs, String name, boolean required) {
		// A required attribute that is absent or undefined fails with IllegalArgumentException. An
		// optional one is returned exactly as SAX gives it, which may be null.
		String attrValue = attrs.getValue(name);
		if (required && !StringUtil.defined(attrValue))
			throw new IllegalArgumentException("Attribute " + name + " is required");
		return attrValue;
	}

	/**
	 * {@inheritDoc}
	 */
	public Date getBiosDate() {
		return biosDate;
	}

	/**
	 * {@inheritDoc}
	 */
	public Long getBootDelayMs() {
		return bootDelayMs;
	}

	/**
	 * {@inheritDoc}
	 */
	public Date getBootTime() {
		return bootTime;
	}

	/**
	 * Accessor for cpuPercentDivisor
	 *
	 * @return an int
	 */
	public int getCpuPercentDivisor() {
		return cpuPercentDivisor;
	}

	/**
	 * {@inheritDoc}
	 */
	public Map<String, String> getCustomUserFields() {
		return customUserFields;
	}

	/**
	 * {@inheritDoc}
	 */
	public Collection<InetAddress> getDefaultRoutes() {
		return defaultRoutes;
	}

	/**
	 * {@inheritDoc}
	 */
	public Collection<DesktopApplicationInstance> getDesktopApplicationInstances() {
		return desktopApplicationInstances;
	}

	/**
	 * {@inheritDoc}
	 */
	public Collection<DesktopApplication> getDesktopApplications() {
		return desktopApplications;
	}

	/**
	 * {@inheritDoc}
	 */
	public Collection<String> getDnsServers() {
		return dnsServers;
	}

	/**
	 * Return a Double value for the given String or null if not defined
	 * 
	 * @param  value			String value to parse
	 * 
	 * @return Double
	 */
	private Double getDoubleOrNull(String value) {
		// A null or empty value gives null, and a non-numeric value throws NumberFormatException.
		return StringUtils.isNotEmpty(value) ? Double.parseDouble(value) : null;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getDriverType() {
		return driverType;
	}

	/**
	 * Return a Float value for the given String or null if not defined
	 * 
	 * @param  value			String value to parse
	 * 
	 * @return Float
	 */
	private Float getFloatOrNull(String value) {
		// A null or empty value gives null, and a non-numeric value throws NumberFormatException.
		return StringUtils.isNotEmpty(value) ? Float.parseFloat(value) : null;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getHardwareInfo() {
		return hardwareInfo;
	}

	/**
	 * {@inheritDoc}
	 */
	public HardwareInformation getHardwareInformation() {
		return hardwareInformation;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getHardwareType() {
		return hardwareType;
	}

	/**
	 * {@inheritDoc}
	 */
	public int getHealthLevel() {
		return healthLevel;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getHealthReportXml() {
		return healthReport;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getHostname() {
		return hostname;
	}

	/**
	 * {@inheritDoc}
	 */
	public Collection<InetAddress[]> getIpAddresses() {
		return ipAddresses;
	}

	/**
	 * {@inheritDoc}
	 */
	public long getKeyTableVersion() {
		return keyTableVersion;
	}

	/**
	 * Accessor for networkDao
	 *
	 * @return a NetworkDao
	 */
	public NetworkDao getNetworkDao() {
		return networkDao;
	}

	/**
	 * {@inheritDoc}
	 */
	public Collection<String[]> getNfsFilesystems() {
		return nfsFilesystems;
	}
	
	/**
	 * Return the unit enum of an NIC speed.
	 * 
	 * @param  attributes   XML attributes
	 * 
	 * @return Unit
	 */
	private StatisticUnit getNicSpeedUnit(Attributes attributes) {
		// A missing speedUnit throws IllegalArgumentException here. Any value other than MB
		// (case-insensitive) throws IllegalStateException. Note that here MB means megabits, while
		// getUnit reads MB as megabytes.
		String xmlUnit = getAttributeValue(attributes, "speedUnit", true).toUpperCase();
		if (xmlUnit.equals("MB")) {
			return StatisticUnit.MEGABITS;
		}
		throw new IllegalStateException("Invalid NIC speed unit: " + xmlUnit);
	}

	/**
	 * {@inheritDoc}
	 */
	public Collection<String> getNtpServers() {
		return ntpServers;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public OsInformation getOsInformation() {
		return osInformation;
	}

	/**
	 * Accessor for patternCache
	 *
	 * @return a LoadingCache<String, Pattern>
	 */
	public LoadingCache<String, Pattern> getPatternCache() {
		return patternCache;
	}

	/**
	 * Accessor for portalDao
	 *
	 * @return a PortalDao
	 */
	public PortalDao getPortalDao() {
		return portalDao;
	}
	
	/**
	 * Accessor for privacyNameTransformer
	 *
	 * @return a Transformer
	 */
	public Transformer getPrivacyNameTransformer() {
		return privacyNameTransformer;
	}

	/**
	 * {@inheritDoc}
	 */
	public Set<String> getServerRoles() {
		return serverRoles;
	}

	/**
	 * {@inheritDoc}
	 */
	public int getSid() {
		return sid;
	}

	/**
	 * {@inheritDoc}
	 */
	public Collection<String> getSsids() {
		return ssids;
	}

	/**
	 * {@inheritDoc}
	 */
	public Collection<SummaryReport> getStatisticsReports() {
		return summaryReports;
	}

	/**
	 * Return the unit enum of a unit "value".  Map "alternative" values, i.e., KB
	 * to kilobytes.  Otherwise the upper-cased value is looked up as a unit name.
	 * 
	 * @param  unitStrValue			String unit representation
	 * 
	 * @return Unit
	 */
	private StatisticUnit getUnit(String unitStrValue) {
		StatisticUnit unit = null;
		if (unitStrValue != null) {
			// Case matters only for the kilo units: "KB" means kilobytes and "kb" means kilobits.
			// MB and MS/millisec are matched case-insensitively.
			if (unitStrValue.equals("KB")) {
				unit = StatisticUnit.KILOBYTES;
			} else if (unitStrValue.equals("kb")) {
				unit = StatisticUnit.KILOBITS;
			} else if (unitStrValue.equalsIgnoreCase("MB")) {
				unit = StatisticUnit.MEGABYTES;
			} else if (unitStrValue.equalsIgnoreCase("MS") || unitStrValue.equalsIgnoreCase("millisec")) {
				unit = StatisticUnit.MILLISECONDS;
			} else {
				// Any other value must be an exact StatisticUnit name once upper-cased, or valueOf
				// throws IllegalArgumentException. A null input returns null.
				unit = StatisticUnit.valueOf(unitStrValue.toUpperCase());
			}
		}
		return unit;
	}
	
	/**
	 * Accessor for unknownApplicationVersionString
	 *
	 * @return a String
	 */
	public String getUnknownApplicationVersionString() {
		return unknownApplicationVersionString;
	}

	/**
	 * {@inheritDoc}
	 */
	public Long getUptime() {
		return uptime;
	}

	/**
	 * Return the user for the given uid from the UID cache.
	 * 
	 * @param  uid			UID to look up
	 * 
	 * @return User
	 * @throws ExecutionException 
	 */
	private User getUser(Integer uid) throws ExecutionException {
		User user = null;
		if (uid != null) {
			// Guava's LoadingCache cannot hold null, so an unknown UID is cached as an absent
			// Optional and turned back into null here. A null uid skips the cache and returns
			// null.
			user = uidCache.get(uid).orNull();
		}
		return user;
	}
	
	/**
	 * Looks up a user by OS id through osIdCache. A null id returns null, and a cached absent
	 * Optional also becomes null.
	 */
	private User getUser(String osId) throws ExecutionException {
		User user = null;
		if (osId != null) {
			user = osIdCache.get(osId).orNull();
		}
		return user;
	}

	/**
	 * Accessor for userDao
	 *
	 * @return a UserDao
	 */
	public UserDao getUserDao() {
		return userDao;
	}

	/**
	 * Returns the source text of each configured version pattern, in collection order, or null
	 * when no patterns are configured.
	 */
	public List<String> getVersionSeparationPatternStrings() {
		List<String> versionSeparationPatternStrings = null;
		if (versionSeparationPatterns != null) {
			versionSeparationPatternStrings = new ArrayList<String>(versionSeparationPatterns.size());
			for (Pattern versionSeparationPattern : versionSeparationPatterns) {
				versionSeparationPatternStrings.add(versionSeparationPattern.pattern());
			}
		}
		return versionSeparationPatternStrings;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getVmInfo() {
		return vmInfo;
	}

	/**
	 * Accessor for vmwareThinAppNameFormat
	 *
	 * @return a String
	 */
	public String getVmwareThinAppNameFormat() {
		return vmwareThinAppNameFormat;
	}

	/**
	 * Initialize the partition statistics
	 */
	private void initPartitionStatistics() {
		// Each new partition starts with an empty QueueStatistics attached, so its queue
		// statistics are never null after this call.
		partStatistics = new PartitionStatistics();
		partStatistics.setQueueStatistics(new QueueStatistics());
	}
	
	/**
	 * Return true if the given statistic is a desktop application.
	 * 
	 * @deprecated    "Auto-learning" mechanism learns any application, which effectively makes this method obsolete for the
	 * 				  current implementations.
	 * 
	 * @param  deskApp  DesktopApplication to check
	 * @param  appStat  Application statistic
	 * 
	 * @return boolean
	 */
	@Deprecated
	private boolean isDesktopApplication(DesktopApplication deskApp, ApplicationStatistics appStat) {
		boolean isAssociated = false;
		if (deskApp.getProcessNames() != null) {
			String deskAppName = null;
			String appName = null;
			for (String processName : deskApp.getProcessNames()) {
				deskAppName = DesktopApplication.formatProcessName(processName);
				// Both names go through formatProcessName before the comparison, so raw and
				// formatted forms are not compared directly.
				appName = DesktopApplication.formatProcessName(appStat.getPath());
				if (LOG.isTraceEnabled())
					LOG.trace("Comparing desk app name " + deskAppName + " to app name " + appName);
				isAssociated = deskAppName.equals(appName) || deskApp.equals(appName + ".exe");
				if (isAssociated)
					break;
			}
		}
		return isAssociated;
	}

	/**
	 * Accessor for forceMinuteSamples
	 *
	 * @return a boolean
	 */
	public boolean isForceMinuteSamples() {
		return forceMinuteSamples;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean isUnsupportedStats() {
		return unsupportedStats;
	}

	/**
	 * Normalized trend conversion; always returns null.
	 * 
	 * @param  trendString	Normalized trend results string
	 * 
	 * @return List
	 */
	private List<Double> normalizedTrendStringToList(String trendString) {
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	public void parseUpdateRequest(String updateRequest) throws IOException {
	  try {
	  	// The portal is loaded before parsing starts, so it is already set when the SAX callbacks
	  	// run.
	  	portal = getPortalDao().getPortal();
	  	XMLReader reader = XMLReaderFactory.createXMLReader();
	  	// do not resolve external entities
	  	reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
	  	reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	  	reader.setContentHandler(this);
	  	try {
	  		// If the first parse fails, characters matched by INVALID_XML_PATTERN are stripped and
	  		// the document is parsed once more. A SAXException from this second attempt reaches
	  		// the outer catch and is rethrown as an IOException.
	  		reader.parse(new InputSource(new StringReader(updateRequest)));
	  	} catch (SAXException e) {
	  		LOG.error("Failed to parse update request: " + updateRequest + ".  Attempting to cleanup");
	  		Matcher matcher = INVALID_XML_PATTERN.matcher(updateRequest);
	  		String cleanUpdateRequest = matcher.replaceAll("");
	  		reader.parse(new InputSource(new StringReader(cleanUpdateRequest)));
	  		LOG.warn("Cleaned update request parsed: " + cleanUpdateRequest);
	  	}
	  } catch (SAXException e) {
	  	// Only a failure of the retry ends up here. A first-pass failure that the cleanup resolves
	  	// is logged and goes no further.
	  	throw new IOException("Failed to parse XML request", e);
	  }
	}

	/**
	 * Populate the disk partition latency stats.
	 * 
	 * @param  partStatistics    Partition statistics
	 * @param  localName         Local name
	 * @param  elementValue      Element value
	 */
	private void populateDiskPartitionLatencyStats(PartitionStatistics partStatistics, String localName, String elementValue) {
		GenericTotalAveragePeakStatistics stat = null;
		boolean valueSet = false;
		boolean isRead = false;
		// The read prefix is tried before the write prefix. For example, "wrLatencyAvg" with value
		// "3.5" fails every "rd" test and then sets the write-latency average to 3.5.
		for (String prefix : new String[] { "rd", "wr" }) {
			valueSet = false;
			isRead = prefix.equals("rd");
			stat = isRead ? partStatistics.getReadLatency() : partStatistics.getWriteLatency();
			// A new stat object is stored on the partition only if one of its elements matched.
			// Otherwise it is discarded, and the partition's latency fields stay null.
			if (stat == null)
				stat = new GenericTotalAveragePeakStatistics();
			if (elementNameMatchesAndValueDefined(localName, prefix + "LatencyMin", elementValue, true)) {
				// A non-numeric value throws NumberFormatException from the Double constructor.
				stat.setMinUsed(new Double(elementValue));
				valueSet = true;
			} else if (elementNameMatchesAndValueDefined(localName, prefix + "LatencyPeak", elementValue, true)) {
				stat.setPeakUsed(new Double(elementValue));
				valueSet = true;
			} else if (elementNameMatchesAndValueDefined(localName, prefix + "LatencyAvg", elementValue, true)) {
				stat.setAverageUsed(new Double(elementValue));
				valueSet = true;
			} else if (elementNameMatchesAndValueDefined(localName, prefix + "LatencyTrend", elementValue, true)) {
				stat.setTrends(setNormalizedTrends(stat.getTrends(), elementValue));
				valueSet = true;
			} else if (elementNameMatchesAndValueDefined(localName, prefix + "LatencyTrend_raw", elementValue, true)) {
				stat.setTrends(setRawTrends(stat.getTrends(), elementValue, null));
				valueSet = true;
			}
			if (valueSet) {
				if (isRead)
					partStatistics.setReadLatency(stat);
				else
					partStatistics.setWriteLatency(stat);
				// At most one field is set per call. Once a value is stored, the write prefix is
				// not examined.
				break;
			}
		}
	}
	
	/**
	 * Return a user name value possibly 'privateized' (hashed) if the doPrivatize
	 * flag is true.
	 * 
	 * @param  value          Value (user name) to privatize
	 * @param  doPrivatize    Flag indicating to privatize value
	 * 
	 * @return String
	 */
	private String privatizeStringIfNecessary(String value, boolean doPrivatize) {
		String privateValue = value;
		// The transformer is required only when a defined value actually has to be privatized.
		// Empty input never triggers the failure below.
		if (StringUtil.defined(value) && doPrivatize) {
			if (getPrivacyNameTransformer() == null) {
				LOG.error("User name privatization enabled but no transformer defined.  Failing");
				throw new IllegalStateException("User name privatization enabled but no transformer defined.");
			}
			privateValue = (String)getPrivacyNameTransformer().transform(
					new ByteArraySerializableStringAdapter(value));
		}
		// An undefined result, whether from the input or from the transformer, is always returned
		// as null, never as an empty string.
		if (!StringUtil.defined(privateValue))
			privateValue = null;
		return privateValue;
	}

	/**
	 * Return a raw trend string as a list of trend elements
	 * 
	 * @param  trendString      Trend string
	 * @param  adjUnit          Unit to adjust to
	 * 
	 * @return List
	 */
	private List<Double> rawTrendStringToList(String trendString, StatisticUnit adjUnit) {
		// The conversion depends on the current parseConfiguration and currentReport, so it is
		// only meaningful while a report is being parsed.
		return XmlParseStateHandlerUtil.rawTrendStringToList(parseConfiguration, currentReport, trendString, adjUnit);
	}

	/**
	 * Remove the duplicate display protocol sessions where the session start
	 * time and type are the same.
	 */
	private void removeDuplicatDisplayProtocolSessions() {
		if (LOG.isDebugEnabled())
			LOG.debug("Removing duplicate display-protocol stats");
		// The first statistic with a given type and start time is kept, and later ones are
		// removed. Entries missing either value are always removed.
		if (this.currentReport.getDisplayProtocolStatistics() != null) {
			Iterator<DisplayProtocolStatistics> dispStIt = this.currentReport.getDisplayProtocolStatistics().iterator();
			Set<Integer> sessionStartSet = new HashSet<>();
			DisplayProtocolStatistics dispSt = null;
			Integer uniqueKey = null;
			while (dispStIt.hasNext()) {
				dispSt = dispStIt.next();
				if (dispSt.getType() != null && dispSt.getStartTime() != null) {
					// The set stores a hash built from type and start time, not the pair itself.
					HashCodeBuilder builder = new HashCodeBuilder().append(dispSt.getType()).append(dispSt.getStartTime());
					uniqueKey = builder.build();
					if (sessionStartSet.contains(uniqueKey)) {
						LOG.warn("Encountered display protocol statistic with duplicate session start and/or type, removing: {}", dispSt);
						dispStIt.remove();
					} else {
						sessionStartSet.add(uniqueKey);
					}
				} else {
					LOG.warn("Encountered display protocol statistic with missing session start and/or type, removing: {}", dispSt);
					dispStIt.remove();
				}
			}
		}
	}

	/**
	 * Resolve the application services in to the application PIDs gathered during parsing.
	 */
	private void resolveApplicationServices() {
		// Each PID's service names are attached to the matching application statistic in
		// currentReport. This has to run after both the applications and the services have been
		// collected.
		for (Integer pid : appPidServiceResolutionMap.keySet()) {
			resolveApplicationServices(pid, appPidServiceResolutionMap.get(pid));
		}
	}
	
	/**
	 * Resolve the application services in to the application statistics objects from the given application
	 * PID
	 * 
	 * @param  pid			PID of application
	 * @param  services		Collection of service names
	 */
	private void resolveApplicationServices(Integer pid, Collection<String> services) {
		// find the app with this PID
		ApplicationStatistics app = findAppByPid(pid);
		if (app != null) {
			if (app.getServices() == null)
				app.setServices(new ArrayList<ApplicationService>());
			ApplicationService service = null;
			for (String serviceName : services) {
				// Names unknown to applicationServicesMap are logged and skipped. The remaining
				// services are still attached.
				service = applicationServicesMap.get(serviceName);
				if (service != null) {
					app.getServices().add(service);
				} else {
					LOG.warn("No service found with name " + serviceName + " for app with PID " + pid);
				}
			}
		} else {
			LOG.warn("No application found with PID {}", pid);
		}
	}

}
