package com.bellator.identity.imanager.backend.server.registration.util.xml;

import com.google.common.base.Optional;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;
import com.bellator.common.util.DateUtil;
import com.bellator.common.util.StringUtil;
import com.bellator.identity.common.data.ApplicationService;
import com.bellator.identity.common.data.DesktopApplication;
import com.bellator.identity.common.data.DesktopApplicationInstance;
import com.bellator.identity.common.data.HardwareInformation;
import com.bellator.identity.common.data.Network;
import com.bellator.identity.common.data.NetworkDetails;
import com.bellator.identity.common.data.OsInformation;
import com.bellator.identity.common.data.Portal;
import com.bellator.identity.common.data.User;
import com.bellator.identity.common.data.stats.AbstractTotalAveragePeakStatistics;
import com.bellator.identity.common.data.stats.ApplicationStatistics;
import com.bellator.identity.common.data.stats.BrowserExtension;
import com.bellator.identity.common.data.stats.BrowserProcess;
import com.bellator.identity.common.data.stats.BrowserStatistics;
import com.bellator.identity.common.data.stats.BrowserTab;
import com.bellator.identity.common.data.stats.DiskStatistics;
import com.bellator.identity.common.data.stats.LoginEvent;
import com.bellator.identity.common.data.stats.LoginStatistics;
import com.bellator.identity.common.data.stats.MemoryStatistics;
import com.bellator.identity.common.data.stats.PartitionStatistics;
import com.bellator.identity.common.data.stats.PingStatistics;
import com.bellator.identity.common.data.stats.SessionStatistic;
import com.bellator.identity.common.data.stats.StatisticUnit;
import com.bellator.identity.common.data.stats.SummaryReport;
import com.bellator.identity.common.data.stats.TracerouteStatistic;
import com.bellator.identity.imanager.backend.dao.data.NetworkDao;
import com.bellator.identity.imanager.backend.dao.data.PortalDao;
import com.bellator.identity.imanager.backend.dao.data.UserDao;
import com.bellator.identity.imanager.backend.server.registration.util.xml.handlers.BatteryStatsXmlParseStateHandler;
import com.bellator.identity.imanager.backend.server.registration.util.xml.handlers.FanStatXmlParseStateHandler;
import com.bellator.identity.imanager.backend.server.registration.util.xml.handlers.FanStatsXmlParseStateHandler;
import com.bellator.identity.imanager.backend.server.registration.util.xml.handlers.MachineHealthAntiSpywareStatusXmlParseStateHandler;
import com.bellator.identity.imanager.backend.server.registration.util.xml.handlers.MachineHealthAntiVirusStatusXmlParseStateHandler;
import com.bellator.identity.imanager.backend.server.registration.util.xml.handlers.MachineHealthFirewallStatusXmlParseStateHandler;
import com.bellator.identity.imanager.backend.server.registration.util.xml.handlers.MachineHealthOsUpdatesXmlParseStateHandler;
import com.bellator.identity.imanager.backend.server.registration.util.xml.handlers.MachineHealthSecurityStatusXmlParseStateHandler;
import com.bellator.identity.imanager.backend.server.registration.util.xml.handlers.MachineHealthXmlParseStateHandler;
import com.bellator.identity.imanager.backend.server.registration.util.xml.handlers.WifiStatXmlParseStateHandler;
import com.bellator.identity.imanager.backend.server.registration.util.xml.handlers.WifiStatsXmlParseStateHandler;
import java.net.InetAddress;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import org.apache.commons.collections.Transformer;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.Hibernate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class DefaultUpdateRequestXmlHandler extends DefaultHandler
        implements UpdateRequestXmlHandler {

    /**
     * Filled only in the static block and read afterwards. Handler objects are shared by all
     * parser instances and all documents.
     */
    private final static Map<XmlParseState, XmlParseStateHandler> PARSE_STATE_HANDLER_MAP = new HashMap<>();
    private static final String SESSION_ID_MAP_KEY = "session";

    // Matches unpaired surrogates and characters that are not allowed in XML
    private static final Pattern INVALID_XML_PATTERN = Pattern.compile("(?<![\\uD800-\\uDBFF])[\\uDC00-\\uDFFF]"
                                                                       + "|[\\uD800-\\uDBFF](?![\\uDC00-\\uDFFF])"
                                                                       + "|[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F\\x7F-\\x9F\\uFEFF\\uFFFE\\uFFFF]",
            Pattern.MULTILINE);
    /**
     * Group 1 is the name without its extension, matched case-insensitively. For example,
     * "Notepad.EXE" gives "Notepad", and "a.exe.exe" gives "a.exe" because the match is greedy.
     * "app.exe.bak" does not match.
     */
    private static final Pattern EXE_PATTERN = Pattern.compile("^(.*)\\.exe$", Pattern.CASE_INSENSITIVE);
    /**
     * Lookups in these sets are exact and case-sensitive, so "CDMs" and "cdms" are different
     * names.
     */
    private static final Set<String> DISPLAY_PROTO_MULTI_LEVEL_CHILDREN = Sets.newHashSet("usbs", "printers",
            "smartcards", "scanners", "CDMs", "audioXAs");
    private static final Set<String> DISPLAY_PROTO_CHILDREN = Sets.newHashSet("usb", "printer", "smartcard", "scanner",
            "CDM", "audioXA", "sessiondata", "client", "network", "branchRepeater", "mediaStream", "flash", "graphic",
            "D3D", "thinwire");
    private static final float MAXIMUM_SUPPORTED_STATS_VERSION = 6.0f;
    private static final float INITIAL_DELAY_STATS_VERSION = 2.1f;
    private static final Logger LOG = LoggerFactory.getLogger(DefaultUpdateRequestXmlHandler.class);
    /**
     * The only entry renames the "type" attribute to "sessionType".
     */
    private static final Map<String, String> DISPLAY_PROTOCOL_ELEMENT_MAP = ImmutableMap.of("type", "sessionType");

    private static LoadingCache<Integer, Optional<User>> uidCache;
    private static LoadingCache<String, Optional<User>> osIdCache;
    private static LoadingCache<Boolean, Optional<Collection<Network>>> allNetworkCache;

    /**
     * One buffer per open element, so text of a nested element does not run into its parent's
     * text.
     */
    private final Stack<StringBuffer> elementValues = new Stack<StringBuffer>();
    private final StringBuffer xmlBuffer = new StringBuffer();
    private SummaryReport currentReport = null;
    private DiskStatistics diskStatistics;
    private Collection<DiskStatistics> diskStatisticsCollection;
    private LoginStatistics loginStatistics;
    private SessionStatistic curSessionStat;
    private Date curSessionStatLoginTime;
    private LoginEvent loginEvent;
    private boolean loginStatTuidSeen;
    private Collection<LoginStatistics> loginStatisticsCollection;
    /**
     * Every document starts in this state.
     */
    private XmlParseState parseState = XmlParseState.IN_UPDATE_XML;
    private PartitionStatistics partStatistics;
    private Collection<PartitionStatistics> partStatisticsCollection;

    private PingStatistics pingStatistics;
    private boolean unsupportedStats;
    private StatisticUnit storageUnit;
    private StatisticUnit ioUnit;
    private StatisticUnit cpuUnit;
    private StatisticUnit memoryUnit;
    private StatisticUnit cpuSpeedUnit;
    private StatisticUnit gpuSpeedUnit;
    private StatisticUnit nicSpeedUnit;
    private StatisticUnit nicSizeUnit;
    private StatisticUnit opsUnit;
    private StatisticUnit queueUnit;
    private StatisticUnit cpuTimeUnit;
    private StatisticUnit appSizeUnit;
    private StatisticUnit pingUnit;
    private StatisticUnit userFolderSizeUnit;
    private StatisticUnit displayProtoSizeUnit;
    private StatisticUnit displayProtoSpeedUnit;
    private AbstractTotalAveragePeakStatistics totAvgPeakStat;
    private MemoryStatistics memCacheStat;
    private Collection<ApplicationStatistics> appStatisticsCollection;
    private ApplicationStatistics appStatistic;
    private NetworkDetails networkDetails;
    private boolean appStatTuidSeen = false;
    private int cpuPercentDivisor;
    private int sid;
    private String driverType;
    private OsInformation osInformation;
    private HardwareInformation hardwareInformation;
    private Collection<InetAddress[]> ipAddresses;
    private String hostname;
    private long keyTableVersion;
    private int healthLevel;
    private String hardwareInfo;
    private String vmInfo;
    private String healthReport;
    private Collection<SummaryReport> summaryReports;
    private Date biosDate;
    private Date bootTime;
    private Long uptime;
    private Long bootDelayMs;
    private Collection<DesktopApplication> desktopApplications;
    private ApplicationService currentService = null;
    private Map<String, ApplicationService> applicationServicesMap;
    private Collection<DesktopApplicationInstance> desktopApplicationInstances;
    private Set<InetAddress> defaultRoutes;
    private DesktopApplication patchParent = null;
    private Collection<Pattern> versionSeparationPatterns;
    private String appVersionMajorString = null;
    private String appVersionMinorString = null;
    private String vmwareThinAppNameFormat;
    private Transformer privacyNameTransformer = null;
    private String unknownApplicationVersionString;

    private PortalDao portalDao;
    private NetworkDao networkDao;

    /**
     * Version declared by the incoming stats document. The constants above bound the versions this
     * handler accepts.
     */
    private float statVersion; // The stats protocol version

    private boolean containsInvalidUids;

    private Map<String, String> customUserFields;
    private String userDataKey = null;
    private String userDataValue = null;
    private boolean isDiskStatsPhysical = false;
    private Map<String, String> detailsMap;
    private BrowserStatistics<User> curBrowserStat;
    private BrowserExtension<User> curBrowserExt;
    private BrowserTab<User> curBrowserTab;
    private BrowserProcess<User> curBrowserProcess;
    private String hardwareType;
    private boolean forceMinuteSamples = false;
    private StatisticUnit loginBreakdownTimeUnit;
    private Set<String> serverRoles;

    private List<String[]> nfsFilesystems;

    private List<Map<String, String>> displayProtoMultiLevelStatMap;
    private Map<String, String> displayProtoStatMap;
    private TracerouteStatistic currentTracerouteStat;
    private StatisticUnit tracerouteTimeUnit;
    private Float currentTracerouteHopTimeMs;
    private Map<Integer, Collection<String>> appPidServiceResolutionMap;
    private UserDao userDao;
    private String currentHopName;
    private Collection<String> dnsServers;
    private Collection<String> ntpServers;
    private Collection<String> ssids;
    private Portal portal;
    private boolean inUserSubfolderStats;
    private ParseConfiguration parseConfiguration;
    private LoadingCache<String, Pattern> patternCache;

    static {
        PARSE_STATE_HANDLER_MAP.put(XmlParseState.IN_STATS_WIFI_LIST_STATS, new WifiStatsXmlParseStateHandler());
        PARSE_STATE_HANDLER_MAP.put(XmlParseState.IN_STATS_WIFI_STATS, new WifiStatXmlParseStateHandler());
        PARSE_STATE_HANDLER_MAP.put(XmlParseState.IN_STATS_BATTERY_STATS, new BatteryStatsXmlParseStateHandler());
        PARSE_STATE_HANDLER_MAP.put(XmlParseState.IN_STATS_FAN_LIST_STATS, new FanStatsXmlParseStateHandler());
        PARSE_STATE_HANDLER_MAP.put(XmlParseState.IN_STATS_FAN_STATS, new FanStatXmlParseStateHandler());
        PARSE_STATE_HANDLER_MAP.put(XmlParseState.IN_STATS_MACHINE_HEALTH, new MachineHealthXmlParseStateHandler());
        PARSE_STATE_HANDLER_MAP.put(XmlParseState.IN_STATS_MACHINE_HEALTH_OS_UPDATES, new MachineHealthOsUpdatesXmlParseStateHandler());
        PARSE_STATE_HANDLER_MAP.put(XmlParseState.IN_STATS_MACHINE_HEALTH_FW_STATUS, new MachineHealthFirewallStatusXmlParseStateHandler());
        PARSE_STATE_HANDLER_MAP.put(XmlParseState.IN_STATS_MACHINE_HEALTH_ANTIVIRUS_STATUS, new MachineHealthAntiVirusStatusXmlParseStateHandler());
        PARSE_STATE_HANDLER_MAP.put(XmlParseState.IN_STATS_MACHINE_HEALTH_ANTISPYWARE_STATUS, new MachineHealthAntiSpywareStatusXmlParseStateHandler());
        PARSE_STATE_HANDLER_MAP.put(XmlParseState.IN_STATS_MACHINE_HEALTH_SECURITY_STATUS, new MachineHealthSecurityStatusXmlParseStateHandler());
        // Disk-encryption elements are handled by the same security-status handler object, not a
        // separate instance.
        PARSE_STATE_HANDLER_MAP.put(XmlParseState.IN_STATS_MACHINE_HEALTH_SECURITY_STATUS_DISK_ENCRYPTION, PARSE_STATE_HANDLER_MAP.get(XmlParseState.IN_STATS_MACHINE_HEALTH_SECURITY_STATUS));
    }

    public DefaultUpdateRequestXmlHandler() {
        super();
        // The three caches are static and shared by every handler, so they are built once under
        // the class lock. Their loaders are created by whichever instance gets here first.
        synchronized(DefaultUpdateRequestXmlHandler.class) {
            if (uidCache == null) {
                // Guava caches cannot hold null, so a missing user is stored as Optional.absent().
                // That absence is remembered for up to a minute, so a newly created user stays
                // unresolved by TUID until the entry expires.
                uidCache = CacheBuilder.newBuilder()
                                       .expireAfterWrite(1, TimeUnit.MINUTES)
                                       .build(new CacheLoader<Integer, Optional<User>>() {
            @Override
            public Optional<User> load(Integer key) throws Exception {
                User user = getUserDao().getByUid(key);
                if (user != null) {
                    // Initialize the Hibernate proxy while it is loaded, because the cached User
                    // is later read by other requests, possibly outside the session that fetched
                    // it.
                    Hibernate.initialize(user);
                } else {
                    LOG.warn("No user found for TUID: " + key);
                }
                return Optional.fromNullable(user);
                                                }
                                            });
            }
            if (osIdCache == null) {
                // Same one-minute expiry as uidCache, keyed by the OS identifier string, with a
                // missing user cached as absent.
                osIdCache = CacheBuilder.newBuilder()
                                        .expireAfterWrite(1, TimeUnit.MINUTES)
                                        .build(new CacheLoader<String, Optional<User>>() {
                @Override
                public Optional<User> load(String key) throws Exception {
                    User user = getUserDao().getByUniqueOsIdentifier(key);
                    if (user != null) {
                        Hibernate.initialize(user);
                    } else {
                        LOG.debug("No user found for ID: " + key);
                    }
                    return Optional.fromNullable(user);
                                                    }
                                               });
            }
            // The loader ignores its Boolean key, so both keys load the same getAll(false, true)
            // result, refreshed at most once a minute per key.
            if (allNetworkCache == null) {
                allNetworkCache = CacheBuilder.newBuilder()
                                              .expireAfterWrite(1, TimeUnit.MINUTES)
                                              .build(new CacheLoader<Boolean, Optional<Collection<Network>>>() {
                @Override
                public Optional<Collection<Network>> load(Boolean key) throws Exception {
                    // fromNullable keeps a null result out of the cache, which Guava would reject.
                    return Optional.fromNullable(getNetworkDao().getAll(false, true));
                                                }
                                           });
            }
        }
    }

    private void addAttributesToMap(final Map<String, String> map, final Attributes attributes) {
        for (int i = 0; i < attributes.getLength(); i++) {
            String attr = attributes.getValue(i);
            // Keys are local names, so a repeated local name overwrites the earlier value. An
            // empty attribute is stored as null rather than "".
            map.put(attributes.getLocalName(i), StringUtils.isNotEmpty(attr) ? attr : null);
        }
    }

    /**
     * Scaling depends on this instance's parseConfiguration, so that configuration must be set
     * before any value is adjusted.
     */
    private Double adjustValueForUnit(final Double value, final StatisticUnit unit) {
        return XmlParseStateHandlerUtil.adjustValueForUnit(parseConfiguration, value, unit);
    }

    @Override
    public void characters(final char[] ch, final int start, final int length) throws SAXException {
        // SAX may split one text node across several calls, so chunks are appended rather than
        // replacing the buffer. A buffer must already be pushed for the current element; with an
        // empty stack, peek() throws EmptyStackException.
        elementValues.peek().append(ch, start, length);
    }

    @Override
    public boolean containsInvalidUids() {
        return containsInvalidUids;
    }

    private void createSummaryReport(Attributes attributes) {
        currentReport = new SummaryReport();
        // Both times are parsed as xsd:dateTime strings.
        String dateString = getAttributeValue(attributes, "startTime", true);
        currentReport.setStartDate(DateUtil.parseXsdDateTimeType(dateString));
        dateString = getAttributeValue(attributes, "endTime", true);
        currentReport.setEndDate(DateUtil.parseXsdDateTimeType(dateString));
    }

    /**
     * Returns true only when the name matches and the value is defined. For another element it
     * returns false without looking at the value.
     */
    private boolean elementNameMatchesAndValueDefined(final String elementName,
                                                      final String expectedName,
                                                      final String elementValue,
                                                      final boolean requireValue) {
        // The name check comes first, so an empty value on an unrelated element never throws.
        if (!elementName.equals(expectedName)) {
            return false;
        }

        // An undefined value throws if requireValue is set and otherwise just skips the element.
        if (!StringUtil.defined(elementValue)) {
            if (requireValue) {
                throw new IllegalArgumentException("Element " + elementName + " requires a value but none defined");
            } else {
                return false;
            }
        }

        return true;
    }

    private void endDiskPartitionStat() {
        // Does nothing when no partition is open, so a repeated end call adds nothing.
        if (partStatistics != null) {
            // if the queue stat is empty, let's set it to null instead of storing the empty entity
            if (partStatistics.getQueueStatistics() != null &&
                partStatistics.getQueueStatistics().getAverageUsed() == null &&
                partStatistics.getQueueStatistics().getMinUsed() == null &&
                partStatistics.getQueueStatistics().getPeakUsed() == null) {
                partStatistics.setQueueStatistics(null);
            }
            // partStatisticsCollection must already exist whenever a partition is open.
            partStatisticsCollection.add(partStatistics);
            // Cleared so the next partition starts fresh and this one cannot be added twice.
            partStatistics = null;
        }
    }
}
