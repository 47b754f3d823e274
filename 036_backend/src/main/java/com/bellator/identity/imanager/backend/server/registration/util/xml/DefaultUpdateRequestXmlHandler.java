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
import com.bellator.identity.common.data.stats.DexStatistics;
import com.bellator.identity.common.data.stats.DiskStatistics;
import com.bellator.identity.common.data.stats.LoginEvent;
import com.bellator.identity.common.data.stats.LoginStatistics;
import com.bellator.identity.common.data.stats.MemoryStatistics;
import com.bellator.identity.common.data.stats.PartitionStatistics;
import com.bellator.identity.common.data.stats.PingStatistics;
import com.bellator.identity.common.data.stats.ProfileDiskStatistics;
import com.bellator.identity.common.data.stats.SessionStatistic;
import com.bellator.identity.common.data.stats.StatisticUnit;
import com.bellator.identity.common.data.stats.SummaryReport;
import com.bellator.identity.common.data.stats.TracerouteStatistic;
import com.bellator.identity.imanager.backend.dao.data.NetworkDao;
import com.bellator.identity.imanager.backend.dao.data.PortalDao;
import com.bellator.identity.imanager.backend.dao.data.UserDao;
import com.bellator.identity.imanager.backend.server.registration.util.xml.handlers.BatteryStatsXmlParseStateHandler;
import com.bellator.identity.imanager.backend.server.registration.util.xml.handlers.DexXmlParseStateHandler;
import com.bellator.identity.imanager.backend.server.registration.util.xml.handlers.FanStatXmlParseStateHandler;
import com.bellator.identity.imanager.backend.server.registration.util.xml.handlers.FanStatsXmlParseStateHandler;
import com.bellator.identity.imanager.backend.server.registration.util.xml.handlers.LocalAccountsXmlParseStateHandler;
import com.bellator.identity.imanager.backend.server.registration.util.xml.handlers.MachineHealthAntiSpywareStatusXmlParseStateHandler;
import com.bellator.identity.imanager.backend.server.registration.util.xml.handlers.MachineHealthAntiVirusStatusXmlParseStateHandler;
import com.bellator.identity.imanager.backend.server.registration.util.xml.handlers.MachineHealthFirewallStatusXmlParseStateHandler;
import com.bellator.identity.imanager.backend.server.registration.util.xml.handlers.MachineHealthOsUpdatesXmlParseStateHandler;
import com.bellator.identity.imanager.backend.server.registration.util.xml.handlers.MachineHealthSecurityStatusXmlParseStateHandler;
import com.bellator.identity.imanager.backend.server.registration.util.xml.handlers.MachineHealthXmlParseStateHandler;
import com.bellator.identity.imanager.backend.server.registration.util.xml.handlers.ProfileContainerStatsXmlParseStateHandler;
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
import com.bellator.identity.common.data.DesktopApplicationType;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.ExecutionException;
import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.bellator.identity.common.data.stats.AbstractUserStatistic;
import com.bellator.identity.common.data.stats.CpuStatistics;
import com.bellator.identity.common.data.stats.NetworkThroughputStatistics;
import com.bellator.identity.common.data.stats.Trend;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.ArrayList;
import com.bellator.identity.common.data.stats.DisplayProtocolStatistics;
import com.bellator.identity.common.data.stats.DisplayProtocolValueStatistics;
import com.bellator.identity.common.data.CpuInformation;
import com.bellator.identity.common.data.DiskInformation;
import com.bellator.identity.common.data.DisplayInformation;
import com.bellator.identity.common.data.ExternalDeviceInformation;
import com.bellator.identity.common.data.GpuInformation;
import com.bellator.identity.common.data.PrinterDetails;
import com.bellator.identity.common.data.PrinterType;
import java.awt.Dimension;
import com.bellator.identity.common.data.ProcessMonitorLog;
import com.bellator.identity.common.data.ProcessMonitorLogSummary;
import com.bellator.identity.common.data.stats.ContextSwitchStatistics;
import com.bellator.identity.common.data.stats.SwapStatistics;
import com.bellator.identity.common.data.stats.TemperatureStatistics;
import java.util.regex.Matcher;
import com.bellator.identity.common.data.stats.GpuStatistics;
import com.bellator.identity.common.data.OsEvent;
import com.bellator.identity.common.data.OsEventLevel;
import com.bellator.identity.common.data.stats.GenericTotalAveragePeakStatistics;
import com.bellator.identity.common.data.stats.NetworkStatistics;
import java.util.Iterator;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import com.bellator.common.net.CidrBlock;
import com.bellator.identity.common.data.stats.UserFolderExtensionStatistics;
import com.bellator.identity.common.data.stats.UserFolderStatistics;
import java.net.Inet4Address;
import com.bellator.common.io.ByteArraySerializableStringAdapter;
import com.bellator.identity.common.data.stats.QueueStatistics;
import java.io.StringReader;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;
import com.bellator.identity.common.data.DefaultDesktopApplication;
import java.beans.PropertyDescriptor;
import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.PropertyUtils;
import com.bellator.identity.common.data.ApplicationServiceType;
import com.bellator.identity.common.data.BiosInformation;
import com.bellator.identity.common.data.DefaultApplicationService;
import com.bellator.identity.common.data.ExternalDeviceType;
import com.bellator.identity.common.data.PrinterInformation;
import com.bellator.identity.common.data.TpmInformation;
import com.bellator.identity.common.data.stats.DiskType;
import com.bellator.identity.common.data.stats.DisplayProtocolType;
import com.bellator.common.util.XMLUtil;
import com.bellator.identity.common.data.stats.BatteryStatistics;
import com.bellator.identity.common.data.stats.BrowserType;
import com.bellator.identity.common.data.stats.MachineHealthStatistics;
import com.bellator.identity.common.data.stats.PageFaultStatistics;
import com.bellator.identity.common.data.stats.PowerStatistics;

/**
 * SAX handler for update request XML. It tracks the element being parsed through parseState, and
 * endElement picks the handler for each closing tag from that state.
 *
 * Default implementation of the {@code UpdateRequestXmlHandler} interface to process XML update 
 * requests. 
 *
 * SAX handler that turns an update request document into a SummaryReport. Element handling depends
 * on parseState, so the order of start and end events decides where each value is stored.
 *
 * SAX handler that fills report, hardware, health and NFS data from an update request. parseState
 * records which section is open. Each endElement method handles end tags for one state and moves
 * back to the enclosing state when that section's own tag closes. Names such as model, name, type
 * and Version recur in several sections, so the state alone decides which object a value goes to.
 * All progress lives in instance fields, so one instance can serve only one parse at a time.
 *
 * SAX handler that fills the current summary report, OS information, service map and role set.
 * parseState selects which endElement method handles a tag, and each section's closing tag returns
 * parseState to the enclosing state.
 *
 * The default, non-threadsafe SAX XML Handler for update requests.
 *
 * SAX handler that reads statistics from an update request XML document.
 *
 * SAX handler that builds SummaryReport objects from an update XML. Each closing tag is routed by
 * parseState, and each container's own closing tag moves the state back one level. The current
 * report, application statistic and network detail are held in fields until their closing tags.
 *
 * SAX handler that walks the update XML as a state machine. parseState says which end-element
 * method handles the current element, and each method moves parseState back to its enclosing state
 * when it sees its own closing tag.
 *
 * Parses an update request XML document and collects the reported statistics
 * and host information.
 *
 * SAX handler that routes each start tag by the current parseState and keeps per-document results
 * in instance fields, so one instance parses one document at a time.
 *
 * SAX handler that runs as a state machine on parseState. Each startElementX method handles start
 * tags met while in one state. A local name a method does not match leaves the state as it is, and
 * that element is ignored. Matching is on localName and is case-sensitive.
 *
 * This is a SAX handler driven by parseState: each startElement helper applies to one state and
 * moves to a child state on a recognised element name. Units read from a container's attributes
 * are stored in fields and copied into the child statistics created later. All progress lives in
 * mutable fields, so one instance can follow only one document at a time.
 */
public class DefaultUpdateRequestXmlHandler extends DefaultHandler
        implements UpdateRequestXmlHandler {

    /**
     * A state with an entry here goes only to its handler and never reaches the switch in
     * endElement. Because the map is static, one entry changes routing for every instance.
     */
    /**
     * Filled only in the static block and read afterwards. Handler objects are shared by all
     * parser instances and all documents.
     */
    private final static Map<XmlParseState, XmlParseStateHandler> PARSE_STATE_HANDLER_MAP = new HashMap<>();
    private static final String SESSION_ID_MAP_KEY = "session";

    /** Matches invalid characters that cause SAX to fail */
    // Matches unpaired surrogates and characters that are not allowed in XML
    private static final Pattern INVALID_XML_PATTERN = Pattern.compile("(?<![\\uD800-\\uDBFF])[\\uDC00-\\uDFFF]"
                                                                       + "|[\\uD800-\\uDBFF](?![\\uDC00-\\uDFFF])"
                                                                       + "|[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F\\x7F-\\x9F\\uFEFF\\uFFFE\\uFFFF]",
            Pattern.MULTILINE);
    /**
     * Group 1 keeps everything up to and including an ".exe" (any case) that is followed by one of
     * the listed characters; the greedy ".+" picks the last such ".exe". For example, "app.EXE -x"
     * becomes "app.EXE", and "a.exe b.exe c" becomes "a.exe b.exe". A name that ends in ".exe"
     * with nothing after it does not match.
     */
    private final static Pattern EXE_PATTERN = Pattern.compile("(.+\\.[eE][xX][eE])[#%&\\*\\s:<>\\?\\\\/\\|].*");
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
    /** Logger. */
    /**
     * Slf4j Logger for this class
     */
    private static final Logger LOG = LoggerFactory.getLogger(DefaultUpdateRequestXmlHandler.class);
    /**
     * Maps element local names to the keys used in the session details map. Names that are not
     * listed are stored under their own name.
     */
    /**
     * The only entry renames the "type" attribute to "sessionType".
     */
    private static final Map<String, String> DISPLAY_PROTOCOL_ELEMENT_MAP = ImmutableMap.of("type", "sessionType");

    /** UID cache */
    private static LoadingCache<Integer, Optional<User>> uidCache;
    /**
     * User cache keyed by OS id string. Values are Optional so that ids with no user can be cached
     * too.
     */
    private static LoadingCache<String, Optional<User>> osIdCache;
    /**
     * Static, so every handler instance shares it. It is always read with the constant key true,
     * so in effect it holds one entry: every known network, or absent.
     */
    private static LoadingCache<Boolean, Optional<Collection<Network>>> allNetworkCache;

    /**
     * Holds one buffer per open element. endElement pops exactly one per closing tag, so pushes
     * and pops must stay paired. A pop on an empty Stack throws EmptyStackException.
     */
    /**
     * One buffer per open element, so text of a nested element does not run into its parent's
     * text.
     */
    private final Stack<StringBuffer> elementValues = new Stack<StringBuffer>();
    /**
     * Holds the health report XML as it is rebuilt from its child elements.
     */
    private final StringBuffer xmlBuffer = new StringBuffer();
    /**
     * Passed as is to the state handlers in the map. It starts as null, so those handlers get null
     * until a report is assigned.
     */
    /** Current summary report. */
    /**
     * The report being filled. Display protocol entries are appended to it and always populated
     * through the last one.
     */
    /**
     * Detailed statistics for the server.
     */
    /**
     * The current aggregated report being parsed, created upon encountering SummaryRpt in the XML stream
     */
    /** SummaryReport being parsed currently. */
    //Fields used for parsing the update request XML
    private SummaryReport currentReport = null;
    private DiskStatistics diskStatistics;
    private Collection<DiskStatistics> diskStatisticsCollection;
    /**
     * The current login statistics instance being parsed, if any
     */
    private LoginStatistics loginStatistics;
    /**
     * The current session statistic being parsed, if any
     */
    private SessionStatistic curSessionStat;
    /**
     * The login time associated with the current session statistic being parsed, if any
     */
    private Date curSessionStatLoginTime;
    private LoginEvent loginEvent;
    /**
     * Flag to track when a <tuid> element is seen in a login, because a login can carry both a TUID and an os_id,
     * and we want to match by TUID and not os_id if both are seen
     */
    private boolean loginStatTuidSeen;
    /**
     * Collection of parsed LoginStatistics from the current stats XML
     */
    private Collection<LoginStatistics> loginStatisticsCollection;
    /**
     * Parsing starts at the update root, which endElementBase handles unless the map has a handler
     * for this state.
     */
    /** Current state of our xml parsing. */
    /**
     * Tracks which part of the document is being read. Closing a session moves it back to
     * IN_DISPLAY_PROTOCOL_STATS.
     */
    /**
     * Parsing starts at the top level of the update document.
     */
    /**
     * Parsing starts at the document level. Each section's closing tag moves this back to the
     * enclosing state, so state and nesting must stay in step.
     */
    /**
     * What part of the XML doc are we in while parsing the XML document.
     */
    /**
     * The current parse loc in the stats XML
     */
    /**
     * Every document starts in this state.
     */
    private XmlParseState parseState = XmlParseState.IN_UPDATE_XML;
    /** Statistics for the current partition being parsed */
    private PartitionStatistics partStatistics;
    private Collection<PartitionStatistics> partStatisticsCollection;

    /**
     * Builds a ping statistic object.
     */
    private PingStatistics pingStatistics;
    /** Whether or not the XML contains unsupported statistics */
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
    /**
     * Units used for CPU specified in this document.
     */
    private StatisticUnit cpuTimeUnit;
    private StatisticUnit appSizeUnit;
    private StatisticUnit pingUnit;
    private StatisticUnit userFolderSizeUnit;
    private StatisticUnit displayProtoSizeUnit;
    private StatisticUnit displayProtoSpeedUnit;
    /**
     * Holds the statistic being filled inside cpuStats, memStats or swapStats; it is null once
     * that statistic has been handed to the report.
     */
    /**
     * Current total/average/peak stat currently being worked on (will update parseState and be set to null when current stat is complete)
     */
    private AbstractTotalAveragePeakStatistics totAvgPeakStat;
    private MemoryStatistics memCacheStat;
    private Collection<ApplicationStatistics> appStatisticsCollection;
    /**
     * Builds the application statistic obj.
     */
    private ApplicationStatistics appStatistic;
    private NetworkDetails networkDetails;
    /**
     * Set once a tuid element has been handled. After that, os_id no longer looks up an owner, so
     * an unresolved tuid is not replaced by an OS-ID match.
     */
    private boolean appStatTuidSeen = false;
    /**
     * Divisor applied to reported percent values.
     */
    /** CPU percent divisor */
    private int cpuPercentDivisor;
    /** Data from update xml. */
    /** SID (Security ID) */
    private int sid;
    /** Data from update xml. */
    /** Driver type */
    private String driverType;
    /** OS information parsed out of the update */
    private OsInformation osInformation;
    /** Hardware information parsed out of the update */
    private HardwareInformation hardwareInformation;
    /** Data from update xml. */
    /** IP addresses parsed out of the update */
    private Collection<InetAddress[]> ipAddresses;
    /** Data from update xml. */
    /** Hostname reported by the sensor */
    private String hostname;
    /** Data from update xml. */
    /** Key table version reported back in the updated XML */
    private long keyTableVersion;
    /** Data from update xml. */
    /** Health level */
    private int healthLevel;
    /** Data from update xml. */
    /** String of hardware info */
    private String hardwareInfo;
    /** Data from update xml. */
    /** Virtual machine info */
    private String vmInfo;
    /** XML health report indicating health details */
    private String healthReport;
    /** Summary reports parsed out of the update */
    private Collection<SummaryReport> summaryReports;
    /** Data from update xml. */
    /** BIOS date parsed out of the update */
    private Date biosDate;
    /** Data from update xml. */
    /** Server boot time */
    private Date bootTime;
    /** Data from update xml. */
    /** Current host uptime */
    private Long uptime;
    /** Data from update xml. */
    /** Server boot delay time */
    private Long bootDelayMs;
    /** Data from update xml. */
    /** Desktop applications discovered */
    private Collection<DesktopApplication> desktopApplications;
    private ApplicationService currentService = null;
    /** Application services discovered keyed on name*/
    private Map<String, ApplicationService> applicationServicesMap;
    /** Data from update xml. */
    /** Desktop application instances discovered */
    private Collection<DesktopApplicationInstance> desktopApplicationInstances;
    /** Data from update xml. */
    /** Default routes IP */
    private Set<InetAddress> defaultRoutes;
    /** For patch parsing. */
    private DesktopApplication patchParent = null;
    /** Version separation patterns */
    private Collection<Pattern> versionSeparationPatterns;
    /** App version major. */
    /** Major version group of the last matched version separation pattern */
    private String appVersionMajorString = null;
    /** App version minor. */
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

    /**
     * Versions below 2.1 get the legacy first-record inference when an application closes.
     */
    /**
     * The statistics version from the stats being parsed
     */
    /**
     * Version declared by the incoming stats document. The constants above bound the versions this
     * handler accepts.
     */
    private float statVersion;    /**
     * Set when a tuid value does not resolve to a user.
     */
    /**
     * Whether we received any login statistics that were provided with invalid UIDs indicating potential user mapping problems
     */
 // The stats protocol version

    private boolean containsInvalidUids;

    /**
     * If we are currently parsing custom user data, this will have the current user and fields associated with them
     */
    /** Custom user field mapping */
    private Map<String, String> customUserFields;
    /**
     * The current user data key we are parsing
     */
    private String userDataKey = null;
    /**
     * The current user data value we are parsing
     */
    private String userDataValue = null;
    /**
     * When true, a Disk element is treated as its own single partition and no partition child
     * elements are expected.
     */
    private boolean isDiskStatsPhysical = false;
    /**
     * Raw text of every element in the current session, keyed by mapped name. It must be non-null
     * whenever a session element closes.
     */
    private Map<String, String> detailsMap;
    /** Browser statistics. */
    private BrowserStatistics<User> curBrowserStat;
    /** Browser extension statistics. */
    private BrowserExtension<User> curBrowserExt;
    /** Browser tab statistics. */
    private BrowserTab<User> curBrowserTab;
    /** Browser process statistics. */
    private BrowserProcess<User> curBrowserProcess;
    /** Hardware type */
    private String hardwareType;
    /** Flag indicating to force a minute sampling mode */
    private boolean forceMinuteSamples = false;
    private boolean dynamicHardware;
    private boolean ignoreAutoUpdate;
    private StatisticUnit loginBreakdownTimeUnit;
    /** Server roles */
    private Set<String> serverRoles;

    /**
     * Each array holds one NFS entry: index 0 from local, index 1 from remote.
     */
    /** Network file systems */
    private List<String[]> nfsFilesystems;

    /**
     * Non-null only while a multi-level stats element is open. It then collects one map per child
     * stats element.
     */
    private List<Map<String, String>> displayProtoMultiLevelStatMap;
    /**
     * Fields of the stats element currently being read.
     */
    private Map<String, String> displayProtoStatMap;
    /**
     * Reference to the current TracerouteStatistic being built/parsed
     */
    private TracerouteStatistic currentTracerouteStat;
    /**
     * Current hop time unit for the current traceroute statistic that we are building/parsing
     */
    private StatisticUnit tracerouteTimeUnit;
    /**
     * Used to track the current hop time for the active traceroute statistic being parsed
     */
    private Float currentTracerouteHopTimeMs;
    // used to determine prior versions for legacy handling
    /**
     * Maps a process id to the service names that were not found in applicationServicesMap. These
     * are resolved together when monitorAgentDescriptor closes.
     */
    /** Map of application PIDs and corresponding service names found to be contained by that application */
    private Map<Integer, Collection<String>> appPidServiceResolutionMap;
    /** DAO for access to users */
    private UserDao userDao;
    /**
     * The current traceroute hop name, used temporarily to track hop names
     */
    private String currentHopName;
    /** DNS servers. */
    /** DNS servers */
    private Collection<String> dnsServers;
    /** NTP servers. */
    /** NTP servers */
    private Collection<String> ntpServers;
    /** SSIDs. */
    /** SSIDs from wireless connections, if any */
    private Collection<String> ssids;
    /** Portal. */
    /**
     * The unique portal for the stats being parsed
     */
    /** Portal being processed by this request */
    private Portal portal;
    /**
     * Flags whether we are working on a stats user element or a subfolder
     */
    private boolean inUserSubfolderStats;
    /**
     * Passed unchanged to every handler in the state map. endElement never reads it itself.
     */
    /**
     * Configuration used when extending trend values
     */
    /** Used to configure parsing */
    private ParseConfiguration parseConfiguration;
    /**
     * Optional. When null, the path pattern is compiled anew for every application.
     */
    /** Pattern cache */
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
        // These handlers serve each of their nested states with one object, as above.
        PARSE_STATE_HANDLER_MAP.put(XmlParseState.IN_STATS_DEX_STATS, new DexXmlParseStateHandler());
        PARSE_STATE_HANDLER_MAP.put(XmlParseState.IN_STATS_DEX_USER_STATS, PARSE_STATE_HANDLER_MAP.get(XmlParseState.IN_STATS_DEX_STATS));
        PARSE_STATE_HANDLER_MAP.put(XmlParseState.IN_STATS_DEX_USER_TOAST_STATS, PARSE_STATE_HANDLER_MAP.get(XmlParseState.IN_STATS_DEX_STATS));
        PARSE_STATE_HANDLER_MAP.put(XmlParseState.IN_STATS_LOCAL_ACCOUNTS, new LocalAccountsXmlParseStateHandler());
        PARSE_STATE_HANDLER_MAP.put(XmlParseState.IN_STATS_LOCAL_ACCOUNT, PARSE_STATE_HANDLER_MAP.get(XmlParseState.IN_STATS_LOCAL_ACCOUNTS));
        PARSE_STATE_HANDLER_MAP.put(XmlParseState.IN_STATS_PROFILE_CONTAINER_STATS, new ProfileContainerStatsXmlParseStateHandler());
        PARSE_STATE_HANDLER_MAP.put(XmlParseState.IN_STATS_PROFILE_CONTAINER_USER_STATS, PARSE_STATE_HANDLER_MAP.get(XmlParseState.IN_STATS_PROFILE_CONTAINER_STATS));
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

    /**
     * Routes each closing tag to the handler for the current parse state; a registered
     * {@link XmlParseStateHandler} takes precedence over the built-in handlers.
     */
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // The pop happens before dispatch, so the stack shrinks even when the handler throws or no
        // case matches. trimToNull turns empty and whitespace-only content into null, so handlers
        // must accept null values.
        final String trimmedValue = StringUtils.trimToNull(elementValues.pop().toString());
        try {
            // This is looked up on every closing tag. Adding a map entry for a state that also has
            // a case below makes that case dead code.
            final XmlParseStateHandler stateHandler = PARSE_STATE_HANDLER_MAP.get(parseState);
            if (stateHandler != null) {
                // The map handler returns the next state and so controls nesting itself. Returning
                // the state it was given keeps the parser in place.
                parseState = stateHandler.endElement(this, parseConfiguration, parseState, currentReport, uri, localName, qName, trimmedValue);
            } else {
                // Each case handles only the tags that belong to its state. The handlers it calls
                // set parseState to move into or out of nested elements.
                switch (parseState) {
                    case IN_UPDATE_XML:
                        endElementBase(uri, localName, qName, trimmedValue);
                        break;
                    case IN_NFS:
                        endElementNfs(uri, localName, qName, trimmedValue);
                        break;
                    case IN_SERVER_ROLES:
                        endElementServerRoles(uri, localName, qName, trimmedValue);
                        break;
                    case IN_HEALTH_XML:
                        endElementHealth(uri, localName, qName, trimmedValue);
                        break;
                    case IN_STATS_ROOT_XML:
                        endElementStatsRoot(uri, localName, qName, trimmedValue);
                        break;
                    case IN_STATS_REPORT_XML:
                        endElementStatsReport(uri, localName, qName, trimmedValue);
                        break;
                    case IN_STATS_GPU_STATS:
                        endElementStatsGpu(uri, localName, qName, trimmedValue);
                        break;
                    case IN_STATS_GPUS_STATS:
                        endElementStatsGpus(uri, localName, qName, trimmedValue);
                        break;
                    // The CPU state runs two handlers in order, first the CPU-specific one and
                    // then the shared CPU/memory/swap one. Memory passes true to the shared
                    // handler, while CPU and swap pass false.
                    case IN_STATS_CPU_STATS:
                        endElementStatsCpu(uri, localName, qName, trimmedValue);
                        endElementStatsCpuMemSwap(uri, localName, qName, trimmedValue, false);
                        break;
                    case IN_STATS_MEM_STATS:
                        endElementStatsCpuMemSwap(uri, localName, qName, trimmedValue, true);
                        break;
                    case IN_STATS_SWAP_STATS:
                        endElementStatsSwap(uri, localName, qName, trimmedValue);
                        endElementStatsCpuMemSwap(uri, localName, qName, trimmedValue, false);
                        break;
                    case IN_STATS_USER_LOGIN_STATS:
                        endElementStatsLoginStats(uri, localName, qName, trimmedValue);
                        break;
                    case IN_STATS_USER_SESSION_STATS:
                        endElementStatsSessionStats(uri, localName, qName, trimmedValue);
                        break;
                    case IN_STATS_USER_SESSION_SESSION_STATS:
                        endElementStatsSessionSessionStats(uri, localName, qName, trimmedValue);
                        break;
                    case IN_STATS_USER_LOGIN_BREAKDOWN_STATS:
                        endElementStatsLoginBreakdownStats(uri, localName, qName, trimmedValue);
                        break;
                    case IN_STATS_USER_LOGIN_BREAKDOWN_STATS_LOGON:
                        endElementStatsLoginBreakdownStatsLogon(uri, localName, qName, trimmedValue);
                        break;
                    case IN_STATS_USER_LOGIN_BREAKDOWN_STATS_LOGON_EVENT:
                        endElementStatsLoginBreakdownStatsLogonEvent(uri, localName, qName, trimmedValue);
                        break;
                    case IN_STATS_USER_STATS:
                        endElementStatsUserStats(uri, localName, qName, trimmedValue);
                        break;
                    case IN_STATS_DISK_STATS:
                        endElementStatsDiskStats(uri, localName, qName, trimmedValue);
                        break;
                    case IN_STATS_DISK_DISK_STATS:
                        endElementStatsDiskDiskStats(uri, localName, qName, trimmedValue);
                        break;
                    case IN_STATS_DISK_PARTITION_STATS:
                        endElementStatsDiskPartitionStats(uri, localName, qName, trimmedValue);
                        break;
                    case IN_STATS_DISK_PARTITION_ACCESS_STATS:
                        endElementStatsDiskPartitionAccessStats(uri, localName, qName, trimmedValue);
                        break;
                    case IN_STATS_DISK_PARTITION_STORAGE_STATS:
                        endElementStatsDiskPartitionStorageStats(uri, localName, qName, trimmedValue);
                        break;
                    case IN_STATS_PROCESS_STATS:
                        endElementStatsProcessStats(uri, localName, qName, trimmedValue);
                        break;
                    case IN_STATS_PROCESS_APP_STATS:
                        endElementStatsProcessAppStats(uri, localName, qName, trimmedValue);
                        break;
                    case IN_STATS_PROCESS_APP_NETWORK_DETAIL:
                        endElementStatsProcessAppNetworkDetails(uri, localName, qName, trimmedValue);
                        break;
                    case IN_STATS_PROCESS_APP_MEMORY_STATS:
                        endElementStatsProcessAppMemoryStats(uri, localName, qName, trimmedValue);
                        break;
                    // All process GPU sub-states share one handler, so that handler has to work
                    // out the exact state from parseState and the tag.
                    case IN_STATS_PROCESS_APP_GPU_STATS:
                    case IN_STATS_PROCESS_APP_GPU_LOAD_STATS:
                    case IN_STATS_PROCESS_APP_GPU_DMEM_STATS:
                    case IN_STATS_PROCESS_APP_GPU_SMEM_STATS:
                    case IN_STATS_PROCESS_APP_GPU_ENCODE_STATS:
                    case IN_STATS_PROCESS_APP_GPU_DECODE_STATS:
                    case IN_STATS_PROCESS_APP_GPU_MEM_STATS:
                        endElementStatsProcessAppGpuStats(uri, localName, qName, trimmedValue);
                        break;
                    case IN_STATS_PROCESS_APP_CPU_STATS:
                        endElementStatsProcessAppCpuStats(uri, localName, qName, trimmedValue);
                        break;
                    case IN_STATS_PROCESS_APP_CPU_USER_STATS:
                        endElementStatsProcessAppCpuUserStats(uri, localName, qName, trimmedValue);
                        break;
                    case IN_STATS_PROCESS_APP_CPU_SYSTEM_STATS:
                        endElementStatsProcessAppCpuSystemStats(uri, localName, qName, trimmedValue);
                        break;
                    case IN_STATS_PROCESS_APP_IO_STATS:
                        endElementStatsProcessAppIoStats(uri, localName, qName, trimmedValue);
                        break;
                    case IN_STATS_PROCESS_APP_HANDLE_STATS:
                        endElementStatsProcessAppHandleStats(uri, localName, qName, trimmedValue);
                        break;
                    case IN_STATS_PROCESS_APP_THREAD_STATS:
                        endElementStatsProcessAppThreadStats(uri, localName, qName, trimmedValue);
                        break;
                    case IN_STATS_PROCESS_APP_GRAPHICS_STATS:
                        endElementStatsProcessAppGraphicsStats(uri, localName, qName, trimmedValue);
                        break;
                    case IN_STATS_PROCESS_APP_SERVICES_STATS:
                        endElementStatsProcessAppServicesStats(uri, localName, qName, trimmedValue);
                        break;
                    case IN_STATS_PROCESS_APP_PAGE_FAULT_STATS:
                        endElementStatsProcessAppPageFaultStats(uri, localName, qName, trimmedValue);
                        break;
                    case IN_OS_INFO:
                        endElementOsInformation(uri, localName, qName, trimmedValue);
                        break;
                    case IN_HARDWARE_XML:
                        endElementHardwareInformation(uri, localName, qName, trimmedValue);
                        break;
                    case IN_MACHINE_XML:
                        endElementMachineInformation(uri, localName, qName, trimmedValue);
                        break;
                    case IN_CPU_LIST_XML:
                        endElementHardwareCpus(uri, localName, qName, trimmedValue);
                        break;
                    case IN_GPU_LIST_XML:
                        endElementHardwareGpus(uri, localName, qName, trimmedValue);
                        break;
                    case IN_CPU_INFO_XML:
                        endElementHardwareCpu(uri, localName, qName, trimmedValue);
                        break;
                    case IN_GPU_INFO_XML:
                        endElementHardwareGpu(uri, localName, qName, trimmedValue);
                        break;
                    case IN_DISPLAY_LIST_XML:
                        endElementHardwareDisplays(uri, localName, qName, trimmedValue);
                        break;
                    case IN_DISPLAY_INFO_XML:
                        endElementHardwareDisplay(uri, localName, qName, trimmedValue);
                        break;
                    case IN_DEVICES_LIST_XML:
                        endElementHardwareDevices(uri, localName, qName, trimmedValue);
                        break;
                    case IN_HARDWARE_TPM:
                        endElementHardwareTpm(uri, localName, qName, trimmedValue);
                        break;
                    case IN_HARDWARE_BIOS:
                        endElementHardwareBios(uri, localName, qName, trimmedValue);
                        break;
                    case IN_HARDWARE_DISKS:
                        endElementHardwareDisks(uri, localName, qName, trimmedValue);
                        break;
                    case IN_HARDWARE_DISK:
                        endElementHardwareDisk(uri, localName, qName, trimmedValue);
                        break;
                    case IN_DEVICE_INFO_XML:
                        endElementHardwareDevice(uri, localName, qName, trimmedValue);
                        break;
                    case IN_APP_INVENTORY_LIST:
                        endElementAppInventory(uri, localName, qName, trimmedValue);
                        break;
                    case IN_SERVICE_INVENTORY_LIST:
                        endElementServiceInventory(uri, localName, qName, trimmedValue);
                        break;
                    case IN_SERVICE_INVENTORY_SERVICE:
                        endElementServiceInventoryService(uri, localName, qName, trimmedValue);
                        break;
                    case IN_APP_INVENTORY_APP:
                        endElementAppInventoryApp(uri, localName, qName, trimmedValue);
                        break;
                    case IN_APP_INVENTORY_APP_PATCH:
                        endElementAppInventoryAppPatch(uri, localName, qName, trimmedValue);
                        break;
                    case IN_APP_INVENTORY_APP_PATCHES:
                        endElementAppInventoryAppPatches(uri, localName, qName, trimmedValue);
                        break;
                    case IN_STATS_NIC_LIST_STATS:
                        endElementStatsNetworkStats(uri, localName, qName, trimmedValue);
                        break;
                    case IN_STATS_NIC_STATS:
                        endElementStatsNicStats(uri, localName, qName, trimmedValue);
                        break;
                    case IN_STATS_PING_LIST_STATS:
                        endElementStatsPingStats(uri, localName, qName, trimmedValue);
                        break;
                    case IN_STATS_PING_IP_STATS:
                        endElementStatsPingIpStats(uri, localName, qName, trimmedValue);
                        break;
                    case IN_STATS_USER_DOC_STATS:
                        endElementStatsUserDocStats(uri, localName, qName, trimmedValue);
                        break;
                    case IN_STATS_USER_DOC_FOLDER_STATS:
                        endElementStatsUserDocFolderStats(uri, localName, qName, trimmedValue);
                        break;
                    case IN_STATS_USER_DOC_FOLDER_EXT_STATS:
                        endElementStatsUserDocFolderExtensionStats(uri, localName, qName, trimmedValue);
                        break;
                    case IN_PRINTER_LIST_XML:
                        endElementHardwarePrinters(uri, localName, qName, trimmedValue);
                        break;
                    case IN_PRINTER_INFO_XML:
                        endElementHardwarePrinter(uri, localName, qName, trimmedValue);
                        break;
                    case IN_DISPLAY_PROTOCOL_STATS:
                        endElementDisplayProtocol(uri, localName, qName, trimmedValue);
                        break;
                    case IN_DISPLAY_PROTOCOL_SESSION_STATS:
                        // endElement may only throw SAXException, so an IOException from the
                        // session handler is wrapped to carry it out unchanged as the cause.
                        try {
                            endElementDisplayProtocolSession(uri, localName, qName, trimmedValue);
                        } catch (IOException e) {
                            throw new SAXException(e);
                        }
                        break;
                    // The same child routine serves display-protocol sessions and user-login
                    // sessions. The two states passed in tell it which multi-child state and which
                    // parent state belong to this tree, so swapping them would send parsing into
                    // the other tree.
                    case IN_DISPLAY_PROTOCOL_CHILD:
                        endElementDisplayProtocolSessionChild(uri, localName, qName, trimmedValue,
                                XmlParseState.IN_DISPLAY_PROTOCOL_MULTI_CHILD,
                                XmlParseState.IN_DISPLAY_PROTOCOL_SESSION_STATS);
                        break;
                    case IN_USER_LOGIN_SESSION_CHILD:
                        endElementDisplayProtocolSessionChild(uri, localName, qName, trimmedValue,
                                XmlParseState.IN_USER_LOGIN_SESSION_MULTI_CHILD,
                                XmlParseState.IN_STATS_USER_SESSION_SESSION_STATS);
                        break;
                    // This is the multi-child counterpart. The one state passed in tells it which
                    // session state belongs to this tree.
                    case IN_DISPLAY_PROTOCOL_MULTI_CHILD:
                        endElementDisplayProtocolSessionMultiChild(uri, localName, qName, trimmedValue,
                                XmlParseState.IN_DISPLAY_PROTOCOL_SESSION_STATS);
                        break;
                    case IN_USER_LOGIN_SESSION_MULTI_CHILD:
                        endElementDisplayProtocolSessionMultiChild(uri, localName, qName, trimmedValue,
                                XmlParseState.IN_STATS_USER_SESSION_SESSION_STATS);
                        break;
                    case IN_USER_DATA:
                        endElementUserData(uri, localName, qName, trimmedValue);
                        break;
                    case IN_USER_CLIENT_DATA:
                        endElementUserClientData(uri, localName, qName, trimmedValue);
                        break;
                    case IN_STATS_POWER_STATS:
                        endElementPower(uri, localName, qName, trimmedValue);
                        break;
                    case IN_STATS_PROC_MON_LOG_STATS:
                        endElementProcMonLogs(uri, localName, qName, trimmedValue);
                        break;
                    case IN_STATS_PROC_MON_LOG_STAT:
                        endElementProcMonLog(uri, localName, qName, trimmedValue);
                        break;
                    case IN_STATS_PROC_MON_LOG_SUMMARY_STATS:
                        endElementProcMonLogSummarys(uri, localName, qName, trimmedValue);
                        break;
                    case IN_STATS_PROC_MON_LOG_SUMMARY_STAT:
                        endElementProcMonLogSummary(uri, localName, qName, trimmedValue);
                        break;
                    case IN_STATS_BROWSER_STATS:
                        endElementBrowser(uri, localName, qName, trimmedValue);
                        break;
                    case IN_STATS_BROWSER_EXTENSION_STATS_LIST:
                        endElementBrowserExtensionList(uri, localName, qName, trimmedValue);
                        break;
                    case IN_STATS_BROWSER_TAB_STATS_LIST:
                        endElementBrowserTabList(uri, localName, qName, trimmedValue);
                        break;
                    case IN_STATS_BROWSER_PROCESS_STATS_LIST:
                        endElementBrowserProcessList(uri, localName, qName, trimmedValue);
                        break;
                    case IN_STATS_BROWSER_EXTENSION_STATS:
                        endElementBrowserExtension(uri, localName, qName, trimmedValue);
                        break;
                    case IN_STATS_BROWSER_TAB_STATS:
                        endElementBrowserTab(uri, localName, qName, trimmedValue);
                        break;
                    case IN_STATS_BROWSER_PROCESS_STATS:
                        endElementBrowserProcess(uri, localName, qName, trimmedValue);
                        break;
                    case IN_STATS_TRACEROUTE_IP_STATS:
                        endElementStatsTracerouteIpStats(uri, localName, qName, trimmedValue);
                        break;
                    case IN_STATS_TRACEROUTE_IP_STATS_HOP:
                        endElementStatsTracerouteIpStatsHop(uri, localName, qName, trimmedValue);
                        break;
                    case IN_STATS_TRACEROUTE_STATS:
                        endElementStatsTracerouteStats(uri, localName, qName, trimmedValue);
                        break;
                    case IN_STATS_OS_EVENT_LOGS_STATS:
                        endElementStatsOsEventLogStats(uri, localName, qName, trimmedValue);
                        break;
                    case IN_STATS_OS_EVENT_LOGS_STAT:
                        endElementStatsOsEventLogStat(uri, localName, qName, trimmedValue);
                        break;
                    // A state with no case ignores its closing tags. The value was already popped,
                    // so the stack stays balanced.
                    default:
                        break;
                }
            }
        } catch (ExecutionException | InvocationTargetException | IllegalAccessException | NoSuchMethodException | InstantiationException e) {
            throw new SAXException(e);
        }
    }

    /**
     * Only the closing apInventory tag leaves the list and returns to the report state. Any other
     * tag closing in this state is ignored.
     */
    private void endElementAppInventory(String uri, String localName, String qName, String elementValue) throws SAXException {
        // Tags are matched by localName, which SAX fills only when the parser is namespace-aware.
        // Otherwise it may be empty and nothing here matches.
        if (localName.equals("apInventory")) {
            parseState = XmlParseState.IN_STATS_REPORT_XML;
        }
    }

    /**
     * Each child tag updates the most recent entry in desktopApplications or
     * desktopApplicationInstances. Both collections must therefore be Lists, or the casts throw
     * ClassCastException. The matching application or instance must also have been appended before
     * its child tags close, because on an empty list size() - 1 is -1 and get throws
     * IndexOutOfBoundsException. The services, dependServices, appSrc and drivers tags are parsed
     * only when defined, through new Short. A non-numeric value or one outside -32768..32767
     * throws NumberFormatException, for example "40000". systemProduct is true only for exactly
     * "1", so "true" or "yes" give false.
     */
    private void endElementAppInventoryApp(String uri, String localName, String qName, String elementValue) throws SAXException {
        if (localName.equals("application")) {
            if (LOG.isTraceEnabled()) {
                // The guard skips fetching the entry and building the string unless trace logging
                // is on.
                LOG.trace("Parsed desktop app: " + ((List<DesktopApplication>) desktopApplications).get(desktopApplications.size() - 1));
            }
            // A closing application tag returns to the list state so that the next application
            // entry is handled there.
            parseState = XmlParseState.IN_APP_INVENTORY_LIST;
        } else if (localName.equals("apName")) {
            ((List<DesktopApplication>) desktopApplications).get(desktopApplications.size() - 1).
                    setProcessNames(new HashSet<String>(Arrays.asList(elementValue)));
        } else if (localName.equals("publisher")) {
            ((List<DesktopApplication>) desktopApplications).get(desktopApplications.size() - 1).setPublisher(elementValue);
        } else if (localName.equals("package")) {
            // Other application types keep the package value as the name, including null for an
            // empty element.
            String packageName = elementValue;
            // The type is read when the package tag closes, so it must already be set on this
            // entry. Otherwise ThinApp formatting is skipped.
            if (((List<DesktopApplication>) desktopApplications).get(desktopApplications.size() - 1).getType() == DesktopApplicationType.VMWARE_THINAPP &&
                    getVmwareThinAppNameFormat() != null) {
                // MessageFormat puts the package value at {0}. For example, the format "{0}
                // [ThinApp]" with "Editor" gives "Editor [ThinApp]". Single quotes in the format
                // are quote characters to MessageFormat, and a null value appears as the text
                // "null".
                packageName = MessageFormat.format(getVmwareThinAppNameFormat(), packageName);
            }
            ((List<DesktopApplication>) desktopApplications).get(desktopApplications.size() - 1).
                    setName(packageName);
        } else if (localName.equals("description")) {
            ((List<DesktopApplication>) desktopApplications).get(desktopApplications.size() - 1).setDescription(elementValue);
        } else if (localName.equals("version")) {
            ((List<DesktopApplication>) desktopApplications).get(desktopApplications.size() - 1).setAppVersion(getAppVersion(elementValue));
            // Only the version branch checks for an empty instance list. The field is read after
            // getAppVersion(elementValue) has been called for this tag.
            if (desktopApplicationInstances.size() > 0) {
                ((List<DesktopApplicationInstance>) desktopApplicationInstances).get(desktopApplicationInstances.size() - 1).setMinorVersionDetails(appVersionMinorString);
            }
        } else if (localName.equals("size")) {
            ((List<DesktopApplicationInstance>) desktopApplicationInstances).get(desktopApplicationInstances.size() - 1).
                    setSize(stringToInteger(elementValue, localName, false));
        } else if (localName.equals("installTime")) {
            ((List<DesktopApplicationInstance>) desktopApplicationInstances).get(desktopApplicationInstances.size() - 1).
                    setInstallDate(DateUtil.parseXsdDateTimeType(elementValue));
        } else if (localName.equals("systemProduct")) {
            ((List<DesktopApplication>) desktopApplications).get(desktopApplications.size() - 1).setSystemApplication("1".equals(elementValue));
        } else if (localName.equals("services") && StringUtil.defined(elementValue)) {
            ((List<DesktopApplicationInstance>) desktopApplicationInstances).get(desktopApplicationInstances.size() - 1).setNumberServicesProvided(new Short(elementValue));
        } else if (localName.equals("dependServices") && StringUtil.defined(elementValue)) {
            ((List<DesktopApplicationInstance>) desktopApplicationInstances).get(desktopApplicationInstances.size() - 1).setNumberServicesRequired(new Short(elementValue));
        } else if (localName.equals("appSrc") && StringUtil.defined(elementValue)) {
            ((List<DesktopApplicationInstance>) desktopApplicationInstances).get(desktopApplicationInstances.size() - 1).setSource(new Short(elementValue));
        } else if (localName.equals("drivers") && StringUtil.defined(elementValue)) {
            ((List<DesktopApplicationInstance>) desktopApplicationInstances).get(desktopApplicationInstances.size() - 1).setNumberDriversProvided(new Short(elementValue));
        } else if (localName.equals("arch") && StringUtil.defined(elementValue)) {
            ((List<DesktopApplicationInstance>) desktopApplicationInstances).get(desktopApplicationInstances.size() - 1).setArchitecture(elementValue);
        }
    }

    
    /**
     * Patch fields go to the last entry of desktopApplications and desktopApplicationInstances.
     * Both must be Lists with at least one entry, or the cast or get(size - 1) throws.
     */
    private void endElementAppInventoryAppPatch(String uri, String localName, String qName, String elementValue) throws SAXException{
        if(localName.equals("patchName")){
            ((List<DesktopApplication>) desktopApplications).get(desktopApplications.size() - 1).setName(elementValue);
        } else if(localName.equals("installTime")){
            ((List<DesktopApplicationInstance>) desktopApplicationInstances).get(desktopApplicationInstances.size() - 1).setInstallDate(DateUtil.parseXsdDateTimeType(elementValue));
        } else if(localName.equals("patch")){
            // When closing a patch whose application has no version yet, the stored major and
            // minor version strings are used instead.
            if(!StringUtil.defined(((List<DesktopApplication>) desktopApplications).get(desktopApplications.size() - 1).getAppVersion())){
                ((List<DesktopApplication>) desktopApplications).get(desktopApplications.size() - 1).setAppVersion(appVersionMajorString);
                ((List<DesktopApplicationInstance>) desktopApplicationInstances).get(desktopApplicationInstances.size() - 1).setMinorVersionDetails(appVersionMinorString);
            }
            // Going back to the patches state lets another patch or the closing "patches" tag be
            // handled next.
            parseState = XmlParseState.IN_APP_INVENTORY_APP_PATCHES;
        }
    }
    
    /**
     * Only the closing "patches" tag matters here. It drops patchParent and returns to the
     * enclosing application.
     */
    private void endElementAppInventoryAppPatches(String uri, String localName, String qName, String elementValue) throws SAXException{
        if(localName.equals("patches")){
            // End of this nested section
            patchParent = null;
            parseState = XmlParseState.IN_APP_INVENTORY_APP;
        }
    }
    
    private void endElementBase(String uri, String localName, String qName, String elementValue) throws SAXException, ExecutionException{
        if(localName.equals("sid")){
            sid = stringToInteger(elementValue, localName, true);
        } else if(localName.equals("driver")){
            driverType = elementValue;
        } else if(localName.equals("ips") && StringUtils.isNotEmpty(elementValue)){
            if(LOG.isDebugEnabled()){
                LOG.debug("Parsing IPs: " + elementValue);
            }
            String[] ips = elementValue.split(":");
                        
            if(ips.length > 0){
                // A new "ips" element replaces the whole list, so any IPv6 entries added by an
                // earlier "ipv6" element are lost; "ipv6" has to come after "ips".
                ipAddresses = new ArrayList<InetAddress[]>(ips.length);
                for(String ipString : ips){
                    try {
                        // Each entry is a two-slot array whose second slot stays null. An entry
                        // that does not parse is logged and skipped, so the list can end up
                        // shorter than ips.length, or empty.
                        ipAddresses.add(new InetAddress[]{ InetAddress.getByName(ipString), null }); // TODO subnet masks!?
                    } catch (UnknownHostException e){
                        // Don't add this IP to the array and log...
                        LOG.error("Invalid IP address: " + ipString, e);
                    }
                }
            }
        } else if(localName.equals("ipv6") && StringUtils.isNotEmpty(elementValue)){
            if(LOG.isDebugEnabled()){
                LOG.debug("Parsing IPV6s: " + elementValue);
            }
            
            // IPv6 addresses are appended, and the list is created if no "ips" element has been
            // seen.
            if(ipAddresses == null){
                ipAddresses = new ArrayList<InetAddress[]>(); // TODO subnet masks!?
            }
            
            try {
                ipAddresses.add(new InetAddress[]{InetAddress.getByName(elementValue), null});
            } catch (UnknownHostException e){
                LOG.error("Invalid IPV6 address: " + elementValue, e);
            }
        } else if(localName.equals("hostname")){
            // Requires portal to be set before parsing starts; a null portal throws here.
            hostname = privatizeStringIfNecessary(elementValue, portal.isMachinePrivacyEnabled());
        } else if(localName.equals("keytableVersion")){
            // Parse out the key table version
            keyTableVersion = Long.parseLong(elementValue);
        } else if(localName.equals("lastKnownHealth")){
            healthLevel = stringToInteger(elementValue, localName, true);
        } else if(localName.equals("HWInfo")){
            hardwareInfo = elementValue;            
        } else if(localName.equals("VMInfo")){
            vmInfo = elementValue;
        } else if(localName.equals("bios_date")) {
            // An empty value leaves biosDate unchanged rather than clearing it.
            if (StringUtil.defined(elementValue)) {
                biosDate = DateUtil.parseXsdDateTimeType(elementValue);
            }
        } else if(localName.equals("btime")) {
            if (StringUtil.defined(elementValue)) {
                bootTime = DateUtil.parseXsdDateTimeType(elementValue);
            }
        } else if(localName.equals("uptime")) {
            // 180
            if (StringUtil.defined(elementValue)) {
                // An unparseable uptime is logged and leaves the previous value, null if none was
                // seen.
                try {
                    this.uptime = new Long(elementValue);
                } catch (NumberFormatException e) {
                    LOG.warn("Invalid uptime: " + elementValue);
                }
            }
        } else if(localName.equals("bootDelay")) {
            // 180
            if (StringUtil.defined(elementValue)) {
                // Unlike uptime, a non-numeric value here throws NumberFormatException out of the
                // handler.
                this.bootDelayMs = new Long(elementValue);
            }
        } else if(localName.matches("default(6?)_route") && StringUtils.isNotEmpty(elementValue)) {
            // Both "default_route" and "default6_route" feed this one set, so a router repeated
            // across elements is kept once.
            if (defaultRoutes == null) {
                defaultRoutes = new HashSet<InetAddress>();
            }
            // Collections2.transform gives a lazy view, so every lookup runs during addAll. An
            // entry that fails to resolve is logged and mapped to null, and that null goes into
            // the set too.
            defaultRoutes.addAll(
                    Collections2.transform(Arrays.asList(elementValue.split("\\,")),
                            new Function<String, InetAddress>() {
                                @Override
                                public InetAddress apply(String arg0) {
                                    InetAddress ia = null;
                                    try {
                                        ia = InetAddress.getByName(arg0);
                                    } catch (UnknownHostException e) {
                                        LOG.warn("Ignoring invalid default router: " + arg0);
                                    }
                                    return ia;
                                }
                    }));
        } else if(localName.equals("ntp")) {
            // Every "ntp" element appends, including empty values and repeats; "dns" and "ssid"
            // below follow the same rule.
            if (ntpServers == null) {
                ntpServers = new ArrayList<String>();
            }
            ntpServers.add(elementValue);
        } else if(localName.equals("dns")) {
            if (dnsServers == null) {
                dnsServers = new ArrayList<String>();
            }
            dnsServers.add(elementValue);
        } else if(localName.equals("ssid")) {
            if (ssids == null) {
                ssids = new ArrayList<String>();
            }
            ssids.add(elementValue);
        } else if(localName.equals("update")) {
            // do nothing
        }
    }
    
    private void endElementBrowser(String uri, String localName, String qName, String elementValue) throws SAXException {
        // finished with a browser statistic
        if (localName.equals("chromeStats") ||
            localName.equals("ieStats") ||
            localName.equals("browserStats")) {
            // copy the browser statistic over to the report
            if (this.currentReport.getBrowserStatistics() == null && this.curBrowserStat != null) {
                // The list is created lazily, the first time a browser statistic is finished.
                this.currentReport.setBrowserStatistics(new ArrayList<BrowserStatistics<User>>());
            }
            this.currentReport.getBrowserStatistics().add(this.curBrowserStat);
            // Returns to the report level so the next browser section or other report elements can
            // be parsed.
            this.parseState = XmlParseState.IN_STATS_REPORT_XML;
        }
    }
    
    /**
     * A null statistic is ignored. An empty tuid is skipped, and a non-numeric one throws
     * NumberFormatException. The user id is copied only when the lookup found a user.
     */
    private void endElementBrowserCommon(AbstractUserStatistic<User> userStat, String uri, String localName, String qName, String elementValue) throws SAXException, ExecutionException{
        if (userStat != null) {
            if(localName.equals("user")){
                // Parse out the user name
                userStat.setUserName(elementValue);
            } else if(localName.equals("tuid") && StringUtils.isNotEmpty(elementValue)){
                // This is the user id and we need to look it up and save a reference object
                userStat.setUser(getUser(Integer.valueOf(Integer.parseInt(elementValue))));
                if (userStat.getUser() != null) {
                    userStat.setUserId(userStat.getUser().getId());
                }
            }
        }
    }

    /**
     * Field elements other than "extension" assume curBrowserExt is non-null, so a start handler
     * must have created it first.
     */
    private void endElementBrowserExtension(String uri, String localName, String qName, String elementValue) throws SAXException, ExecutionException {
        if(localName.equals("extension")){
            // close out the extension
            if (this.curBrowserStat != null && this.curBrowserExt != null) {
                if (this.curBrowserStat.getExtensions() == null) {
                    this.curBrowserStat.setExtensions(new ArrayList<BrowserExtension<User>>());
                }
                this.curBrowserStat.getExtensions().add(this.curBrowserExt);
                this.curBrowserExt = null;
            }
            this.parseState = XmlParseState.IN_STATS_BROWSER_EXTENSION_STATS_LIST;
        } else if (localName.equals("name")) {
            this.curBrowserExt.setName(elementValue);
        } else if (localName.equals("type")) {
            this.curBrowserExt.setType(elementValue);
        } else if (localName.equals("enabled")) {
            this.curBrowserExt.setEnabled(Boolean.parseBoolean(elementValue));
        } else if (localName.equals("permission")) {
            this.curBrowserExt.setPermissions(Arrays.asList(elementValue.split("\\,")));
        } else if (localName.equals("version")) {
            this.curBrowserExt.setVersion(elementValue);
        } else if (localName.equals("userid")) {
            // "userid" sets the extension's own id. The user reference comes from "tuid" in the
            // common handler.
            this.curBrowserExt.setId(Integer.parseInt(elementValue));
        }
        // This also runs for the closing "extension" tag, but by then curBrowserExt is null and
        // the common handler does nothing.
        endElementBrowserCommon(this.curBrowserExt, uri, localName, qName, elementValue);
    }

    private void endElementBrowserExtensionList(String uri, String localName, String qName, String elementValue) throws SAXException {
        // Closing the extension list returns to the enclosing browser statistic; the process and
        // tab lists below do the same.
        if(localName.equals("extensionstats")){
            this.parseState = XmlParseState.IN_STATS_BROWSER_STATS;
        }
    }

    private void endElementBrowserProcess(String uri, String localName, String qName, String elementValue) throws SAXException, ExecutionException {
        // Same close-out rule as tabs: attach when both objects exist, then clear the current
        // process.
        if(localName.equals("process")){
            // close out the process
            if (this.curBrowserStat != null && this.curBrowserProcess != null) {
                if (this.curBrowserStat.getProcesses() == null) {
                    this.curBrowserStat.setProcesses(new ArrayList<BrowserProcess<User>>());
                }
                this.curBrowserStat.getProcesses().add(this.curBrowserProcess);
                this.curBrowserProcess = null;
            }
            this.parseState = XmlParseState.IN_STATS_BROWSER_PROCESS_STATS_LIST;
        } else if (localName.equals("title") && StringUtils.isNotEmpty(elementValue)) {
            this.curBrowserProcess.setTitle(elementValue);
        } else if (localName.equals("pid") && StringUtils.isNotEmpty(elementValue)) {
            this.curBrowserProcess.setProcessId(Integer.parseInt(elementValue));
        } else if (localName.equals("fps") && StringUtils.isNotEmpty(elementValue)) {
            this.curBrowserProcess.setFramesPerSecond(Float.parseFloat(elementValue));
        } else if (localName.equals("id") && StringUtils.isNotEmpty(elementValue)) {
            this.curBrowserProcess.setId(Integer.parseInt(elementValue));
        } else if (localName.equals("tabid") && StringUtils.isNotEmpty(elementValue)) {
            this.curBrowserProcess.setTabId(Integer.parseInt(elementValue));
        } else if (localName.startsWith("network") && StringUtils.isNotEmpty(elementValue)) {
            if (this.curBrowserProcess.getNetworkStatistics() == null) {
                this.curBrowserProcess.setNetworkStatistics(new NetworkThroughputStatistics());
            }
            endElementBrowserProcessStat(localName, "network", elementValue, this.curBrowserProcess.getNetworkStatistics());
        } else if (localName.startsWith("cpu") && StringUtils.isNotEmpty(elementValue)) {
            if (this.curBrowserProcess.getCpuStatistics() == null) {
                this.curBrowserProcess.setCpuStatistics(new CpuStatistics());
            }
            endElementBrowserProcessStat(localName, "cpu", elementValue, this.curBrowserProcess.getCpuStatistics());
        } else if (localName.startsWith("memory") && StringUtils.isNotEmpty(elementValue)) {
            if (this.curBrowserProcess.getMemoryStatistics() == null) {
                this.curBrowserProcess.setMemoryStatistics(new MemoryStatistics());
            }
            endElementBrowserProcessStat(localName, "memory", elementValue, this.curBrowserProcess.getMemoryStatistics());
        }
        endElementBrowserCommon(this.curBrowserProcess, uri, localName, qName, elementValue);
    }

    private void endElementBrowserProcessList(String uri, String localName, String qName, String elementValue) throws SAXException {
        if(localName.equals("processstats")){
            // our end of processes
            this.parseState = XmlParseState.IN_STATS_BROWSER_STATS;
        }
    }
    
    /**
     * Maps the suffix after the prefix: none gives average, Peak, Min, Trend for the normalized
     * list, Trend_raw for the raw list. With prefix "memory", "memoryTrend_raw" fills the raw
     * trend. Other suffixes are ignored.
     */
    private void endElementBrowserProcessStat(String localName, String elementPrefix, String elementValue, AbstractTotalAveragePeakStatistics stat) {
        if (localName.equals(elementPrefix)) {
            stat.setAverageUsed(Double.parseDouble(elementValue));
        } else if (localName.equals(elementPrefix + "Peak")) {
            stat.setPeakUsed(Double.parseDouble(elementValue));
        } else if (localName.equals(elementPrefix + "Min")) {
            stat.setMinUsed(Double.parseDouble(elementValue));
        } else if (localName.equals(elementPrefix + "Trend")) {
            // The Trend object is shared by the normalized and raw values, so whichever arrives
            // first creates it.
            if (stat.getTrends() == null) {
                stat.setTrends(new Trend());
            }
            stat.getTrends().setNormalized(normalizedTrendStringToList(elementValue));
        } else if (localName.equals(elementPrefix + "Trend_raw")) {
            if (stat.getTrends() == null) {
                stat.setTrends(new Trend());
            }
            stat.getTrends().setRaw(rawTrendStringToList(elementValue, null));
        }
    }
    
    private void endElementBrowserTab(String uri, String localName, String qName, String elementValue) throws SAXException, ExecutionException {
        // The finished tab is attached only when both a browser statistic and a tab are open.
        // Clearing curBrowserTab makes the next tab start fresh.
        if(localName.equals("tab")){
            // close out the tab since we're done parsing it
            if (this.curBrowserStat != null && this.curBrowserTab != null) {
                if (this.curBrowserStat.getTabs() == null) {
                    this.curBrowserStat.setTabs(new ArrayList<BrowserTab<User>>());
                }
                this.curBrowserStat.getTabs().add(this.curBrowserTab);
                this.curBrowserTab = null;
            }
            this.parseState = XmlParseState.IN_STATS_BROWSER_TAB_STATS_LIST;
        } else if (localName.equals("tabid")) {
            // Unlike process fields, tab numbers have no empty check, and an empty or non-numeric
            // tabid or pid throws NumberFormatException.
            this.curBrowserTab.setId(Integer.parseInt(elementValue));
        } else if (localName.equals("pid")) {
            this.curBrowserTab.setProcessId(Integer.parseInt(elementValue));
        } else if (localName.equals("title")) {
            this.curBrowserTab.setTitle(elementValue);
        } else if (localName.equals("url")) {
            try {
                // URI.create throws IllegalArgumentException on bad syntax. Such a tab keeps no
                // URI, and only a debug line is logged.
                this.curBrowserTab.setUri(URI.create(elementValue));
            } catch (IllegalArgumentException e) {
                // It's tough to ferret out what pattern of
                // URIs we were expecting, so just log and
                // ignore this tab's URI
                LOG.debug("Ignoring invalid URI: " + elementValue, e);
            }
        } else if (localName.equals("active")) {
            this.curBrowserTab.setActive(Boolean.parseBoolean(elementValue));
        }
        endElementBrowserCommon(this.curBrowserTab, uri, localName, qName, elementValue);
    }

    private void endElementBrowserTabList(String uri, String localName, String qName, String elementValue) throws SAXException {
        if(localName.equals("tabstats")){
            this.parseState = XmlParseState.IN_STATS_BROWSER_STATS;
        }
    }
    
    private void endElementDisplayProtocol(String uri, String localName, String qName, String elementValue) throws SAXException{
        // Display protocol statistics are left as a whole at their closing tag, returning to the
        // report level.
        if(localName.equals("displayProtocolStats")){
            parseState = XmlParseState.IN_STATS_REPORT_XML;
        }
    }

  // Handles the end of an element inside a display protocol session: stores the raw value in the
  // details map and fills the matching value statistics of the last display protocol entry.
  private void endElementDisplayProtocolSession(String uri, String localName, String qName, String elementValue) throws SAXException, IOException {
    // Values always go to the most recently added display protocol entry, so that entry has to be
    // added before any element of its session closes. With an empty list currentStats is null.
    // Matching uses localName, which SAX fills only when namespace processing is on; otherwise
    // every name comparison below fails.
    DisplayProtocolStatistics currentStats = currentReport.getDisplayProtocolStatistics().size() > 0 ? ((List<DisplayProtocolStatistics>) currentReport.getDisplayProtocolStatistics()).get(currentReport.getDisplayProtocolStatistics().size() - 1) : null;

    // The closing session tag hands the collected details to the entry. Resetting parseState lets
    // later elements be handled at the statistics level, not as session fields.
    if (localName.equals("session")) {
      currentStats.setDetailsMap(detailsMap);

      // The guard keeps the details map from being turned into a string when trace logging is off.
      if (LOG.isTraceEnabled())
        LOG.trace("Display proto details: " + currentStats.getDetailsMap());

      parseState = XmlParseState.IN_DISPLAY_PROTOCOL_STATS;

    } else {
      // Every session element is recorded here, including names with no typed field below. Their
      // text is still kept in the details map.
      String mapKey = DISPLAY_PROTOCOL_ELEMENT_MAP.getOrDefault(localName, localName);

      // A repeated key with a non-empty value is joined with a comma, so "10" then "20" gives
      // "10,20". Joined values never pass through extendDetailsTrend.
      if (detailsMap.containsKey(mapKey) &&  StringUtils.isNotEmpty(elementValue)) {
        detailsMap.put(mapKey, detailsMap.get(mapKey) + "," + elementValue);

      } else {
        // A first occurrence, or any empty value, replaces what is stored under the key. So an
        // empty repeat overwrites an earlier value. The trend test is case-insensitive but needs
        // "trend" after position 0. "recvTrend" matches; a key that starts with "trend" does not.
        detailsMap.put(mapKey, (mapKey.toLowerCase().indexOf("trend") > 0) ? extendDetailsTrend(elementValue) : elementValue);
      }

      // Besides the raw details, known names also fill typed statistics. Total goes to
      // totalAllocated, Rate to averageUsed, Peak to peakUsed and Min to minUsed. Each group is
      // created on first use, so elements may arrive in any order, and a group with no elements
      // stays null.
      if (localName.equals("recvTotal")) {
        if (currentStats.getReceiveStats() == null)
          currentStats.setReceiveStats(new DisplayProtocolValueStatistics());

        currentStats.getReceiveStats().setTotalAllocated(getDoubleOrNull(elementValue));

      } else if (localName.equals("recvRate")) {
        if (currentStats.getReceiveStats() == null)
          currentStats.setReceiveStats(new DisplayProtocolValueStatistics());

        currentStats.getReceiveStats().setAverageUsed(getDoubleOrNull(elementValue));

      } else if (localName.equals("recvPeak")) {
        if (currentStats.getReceiveStats() == null)
          currentStats.setReceiveStats(new DisplayProtocolValueStatistics());

        currentStats.getReceiveStats().setPeakUsed(getDoubleOrNull(elementValue));

      } else if (localName.equals("recvMin")) {
        if (currentStats.getReceiveStats() == null)
          currentStats.setReceiveStats(new DisplayProtocolValueStatistics());

        currentStats.getReceiveStats().setMinUsed(getDoubleOrNull(elementValue));

      } else if (localName.equals("recvTrend")) {
        if (currentStats.getReceiveStats() == null)
          currentStats.setReceiveStats(new DisplayProtocolValueStatistics());

        // The normalized and raw trend elements write the same trends field. Each passes the
        // current trends to its helper and stores what it returns.
        currentStats.getReceiveStats().setTrends(setNormalizedTrends(currentStats.getReceiveStats().getTrends(), elementValue));

      } else if (localName.equals("recvTrend_raw")) {
        if (currentStats.getReceiveStats() == null)
          currentStats.setReceiveStats(new DisplayProtocolValueStatistics());

        currentStats.getReceiveStats().setTrends(setRawTrends(currentStats.getReceiveStats().getTrends(), elementValue, null));

      } else if (localName.equals("recvPacketLoss")) {
        // Packet loss is kept on the entry itself, not in a value group. The number is divided by
        // ten, so "25" becomes 2.5. Empty text leaves the field unset. Non-numeric text makes
        // Float.parseFloat throw NumberFormatException, which ends parsing.
        if (StringUtils.isNotEmpty(elementValue))
          currentStats.setReceivePacketLossPercent(Float.parseFloat(elementValue) / 10f);

      } else if (localName.equals("sentTotal")) {
        if (currentStats.getSentStats() == null)
          currentStats.setSentStats(new DisplayProtocolValueStatistics());

        currentStats.getSentStats().setTotalAllocated(getDoubleOrNull(elementValue));

      } else if (localName.equals("sentRate")) {
        if (currentStats.getSentStats() == null)
          currentStats.setSentStats(new DisplayProtocolValueStatistics());

        currentStats.getSentStats().setAverageUsed(getDoubleOrNull(elementValue));

      } else if (localName.equals("sentPeak")) {
        if (currentStats.getSentStats() == null)
          currentStats.setSentStats(new DisplayProtocolValueStatistics());

        currentStats.getSentStats().setPeakUsed(getDoubleOrNull(elementValue));

      } else if (localName.equals("sentMin")) {
        if (currentStats.getSentStats() == null)
          currentStats.setSentStats(new DisplayProtocolValueStatistics());

        currentStats.getSentStats().setMinUsed(getDoubleOrNull(elementValue));

      } else if (localName.equals("sentTrend")) {
        if (currentStats.getSentStats() == null)
          currentStats.setSentStats(new DisplayProtocolValueStatistics());

        currentStats.getSentStats().setTrends(setNormalizedTrends(currentStats.getSentStats().getTrends(), elementValue));

      } else if (localName.equals("sentTrend_raw")) {
        if (currentStats.getSentStats() == null)
          currentStats.setSentStats(new DisplayProtocolValueStatistics());

        currentStats.getSentStats().setTrends(setRawTrends(currentStats.getSentStats().getTrends(), elementValue, null));

      } else if (localName.equals("sentPacketLoss")) {
        // Same scaling as receive packet loss: "7" becomes 0.7, and empty text leaves the field
        // unset.
        if (StringUtils.isNotEmpty(elementValue))
          currentStats.setSentPacketLossPercent(Float.parseFloat(elementValue) / 10f);

      } else if (localName.equals("roundTripLatency")) {
        // Round-trip latency has no total element. Only average, peak, min and the two trend forms
        // exist, so totalAllocated is never set for this group.
        if (currentStats.getRoundTripLatencyStats() == null)
          currentStats.setRoundTripLatencyStats(new DisplayProtocolValueStatistics());

        currentStats.getRoundTripLatencyStats().setAverageUsed(getDoubleOrNull(elementValue));

      } else if (localName.equals("roundTripLatencyPeak")) {
        if (currentStats.getRoundTripLatencyStats() == null)
          currentStats.setRoundTripLatencyStats(new DisplayProtocolValueStatistics());

        currentStats.getRoundTripLatencyStats().setPeakUsed(getDoubleOrNull(elementValue));

      } else if (localName.equals("roundTripLatencyMin")) {
        if (currentStats.getRoundTripLatencyStats() == null)
          currentStats.setRoundTripLatencyStats(new DisplayProtocolValueStatistics());

        currentStats.getRoundTripLatencyStats().setMinUsed(getDoubleOrNull(elementValue));

      } else if (localName.equals("roundTripLatencyTrend")) {
        if (currentStats.getRoundTripLatencyStats() == null)
          currentStats.setRoundTripLatencyStats(new DisplayProtocolValueStatistics());

        currentStats.getRoundTripLatencyStats().setTrends(setNormalizedTrends(currentStats.getRoundTripLatencyStats().getTrends(), elementValue));

      } else if (localName.equals("roundTripLatencyTrend_raw")) {
        if (currentStats.getRoundTripLatencyStats() == null)
          currentStats.setRoundTripLatencyStats(new DisplayProtocolValueStatistics());

        currentStats.getRoundTripLatencyStats().setTrends(setRawTrends(currentStats.getRoundTripLatencyStats().getTrends(), elementValue, null));

      } else if (localName.equals("recvTotalAudio")) {
        if (currentStats.getAudioReceiveStats() == null)
          currentStats.setAudioReceiveStats(new DisplayProtocolValueStatistics());

        currentStats.getAudioReceiveStats().setTotalAllocated(getDoubleOrNull(elementValue));

      } else if (localName.equals("recvRateAudio")) {
        if (currentStats.getAudioReceiveStats() == null)
          currentStats.setAudioReceiveStats(new DisplayProtocolValueStatistics());

        currentStats.getAudioReceiveStats().setAverageUsed(getDoubleOrNull(elementValue));

      } else if (localName.equals("recvRateAudioPeak")) {
        if (currentStats.getAudioReceiveStats() == null)
          currentStats.setAudioReceiveStats(new DisplayProtocolValueStatistics());

        currentStats.getAudioReceiveStats().setPeakUsed(getDoubleOrNull(elementValue));

      } else if (localName.equals("recvRateAudioMin")) {
        if (currentStats.getAudioReceiveStats() == null)
          currentStats.setAudioReceiveStats(new DisplayProtocolValueStatistics());

        currentStats.getAudioReceiveStats().setMinUsed(getDoubleOrNull(elementValue));

      } else if (localName.equals("recvRateAudioTrend")) {
        if (currentStats.getAudioReceiveStats() == null)
          currentStats.setAudioReceiveStats(new DisplayProtocolValueStatistics());

        currentStats.getAudioReceiveStats().setTrends(setNormalizedTrends(currentStats.getAudioReceiveStats().getTrends(), elementValue));

      } else if (localName.equals("recvRateAudioTrend_raw")) {
        if (currentStats.getAudioReceiveStats() == null)
          currentStats.setAudioReceiveStats(new DisplayProtocolValueStatistics());

        currentStats.getAudioReceiveStats().setTrends(setRawTrends(currentStats.getAudioReceiveStats().getTrends(), elementValue, null));

      } else if (localName.equals("sentTotalAudio")) {
        if (currentStats.getAudioSentStats() == null)
          currentStats.setAudioSentStats(new DisplayProtocolValueStatistics());

        currentStats.getAudioSentStats().setTotalAllocated(getDoubleOrNull(elementValue));

      } else if (localName.equals("sentRateAudio")) {
        if (currentStats.getAudioSentStats() == null)
          currentStats.setAudioSentStats(new DisplayProtocolValueStatistics());

        currentStats.getAudioSentStats().setAverageUsed(getDoubleOrNull(elementValue));

      } else if (localName.equals("sentRateAudioPeak")) {
        if (currentStats.getAudioSentStats() == null)
          currentStats.setAudioSentStats(new DisplayProtocolValueStatistics());

        currentStats.getAudioSentStats().setPeakUsed(getDoubleOrNull(elementValue));

      } else if (localName.equals("sentRateAudioMin")) {
        if (currentStats.getAudioSentStats() == null)
          currentStats.setAudioSentStats(new DisplayProtocolValueStatistics());

        currentStats.getAudioSentStats().setMinUsed(getDoubleOrNull(elementValue));

      } else if (localName.equals("sentRateAudioTrend")) {
        if (currentStats.getAudioSentStats() == null)
          currentStats.setAudioSentStats(new DisplayProtocolValueStatistics());

        currentStats.getAudioSentStats().setTrends(setNormalizedTrends(currentStats.getAudioSentStats().getTrends(), elementValue));

      } else if (localName.equals("sentRateAudioTrend_raw")) {
        if (currentStats.getAudioSentStats() == null)
          currentStats.setAudioSentStats(new DisplayProtocolValueStatistics());

        currentStats.getAudioSentStats().setTrends(setRawTrends(currentStats.getAudioSentStats().getTrends(), elementValue, null));

      } else if (localName.equals("recvTotalImaging")) {
        if (currentStats.getImagingReceiveStats() == null)
          currentStats.setImagingReceiveStats(new DisplayProtocolValueStatistics());

        currentStats.getImagingReceiveStats().setTotalAllocated(getDoubleOrNull(elementValue));

      } else if (localName.equals("recvRateImaging")) {
        if (currentStats.getImagingReceiveStats() == null)
          currentStats.setImagingReceiveStats(new DisplayProtocolValueStatistics());

        currentStats.getImagingReceiveStats().setAverageUsed(getDoubleOrNull(elementValue));

      } else if (localName.equals("recvRateImagingPeak")) {
        if (currentStats.getImagingReceiveStats() == null)
          currentStats.setImagingReceiveStats(new DisplayProtocolValueStatistics());

        currentStats.getImagingReceiveStats().setPeakUsed(getDoubleOrNull(elementValue));

      } else if (localName.equals("recvRateImagingMin")) {
        if (currentStats.getImagingReceiveStats() == null)
          currentStats.setImagingReceiveStats(new DisplayProtocolValueStatistics());

        currentStats.getImagingReceiveStats().setMinUsed(getDoubleOrNull(elementValue));

      } else if (localName.equals("recvRateImagingTrend")) {
        if (currentStats.getImagingReceiveStats() == null)
          currentStats.setImagingReceiveStats(new DisplayProtocolValueStatistics());

        currentStats.getImagingReceiveStats().setTrends(setNormalizedTrends(currentStats.getImagingReceiveStats().getTrends(), elementValue));

      } else if (localName.equals("recvRateImagingTrend_raw")) {
        if (currentStats.getImagingReceiveStats() == null)
          currentStats.setImagingReceiveStats(new DisplayProtocolValueStatistics());

        currentStats.getImagingReceiveStats().setTrends(setRawTrends(currentStats.getImagingReceiveStats().getTrends(), elementValue, null));

      } else if (localName.equals("sentTotalImaging")) {
        if (currentStats.getImagingSentStats() == null)
          currentStats.setImagingSentStats(new DisplayProtocolValueStatistics());

        currentStats.getImagingSentStats().setTotalAllocated(getDoubleOrNull(elementValue));

      } else if (localName.equals("sentRateImaging")) {
        if (currentStats.getImagingSentStats() == null)
          currentStats.setImagingSentStats(new DisplayProtocolValueStatistics());

        currentStats.getImagingSentStats().setAverageUsed(getDoubleOrNull(elementValue));

      } else if (localName.equals("sentRateImagingPeak")) {
        if (currentStats.getImagingSentStats() == null)
          currentStats.setImagingSentStats(new DisplayProtocolValueStatistics());

        currentStats.getImagingSentStats().setPeakUsed(getDoubleOrNull(elementValue));

      } else if (localName.equals("sentRateImagingMin")) {
        if (currentStats.getImagingSentStats() == null)
          currentStats.setImagingSentStats(new DisplayProtocolValueStatistics());

        currentStats.getImagingSentStats().setMinUsed(getDoubleOrNull(elementValue));

      } else if (localName.equals("sentRateImagingTrend")) {
        if (currentStats.getImagingSentStats() == null)
          currentStats.setImagingSentStats(new DisplayProtocolValueStatistics());

        currentStats.getImagingSentStats().setTrends(setNormalizedTrends(currentStats.getImagingSentStats().getTrends(), elementValue));

      } else if (localName.equals("sentRateImagingTrend_raw")) {
        if (currentStats.getImagingSentStats() == null)
          currentStats.setImagingSentStats(new DisplayProtocolValueStatistics());

        currentStats.getImagingSentStats().setTrends(setRawTrends(currentStats.getImagingSentStats().getTrends(), elementValue, null));

      } else if (localName.equals("recvTotalUsb")) {
        if (currentStats.getUsbReceiveStats() == null)
          currentStats.setUsbReceiveStats(new DisplayProtocolValueStatistics());

        currentStats.getUsbReceiveStats().setTotalAllocated(getDoubleOrNull(elementValue));

      } else if (localName.equals("recvRateUsb")) {
        if (currentStats.getUsbReceiveStats() == null)
          currentStats.setUsbReceiveStats(new DisplayProtocolValueStatistics());

        currentStats.getUsbReceiveStats().setAverageUsed(getDoubleOrNull(elementValue));

      } else if (localName.equals("recvRateUsbPeak")) {
        if (currentStats.getUsbReceiveStats() == null)
          currentStats.setUsbReceiveStats(new DisplayProtocolValueStatistics());

        currentStats.getUsbReceiveStats().setPeakUsed(getDoubleOrNull(elementValue));

      } else if (localName.equals("recvRateUsbMin")) {
        if (currentStats.getUsbReceiveStats() == null)
          currentStats.setUsbReceiveStats(new DisplayProtocolValueStatistics());

        currentStats.getUsbReceiveStats().setMinUsed(getDoubleOrNull(elementValue));

      } else if (localName.equals("recvRateUsbTrend")) {
        if (currentStats.getUsbReceiveStats() == null)
          currentStats.setUsbReceiveStats(new DisplayProtocolValueStatistics());

        currentStats.getUsbReceiveStats().setTrends(setNormalizedTrends(currentStats.getUsbReceiveStats().getTrends(), elementValue));

      } else if (localName.equals("recvRateUsbTrend_raw")) {
        if (currentStats.getUsbReceiveStats() == null)
          currentStats.setUsbReceiveStats(new DisplayProtocolValueStatistics());

        currentStats.getUsbReceiveStats().setTrends(setRawTrends(currentStats.getUsbReceiveStats().getTrends(), elementValue, null));

      } else if (localName.equals("sentTotalUsb")) {
        if (currentStats.getUsbSentStats() == null)
          currentStats.setUsbSentStats(new DisplayProtocolValueStatistics());

        currentStats.getUsbSentStats().setTotalAllocated(getDoubleOrNull(elementValue));

      } else if (localName.equals("sentRateUsb")) {
        if (currentStats.getUsbSentStats() == null)
          currentStats.setUsbSentStats(new DisplayProtocolValueStatistics());

        currentStats.getUsbSentStats().setAverageUsed(getDoubleOrNull(elementValue));

      } else if (localName.equals("sentRateUsbPeak")) {
        if (currentStats.getUsbSentStats() == null)
          currentStats.setUsbSentStats(new DisplayProtocolValueStatistics());

        currentStats.getUsbSentStats().setPeakUsed(getDoubleOrNull(elementValue));

      } else if (localName.equals("sentRateUsbMin")) {
        if (currentStats.getUsbSentStats() == null)
          currentStats.setUsbSentStats(new DisplayProtocolValueStatistics());

        currentStats.getUsbSentStats().setMinUsed(getDoubleOrNull(elementValue));

      } else if (localName.equals("sentRateUsbTrend")) {
        if (currentStats.getUsbSentStats() == null)
          currentStats.setUsbSentStats(new DisplayProtocolValueStatistics());

        currentStats.getUsbSentStats().setTrends(setNormalizedTrends(currentStats.getUsbSentStats().getTrends(), elementValue));

      } else if (localName.equals("sentRateUsbTrend_raw")) {
        if (currentStats.getUsbSentStats() == null)
          currentStats.setUsbSentStats(new DisplayProtocolValueStatistics());

        currentStats.getUsbSentStats().setTrends(setRawTrends(currentStats.getUsbSentStats().getTrends(), elementValue, null));

      } else if (localName.equals("minimumImageQualityPercent")) {
        if (currentStats.getMinimumImageQualityPercentStats() == null)
          currentStats.setMinimumImageQualityPercentStats(new DisplayProtocolValueStatistics());

        currentStats.getMinimumImageQualityPercentStats().setAverageUsed(getDoubleOrNull(elementValue));

      } else if (localName.equals("minimumImageQualityPercentPeak")) {
        if (currentStats.getMinimumImageQualityPercentStats() == null)
          currentStats.setMinimumImageQualityPercentStats(new DisplayProtocolValueStatistics());

        currentStats.getMinimumImageQualityPercentStats().setPeakUsed(getDoubleOrNull(elementValue));

      } else if (localName.equals("minimumImageQualityPercentMin")) {
        if (currentStats.getMinimumImageQualityPercentStats() == null)
          currentStats.setMinimumImageQualityPercentStats(new DisplayProtocolValueStatistics());

        currentStats.getMinimumImageQualityPercentStats().setMinUsed(getDoubleOrNull(elementValue));

      } else if (localName.equals("minimumImageQualityPercentTrend")) {
        if (currentStats.getMinimumImageQualityPercentStats() == null)
          currentStats.setMinimumImageQualityPercentStats(new DisplayProtocolValueStatistics());

        currentStats.getMinimumImageQualityPercentStats().setTrends(setNormalizedTrends(currentStats.getMinimumImageQualityPercentStats().getTrends(), elementValue));

      } else if (localName.equals("minimumImageQualityPercentTrend_raw")) {
        if (currentStats.getMinimumImageQualityPercentStats() == null)
          currentStats.setMinimumImageQualityPercentStats(new DisplayProtocolValueStatistics());

        currentStats.getMinimumImageQualityPercentStats().setTrends(setRawTrends(currentStats.getMinimumImageQualityPercentStats().getTrends(), elementValue, null));
      }
    }
  }

    private void endElementDisplayProtocolSessionChild(String uri, String localName, String qName, String elementValue,
            final XmlParseState multiNextState, final XmlParseState singleNextState) throws SAXException {
        if (DISPLAY_PROTO_CHILDREN.contains(localName)) { // end of a stats element: store the collected stats map
            // A non-null list means this stats element sits inside a multi-level element such as
            // usbs. Its map then becomes one more entry of that list instead of being set on the
            // statistics object.
            if (displayProtoMultiLevelStatMap != null) {
                displayProtoMultiLevelStatMap.add(displayProtoStatMap);
            } else {
                // The target depends on the state to return to. In the session-stats state it is
                // curSessionStat; otherwise it is the last entry of the report's display protocol
                // statistics. That collection must be a List with at least one entry, or the cast
                // or get(size - 1) throws.
                Object statObj = (singleNextState == XmlParseState.IN_STATS_USER_SESSION_SESSION_STATS) ?
                        curSessionStat : ((List<?>) currentReport.getDisplayProtocolStatistics()).get(currentReport.getDisplayProtocolStatistics().size() - 1);
                switch (localName) {

                case "sessiondata":
                    if (statObj instanceof SessionStatistic) {
                        ((SessionStatistic)statObj).setSessionDataStats(displayProtoStatMap);
                    } else {
                        ((DisplayProtocolStatistics)statObj).setSessionDataStats(displayProtoStatMap);
                    }
                    break;

                case "client":
                    if (statObj instanceof SessionStatistic) {
                        ((SessionStatistic)statObj).setClientStats(displayProtoStatMap);
                    } else {
                        ((DisplayProtocolStatistics)statObj).setClientStats(displayProtoStatMap);
                    }
                    break;

                case "network":
                    if (statObj instanceof SessionStatistic) {
                        ((SessionStatistic)statObj).setNetworkStats(displayProtoStatMap);
                    } else {
                        ((DisplayProtocolStatistics)statObj).setNetworkStats(displayProtoStatMap);
                    }
                    break;

                case "branchRepeater":
                    if (statObj instanceof SessionStatistic) {
                        ((SessionStatistic)statObj).setBranchRepeaterStats(displayProtoStatMap);
                    } else {
                        ((DisplayProtocolStatistics)statObj).setBranchRepeaterStats(displayProtoStatMap);
                    }
                    break;

                case "mediaStream":
                    if (statObj instanceof SessionStatistic) {
                        ((SessionStatistic)statObj).setMediaStreamStats(displayProtoStatMap);
                    } else {
                        ((DisplayProtocolStatistics)statObj).setMediaStreamStats(displayProtoStatMap);
                    }
                    break;

                case "flash":
                    if (statObj instanceof SessionStatistic) {
                        ((SessionStatistic)statObj).setFlashStats(displayProtoStatMap);
                    } else {
                        ((DisplayProtocolStatistics)statObj).setFlashStats(displayProtoStatMap);
                    }
                    break;

                case "graphic":
                    if (statObj instanceof SessionStatistic) {
                        ((SessionStatistic)statObj).setGraphicStats(displayProtoStatMap);
                    } else {
                        ((DisplayProtocolStatistics)statObj).setGraphicStats(displayProtoStatMap);
                    }
                    break;

                case "D3D":
                    if (statObj instanceof SessionStatistic) {
                        ((SessionStatistic)statObj).setD3dStats(displayProtoStatMap);
                    } else {
                        ((DisplayProtocolStatistics)statObj).setD3dStats(displayProtoStatMap);
                    }
                    break;

                case "thinwire":
                    if (statObj instanceof SessionStatistic) {
                        ((SessionStatistic)statObj).setThinwireStats(displayProtoStatMap);
                    } else {
                        ((DisplayProtocolStatistics)statObj).setThinwireStats(displayProtoStatMap);
                    }
                    break;

                // The switch must list every name in DISPLAY_PROTO_CHILDREN. A name added to the
                // set without a case fails here at parse time.
                default:
                    throw new IllegalStateException("Unmapped nested display proto stat: " + localName);
                }
            }
            // Cleared so that fields read after this element cannot land in the map just stored.
            displayProtoStatMap = null;
            // Inside a multi-level element the state goes back to the multi-child state, so the
            // next sibling is collected into the same list. Otherwise it returns to the
            // single-level state.
            parseState = (displayProtoMultiLevelStatMap != null) ? multiNextState : singleNextState;
        } else if (elementValue != null) {
            // Any other element that ends with a value is one field of the stats map being built.
            // The map must already exist here, or this throws NullPointerException. Elements that
            // end with no value are skipped.
            displayProtoStatMap.put(localName, elementValue);
        }
    }

    private void endElementDisplayProtocolSessionMultiChild(String uri, String localName, String qName, String elementValue,
            final XmlParseState nextState) throws SAXException {
        if (DISPLAY_PROTO_MULTI_LEVEL_CHILDREN.contains(localName)) { // end of a multi-level stats element: store the collected list of stats maps
            Object statObj = (nextState == XmlParseState.IN_STATS_USER_SESSION_SESSION_STATS) ?
                    curSessionStat : ((List<?>) currentReport.getDisplayProtocolStatistics()).get(currentReport.getDisplayProtocolStatistics().size() - 1);
            switch (localName) {

            case "usbs":
                if (statObj instanceof SessionStatistic) {
                    ((SessionStatistic)statObj).setUsbStats(displayProtoMultiLevelStatMap);
                } else {
                    ((DisplayProtocolStatistics)statObj).setUsbStats(displayProtoMultiLevelStatMap);
                }
                break;

            case "printers":
                if (statObj instanceof SessionStatistic) {
                    ((SessionStatistic)statObj).setPrinterStats(displayProtoMultiLevelStatMap);
                } else {
                    ((DisplayProtocolStatistics)statObj).setPrinterStats(displayProtoMultiLevelStatMap);
                }
                break;

            case "smartcards":
                if (statObj instanceof SessionStatistic) {
                    ((SessionStatistic)statObj).setSmartCardStats(displayProtoMultiLevelStatMap);
                } else {
                    ((DisplayProtocolStatistics)statObj).setSmartCardStats(displayProtoMultiLevelStatMap);
                }
                break;

            case "scanners":
                if (statObj instanceof SessionStatistic) {
                    ((SessionStatistic)statObj).setScannerStats(displayProtoMultiLevelStatMap);
                } else {
                    ((DisplayProtocolStatistics)statObj).setScannerStats(displayProtoMultiLevelStatMap);
                }
                break;

            case "CDMs":
                if (statObj instanceof SessionStatistic) {
                    ((SessionStatistic)statObj).setCdmStats(displayProtoMultiLevelStatMap);
                } else {
                    ((DisplayProtocolStatistics)statObj).setCdmStats(displayProtoMultiLevelStatMap);
                }
                break;

            case "audioXAs":
                if (statObj instanceof SessionStatistic) {
                    ((SessionStatistic)statObj).setAudioXaStats(displayProtoMultiLevelStatMap);
                } else {
                    ((DisplayProtocolStatistics)statObj).setAudioXaStats(displayProtoMultiLevelStatMap);
                }
                break;

            // Same rule for DISPLAY_PROTO_MULTI_LEVEL_CHILDREN: every name in the set needs a case
            // here.
            default:
                throw new IllegalStateException("Unmapped nested display proto stat: " + localName);
            }
            // Cleared so that a later single-level stats element is set directly on its owner
            // rather than appended to this list.
            displayProtoMultiLevelStatMap = null;
            parseState = nextState;
        } else {
            // In this state only the closing tag of the multi-level element is expected, because
            // the children's own end tags are handled in the child state. Any other tag means the
            // state and the document disagree.
            throw new IllegalStateException("Invalid end-element " + localName + " found in display protocol multi-child stat");
        }
    }

    private void endElementHardwareBios(String uri, String localName, String qName, String elementValue) throws SAXException {
        if (localName.equals("bios")) {
            parseState = XmlParseState.IN_HARDWARE_XML;
        } else if (localName.equals("Vendor")) {
            hardwareInformation.getBiosInformation().setVendor(elementValue);
        } else if (localName.equals("SMBBIOS")) {
            hardwareInformation.getBiosInformation().setSmbBios(elementValue);
        } else if (localName.equals("Version")) {
            hardwareInformation.getBiosInformation().setVersion(elementValue);
        } else if (localName.equals("Revision")) {
            hardwareInformation.getBiosInformation().setRevision(elementValue);
        } else if (localName.equals("releaseDate")) {
            hardwareInformation.getBiosInformation().setReleaseDate(DateUtil.parseXsdDateTimeType(elementValue));
        }
        else if (localName.equals("uefi_enabled")) {
            // Only the exact value 1 enables UEFI; any other text sets false. A missing value
            // throws NullPointerException.
            hardwareInformation.getBiosInformation().setUefiEnabled(elementValue.equals("1") ? Boolean.TRUE: Boolean.FALSE );
        }
    }

    /**
     * Each value goes to the last CpuInformation in the list, so a cpu entry must exist before its
     * children end. logicalcores is narrowed to short, so a count above 32767 wraps: 40000 becomes
     * -25536. A non-numeric speed throws NumberFormatException.
     */
    private void endElementHardwareCpu(String uri, String localName, String qName, String elementValue) throws SAXException {
        if (localName.equals("cpu")) {
            parseState = XmlParseState.IN_CPU_LIST_XML;
        } else if (localName.equals("cores")) {
            ((List<CpuInformation>) hardwareInformation.getCpus()).get(hardwareInformation.getCpus().size() - 1).setCoreCount(
                    stringToInteger(elementValue, localName, true));
        } else if (localName.equals("logicalcores")) {
            ((List<CpuInformation>) hardwareInformation.getCpus()).get(hardwareInformation.getCpus().size() - 1).setLogicalCoreCount(
                    stringToInteger(elementValue, localName, true).shortValue());
        } else if (localName.equals("speed")) {
            ((List<CpuInformation>) hardwareInformation.getCpus()).get(hardwareInformation.getCpus().size() - 1).setSpeedMhz(new Float(elementValue));
        } else if (localName.equals("model")) {
            ((List<CpuInformation>) hardwareInformation.getCpus()).get(hardwareInformation.getCpus().size() - 1).setModel(elementValue);
        }
    }

    private void endElementHardwareCpus(String uri, String localName, String qName, String elementValue) throws SAXException {
        if (localName.equals("cpus")) {
            parseState = XmlParseState.IN_HARDWARE_XML;
        }
    }

    private void endElementHardwareDevice(String uri, String localName, String qName, String elementValue) throws SAXException {
        // A device has no child fields. Its text content becomes the description of the last
        // device added, set when the device tag itself closes.
        if (localName.equals("device")) {
            ((List<ExternalDeviceInformation>) hardwareInformation.getExternalDevices()).get(hardwareInformation.getExternalDevices().size() - 1).setDescription(elementValue);
            parseState = XmlParseState.IN_DEVICES_LIST_XML;
        }
    }

    private void endElementHardwareDevices(String uri, String localName, String qName, String elementValue) throws SAXException {
        if (localName.equals("devices")) {
            parseState = XmlParseState.IN_HARDWARE_XML;
        }
    }

    private void endElementHardwareDisk(String uri, String localName, String qName, String elementValue) throws SAXException {
        if (localName.equals("disk")) {
            parseState = XmlParseState.IN_HARDWARE_DISKS;
        } else {
            // This is fetched for every child tag, so at least one disk must have been added
            // before its fields end. Numeric fields throw NumberFormatException on bad input,
            // while unknown tags are only logged.
            DiskInformation currentDisk = ((List<DiskInformation>) hardwareInformation.getDisks()).get(hardwareInformation.getDisks().size() - 1);
            if (localName.equals("name")) {
                currentDisk.setName(elementValue);
            } else if (localName.equals("make")) {
                currentDisk.setMake(elementValue);
            } else if (localName.equals("model")) {
                currentDisk.setModel(elementValue);
            } else if (localName.equals("serialNo")) {
                currentDisk.setSerialNumber(elementValue);
            } else if (localName.equals("interface")) {
                currentDisk.setInterfaceType(elementValue);
            } else if (localName.equals("type")) {
                currentDisk.setType(elementValue);
            } else if (localName.equals("capacity")) {
                currentDisk.setCapacityKb(Long.parseLong(elementValue));
            } else if (localName.equals("rpms")) {
                currentDisk.setRotationalSpeed(Integer.parseInt(elementValue));
            } else if (localName.equals("mediaType")) {
                currentDisk.setMediaType(elementValue);
            } else if (localName.equals("partitions")) {
                currentDisk.setPartitionCount(Integer.parseInt(elementValue));
            } else {
                LOG.warn("Unexpected disk element {}, value {}", localName, elementValue);
            }
        }
    }

    private void endElementHardwareDisks(String uri, String localName, String qName, String elementValue) throws SAXException {
        if (localName.equals("disks")) {
            parseState = XmlParseState.IN_HARDWARE_XML;
        }
    }

    private void endElementHardwareDisplay(String uri, String localName, String qName, String elementValue) throws SAXException {
        // This is the last display in the list, or null when none has been added. Every field
        // setter below then throws NullPointerException, so a display entry must exist before its
        // children end.
        DisplayInformation displayInfo = hardwareInformation.getDisplays().size() > 0 ? ((List<DisplayInformation>) hardwareInformation.getDisplays()).get(hardwareInformation.getDisplays().size() - 1) : null;
        if (localName.equals("display")) {
            parseState = XmlParseState.IN_DISPLAY_LIST_XML;
        } else if (localName.equals("dimension")) {
            // The value is width and height joined by x: 1920x1080 gives width 1920 and height
            // 1080. A value without an x throws ArrayIndexOutOfBoundsException. Unlike the fields
            // below, it is not checked with elementNameMatchesAndValueDefined, so a missing value
            // throws NullPointerException.
            String[] widthHeight = elementValue.split("x");
            displayInfo.setDimensions(new Dimension(
                    stringToInteger(widthHeight[0], "DisplayWidth", true),
                    stringToInteger(widthHeight[1], "DisplayHeight", true)));
        } else if (elementNameMatchesAndValueDefined(localName, "model", elementValue, false)) {
            displayInfo.setModel(elementValue);
        } else if (elementNameMatchesAndValueDefined(localName, "make", elementValue, false)) {
            displayInfo.setMake(elementValue);
        } else if (elementNameMatchesAndValueDefined(localName, "serial", elementValue, false)) {
            displayInfo.setSerialNumber(elementValue);
        } else if (elementNameMatchesAndValueDefined(localName, "sizeInInches", elementValue, false)) {
            displayInfo.setSizeInches(Short.parseShort(elementValue));
        } else if (elementNameMatchesAndValueDefined(localName, "active", elementValue, false)) {
            // Accepts true in any letter case, or 1. Any other value sets false.
            displayInfo.setActive(Boolean.parseBoolean(elementValue) || elementValue.equals("1"));
        } else if (elementNameMatchesAndValueDefined(localName, "yearOfManufacture", elementValue, false)) {
            displayInfo.setYearManufactured(Short.parseShort(elementValue));
        } else if (elementNameMatchesAndValueDefined(localName, "displayType", elementValue, false)) {
            displayInfo.setType(elementValue);

        } else if (elementNameMatchesAndValueDefined(localName, "pixelsPerXLogicalInch", elementValue, false)) {
            displayInfo.setPixelsPerXLogicalInch(Float.parseFloat(elementValue));

        } else if (elementNameMatchesAndValueDefined(localName, "pixelsPerYLogicalInch", elementValue, false)) {
            displayInfo.setPixelsPerYLogicalInch(Float.parseFloat(elementValue));

        } else if (elementNameMatchesAndValueDefined(localName, "ScreenHeight", elementValue, false)) {
            displayInfo.setScreenHeight(Float.parseFloat(elementValue));

        } else if (elementNameMatchesAndValueDefined(localName, "ScreenWidth", elementValue, false)) {
            displayInfo.setScreenWidth(Float.parseFloat(elementValue));

        }
    }

    private void endElementHardwareDisplays(String uri, String localName, String qName, String elementValue) throws SAXException {
        if (localName.equals("displays")) {
            parseState = XmlParseState.IN_HARDWARE_XML;
        }
    }

    private void endElementHardwareGpu(String uri, String localName, String qName, String elementValue) throws SAXException {
        if (localName.equals("gpu")) {
            parseState = XmlParseState.IN_GPU_LIST_XML;
        } else if (localName.equals("model")) {
            ((List<GpuInformation>) hardwareInformation.getGpus()).get(hardwareInformation.getGpus().size() - 1).setModel(elementValue);
        } else if (localName.equals("clock")) {
            ((List<GpuInformation>) hardwareInformation.getGpus()).get(hardwareInformation.getGpus().size() - 1).setSpeedMhz(Float.parseFloat(elementValue));
        } else if (localName.equals("memclock")) {
            ((List<GpuInformation>) hardwareInformation.getGpus()).get(hardwareInformation.getGpus().size() - 1).setMemorySpeedMhz(Float.parseFloat(elementValue));
        } else if (localName.equals("id")) {
            ((List<GpuInformation>) hardwareInformation.getGpus()).get(hardwareInformation.getGpus().size() - 1).setHardwareId(elementValue);
        } else if (localName.equals("pciid")) {
            ((List<GpuInformation>) hardwareInformation.getGpus()).get(hardwareInformation.getGpus().size() - 1).setPciId(Long.parseLong(elementValue));
        }
    }

    private void endElementHardwareGpus(String uri, String localName, String qName, String elementValue) throws SAXException {
        if (localName.equals("gpus")) {
            parseState = XmlParseState.IN_HARDWARE_XML;
        }
    }

    /**
     * Only keyboard and mouse are read in this state; other end tags are ignored.
     */
    private void endElementHardwareInformation(String uri, String localName, String qName, String elementValue) throws SAXException {
        if (localName.equals("hardware")) {
            parseState = XmlParseState.IN_UPDATE_XML;
        } else if (localName.equals("keyboard")) {
            hardwareInformation.setKeyboardType(elementValue);
        } else if (localName.equals("mouse")) {
            hardwareInformation.setMouseType(elementValue);
        }
    }

    /**
     * Fields go to the last PrinterDetails added. type is upper-cased before PrinterType.valueOf,
     * so the match ignores case. A name with no matching constant throws IllegalArgumentException.
     */
    private void endElementHardwarePrinter(String uri, String localName, String qName, String elementValue) throws SAXException {

        if (localName.equals("printer")) {
            parseState = XmlParseState.IN_PRINTER_LIST_XML;
        } else if (localName.equals("name")) {
            ((List<PrinterDetails>) hardwareInformation.getPrinterDetails()).get(
                    hardwareInformation.getPrinterDetails().size() - 1).setName(elementValue);
        } else if (localName.equals("driver")) {
            ((List<PrinterDetails>) hardwareInformation.getPrinterDetails()).get(
                    hardwareInformation.getPrinterDetails().size() - 1).setDriver(elementValue);
        } else if (localName.equals("location")) {
            ((List<PrinterDetails>) hardwareInformation.getPrinterDetails()).get(
                    hardwareInformation.getPrinterDetails().size() - 1).setLocation(elementValue);
        } else if (localName.equals("server")) {
            ((List<PrinterDetails>) hardwareInformation.getPrinterDetails()).get(
                    hardwareInformation.getPrinterDetails().size() - 1).setServer(elementValue);
        } else if (localName.equals("type")) {
            ((List<PrinterDetails>) hardwareInformation.getPrinterDetails()).get(
                    hardwareInformation.getPrinterDetails().size() - 1).setType(
                    PrinterType.valueOf(elementValue.toUpperCase()));
        }
    }

    private void endElementHardwarePrinters(String uri, String localName, String qName, String elementValue) throws SAXException {
        if (localName.equals("printers")) {
            parseState = XmlParseState.IN_HARDWARE_XML;
        }
    }

    private void endElementHardwareTpm(String uri, String localName, String qName, String elementValue) throws SAXException {
        if (localName.equals("tpm")) {
            parseState = XmlParseState.IN_HARDWARE_XML;
        } else if (localName.equals("Manufacturer")) {
            hardwareInformation.getTpmInformation().setManufacturer(elementValue);
        } else if (localName.equals("Specification")) {
            hardwareInformation.getTpmInformation().setSpecification(elementValue);
        } else if (localName.equals("Version")) {
            hardwareInformation.getTpmInformation().setVersion(elementValue);
        }
    }

    private void endElementHealth(String uri, String localName, String qName, String elementValue) throws SAXException {
        if (localName.equals("healthReport")) {
            // The guard avoids building the concatenated string when debug logging is off.
            if (LOG.isDebugEnabled()) {
                LOG.debug("Re-built health report: " + xmlBuffer);
            }
            healthReport = xmlBuffer.toString();
            parseState = XmlParseState.IN_UPDATE_XML;
        }
        else { // rebuild the nested health report XML from its child elements
            // The element's text is appended before its closing tag. The opening tag must already
            // be in the buffer for the rebuilt report to be well-formed. A null value appends the
            // text null.
            xmlBuffer.append(elementValue);
            xmlBuffer.append("</" + localName + ">");
        }
    }

    /**
     * Empty or null values are ignored, so they never replace a value already set. type is kept in
     * hardwareType, not on hardwareInformation.
     */
    private void endElementMachineInformation(String uri, String localName, String qName, String elementValue) throws SAXException {
        if (localName.equals("machine")) {
            parseState = XmlParseState.IN_UPDATE_XML;
        } else if (localName.equals("make") && StringUtils.isNotEmpty(elementValue)) {
            hardwareInformation.setMake(elementValue);
        } else if (localName.equals("model") && StringUtils.isNotEmpty(elementValue)) {
            hardwareInformation.setModel(elementValue);
        } else if (localName.equals("serialNo") && StringUtils.isNotEmpty(elementValue)) {
            hardwareInformation.setSerialNumber(elementValue);
        } else if (localName.equals("type") && StringUtils.isNotEmpty(elementValue)) {
            hardwareType = elementValue;
        }
    }

    /**
     * Both values go to the last array added: local fills index 0 and remote fills index 1. The
     * array needs room for two entries.
     */
    private void endElementNfs(final String uri, final String localName, final String qName, final String elementValue) throws SAXException {
        if (localName.equals("nfs")) {
            parseState = XmlParseState.IN_UPDATE_XML;
        } else if (localName.equals("local")) {
            nfsFilesystems.get(nfsFilesystems.size() - 1)[0] = elementValue;
        } else if (localName.equals("remote")) {
            nfsFilesystems.get(nfsFilesystems.size() - 1)[1] = elementValue;
        }
    }

	private void endElementOsInformation(String uri, String localName, String qName, String elementValue) throws SAXException {
		// Closing "os" stores its text as the details and returns to the top level; osInformation
		// must already be set.
		if (localName.equals("os")) {
			osInformation.setDetails(elementValue);
			parseState = XmlParseState.IN_UPDATE_XML;
		} else if (localName.equals("description")) {
			osInformation.setDescription(elementValue);
		} else if (localName.equals("name")) {
			osInformation.setName(elementValue);
		} else if (localName.equals("version")) {
			osInformation.setVersion(elementValue);
		} else if (localName.equals("buildVersion")) {
			osInformation.setBuildVersion(elementValue);
		} else if (localName.equals("patch_level")) {
			osInformation.setPatchLevel(elementValue);
		}
	}
	
	private void endElementPower(
			String uri, 
			String localName, 
			String qName,
			String elementValue) throws SAXException {
		if (localName.equals("powerStats")) {
			parseState = XmlParseState.IN_STATS_REPORT_XML;
		} else if (localName.equals("total")) {
			// The text is parsed without an emptiness check, so empty or non-numeric content
			// throws NumberFormatException out of the parse.
			currentReport.getPowerStatistics().setTotalAllocated(Double.parseDouble(elementValue));
		} else if (localName.equals("avgUsed")) {
			currentReport.getPowerStatistics().setAverageUsed(Double.parseDouble(elementValue));
		} else if (localName.equals("peakUsed")) {
			currentReport.getPowerStatistics().setPeakUsed(Double.parseDouble(elementValue));
		} else if (localName.equals("minUsed")) {
			currentReport.getPowerStatistics().setMinUsed(Double.parseDouble(elementValue));
		} else if (localName.equals("trend")) {
			currentReport.getPowerStatistics().setTrends(
					setNormalizedTrends(
							currentReport.getPowerStatistics().getTrends(), 
							elementValue));
		} else if (localName.equals("trend_raw")) {
			// Raw power trends are always recorded in watts.
			currentReport.getPowerStatistics().setTrends(
					setRawTrends(
							currentReport.getPowerStatistics().getTrends(), 
							elementValue,
							StatisticUnit.WATT));
		} 
	}
	
	private void endElementProcMonLog(String uri, String localName, String qName, String elementValue) throws SAXException {
		// Fills the most recently added log, so one must already be appended when this state is
		// entered. This lookup runs for every end element here, including the closing
		// "Procmonitor", and get(-1) throws on an empty list.
		ProcessMonitorLog log = (ProcessMonitorLog) ((List) currentReport.getProcessMonitorLogs()).get(currentReport.getProcessMonitorLogs().size() - 1);
		
		if (localName.equals("Procmonitor")) {
			// default a missing session id and status to 0
			if (log.getSessionId() == null) {
				log.setSessionId(0);
			}
			if (log.getSessionStatus() == null) {
				log.setSessionStatus(0);
			}
			
			parseState = XmlParseState.IN_STATS_PROC_MON_LOG_STATS;
		} else if (localName.equals("Pid")) {
			// Integer fields throw NumberFormatException for empty, non-numeric or
			// out-of-int-range text.
			log.setPid(Integer.parseInt(elementValue));
		} else if (localName.equals("SessionId")) {
			log.setSessionId(Integer.parseInt(elementValue));
		} else if (localName.equals("SessionStatus")) {
			log.setSessionStatus(Integer.parseInt(elementValue));
		} else if (localName.equals("Workingset")) {
			log.setWorkingSet(Integer.parseInt(elementValue));
		} else if (localName.equals("CurrCpuUsage")) {
			log.setCurrentCpuUsage(Float.parseFloat(elementValue));
		} else if (localName.equals("WorkingsetAfter")) {
			log.setWorkingSetAfter(Integer.parseInt(elementValue));
		} else if (localName.equals("ProcCpuUsage")) {
			log.setProcessCpuUsage(Float.parseFloat(elementValue));
		} else if (localName.equals("Action")) {		
			log.setAction(elementValue);
		} else if (localName.equals("TimeStamp")) {
			log.setTime(DateUtil.parseXsdDateTimeType(elementValue));
		} else if (localName.equals("ProcName")) {
			log.setProcessName(elementValue);
		} else if(localName.equals("Owner")){
			log.setProcessOwnerName(elementValue);
		}
	}
	
	private void endElementProcMonLogs(
			String uri, 
			String localName, 
			String qName,
			String elementValue) throws SAXException {
		// Leaving the log section returns to the report state.
		if (localName.equals("ProcmonLogStats")) {
			parseState = XmlParseState.IN_STATS_REPORT_XML;
		}
	}
	
	private void endElementProcMonLogSummary(String uri, String localName, String qName, String elementValue) throws SAXException, ExecutionException {
		if (localName.equals("Procmonitor")) {
			parseState = XmlParseState.IN_STATS_PROC_MON_LOG_SUMMARY_STATS;
        } else {
            // Unlike the detail logs, the lookup is skipped for the closing "Procmonitor", so only
            // the child elements need an appended summary.
            ProcessMonitorLogSummary log = (ProcessMonitorLogSummary) ((List) currentReport.getProcessMonitorLogSummarys()).get(currentReport.getProcessMonitorLogSummarys().size() - 1);
            if (localName.equals("Pid")) {
                log.setPid(Integer.parseInt(elementValue));
            } else if (localName.equals("SessionId")) {
                log.setSessionId(Integer.parseInt(elementValue));
            } else if (localName.equals("ProcName")) {
            	// when the name matches EXE_PATTERN, keep only its first group
            	Matcher m = EXE_PATTERN.matcher(elementValue);
            	// The guard keeps the extra matching and argument array off the path when trace is
            	// disabled. matches() resets the matcher, so calling it again gives the same
            	// result.
            	if(LOG.isTraceEnabled()){
            		LOG.trace("Adjusted optimizer process name from {} to {}",new Object[]{elementValue,(m.matches()) ? m.group(1) : elementValue});
            	}
                log.setProcessName(m.matches() ? m.group(1) : elementValue);
            } else if(localName.equals("ProcessOwnerName")){
            	log.setProcessOwnerName(elementValue);
            } else if (localName.equals("ActionCount")) {
                log.setTotalActionCount(Integer.parseInt(elementValue));
            } else if (localName.equals("TrimMemoryCount")) {
                log.setTrimMemoryActionCount(Integer.parseInt(elementValue));
            } else if (localName.equals("TerminateCount")) {
                log.setTerminateActionCount(Integer.parseInt(elementValue));
            } else if (localName.equals("RaiseCount")) {
                log.setRaiseActionCount(Integer.parseInt(elementValue));
            } else if (localName.equals("LowerCount")) {
                log.setLowerActionCount(Integer.parseInt(elementValue));
            } else if (localName.equals("FGCount")) {
                log.setWindowForegroundCount(Integer.parseInt(elementValue));
            } else if (localName.equals("LowCount")) {
                log.setLowPriorityCount(Integer.parseInt(elementValue));
            } else if (localName.equals("BnCount")) {
                log.setBelowNormalPriorityCount(Integer.parseInt(elementValue));
            } else if (localName.equals("NormCount")) {
                log.setNormalPriorityCount(Integer.parseInt(elementValue));
            } else if (localName.equals("AnCount")) {
                log.setAboveNormalPriorityCount(Integer.parseInt(elementValue));
            } else if (localName.equals("HighCount")) {
                log.setHighPriorityCount(Integer.parseInt(elementValue));
            } else if (localName.equals("AvgProcessCPU")) {
                log.setAvgCpuPercent(Float.parseFloat(elementValue));
            } else if (localName.equals("AvgMemBefore")) {
                log.setAverageMemoryBefore(Integer.parseInt(elementValue));
            } else if (localName.equals("AvgMemSaving")) {
                log.setAverageMemorySaving(Integer.parseInt(elementValue));
            } else if (localName.equals("TotalMemSaving")) {
                // Parsed as long, so totals beyond the int range are accepted, unlike the other
                // counters.
                log.setTotalMemorySaving(Long.parseLong(elementValue));
            } else if (localName.equals("FGTotalTimeSec")) {
                log.setForegroundTimeSeconds(Integer.parseInt(elementValue));
            } else if (localName.equals("ProfileName")) {
                log.setProfileName(elementValue);
            }
        }
	}
	
	private void endElementProcMonLogSummarys(
			String uri, 
			String localName, 
			String qName,
			String elementValue) throws SAXException {
		// Leaving the summary section returns to the report state.
		if (localName.equals("ProcmonLogSummaryStats")) {
			parseState = XmlParseState.IN_STATS_REPORT_XML;
		}
	}

	private void endElementServerRoles(
			String uri, 
			String localName, 
			String qName,
			String elementValue) throws SAXException {
		
		if(localName.equals("server_roles")){
			parseState = XmlParseState.IN_UPDATE_XML;
		} else if (localName.equals("role")) {
			// Duplicate roles collapse into one entry because serverRoles is a Set.
			serverRoles.add(elementValue);
		}
	}
	
	private void endElementServiceInventory(
			String uri, 
			String localName, 
			String qName,
			String elementValue) throws SAXException {
		// Leaving the inventory returns to the report state; any service still open is saved only
		// by its own closing tag.
		if(localName.equals("serviceInventory")){
			parseState = XmlParseState.IN_STATS_REPORT_XML;
		}
	}
	
	private void endElementServiceInventoryService(
			String uri, 
			String localName, 
			String qName,
			String elementValue) throws SAXException {
		if(localName.equals("service")){
			// The finished service is stored under its name. A later service with the same name
			// replaces the earlier one in the map.
			if(currentService != null){
				//save current service
				applicationServicesMap.put(currentService.getName(), currentService);
				currentService = null;
			}
			// Returns to the list state so the next service starts from there.
			parseState = XmlParseState.IN_SERVICE_INVENTORY_LIST;
		} else if(localName.equals("Id")) {
			// Requires currentService to exist already; an Id or Description outside an open
			// service would dereference null.
			currentService.setName(elementValue);
		} else if(localName.equals("Description")){
			currentService.setDescription(elementValue);
		}
	}

	private void endElementStatsCpu(String uri, String localName, String qName, String elementValue) throws SAXException{

		// A branch fires only when the name matches and elementNameMatchesAndValueDefined accepts
		// the value; otherwise the element falls through and is ignored.
		if(elementNameMatchesAndValueDefined(localName, "queueMin", elementValue, true)){
			// Queue statistics are not created here and must already exist on the report; their
			// values and raw trends use the queue statistics' own unit.
			currentReport.getCpuQueueStatistics().setMinUsed(adjustValueForUnit(new Double(elementValue), currentReport.getCpuQueueStatistics().getUnit()));
		} else if(elementNameMatchesAndValueDefined(localName, "queueAvg", elementValue, true)){
			currentReport.getCpuQueueStatistics().setAverageUsed(adjustValueForUnit(new Double(elementValue), currentReport.getCpuQueueStatistics().getUnit()));
		} else if(elementNameMatchesAndValueDefined(localName, "queuePeak", elementValue, true)){
			currentReport.getCpuQueueStatistics().setPeakUsed(adjustValueForUnit(new Double(elementValue), currentReport.getCpuQueueStatistics().getUnit()));
		} else if(elementNameMatchesAndValueDefined(localName, "queueTrend", elementValue, true)){
			currentReport.getCpuQueueStatistics().setTrends(setNormalizedTrends(currentReport.getCpuQueueStatistics().getTrends(), elementValue));
		} else if(elementNameMatchesAndValueDefined(localName, "queueTrend_raw", elementValue, true)){
			currentReport.getCpuQueueStatistics().setTrends(setRawTrends(currentReport.getCpuQueueStatistics().getTrends(), elementValue, currentReport.getCpuQueueStatistics().getUnit()));
		} else if(elementNameMatchesAndValueDefined(localName, "cxtswAvg", elementValue, false)){
			// Context-switch and temperature statistics are created lazily, so the report keeps
			// null for them when no such element appears.
			if(currentReport.getCpuContextSwitchStatistics() == null){
				currentReport.setCpuContextSwitchStatistics(new ContextSwitchStatistics());
			}
			// Context-switch values are stored without unit adjustment, and their raw trends are
			// recorded with a null unit.
			currentReport.getCpuContextSwitchStatistics().setAverageUsed(new Double(elementValue));
		} else if(elementNameMatchesAndValueDefined(localName, "cxtswMin", elementValue, false)){
			if(currentReport.getCpuContextSwitchStatistics() == null){
				currentReport.setCpuContextSwitchStatistics(new ContextSwitchStatistics());
			}
			currentReport.getCpuContextSwitchStatistics().setMinUsed(new Double(elementValue));
		} else if(elementNameMatchesAndValueDefined(localName, "cxtswPeak", elementValue, false)){
			if(currentReport.getCpuContextSwitchStatistics() == null){
				currentReport.setCpuContextSwitchStatistics(new ContextSwitchStatistics());
			}
			currentReport.getCpuContextSwitchStatistics().setPeakUsed(new Double(elementValue));
		} else if(elementNameMatchesAndValueDefined(localName, "cxtswTrend", elementValue, false)){
			if(currentReport.getCpuContextSwitchStatistics() == null){
				currentReport.setCpuContextSwitchStatistics(new ContextSwitchStatistics());
			}
			currentReport.getCpuContextSwitchStatistics().setTrends(setNormalizedTrends(currentReport.getCpuContextSwitchStatistics().getTrends(), elementValue));
		} else if(elementNameMatchesAndValueDefined(localName, "cxtswTrend_raw", elementValue, false)){
			if(currentReport.getCpuContextSwitchStatistics() == null){
				currentReport.setCpuContextSwitchStatistics(new ContextSwitchStatistics());
			}
			currentReport.getCpuContextSwitchStatistics().setTrends(setRawTrends(currentReport.getCpuContextSwitchStatistics().getTrends(), elementValue, null));
		} else if(elementNameMatchesAndValueDefined(localName, "minCPUTemp", elementValue, true)){
			if(currentReport.getCpuTemperatureStatistics() == null){
				currentReport.setCpuTemperatureStatistics(new TemperatureStatistics());
			}
			currentReport.getCpuTemperatureStatistics().setMinUsed(Double.parseDouble(elementValue));
		} else if(elementNameMatchesAndValueDefined(localName, "avgCPUTemp", elementValue, true)){
			if(currentReport.getCpuTemperatureStatistics() == null){
				currentReport.setCpuTemperatureStatistics(new TemperatureStatistics());
			}
			currentReport.getCpuTemperatureStatistics().setAverageUsed(Double.parseDouble(elementValue));
		} else if(elementNameMatchesAndValueDefined(localName, "peakCPUTemp", elementValue, true)){ 
			if(currentReport.getCpuTemperatureStatistics() == null){
				currentReport.setCpuTemperatureStatistics(new TemperatureStatistics());
			}
			currentReport.getCpuTemperatureStatistics().setPeakUsed(Double.parseDouble(elementValue));
		} else if(elementNameMatchesAndValueDefined(localName, "tempTrend_raw", elementValue, true)){
			if(currentReport.getCpuTemperatureStatistics() == null){
				currentReport.setCpuTemperatureStatistics(new TemperatureStatistics());
			}
			currentReport.getCpuTemperatureStatistics().setTrends(setRawTrends(currentReport.getCpuTemperatureStatistics().getTrends(), elementValue, null));
		}
	}
	
	private void endElementStatsCpuMemSwap(String uri, String localName, String qName, String elementValue, boolean isMem) throws SAXException {
		// Only CPU statistics pass avg, peak and min through adjustValueForUnit. Memory and swap
		// values, and totalAlloc for every type, are stored as parsed.
		boolean isCpu = totAvgPeakStat instanceof CpuStatistics;
		if(elementNameMatchesAndValueDefined(localName, "avgUsed", elementValue, true)){
			totAvgPeakStat.setAverageUsed(isCpu ? adjustValueForUnit(new Double(elementValue), totAvgPeakStat.getUnit()) : new Double(elementValue));
		} else if(elementNameMatchesAndValueDefined(localName, "peakUsed", elementValue, true)){
			totAvgPeakStat.setPeakUsed(isCpu ? adjustValueForUnit(new Double(elementValue), totAvgPeakStat.getUnit()) : new Double(elementValue));
		} else if(elementNameMatchesAndValueDefined(localName, "totalAlloc", elementValue, true)){
			totAvgPeakStat.setTotalAllocated(new Double(elementValue));
		} else if(localName.equals("user")){
			currentReport.setUserCpuStatistics((CpuStatistics)totAvgPeakStat);
			totAvgPeakStat = null;
		} else if(localName.equals("iowait")){
			currentReport.setIoWaitStatistics((CpuStatistics)totAvgPeakStat);
			totAvgPeakStat = null;
		} else if(localName.equals("system")){
			currentReport.setSystemCpuStatistics((CpuStatistics)totAvgPeakStat);
			totAvgPeakStat = null;
		} else if(localName.equals("cpuStats")){
			parseState = XmlParseState.IN_STATS_REPORT_XML;
		} else if(localName.equals("memStats")){
			currentReport.setMemoryStatistics((MemoryStatistics)totAvgPeakStat);
			// The cache statistics are attached only if an average cached value was seen;
			// otherwise they are dropped. memCacheStat must be non-null by the time memStats
			// closes.
			if(memCacheStat.getAverageUsed() != null){
				currentReport.setMemoryCacheStatistics(memCacheStat);
			}
			totAvgPeakStat = null;
			memCacheStat = null;
			parseState = XmlParseState.IN_STATS_REPORT_XML;
		} else if(localName.equals("swapStats")){
			currentReport.setSwapStatistics((SwapStatistics)totAvgPeakStat);
			totAvgPeakStat = null;
			parseState = XmlParseState.IN_STATS_REPORT_XML;
		} else if(elementNameMatchesAndValueDefined(localName, "trend", elementValue, false)) {
			totAvgPeakStat.setTrends(setNormalizedTrends(totAvgPeakStat.getTrends(), elementValue));
		} else if(elementNameMatchesAndValueDefined(localName, "trend_raw", elementValue, false)) {
			totAvgPeakStat.setTrends(setRawTrends(totAvgPeakStat.getTrends(), elementValue, totAvgPeakStat.getUnit()));
		} else if(elementNameMatchesAndValueDefined(localName, "minUsed", elementValue, true)) {
			totAvgPeakStat.setMinUsed(isCpu ? adjustValueForUnit(new Double(elementValue), totAvgPeakStat.getUnit()) : new Double(elementValue));
		} else if(isMem){
			MemoryStatistics memStat = (MemoryStatistics)totAvgPeakStat;
			if(elementNameMatchesAndValueDefined(localName, "avgCached", elementValue, true)) {
				memCacheStat.setAverageUsed(adjustValueForUnit(new Double(elementValue), memCacheStat.getUnit()));
			} else if(elementNameMatchesAndValueDefined(localName, "peakCached", elementValue, true)) {
				memCacheStat.setPeakUsed(adjustValueForUnit(new Double(elementValue), memCacheStat.getUnit()));
			} else if(elementNameMatchesAndValueDefined(localName, "minCached", elementValue, true)) {
				memCacheStat.setMinUsed(adjustValueForUnit(new Double(elementValue), memCacheStat.getUnit()));
			} else if(elementNameMatchesAndValueDefined(localName, "trendCached", elementValue, true)) {
				memCacheStat.setTrends(setNormalizedTrends(memCacheStat.getTrends(), elementValue));
			} else if(elementNameMatchesAndValueDefined(localName, "trend_rawCached", elementValue, true)){
				memCacheStat.setTrends(setRawTrends(memCacheStat.getTrends(), elementValue, memCacheStat.getUnit()));
			} else if(elementNameMatchesAndValueDefined(localName, "pagedPoolMin", elementValue, true)) {
				// Paged and non-paged pool statistics are created on first use, so they stay null
				// when absent; their values are not unit-adjusted.
				if(memStat.getPagedPoolMemory() == null){
					memStat.setPagedPoolMemory(new MemoryStatistics());
				}
				memStat.getPagedPoolMemory().setMinUsed(new Double(elementValue));
			} else if(elementNameMatchesAndValueDefined(localName, "pagedPoolMax", elementValue, true)) {
				if(memStat.getPagedPoolMemory() == null){
					memStat.setPagedPoolMemory(new MemoryStatistics());
				}
				memStat.getPagedPoolMemory().setPeakUsed(new Double(elementValue));
			} else if(elementNameMatchesAndValueDefined(localName, "pagedPoolAvg", elementValue, true)) {
				if(memStat.getPagedPoolMemory() == null){
					memStat.setPagedPoolMemory(new MemoryStatistics());
				}
				memStat.getPagedPoolMemory().setAverageUsed(new Double(elementValue));
			} else if(elementNameMatchesAndValueDefined(localName, "nonpagedPoolMin", elementValue, true)) {
				if(memStat.getNonPagedPoolMemory() == null){
					memStat.setNonPagedPoolMemory(new MemoryStatistics());
				}
				memStat.getNonPagedPoolMemory().setMinUsed(new Double(elementValue));
			} else if(elementNameMatchesAndValueDefined(localName, "nonpagedPoolMax", elementValue, true)) {
				if(memStat.getNonPagedPoolMemory() == null){
					memStat.setNonPagedPoolMemory(new MemoryStatistics());
				}
				memStat.getNonPagedPoolMemory().setPeakUsed(new Double(elementValue));
			} else if(elementNameMatchesAndValueDefined(localName, "nonpagedPoolAvg", elementValue, true)) {
				if(memStat.getNonPagedPoolMemory() == null){
					memStat.setNonPagedPoolMemory(new MemoryStatistics());
				}
				memStat.getNonPagedPoolMemory().setAverageUsed(new Double(elementValue));
			}
		}
 	}

	/**
	 * Method to ingest elements of the gpu stats.
	 */
	private void endElementStatsGpus(final String uri, final String localName,
									 final String qName, String elementValue) throws SAXException {

		if (localName.equals("gpuStats")) {
			this.parseState = XmlParseState.IN_STATS_REPORT_XML;
		}
	}

	/**
	 * Method to ingest elements of the gpu stat.
	 */
	private void endElementStatsGpu(final String uri, final String localName,
									final String qName, String elementValue) throws SAXException {

		// The last entry in the report's GPU list is the one being filled, so that list must hold
		// at least one entry whenever this state is active. It is looked up before the element
		// name is checked, so this runs for every end tag inside a GPU.
		GpuStatistics currentGpuStat= ((List<GpuStatistics>) this.currentReport.getGpuStatistics()).get(((List<GpuStatistics>) this.currentReport.getGpuStatistics()).size()-1);
		// Closing a GPU returns to the GPU-list state and hands the collected details map to that
		// GPU.
		if (localName.equals("gpu")) {
			this.parseState = XmlParseState.IN_STATS_GPUS_STATS;
			if(currentGpuStat!=null && LOG.isTraceEnabled()) {
				LOG.trace("GPU details: "+ this.detailsMap);
			}
			currentGpuStat.setDetailsMap(this.detailsMap);

		} else {
			// Only non-empty values reach the details map, so absent or blank elements leave no
			// key behind.
			if (StringUtils.isNotEmpty(elementValue)) {
				// Only names holding "trend" after their first character get extended. For example
				// "coreTrend" lowercases to "coretrend", where "trend" sits at index 4, so it is
				// extended. A name starting with "trend" would be stored as given.
				String detailVal = localName.toLowerCase().indexOf("trend") > 0 ? extendDetailsTrend(elementValue) : elementValue;
				this.detailsMap.put(localName, detailVal);
			}

			if (localName.equals("id")) {
				currentGpuStat.setHardwareId(elementValue);
			} else if (localName.equals("model")) {
				currentGpuStat.setModel(elementValue);
			} else if (localName.equals("coreMin")) {
				currentGpuStat.setCoreMinUsed(new Double(elementValue));
			} else if (localName.equals("corePeak")) {
				currentGpuStat.setCorePeakUsed(new Double(elementValue));
			} else if (localName.equals("coreAvg")) {
				currentGpuStat.setCoreAverageUsed(new Double(elementValue));
			} else if (localName.equals("coreTrend")) {
				currentGpuStat.setCoreTrends(setNormalizedTrends(currentGpuStat.getCoreTrends(), elementValue));
			} else if (localName.equals("coreTrend_raw")) {
				currentGpuStat.setCoreTrends(setRawTrends(currentGpuStat.getCoreTrends(), elementValue, null));
			} else if (localName.equals("memMin")) {
				currentGpuStat.setMemMinUsed(new Double(elementValue));
			} else if (localName.equals("memPeak")) {
				currentGpuStat.setMemPeakUsed(new Double(elementValue));
			} else if (localName.equals("memAvg")) {
				currentGpuStat.setMemAverageUsed(new Double(elementValue));
			} else if (localName.equals("memoryTrend")) {
				currentGpuStat.setMemTrends(setNormalizedTrends(currentGpuStat.getMemTrends(), elementValue));
			} else if (localName.equals("memoryTrend_raw")) {
				currentGpuStat.setMemTrends(setRawTrends(currentGpuStat.getMemTrends(), elementValue, null));
			} else if (localName.equals("pciId")) {
				currentGpuStat.setPciId(Long.parseLong(elementValue));
			}
		}
	}
	private void endElementStatsLoginBreakdownStatsLogonEvent(final String uri,
			final String localName,
			final String qName, String elementValue) throws SAXException {

		// Closing an events element attaches the finished event to the current logon record. If
		// the record has no event list yet, one is created first.
		if (localName.equals("events")) {

			if (this.loginStatistics != null) {
				if (this.loginStatistics.getEvents() == null) {
					this.loginStatistics.setEvents(new ArrayList<>());
				}
				// A "session" entry in the record's details map becomes the event's session id, so
				// that map must be non-null here.
				if (this.loginStatistics.getDetailsMap().containsKey("session")) {
					this.loginEvent.setSessionId((String) this.loginStatistics.getDetailsMap().get("session"));
				}
				this.loginStatistics.getEvents().add(loginEvent);
			} else {
				LOG.warn("Could not determine how to associate login event {} with any existing login record, data will be thrown away", this.loginEvent);
			}

			// Cleared so an event is never attached twice and the next events element must begin
			// with a new one.
			this.loginEvent = null;

			parseState = XmlParseState.IN_STATS_USER_LOGIN_BREAKDOWN_STATS_LOGON;
		} else if (StringUtils.isNotEmpty(elementValue)) {
			try {
				if (localName.equals("start")) {
					loginEvent.setStartTime(DateUtil.parseXsdDateTimeType(elementValue));
				} else if (localName.equals("event")) {
					loginEvent.setName(elementValue);
				} else if (localName.equals("duration")) {
					loginEvent.setDuration(Float.parseFloat(elementValue));
				} else if (localName.equals("optime")) {
					loginEvent.setOpTime(Float.parseFloat(elementValue));
				} else if (localName.equals("index")) {
					loginEvent.setIndex(Float.parseFloat(elementValue));
				} else if (localName.equals("pid")) {
					loginEvent.setProcessId(Integer.parseInt(elementValue));
				} else if (localName.equals("parentPid")) {
					loginEvent.setParentProcessId(Integer.parseInt(elementValue));
				} else if (localName.equals("eventId")) {
					loginEvent.setId(Integer.parseInt(elementValue));
				} else if (localName.equals("comment")) {
					loginEvent.setComment(elementValue);
				} else if (localName.equals("details")) {
					loginEvent.setDetails(elementValue);
				} else if (localName.equals("files")) {
					// The separator is quoted because "|" is regex alternation. For example "a.txt
					// | b.txt" gives ["a.txt", "b.txt"]. Arrays.asList returns a fixed-size list,
					// so callers cannot add to it.
					loginEvent.setFiles(Arrays.asList(elementValue.split(Pattern.quote(" | "))));
				} else if (localName.equals("ip")) {
					// InetAddress.getByName parses a literal address directly but resolves a host
					// name, which can block on a lookup.
					loginEvent.setLocalIp(InetAddress.getByName(elementValue));
				} else if (localName.equals("remoteIp")) {
					loginEvent.setRemoteIp(InetAddress.getByName(elementValue));
				} else if (localName.equals("port")) {
					loginEvent.setLocalPort(Integer.parseInt(elementValue));
				} else if (localName.equals("remotePort")) {
					loginEvent.setRemotePort(Integer.parseInt(elementValue));
				} else if (localName.equals("owner")) {
					loginEvent.setOwnerName(elementValue);
				} else if (localName.equals("subscriberId")) {
					loginEvent.setSubscriberId(Integer.parseInt(elementValue));
				} else if (localName.equals("severity")) {
					loginEvent.setSeverity(Integer.parseInt(elementValue));
				} else if (elementNameMatchesAndValueDefined(localName, "sysCpu", elementValue, false)) {
					loginEvent.setSystemCpuPercentage(Float.parseFloat(elementValue));
				} else if (elementNameMatchesAndValueDefined(localName, "sysMemory", elementValue, false)) {
					loginEvent.setSystemMemoryPercentage(Float.parseFloat(elementValue));
				} else if (elementNameMatchesAndValueDefined(localName, "sysDiskIOPS", elementValue, false)) {
					loginEvent.setSystemDiskIops(Float.parseFloat(elementValue));
				} else if (elementNameMatchesAndValueDefined(localName, "sysNetworkIOPS", elementValue, false)) {
					loginEvent.setSystemNetworkIops(Float.parseFloat(elementValue));
				} else if (elementNameMatchesAndValueDefined(localName, "procCpu", elementValue, false)) {
					loginEvent.setProcessCpuPercentage(Float.parseFloat(elementValue));
				} else if (elementNameMatchesAndValueDefined(localName, "procMem", elementValue, false)) {
					loginEvent.setProcessMemoryKB(Float.parseFloat(elementValue));
				} else if (elementNameMatchesAndValueDefined(localName, "procIops", elementValue, false)) {
					loginEvent.setProcessIops(Float.parseFloat(elementValue));
				}

				// The owning record's user id is copied onto the event after each non-empty child,
				// so the event carries it even if the record got its id after the event started.
				if (this.loginStatistics!=null && loginStatistics.getUserId()!=null) {
					loginEvent.setUserId(this.loginStatistics.getUserId());
				}
			} catch (UnknownHostException t) {
				LOG.warn("Failed to parse login-event IP address", t);
			}
		}
	}

	private void endElementStatsLoginStats(final String uri, final String localName,
			final String qName, String elementValue) throws SAXException {

		// The collection goes to the report, then the field is nulled so the next login section
		// starts its own collection rather than adding to the one the report now holds.
		if (localName.equals("loginStats")) {
			if (LOG.isTraceEnabled())
				LOG.trace("Associating login stats " + this.loginStatisticsCollection + " with report");
			this.currentReport.setLoginStatistics(this.loginStatisticsCollection);
			this.loginStatisticsCollection = null;
			parseState = XmlParseState.IN_STATS_REPORT_XML;
		}
	}

	/**
	 * Dropping the current record means any event closed before the next logon record starts is
	 * logged and discarded.
	 */
	private void endElementStatsLoginBreakdownStatsLogon(final String uri, final String localName, final String qName, String elementValue) throws SAXException {
		if (localName.equals("logonStats")) {
			this.loginStatistics = null;
			parseState = XmlParseState.IN_STATS_USER_LOGIN_BREAKDOWN_STATS;
		}
	}

	private void endElementStatsLoginBreakdownStats(final String uri, final String localName, final String qName, String elementValue) throws SAXException {
		if (localName.equals("loginBreakdownStats")) {
			parseState = XmlParseState.IN_STATS_REPORT_XML;
		}
	}

	private void endElementStatsNetworkStats(final String uri, final String localName,
			final String qName, String elementValue) throws SAXException {

		if (localName.equals("networkStats")) {
			parseState = XmlParseState.IN_STATS_REPORT_XML;
		}
	}

	private void endElementStatsDiskStats(final String uri, final String localName,
			final String qName, String elementValue) throws SAXException {

		// Logical and physical disk sections share this handler; the closing tag name decides
		// which report setter receives the collection.
		if (localName.equals("diskStats") ||
				localName.equals("physical_diskStats")) {
			if (localName.equals("diskStats"))
				this.currentReport.setDiskStatistics(this.diskStatisticsCollection);
			else {
				this.currentReport.setPhysicalDiskStatistics(this.diskStatisticsCollection);
				// Resets the physical flag so a later diskStats section is treated as logical.
				isDiskStatsPhysical = false;
			}
			// Nulled after handing off, so the report keeps sole use of this collection.
			this.diskStatisticsCollection = null;
			this.parseState = XmlParseState.IN_STATS_REPORT_XML;
		}
	}

	private void endElementStatsDiskDiskStats(String uri, String localName, String qName, String elementValue) throws SAXException {
		if (localName.equals("Disk")) {
			// Runs before the partition collection is attached and cleared, so whatever
			// endDiskPartitionStat does to partStatisticsCollection still lands on this disk.
			this.endDiskPartitionStat();
			this.diskStatistics.setPartitionStatistics(this.partStatisticsCollection);
			this.partStatisticsCollection = null;
			// The disk's collection must already exist here; the finished disk is added before the
			// reference is dropped.
			this.diskStatisticsCollection.add(this.diskStatistics);
			this.diskStatistics = null;
			this.parseState = XmlParseState.IN_STATS_DISK_STATS;
		}
	}
	private void endElementStatsDiskPartitionStats(final String uri, final String localName,
			final String qName, String elementValue) throws SAXException {

		if (localName.equals("partition")) {
			this.endDiskPartitionStat();
			this.parseState = XmlParseState.IN_STATS_DISK_DISK_STATS;
		} else if (elementNameMatchesAndValueDefined(localName, "name", elementValue, true)) {
			this.partStatistics.setName(elementValue);
		} else if (elementNameMatchesAndValueDefined(localName, "device", elementValue, true)) {
			this.partStatistics.setDevice(elementValue);
		} else if (elementNameMatchesAndValueDefined(localName, "label", elementValue, true)) {
			this.partStatistics.setLabel(elementValue);
		} else if (localName.equals("Disk")) {
			this.endElementStatsDiskDiskStats(uri, localName, qName, elementValue);
		}
	}

	private void endElementStatsDiskPartitionStorageStats(final String uri, final String localName,
			final String qName, final String elementValue) throws SAXException {

		// Closing the storage block returns to the partition state.
		if (localName.equals("storage")) {
			this.parseState = XmlParseState.IN_STATS_DISK_PARTITION_STATS;
		} else if (elementNameMatchesAndValueDefined(localName, "totalAlloc", elementValue, true)) {
			this.partStatistics.setTotalSizeAllocated(new Long(elementValue));
		} else if (elementNameMatchesAndValueDefined(localName, "avgUsed", elementValue, true)) {
			this.partStatistics.setAverageSizeUsed(new Double(elementValue));
		} else if (elementNameMatchesAndValueDefined(localName, "peakUsed", elementValue, true)) {
			this.partStatistics.setPeakSizeUsed(new Long(elementValue));
		}
	}

	private void endElementStatsDiskPartitionAccessStats(final String uri, final String localName,
			final String qName, final String elementValue)
					throws SAXException, IllegalAccessException, InvocationTargetException, NoSuchMethodException, InstantiationException {

		// Closing the access block returns to the partition state.
		if (localName.equals("access")) {
			this.parseState = XmlParseState.IN_STATS_DISK_PARTITION_STATS;
		} else if (elementNameMatchesAndValueDefined(localName, "rdAvg", elementValue, true)) {
			// Read and write throughput values are scaled by the section's ops unit. The Io
			// variants below are stored unscaled.
			this.partStatistics.setReadAverage(this.adjustValueForUnit(new Double(elementValue), this.opsUnit));
		} else if (elementNameMatchesAndValueDefined(localName, "rdPeak", elementValue, true)) {
			this.partStatistics.setReadPeak(this.adjustValueForUnit(new Double(elementValue), this.opsUnit));
		} else if (elementNameMatchesAndValueDefined(localName, "rdMin", elementValue, true)) {
			this.partStatistics.setReadMin(this.adjustValueForUnit(new Double(elementValue), this.opsUnit));
		} else if (elementNameMatchesAndValueDefined(localName, "wrAvg", elementValue, true)) {
			this.partStatistics.setWriteAverage(this.adjustValueForUnit(new Double(elementValue), this.opsUnit));
		} else if (elementNameMatchesAndValueDefined(localName, "wrMin", elementValue, true)) {
			this.partStatistics.setWriteMin(this.adjustValueForUnit(new Double(elementValue), this.opsUnit));
		} else if (elementNameMatchesAndValueDefined(localName, "wrPeak", elementValue, true)) {
			this.partStatistics.setWritePeak(this.adjustValueForUnit(new Double(elementValue), this.opsUnit));
		} else if (elementNameMatchesAndValueDefined(localName, "rdIoAvg", elementValue, true)) {
			this.partStatistics.setReadIoAverage(new Double(elementValue));
		} else if (elementNameMatchesAndValueDefined(localName, "rdIoPeak", elementValue, true)) {
			this.partStatistics.setReadIoPeak(new Double(elementValue));
		} else if (elementNameMatchesAndValueDefined(localName, "rdIoMin", elementValue, true)) {
			this.partStatistics.setReadIoMin(new Double(elementValue));
		} else if (elementNameMatchesAndValueDefined(localName, "wrIoAvg", elementValue, true)) {
			this.partStatistics.setWriteIoAverage(new Double(elementValue));
		} else if (elementNameMatchesAndValueDefined(localName, "wrIoPeak", elementValue, true)) {
			this.partStatistics.setWriteIoPeak(new Double(elementValue));
		} else if (elementNameMatchesAndValueDefined(localName, "wrIoMin", elementValue, true)) {
			this.partStatistics.setWriteIoMin(new Double(elementValue));
		} else if (elementNameMatchesAndValueDefined(localName, "rdTrend", elementValue, false)) {
			this.partStatistics.setReadIoTrends(setNormalizedTrends(this.partStatistics.getReadIoTrends(), elementValue));
		} else if (elementNameMatchesAndValueDefined(localName, "rdTrend_raw", elementValue, false)) {
			this.partStatistics.setReadIoTrends(setRawTrends(this.partStatistics.getReadIoTrends(), elementValue, null));
		} else if (elementNameMatchesAndValueDefined(localName, "wrTrend", elementValue, false)) {
			this.partStatistics.setWriteIoTrends(setNormalizedTrends(this.partStatistics.getWriteIoTrends(), elementValue));
		} else if (elementNameMatchesAndValueDefined(localName, "wrTrend_raw", elementValue, false)) {
			this.partStatistics.setWriteIoTrends(setRawTrends(this.partStatistics.getWriteIoTrends(), elementValue, null));
		} else if (elementNameMatchesAndValueDefined(localName, "queueMin", elementValue, true)) {
			// Queue values are scaled by the owning disk's queue unit, so diskStatistics must
			// still be set while partitions are parsed.
			this.partStatistics.getQueueStatistics().setMinUsed(this.adjustValueForUnit(new Double(elementValue), this.diskStatistics.getQueueUnit()));
		} else if (elementNameMatchesAndValueDefined(localName, "queueAvg", elementValue, true)) {
			this.partStatistics.getQueueStatistics().setAverageUsed(this.adjustValueForUnit(new Double(elementValue), this.diskStatistics.getQueueUnit()));
		} else if (elementNameMatchesAndValueDefined(localName, "queuePeak", elementValue, true)) {
			this.partStatistics.getQueueStatistics().setPeakUsed(this.adjustValueForUnit(new Double(elementValue), this.diskStatistics.getQueueUnit()));
		} else if (elementNameMatchesAndValueDefined(localName, "queueTrend", elementValue, true)) {
			this.partStatistics.getQueueStatistics().setTrends(setNormalizedTrends(this.partStatistics.getQueueStatistics().getTrends(), elementValue));
		} else if (elementNameMatchesAndValueDefined(localName, "queueTrend_raw", elementValue, true)) {
			// Only the queue raw trend is given a unit; the other raw trends here pass null.
			this.partStatistics.getQueueStatistics().setTrends(setRawTrends(this.partStatistics.getQueueStatistics().getTrends(), elementValue, this.diskStatistics.getQueueUnit()));
		}
		// latency, utilization and response time values
		else {

			// Any element not matched above is offered to every remaining setter. Each call
			// receives the element's own name plus the name it stands for, and the dotted path
			// names a nested property of partStatistics, for example
			// utilizationPercent.trends.raw.
			this.populateDiskPartitionLatencyStats(this.partStatistics, localName, elementValue);

			this.setPathValue(localName, elementValue, "utilizationPercentMin", this.partStatistics, "utilizationPercent.minUsed", true, null, null);
			this.setPathValue(localName, elementValue, "utilizationPercentAvg", this.partStatistics, "utilizationPercent.averageUsed", true, null, null);
			this.setPathValue(localName, elementValue, "utilizationPercentPeak", this.partStatistics, "utilizationPercent.peakUsed", true, null, null);
			this.setPathValue(localName, elementValue, "utilizationPercentTrend", this.partStatistics, "utilizationPercent.trends.normalized", true, null, null);
			this.setPathValue(localName, elementValue, "utilizationPercentTrend_raw", this.partStatistics, "utilizationPercent.trends.raw", true, null, null);
			this.setPathValue(localName, elementValue, "responseTimeMSMin", this.partStatistics, "responseTimeMS.minUsed", true, null, null);
			this.setPathValue(localName, elementValue, "responseTimeMSAvg", this.partStatistics, "responseTimeMS.averageUsed", true, null, null);
			this.setPathValue(localName, elementValue, "responseTimeMSPeak", this.partStatistics, "responseTimeMS.peakUsed", true, null, null);
			this.setPathValue(localName, elementValue, "responseTimeMSTrend", this.partStatistics, "responseTimeMS.trends.normalized", true, null, null);
			this.setPathValue(localName, elementValue, "responseTimeMSTrend_raw", this.partStatistics, "responseTimeMS.trends.raw", true, null, null);
		}

	}

    /**
     * Every value here goes to the last NetworkStatistics in the report, so that list must be
     * non-empty and must actually be a List for the casts to hold.
     */
    private void endElementStatsNicStats(final String uri, final String localName, final String qName,
                                         final String elementValue) throws SAXException {
        // Closing NIC returns to the NIC list so the next NIC element can add a new entry.
        if (localName.equals("NIC")) {
            this.parseState = XmlParseState.IN_STATS_NIC_LIST_STATS;
        } else if (localName.equals("name")) {
            ((List<NetworkStatistics>) this.currentReport.getNetworkStatistics()).get(this.currentReport.getNetworkStatistics().size()
                    - 1).setName(elementValue);
        } else if (localName.equals("speed")) {
            ((List<NetworkStatistics>) this.currentReport.getNetworkStatistics()).get(this.currentReport.getNetworkStatistics().size()
                    - 1).setSpeed(this.stringToInteger(elementValue, localName, true));
        } else if (localName.equals("sendTotal")) {
            ((List<NetworkStatistics>) this.currentReport.getNetworkStatistics()).get(this.currentReport.getNetworkStatistics().size()
                    - 1).setSendTotal(new Long(elementValue));
        } else if (localName.equals("recvTotal")) {
            ((List<NetworkStatistics>) this.currentReport.getNetworkStatistics()).get(this.currentReport.getNetworkStatistics().size()
                    - 1).setReceiveTotal(new Long(elementValue));
        } else if (localName.equals("sendAvg")) {
            ((List<NetworkStatistics>) this.currentReport.getNetworkStatistics()).get(this.currentReport.getNetworkStatistics().size()
                    - 1).setSendAverage(new Double(elementValue));
        } else if (localName.equals("recvAvg")) {
            ((List<NetworkStatistics>) this.currentReport.getNetworkStatistics()).get(this.currentReport.getNetworkStatistics().size()
                    - 1).setReceiveAverage(new Double(elementValue));
        } else if (localName.equals("tpercentBW")) {
            ((List<NetworkStatistics>) this.currentReport.getNetworkStatistics()).get(this.currentReport.getNetworkStatistics().size()
                    - 1).setPercentOfBandwidth(new Float(new Float(elementValue) / this.cpuPercentDivisor));
        } else if (localName.equals("sendRate")) {
            ((List<NetworkStatistics>) this.currentReport.getNetworkStatistics()).get(this.currentReport.getNetworkStatistics().size()
                    - 1).setAverageSendRate(new Double(elementValue));
        } else if (localName.equals("recvRate")) {
            ((List<NetworkStatistics>) this.currentReport.getNetworkStatistics()).get(this.currentReport.getNetworkStatistics().size()
                    - 1).setAverageReceiveRate(new Double(elementValue));
        } else if (localName.equals("sendPeak")) {
            ((List<NetworkStatistics>) this.currentReport.getNetworkStatistics()).get(this.currentReport.getNetworkStatistics().size()
                    - 1).setPeakSendRate(new Double(elementValue));
        } else if (localName.equals("recvPeak")) {
            ((List<NetworkStatistics>) this.currentReport.getNetworkStatistics()).get(this.currentReport.getNetworkStatistics().size()
                    - 1).setPeakReceiveRate(new Double(elementValue));
        } else if (localName.equals("sendMin")) {
            ((List<NetworkStatistics>) this.currentReport.getNetworkStatistics()).get(this.currentReport.getNetworkStatistics().size()
                    - 1).setMinSendRate(new Double(elementValue));
        } else if (localName.equals("recvMin")) {
            ((List<NetworkStatistics>) this.currentReport.getNetworkStatistics()).get(this.currentReport.getNetworkStatistics().size()
                    - 1).setMinReceiveRate(new Double(elementValue));
        } else if (localName.equals("sendTrend")) {
            ((List<NetworkStatistics>) this.currentReport.getNetworkStatistics()).get(this.currentReport.getNetworkStatistics().size()
                    - 1).setSendTrends(this.setNormalizedTrends(((List<NetworkStatistics>) this.currentReport.getNetworkStatistics())
                    .get(this.currentReport.getNetworkStatistics().size() - 1).getSendTrends(), elementValue));
        } else if (localName.equals("sendTrend_raw")) {
            ((List<NetworkStatistics>) this.currentReport.getNetworkStatistics()).get(this.currentReport.getNetworkStatistics().size()
                    - 1).setSendTrends(this.setRawTrends(((List<NetworkStatistics>) this.currentReport.getNetworkStatistics())
                    .get(this.currentReport.getNetworkStatistics().size() - 1).getSendTrends(), elementValue, null));
        } else if (localName.equals("recvTrend")) {
            ((List<NetworkStatistics>) this.currentReport.getNetworkStatistics()).get(this.currentReport.getNetworkStatistics().size()
                    - 1).setReceiveTrends(this.setNormalizedTrends(((List<NetworkStatistics>) this.currentReport.getNetworkStatistics())
                    .get(this.currentReport.getNetworkStatistics().size() - 1).getReceiveTrends(), elementValue));
        } else if (localName.equals("recvTrend_raw")) {
            ((List<NetworkStatistics>) this.currentReport.getNetworkStatistics()).get(this.currentReport.getNetworkStatistics().size()
                    - 1).setReceiveTrends(this.setRawTrends(((List<NetworkStatistics>) this.currentReport.getNetworkStatistics())
                    .get(this.currentReport.getNetworkStatistics().size() - 1).getReceiveTrends(), elementValue, null));
        } else if (localName.equals("ip") || localName.equals("ipv6")) {
            // This local shadows the field of the same name. The set is created on first use and
            // stored on the NIC, and being a HashSet it drops repeated addresses.
            Set<InetAddress> ipAddresses = ((List<NetworkStatistics>) this.currentReport.getNetworkStatistics()).get(this.currentReport
                    .getNetworkStatistics().size() - 1).getIpAddresses();
            if (ipAddresses == null) {
                ipAddresses = new HashSet<InetAddress>();
                ((List<NetworkStatistics>) this.currentReport.getNetworkStatistics()).get(this.currentReport.getNetworkStatistics().size()
                        - 1).setIpAddresses(ipAddresses);
            }
            // A bad address is logged and skipped so the rest of the NIC data is still kept.
            try {
                ipAddresses.add(InetAddress.getByName(elementValue));
            } catch (final UnknownHostException e) {
                // The element text is included in the warning so the rejected address can be
                // traced.
                LOG.warn("Invalid IP address: " + elementValue, e);
            }
        } else if (localName.equals("macaddress")) {
            ((List<NetworkStatistics>) this.currentReport.getNetworkStatistics()).get(this.currentReport.getNetworkStatistics().size()
                    - 1).setMacAddress(elementValue);
        }
    }

    /**
     * The current event is looked up before the element name is checked, so even the closing Event
     * tag needs at least one OS event in the report; an empty list throws
     * IndexOutOfBoundsException.
     */
    private void endElementStatsOsEventLogStat(final String uri, final String localName, final String qName,
                                               final String elementValue) throws SAXException, ExecutionException {
        final OsEvent curOsEvent = ((List<OsEvent>) this.currentReport.getOsEvents()).get(this.currentReport.getOsEvents().size() - 1);
        // Closing Event returns to the event list so the next Event can start a new entry.
        if (localName.equals("Event")) {
            this.parseState = XmlParseState.IN_STATS_OS_EVENT_LOGS_STATS;
        } else if (localName.equals("log")) {
            curOsEvent.setLogName(elementValue);
        } else if (localName.equals("level")) {
            OsEventLevel level = null;
            try {
                // The text is upper-cased and stripped of all whitespace before lookup, so
                // "warning " and "WARN ING" both become "WARNING". An unrecognised level is stored
                // as UNKNOWN rather than failing the parse.
                level = OsEventLevel.valueOf(StringUtils.deleteWhitespace(elementValue.toUpperCase()));
            } catch (final IllegalArgumentException e) {
                LOG.warn("Invalid log level: " + elementValue);
                level = OsEventLevel.UNKNOWN;
            }
            curOsEvent.setLevel(level);
        } else if (localName.equals("ID")) {
            // Integer.parseInt throws NumberFormatException on empty or non-numeric text, and that
            // escapes as an unchecked exception.
            curOsEvent.setId(Integer.parseInt(elementValue));
        } else if (localName.equals("recordID")) {
            curOsEvent.setRecordId(Integer.parseInt(elementValue));
        } else if (localName.equals("sourceName")) {
            curOsEvent.setSourceName(elementValue);
        } else if (localName.equals("time")) {
            // The time is read as an XSD dateTime string.
            curOsEvent.setTime(DateUtil.parseXsdDateTimeType(elementValue));
        } else if (localName.equals("message")) {
            curOsEvent.setMessage(elementValue);
        } else {
            // Unknown child elements are logged and ignored rather than failing the parse.
            LOG.warn("Unhandled log element: " + localName);
        }
    }

    private void endElementStatsOsEventLogStats(final String uri, final String localName, final String qName,
                                                final String elementValue) throws SAXException, ExecutionException {
        // Only the closing EventLogStats tag leaves this state; other closing tags are ignored.
        if (localName.equals("EventLogStats")) {
            this.parseState = XmlParseState.IN_STATS_REPORT_XML;
        }
    }

    /**
     * pingStatistics must already be set when any child of IP ends. Closing IP clears it, so a
     * value element after that close would hit a null.
     */
    private void endElementStatsPingIpStats(final String uri, final String localName, final String qName,
                                            final String elementValue) throws SAXException {
        if (localName.equals("IP")) {
            this.pingStatistics = null;
            this.parseState = XmlParseState.IN_STATS_PING_LIST_STATS;
        } else if (localName.equals("name")) {
            try {
                // An unresolvable name aborts the whole parse with SAXException, unlike NIC
                // addresses, which are only logged and skipped.
                this.pingStatistics.setAddress(InetAddress.getByName(elementValue));
            } catch (final UnknownHostException e) {
                throw new SAXException(e);
            }
        } else if (localName.equals("pktSent")) {
            // Short holds -32768 to 32767; a larger packet count throws NumberFormatException.
            this.pingStatistics.setPacketsSent(new Short(elementValue));
        } else if (localName.equals("pktLost")) {
            this.pingStatistics.setPacketsLost(new Short(elementValue));
        } else if (localName.equals("pingAvg")) {
            this.pingStatistics.setAverageUsed(new Double(elementValue));
        } else if (localName.equals("pingPeak")) {
            this.pingStatistics.setPeakUsed(new Double(elementValue));
        } else if (localName.equals("pingMin")) {
            this.pingStatistics.setMinUsed(new Double(elementValue));
        } else if (localName.equals("pingTrend")) {
            this.pingStatistics.setTrends(this.setNormalizedTrends(this.pingStatistics.getTrends(), elementValue));
        } else if (localName.equals("pingTrend_raw")) {
            // Both trend forms write into the same trends object, one after the other.
            this.pingStatistics.setTrends(this.setRawTrends(this.pingStatistics.getTrends(), elementValue, null));
        } else if (localName.equals("input")) {
            this.pingStatistics.setInputValue(elementValue);
        }
    }

    private void endElementStatsPingStats(final String uri, final String localName, final String qName,
                                          final String elementValue) throws SAXException {
        // Duplicates are judged by a hash of the input value and address only, so the first entry
        // with a given hash is kept and later ones are removed. Entries where both are null all
        // share one hash and collapse to one. Two different entries whose hashes collide are also
        // treated as duplicates.
        if (localName.equals("pingStats")) {
            // With no ping statistics the clean-up is skipped, but the state still returns to the
            // report level.
            if (this.currentReport.getPingStatistics() != null) {
                /* ensure there are no duplicate entries */
                final Set<Integer> uniquePings = new HashSet<Integer>(this.currentReport.getPingStatistics().size());
                // Removal goes through the iterator so the collection can be changed while it is
                // being walked.
                final Iterator<PingStatistics> itPi = this.currentReport.getPingStatistics().iterator();
                PingStatistics pi;
                HashCodeBuilder hcb = null;
                while (itPi.hasNext()) {
                    pi = itPi.next();
                    hcb = new HashCodeBuilder();
                    if (pi.getInputValue() != null) {
                        hcb.append(pi.getInputValue());
                    }
                    if (pi.getAddress() != null) {
                        hcb.append(pi.getAddress());
                    }
                    final int hc = hcb.toHashCode();
                    if (uniquePings.contains(hc)) {
                        LOG.warn("Removing duplicate ping stat: " + pi);
                        itPi.remove();
                    } else {
                        uniquePings.add(hc);
                    }
                }
            }
            // Only the closing pingStats tag leaves the ping section; other closing tags here are
            // ignored.
            this.parseState = XmlParseState.IN_STATS_REPORT_XML;
        }
    }

    private void endElementStatsProcessAppCpuStats(final String uri, final String localName, final String qName,
                                                   final String elementValue) throws SAXException {
        // Only the closing cpu tag leaves this state; the user and system values are handled in
        // their own states.
        if (localName.equals("cpu")) {
            this.parseState = XmlParseState.IN_STATS_PROCESS_APP_STATS;
        }
    }

    private void endElementStatsProcessAppCpuSystemStats(final String uri, final String localName, final String qName,
                                                         final String elementValue) throws SAXException {
        // The last argument is true for single numeric values and false for trend lists. Average,
        // peak and minimum use the application's CPU unit, while the total uses the document-wide
        // cpuTimeUnit.
        if (this.elementNameMatchesAndValueDefined(localName, "cpuAvg", elementValue, true)) {
            this.appStatistic.setSystemAverageCpu(this.adjustValueForUnit(new Double(elementValue),
                    this.appStatistic.getCpuUnit()));
        } else if (this.elementNameMatchesAndValueDefined(localName, "cpuPeak", elementValue, true)) {
            this.appStatistic.setSystemPeakCpu(this.adjustValueForUnit(new Double(elementValue),
                    this.appStatistic.getCpuUnit()));
        } else if (this.elementNameMatchesAndValueDefined(localName, "cpuTotal", elementValue, true)) {
            this.appStatistic.setSystemTotalCpu(this.adjustValueForUnit(new Double(elementValue),
                    this.cpuTimeUnit));
        } else if (this.elementNameMatchesAndValueDefined(localName, "trend", elementValue, false)) {
            this.appStatistic.setSystemCpuTrends(this.setNormalizedTrends(this.appStatistic.getSystemCpuTrends(),
                    elementValue));
        } else if (this.elementNameMatchesAndValueDefined(localName, "trend_raw", elementValue, false)) {
            this.appStatistic.setSystemCpuTrends(this.setRawTrends(this.appStatistic.getSystemCpuTrends(),
                    elementValue, this.appStatistic.getCpuUnit()));
        } else if (this.elementNameMatchesAndValueDefined(localName, "cpuMin", elementValue, true)) {
            this.appStatistic.setSystemMinCpu(this.adjustValueForUnit(new Double(elementValue),
                    this.appStatistic.getCpuUnit()));
        } else if (localName.equals("system")) {
            this.parseState = XmlParseState.IN_STATS_PROCESS_APP_CPU_STATS;
        }
    }

    private void endElementStatsProcessAppCpuUserStats(final String uri, final String localName, final String qName,
                                                       final String elementValue) throws SAXException {
        // Same rules as the system section: the total uses cpuTimeUnit and the other values use
        // the application's CPU unit.
        if (this.elementNameMatchesAndValueDefined(localName, "cpuAvg", elementValue, true)) {
            this.appStatistic.setUserAverageCpu(this.adjustValueForUnit(new Double(elementValue),
                    this.appStatistic.getCpuUnit()));
        } else if (this.elementNameMatchesAndValueDefined(localName, "cpuPeak", elementValue, true)) {
            this.appStatistic.setUserPeakCpu(this.adjustValueForUnit(new Double(elementValue),
                    this.appStatistic.getCpuUnit()));
        } else if (this.elementNameMatchesAndValueDefined(localName, "cpuTotal", elementValue, true)) {
            this.appStatistic.setUserTotalCpu(this.adjustValueForUnit(new Double(elementValue),
                    this.cpuTimeUnit));
        } else if (this.elementNameMatchesAndValueDefined(localName, "trend", elementValue, false)) {
            this.appStatistic.setUserCpuTrends(this.setNormalizedTrends(this.appStatistic.getUserCpuTrends(),
                    elementValue));
        } else if (this.elementNameMatchesAndValueDefined(localName, "trend_raw", elementValue, false)) {
            this.appStatistic.setUserCpuTrends(this.setRawTrends(this.appStatistic.getUserCpuTrends(),
                    elementValue, this.appStatistic.getCpuUnit()));
        } else if (this.elementNameMatchesAndValueDefined(localName, "cpuMin", elementValue, true)) {
            this.appStatistic.setUserMinCpu(this.adjustValueForUnit(new Double(elementValue),
                    this.appStatistic.getCpuUnit()));
        } else if (localName.equals("user")) {
            this.parseState = XmlParseState.IN_STATS_PROCESS_APP_CPU_STATS;
        }
    }

    private void endElementStatsProcessAppGpuStats(final String uri, final String localName, final String qName,
                                                   final String elementValue) throws SAXException {
        // Closing tags are checked before the value handling below, so a section end is never read
        // as a value.
        if (localName.equals("gpu")) { // end gpu section
            this.parseState = XmlParseState.IN_STATS_PROCESS_APP_STATS;
            /* start gpu - general */
        } else if (localName.equals("gpuLoad") || localName.equals("dedicatedMem") || localName.equals("gpuSharedMem")
                || localName.equals("gpuEncode") || localName.equals("gpuDecode") || localName.equals("gpuMemory")) {
            // Closing a GPU sub-section returns to the general GPU state so the next sub-section
            // can be entered.
            this.parseState = XmlParseState.IN_STATS_PROCESS_APP_GPU_STATS;
        } else if (localName.equals("gpuPciId")) {
            // Long.parseLong accepts only an optional sign and decimal digits, so any other form
            // of the id throws NumberFormatException.
            this.appStatistic.setGpuPciId(Long.parseLong(elementValue));
            /* end gpu - general */

            /* start gpu - helpers for recording values */
        } else { // all the others start with one of the gpu start tags
            GenericTotalAveragePeakStatistics stat = null;
            String statPrefix = null;

            // For a value element, the statistic it belongs to comes from the current GPU
            // sub-state. The statistic is created on first use so a section that appears only once
            // still records values.
            switch (this.parseState) {
                case IN_STATS_PROCESS_APP_GPU_LOAD_STATS:
                    if (this.appStatistic.getGpuLoadStatistics() == null) {
                        this.appStatistic.setGpuLoadStatistics(new GenericTotalAveragePeakStatistics());
                    }
                    stat = this.appStatistic.getGpuLoadStatistics();
                    statPrefix = "gpu";
                    break;
                case IN_STATS_PROCESS_APP_GPU_DMEM_STATS:
                    if (this.appStatistic.getGpuDedicatedMemoryStatistics() == null) {
                        this.appStatistic
                                .setGpuDedicatedMemoryStatistics(new GenericTotalAveragePeakStatistics());
                    }
                    stat = this.appStatistic.getGpuDedicatedMemoryStatistics();
                    statPrefix = "dedMem";
                    break;
                case IN_STATS_PROCESS_APP_GPU_SMEM_STATS:
                    if (this.appStatistic.getGpuSharedMemoryStatistics() == null) {
                        this.appStatistic.setGpuSharedMemoryStatistics(new GenericTotalAveragePeakStatistics());
                    }
                    stat = this.appStatistic.getGpuSharedMemoryStatistics();
                    statPrefix = "ShareMem";
                    break;
                case IN_STATS_PROCESS_APP_GPU_ENCODE_STATS:
                    if (this.appStatistic.getGpuEncodeStatistics() == null) {
                        this.appStatistic.setGpuEncodeStatistics(new GenericTotalAveragePeakStatistics());
                    }
                    stat = this.appStatistic.getGpuEncodeStatistics();
                    statPrefix = "encode";
                    break;
                case IN_STATS_PROCESS_APP_GPU_DECODE_STATS:
                    if (this.appStatistic.getGpuDecodeStatistics() == null) {
                        this.appStatistic.setGpuDecodeStatistics(new GenericTotalAveragePeakStatistics());
                    }
                    stat = this.appStatistic.getGpuDecodeStatistics();
                    statPrefix = "decode";
                    break;
                case IN_STATS_PROCESS_APP_GPU_MEM_STATS:
                    if (this.appStatistic.getGpuMemoryStatistics() == null) {
                        this.appStatistic.setGpuMemoryStatistics(new GenericTotalAveragePeakStatistics());
                    }
                    stat = this.appStatistic.getGpuMemoryStatistics();
                    statPrefix = "memory";
                    break;
                // An element outside a known GPU sub-state fails with an unchecked exception, not
                // a SAXException.
                default:
                    throw new IllegalStateException("Invalid app gpu state: " + this.parseState);
            }
            // The return value can be dropped because stat is already attached to appStatistic
            // above.
            this.endGenericTotalAveragePeakStatistic(stat, statPrefix, "trend", localName, elementValue);
            /* end gpu - helpers for recording values */
        }
    }

    private void endElementStatsProcessAppGraphicsStats(final String uri, final String localName,
                                                        final String qName, final String elementValue) throws SAXException {
        // Closing gdi returns to the application section.
        if (localName.equals("gdi")) {
            this.parseState = XmlParseState.IN_STATS_PROCESS_APP_STATS;
        } else if (localName.equals("gdiAvg")) {
            // Graphics values are stored as given, with no unit adjustment or divisor, unlike the
            // CPU values.
            this.appStatistic.setGraphicsIntensityAverage(new Double(elementValue));
        } else if (localName.equals("gdiPeak")) {
            this.appStatistic.setGraphicsIntensityPeak(new Double(elementValue));
        } else if (localName.equals("gdiMin")) {
            this.appStatistic.setGraphicsIntensityMin(new Double(elementValue));
        } else if (localName.equals("trend")) {
            this.appStatistic.setGraphicsIntensityTrends(this.setNormalizedTrends(this.appStatistic
                    .getGraphicsIntensityTrends(), elementValue));
        } else if (localName.equals("trend_raw")) {
            // Raw trends here pass no unit, while the CPU sections pass the application's CPU
            // unit.
            this.appStatistic.setGraphicsIntensityTrends(this.setRawTrends(this.appStatistic
                    .getGraphicsIntensityTrends(), elementValue, null));
        }
    }

    private void endElementStatsProcessAppHandleStats(final String uri, final String localName, final String qName,
                                                      final String elementValue) throws SAXException {
        // Every element other than the closing handle tag is treated as a handle value.
        if (localName.equals("handle")) {
            this.parseState = XmlParseState.IN_STATS_PROCESS_APP_STATS;
        } else {
            /* handles */
            this.appStatistic.setHandleStatistics(this.endGenericTotalAveragePeakStatistic(this.appStatistic
                    .getHandleStatistics(), "handle", "trend", localName, elementValue));
        }
    }

    /**
     * The same element is passed to all four helpers in turn, so the prefix and trend names given
     * are what keep read, write, throughput and IOPS values apart.
     */
    private void endElementStatsProcessAppIoDiskStats(final String localName, final String elementValue) {
        this.appStatistic.setDiskReadIo(this.endGenericTotalAveragePeakStatistic(this.appStatistic.getDiskReadIo(),
                "rdDiskIo", "rdDiskIoTrend", localName, elementValue));
        this.appStatistic.setDiskWriteIo(this.endGenericTotalAveragePeakStatistic(this.appStatistic
                .getDiskWriteIo(), "wrDiskIo", "wrDiskIoTrend", localName, elementValue));
        /* IOPS */
        this.appStatistic.setDiskReadIops(this.endGenericTotalAveragePeakStatistic(this.appStatistic
                .getDiskReadIops(), "rdDiskIops", "rdDiskIopsTrend", localName, elementValue));
        this.appStatistic.setDiskWriteIops(this.endGenericTotalAveragePeakStatistic(this.appStatistic
                .getDiskWriteIops(), "wrDiskIops", "wrDiskIopsTrend", localName, elementValue));
    }

	/**
	 * Every element is passed to all four statistics, each call with its own pair of element
	 * names. The result of each call is stored back even when the element belongs to another
	 * statistic.
	 */
	private void endElementStatsProcessAppIoNetworkStats(String localName, String elementValue) {
        appStatistic.setNetworkReadIo(endGenericTotalAveragePeakStatistic(appStatistic.getNetworkReadIo(), "rdNetworkIo",
                "rdNetworkIoTrend", localName, elementValue));
        appStatistic.setNetworkWriteIo(endGenericTotalAveragePeakStatistic(appStatistic.getNetworkWriteIo(), "wrNetworkIo",
                "wrNetworkIoTrend", localName, elementValue));
        appStatistic.setNetworkReadIops(endGenericTotalAveragePeakStatistic(appStatistic.getNetworkReadIops(), "rdNetworkIops",
                "rdNetworkIopsTrend", localName, elementValue));
        appStatistic.setNetworkWriteIops(endGenericTotalAveragePeakStatistic(appStatistic.getNetworkWriteIops(), "wrNetworkIops",
                "wrNetworkIopsTrend", localName, elementValue));
	}

	private void endElementStatsProcessAppIoStats(String uri, String localName, String qName, String elementValue) throws SAXException {
		if (localName.equals("io")) {
            parseState = XmlParseState.IN_STATS_PROCESS_APP_STATS;
		} else if (elementNameMatchesAndValueDefined(localName, "ioAvg", elementValue, true)) {
            // new Double throws NumberFormatException on non-numeric text, and this aborts the
            // parse.
            appStatistic.setAverageIo(new Double(elementValue));
		} else if (elementNameMatchesAndValueDefined(localName, "ioPeak", elementValue, true)) {
            appStatistic.setPeakIo(new Double(elementValue));
		} else if (elementNameMatchesAndValueDefined(localName, "ioMin", elementValue, true)) {
            appStatistic.setMinIo(new Double(elementValue));
		} else if (elementNameMatchesAndValueDefined(localName, "trend", elementValue, false)) {
            appStatistic.setIoTrends(setNormalizedTrends(appStatistic.getIoTrends(), elementValue));
		} else if (elementNameMatchesAndValueDefined(localName, "trend_raw", elementValue, false)) {
            appStatistic.setIoTrends(setRawTrends(appStatistic.getIoTrends(), elementValue, null));
		} else if (elementNameMatchesAndValueDefined(localName, "rdIoAvg", elementValue, false)) {
            appStatistic.setAverageReadIo(new Double(elementValue));
		} else if (elementNameMatchesAndValueDefined(localName, "rdIoPeak", elementValue, false)) {
            appStatistic.setPeakReadIo(new Double(elementValue));
		} else if (elementNameMatchesAndValueDefined(localName, "rdIoMin", elementValue, false)) {
            appStatistic.setMinReadIo(new Double(elementValue));
		} else if (elementNameMatchesAndValueDefined(localName, "rdIoTrend", elementValue, false)) {
            appStatistic.setReadIoTrends(setNormalizedTrends(appStatistic.getReadIoTrends(), elementValue));
		} else if (elementNameMatchesAndValueDefined(localName, "rdIoTrend_raw", elementValue, false)) {
            appStatistic.setReadIoTrends(setRawTrends(appStatistic.getReadIoTrends(), elementValue, null));
		} else if (elementNameMatchesAndValueDefined(localName, "wrIoAvg", elementValue, false)) {
            appStatistic.setAverageWriteIo(new Double(elementValue));
		} else if (elementNameMatchesAndValueDefined(localName, "wrIoPeak", elementValue, false)) {
            appStatistic.setPeakWriteIo(new Double(elementValue));
		} else if (elementNameMatchesAndValueDefined(localName, "wrIoMin", elementValue, false)) {
            appStatistic.setMinWriteIo(new Double(elementValue));
		} else if (elementNameMatchesAndValueDefined(localName, "wrIoTrend", elementValue, false)) {
            appStatistic.setWriteIoTrends(setNormalizedTrends(appStatistic.getWriteIoTrends(), elementValue));
		} else if (elementNameMatchesAndValueDefined(localName, "wrIoTrend_raw", elementValue, false)) {
            appStatistic.setWriteIoTrends(setRawTrends(appStatistic.getWriteIoTrends(), elementValue, null));
		} else if (elementNameMatchesAndValueDefined(localName, "rdIopsAvg", elementValue, false)) {
            appStatistic.setAverageReadIops(new Double(elementValue));
		} else if (elementNameMatchesAndValueDefined(localName, "rdIopsPeak", elementValue, false)) {
            appStatistic.setPeakReadIops(new Double(elementValue));
		} else if (elementNameMatchesAndValueDefined(localName, "rdIopsMin", elementValue, false)) {
            appStatistic.setMinReadIops(new Double(elementValue));
		} else if (elementNameMatchesAndValueDefined(localName, "rdIopsTrend", elementValue, false)) {
            appStatistic.setReadIopsTrends(setNormalizedTrends(appStatistic.getReadIopsTrends(), elementValue));
		} else if (elementNameMatchesAndValueDefined(localName, "rdIopsTrend_raw", elementValue, false)) {
            appStatistic.setReadIopsTrends(setRawTrends(appStatistic.getReadIopsTrends(), elementValue, null));
		} else if (elementNameMatchesAndValueDefined(localName, "wrIopsAvg", elementValue, false)) {
            appStatistic.setAverageWriteIops(new Double(elementValue));
		} else if (elementNameMatchesAndValueDefined(localName, "wrIopsPeak", elementValue, false)) {
            appStatistic.setPeakWriteIops(new Double(elementValue));
		} else if (elementNameMatchesAndValueDefined(localName, "wrIopsMin", elementValue, false)) {
            appStatistic.setMinWriteIops(new Double(elementValue));
		} else if (elementNameMatchesAndValueDefined(localName, "wrIopsTrend", elementValue, false)) {
            appStatistic.setWriteIopsTrends(setNormalizedTrends(appStatistic.getWriteIopsTrends(), elementValue));
		} else if (elementNameMatchesAndValueDefined(localName, "wrIopsTrend_raw", elementValue, false)) {
            appStatistic.setWriteIopsTrends(setRawTrends(appStatistic.getWriteIopsTrends(), elementValue, null));
		} else if (localName.indexOf("NetworkIo") > 0) {
			endElementStatsProcessAppIoNetworkStats(localName, elementValue);
		} else if (localName.indexOf("DiskIo") > 0) {
			endElementStatsProcessAppIoDiskStats(localName, elementValue);
		}
	}

	private void endElementStatsProcessAppMemoryStats(String uri, String localName, String qName, String elementValue) throws SAXException {
		if (localName.equals("memory")) {
            parseState = XmlParseState.IN_STATS_PROCESS_APP_STATS;
		} else if (elementNameMatchesAndValueDefined(localName, "memAvg", elementValue, true)) {
            appStatistic.setAverageMemory(new Double(elementValue));
		} else if (elementNameMatchesAndValueDefined(localName, "memPeak", elementValue, true)) {
            appStatistic.setPeakMemory(new Double(elementValue));
		} else if (elementNameMatchesAndValueDefined(localName, "memMin", elementValue, true)) {
            appStatistic.setMinMemory(new Double(elementValue));
		} else if (elementNameMatchesAndValueDefined(localName, "trend", elementValue, false)) {
            appStatistic.setMemoryTrends(setNormalizedTrends(appStatistic.getMemoryTrends(), elementValue));
		} else if (elementNameMatchesAndValueDefined(localName, "trend_raw", elementValue, false)) {
            appStatistic.setMemoryTrends(setRawTrends(appStatistic.getMemoryTrends(), elementValue, null));
        }
        /**
         * private and shared memory stats
         */
        else if (elementNameMatchesAndValueDefined(localName, "memPrivateMin", elementValue, false)) {
            // The private and shared holders are created on first use, so any single min, avg or
            // max element is enough to make one.
            if (appStatistic.getPrivateMemory() == null) {
                appStatistic.setPrivateMemory(new MemoryStatistics());
            }

            appStatistic.getPrivateMemory().setMinUsed(new Double(elementValue));
        } else if (elementNameMatchesAndValueDefined(localName, "memPrivateAvg", elementValue, false)) {
            if (appStatistic.getPrivateMemory() == null) {
                appStatistic.setPrivateMemory(new MemoryStatistics());
            }

            appStatistic.getPrivateMemory().setAverageUsed(new Double(elementValue));
        } else if (elementNameMatchesAndValueDefined(localName, "memPrivateMax", elementValue, false)) {
            if (appStatistic.getPrivateMemory() == null) {
                appStatistic.setPrivateMemory(new MemoryStatistics());
            }

            appStatistic.getPrivateMemory().setPeakUsed(new Double(elementValue));
        } else if (elementNameMatchesAndValueDefined(localName, "memSharedMin", elementValue, false)) {
            if (appStatistic.getSharedMemory() == null) {
                appStatistic.setSharedMemory(new MemoryStatistics());
            }

            appStatistic.getSharedMemory().setMinUsed(new Double(elementValue));
        } else if (elementNameMatchesAndValueDefined(localName, "memSharedAvg", elementValue, false)) {
            if (appStatistic.getSharedMemory() == null) {
                appStatistic.setSharedMemory(new MemoryStatistics());
            }

            appStatistic.getSharedMemory().setAverageUsed(new Double(elementValue));
        } else if (elementNameMatchesAndValueDefined(localName, "memSharedMax", elementValue, false)) {
            if (appStatistic.getSharedMemory() == null) {
                appStatistic.setSharedMemory(new MemoryStatistics());
            }

            appStatistic.getSharedMemory().setPeakUsed(new Double(elementValue));
		}
	}

	private void endElementStatsProcessAppNetworkDetails(String uri, String localName, String qName, String elementValue) throws SAXException {
		// Closing a detail adds it to the application, clears the field and returns to the io
		// state, so networkDetail is nested inside io. The child branches below write into
		// networkDetails, so it must be non-null until this tag.
		if (localName.equals("networkDetail")) {
            appStatistic.addNetworkDetails(networkDetails);
            networkDetails = null;
            parseState = XmlParseState.IN_STATS_PROCESS_APP_IO_STATS;
		}
		else if (elementNameMatchesAndValueDefined(localName, "in_addr", elementValue, true)) {
            networkDetails.setInAddr(elementValue);
		}
		else if (elementNameMatchesAndValueDefined(localName, "out_addr", elementValue, true)) {
            networkDetails.setOutAddr(elementValue);
		}
		else if (elementNameMatchesAndValueDefined(localName, "out_name", elementValue, true)) {
            networkDetails.setOutName(elementValue);
		}
		else if(elementNameMatchesAndValueDefined(localName, "in_port", elementValue, true)) {
            // Integer.valueOf throws NumberFormatException for non-integer text such as "80.0".
            networkDetails.setInPort(Integer.valueOf(elementValue));
		}
		else if(elementNameMatchesAndValueDefined(localName, "out_port", elementValue, true)) {
            networkDetails.setOutPort(Integer.valueOf(elementValue));
		}
		else if (elementNameMatchesAndValueDefined(localName, "type", elementValue, true)) {
            networkDetails.setPortType(elementValue);
		}
		else if(elementNameMatchesAndValueDefined(localName, "in_count", elementValue, true)) {
            networkDetails.setInCount(Integer.valueOf(elementValue));
		}
		else if(elementNameMatchesAndValueDefined(localName, "out_count", elementValue, true)) {
            networkDetails.setOutCount(Integer.valueOf(elementValue));
		}
		else if(elementNameMatchesAndValueDefined(localName, "time_min", elementValue, true)) {
            networkDetails.setTimeMin(Integer.valueOf(elementValue));
		}
		else if(elementNameMatchesAndValueDefined(localName, "send_total", elementValue, true)) {
            networkDetails.setSendTotal(Float.valueOf(elementValue));
		}
		else if(elementNameMatchesAndValueDefined(localName, "recv_total", elementValue, true)) {
            networkDetails.setRecvTotal(Float.valueOf(elementValue));
		}
		else if(elementNameMatchesAndValueDefined(localName, "latency_count", elementValue, true)) {
            networkDetails.setLatencyCount(Integer.valueOf(elementValue));
		}
		else if (elementNameMatchesAndValueDefined(localName, "latency", elementValue, true)) {
            networkDetails.setLatency(Float.valueOf(elementValue));
		}
		else if (elementNameMatchesAndValueDefined(localName, "jitter", elementValue, true)) {
            networkDetails.setJitter(Float.valueOf(elementValue));
		}
	}

	private void endElementStatsProcessAppPageFaultStats(String uri, String localName, String qName, String elementValue) throws SAXException {
		if (localName.equals("pagefault")) {
            parseState = XmlParseState.IN_STATS_PROCESS_APP_STATS;
		}
		else if (elementNameMatchesAndValueDefined(localName, "pageFaultAvg", elementValue, true)) {
            appStatistic.setAveragePageFault(new Double(elementValue));
		}
		else if (elementNameMatchesAndValueDefined(localName, "pageFaultPeak", elementValue, true)) {
            appStatistic.setPeakPageFault(new Double(elementValue));
		}
		else if (elementNameMatchesAndValueDefined(localName, "pageFaultMin", elementValue, true)) {
            appStatistic.setMinPageFault(new Double(elementValue));
		}
		else if (elementNameMatchesAndValueDefined(localName, "trend", elementValue, false)) {
            appStatistic.setPageFaultTrends(setNormalizedTrends(appStatistic.getPageFaultTrends(), elementValue));
		}
		else if (elementNameMatchesAndValueDefined(localName, "trend_raw", elementValue, false)) {
            appStatistic.setPageFaultTrends(setRawTrends(appStatistic.getPageFaultTrends(), elementValue, null));
		}
	}
	
	private void endElementStatsProcessAppServicesStats(String uri, String localName, String qName, String elementValue) throws SAXException {
		if (localName.equals("services")) {
            parseState = XmlParseState.IN_STATS_PROCESS_APP_STATS;
		}
		else if (localName.equals("service")) {
			// A name with no match in the service map, or no map at all, is deferred and stored
			// under this process id instead of being dropped.
			ApplicationService service = applicationServicesMap != null ? applicationServicesMap.get(elementValue) : null;
			
			if (service == null) {
				if (appPidServiceResolutionMap == null) {
					appPidServiceResolutionMap = new HashMap<Integer, Collection<String>>();
				}

                // Assertions run only with -ea. Without them a null pid is still stored, because
                // HashMap accepts a null key.
                assert (appStatistic.getPid() != null);
				
				Collection<String> pidServiceList = appPidServiceResolutionMap.get(appStatistic.getPid());
				
				if (pidServiceList == null) {
					pidServiceList = new ArrayList<String>();
					appPidServiceResolutionMap.put(appStatistic.getPid(), pidServiceList);
				}
				
				pidServiceList.add(elementValue);
			}
			else {
				Collection<ApplicationService> appServices = appStatistic.getServices();

				if (appServices == null) {
					appServices = new ArrayList<ApplicationService>();
                    appStatistic.setServices(appServices);
				}
				
				appServices.add(service);
			}
		}
	}
	
	private void endElementStatsProcessAppStats(String uri, String localName, String qName, String elementValue) throws SAXException, ExecutionException {
		if (localName.equals("application")) {
            // Handle legacy logic to consume first record data
            if (statVersion < 2.1f) {
                if (!appStatistic.isFirstRecord()) {
                    // the record counts as first when the process started after the report start
                    // and before the report end
                    appStatistic.setFirstRecord(appStatistic.getStartTime() != null && currentReport.getStartDate()
                            .compareTo(appStatistic.getStartTime()) < 0 && currentReport.getEndDate().compareTo(appStatistic.getStartTime()) > 0 );
                }
            }

            // Removes the executable path from the arguments, ignoring case. Pattern.quote makes
            // the path match literally. With path "C:\App\a.exe" and args "c:\app\a.exe -x", the
            // args become "-x". Args that hold only the path become null.
            if (appStatistic.getArguments() != null && appStatistic.getPath() != null) {
                String pathPattern = "(?i)" + Pattern.quote(appStatistic.getPath());
                // A failing cache load throws ExecutionException, which propagates out of this
                // method.
                Pattern appPattern = patternCache != null ? patternCache.get(pathPattern) : Pattern.compile(pathPattern);
                appStatistic.setArguments(StringUtils.trimToNull(appPattern.matcher(appStatistic.getArguments()).replaceAll("")));
            }

            if (LOG.isTraceEnabled()) {
                // The trace check keeps appStatistic's toString from running when tracing is off.
                LOG.trace("Parsed process stat: {}", new Object[]{appStatistic});
            }
            
            // The statistic is kept only when application closes. Its fields are then cleared so
            // the next application starts fresh.
            appStatisticsCollection.add(appStatistic);
            appStatistic = null;
            parseState = XmlParseState.IN_STATS_PROCESS_STATS;
		}
		else if (elementNameMatchesAndValueDefined(localName, "apName", elementValue, true)) {
            appStatistic.setName(elementValue);
		}
		else if (elementNameMatchesAndValueDefined(localName, "Id", elementValue, true)) {
            appStatistic.setPid(this.stringToInteger(elementValue, localName, true));
		}
		else if (elementNameMatchesAndValueDefined(localName, "startTime", elementValue, false)) {
            appStatistic.setStartTime(DateUtil.parseXsdDateTimeType(elementValue));
		}
		else if (elementNameMatchesAndValueDefined(localName, "endTime", elementValue, false)) {
            appStatistic.setEndTime(DateUtil.parseXsdDateTimeType(elementValue));
		}
		else if (elementNameMatchesAndValueDefined(localName, "path", elementValue, true)) {
            appStatistic.setPath(elementValue);
		}
		else if (elementNameMatchesAndValueDefined(localName, "elevated", elementValue, false)) {
            appStatistic.setElevated(this.stringToBoolean(elementValue));
		}
		else if (elementNameMatchesAndValueDefined(localName, "launchDelay", elementValue, false)) {
            appStatistic.setLaunchDelayMs(new Long(elementValue));
		}
		else if (elementNameMatchesAndValueDefined(localName, "initDelay", elementValue, false)) {
            // The presence of initDelay alone marks the first record. Its value is not read.
            appStatistic.setFirstRecord(true);
		}
		else if (elementNameMatchesAndValueDefined(localName, "userName", elementValue, false)) {
            // The owner name is privatized according to the portal's user-privacy setting.
            appStatistic.setOwnerName(privatizeStringIfNecessary(elementValue, portal.isUserPrivacyEnabled()));
		}
		else if (elementNameMatchesAndValueDefined(localName, "tuid", elementValue, false)) {
            // If the tuid does not resolve, the owner becomes null and the whole document is
            // flagged as containing invalid uids.
            appStatistic.setOwner(getUser(this.stringToInteger(elementValue, localName, true)));
			if (appStatistic.getOwner() == null) {
				containsInvalidUids = true;			
			}

			appStatTuidSeen = true;
		}
		else if (elementNameMatchesAndValueDefined(localName, "args", elementValue, false)) {
            appStatistic.setArguments(elementValue);
		}
		else if (elementNameMatchesAndValueDefined(localName, "os_id", elementValue, false)) {
            appStatistic.setUserOsId(elementValue);
			
			// The os_id lookup is a fallback only. It runs when no owner is set and no tuid has
			// been seen. A tuid that comes later still overwrites this owner.
			if (appStatistic.getOwner() == null && !appStatTuidSeen) {
				User user = getUser(elementValue);
				
				if (user != null) {
					if (LOG.isDebugEnabled()) {
						LOG.debug("Found user " + user.getName() + " for OS ID " + elementValue);
					}

                    appStatistic.setOwner(user);
				}
			}
		}
        else if (elementNameMatchesAndValueDefined(localName, "windowTitle", elementValue, false)) {
            appStatistic.setWindowTitle(elementValue);
        }
        else if (elementNameMatchesAndValueDefined(localName, "session", elementValue, true)) {
            appStatistic.setSessionId(elementValue);
        }
        else if (elementNameMatchesAndValueDefined(localName, "FGTotalTimeSec", elementValue, true)) {
            // Integer.parseInt throws NumberFormatException on non-integer text.
            appStatistic.setTotalForegroundTimeSec(Integer.parseInt(elementValue));
        }
	}
	
	private void endElementStatsProcessAppThreadStats(String uri, String localName, String qName, String elementValue) throws SAXException {
		if (localName.equals("thread")) {
            parseState = XmlParseState.IN_STATS_PROCESS_APP_STATS;
		}
		else {
            // Every element other than the closing thread tag is passed to the thread statistic
            // under the names "thread" and "trend".
            appStatistic.setThreadStatistics(endGenericTotalAveragePeakStatistic(appStatistic.getThreadStatistics(), "thread",
					"trend", localName, elementValue));
		}
	}
	
	private void endElementStatsProcessStats(String uri, String localName, String qName, String elementValue) throws SAXException {
		if (localName.equals("processStats")) {
			// The collection is handed to the report by reference and the field is cleared, so
			// each processStats block gets its own collection.
			currentReport.setApplicationStatistics(appStatisticsCollection);
            appStatisticsCollection = null;
            parseState = XmlParseState.IN_STATS_REPORT_XML;
		}
	}

    private void endElementStatsReport(String uri, String localName, String qName, String elementValue) throws SAXException {
        if (localName.equals("summaryReport")) {
            // The report list is created lazily, so it stays null until the first summaryReport
            // closes.
            if (getStatisticsReports() == null) {
                summaryReports = new ArrayList<SummaryReport>();
            }

            // only save a report if it has memory statistics
            if (currentReport.getMemoryStatistics() != null) {
                summaryReports.add(currentReport);
            }

            parseState = XmlParseState.IN_STATS_ROOT_XML;
        } else if (localName.equals("statsError")) {
            if (currentReport.getErrors() == null) {
                currentReport.setErrors(new ArrayList<String>());
            }

            currentReport.getErrors().add(elementValue);
        }
    }

    private void endElementStatsRoot(String uri, String localName, String qName, String elementValue) throws SAXException {
        if (localName.equals("monitorAgentDescriptor")) {
			// Deferred services are resolved once, after all applications in the descriptor have
			// been parsed.
			if (appPidServiceResolutionMap != null && appPidServiceResolutionMap.size() > 0) {
				resolveApplicationServices();
			}

            parseState = XmlParseState.IN_UPDATE_XML;
        }
    }

	
	/**
	 * End parsing of session statistics
	 * @param uri
	 * @param localName
	 * @param qName
	 * @param elementValue
	 * @throws SAXException
	 */
	private void endElementStatsSessionSessionStats(final String uri, final String localName, final String qName, final String elementValue) throws SAXException {
			
		// The closing session tag attaches the finished statistic to a login. Every other branch
		// only fills fields on curSessionStat, so a session start must have created it first.
		if(localName.equals("session")) {
			
			//find associated login stat to attach session stats to
			if(curSessionStatLoginTime != null) {
				// Sessions can only attach to logins already moved into the report, so this only
				// works when the report's login statistics are parsed before the session
				// statistics.
				if(currentReport.getLoginStatistics() != null) {
					
					LoginStatistics associatedLogin = null;
					
					for(LoginStatistics loginStat : currentReport.getLoginStatistics()) {
						// Both the login time and the user name must be equal, and the first
						// matching login wins. For example, a session with login time 09:00 and
						// user name "a" attaches only to a login with exactly those two values.
						if(loginStat.getLoginTime().equals(curSessionStatLoginTime) && loginStat.getName().equals(curSessionStat.getUserName())) {
							associatedLogin = loginStat;
							break;
						}
					}
					
					if(associatedLogin != null) {
						if(associatedLogin.getSessionStatistics() == null) {
							associatedLogin.setSessionStatistics(new ArrayList<SessionStatistic>());
						}
						
						//type may not be known if a session start was not provided with
						//an active window type
						if(curSessionStat.getType() == null) {
							// The type is defaulted here, at attach time, because a type element
							// may appear anywhere before the closing tag and must not be
							// overwritten early.
							curSessionStat.setType(SessionStatistic.SessionType.UNKNOWN);
						}
						
						associatedLogin.getSessionStatistics().add(curSessionStat);
					} else {
						LOG.warn("Could not find associated login for user " + curSessionStat.getUserName()
								+ " at login time " + curSessionStatLoginTime + ", cannot associate session stat with login");
					}
				} else {
					LOG.warn("No login stats parsed for current report, cannot associate session stat with login");
				}
			} else {
				LOG.warn("No session login time found, cannot associate session stat with login");
			}
			
			// These are cleared whether or not the session was attached, so an unmatched session
			// never leaks its fields or login time into the next one.
			curSessionStat = null;
			curSessionStatLoginTime = null;
			parseState = XmlParseState.IN_STATS_USER_SESSION_STATS;
			
			//end of session stats parsing
		} else if(localName.equals("sessionId")) {
			// Integer.parseInt is not caught here, so a non-numeric id fails the parse with
			// NumberFormatException. The same applies to idle and idle_total.
			curSessionStat.setId(Integer.parseInt(elementValue));
		} else if(localName.equals("time")) {
			curSessionStat.setEventDate(DateUtil.parseXsdDateTimeType(elementValue));
		} else if(localName.equals("start")) {
			curSessionStat.setRemoteSessionStartTime(DateUtil.parseXsdDateTimeType(elementValue));
		} else if(localName.equals("user")) {
			curSessionStat.setUserName(elementValue);
		} else if(localName.equals("event")) {
			try {
				// Matching is case-insensitive through upper-casing. An unrecognised value becomes
				// UNKNOWN with a warning instead of aborting the parse.
				curSessionStat.setEventType(SessionStatistic.SessionEventType.valueOf(elementValue.toUpperCase()));
			} catch(IllegalArgumentException e) {
				LOG.warn("Unknown session event type: " + elementValue);
				curSessionStat.setEventType(SessionStatistic.SessionEventType.UNKNOWN);
			}
		} else if(localName.equals("type")) {
			try {
				curSessionStat.setType(SessionStatistic.SessionType.valueOf(elementValue.toUpperCase()));
			} catch(IllegalArgumentException e) {
				LOG.warn("Unknown session type: " + elementValue);
				curSessionStat.setType(SessionStatistic.SessionType.UNKNOWN);
			}
		} else if(localName.equals("login_time")) {
			// The login time is held on the handler, not on the statistic, because it is only used
			// as the key for finding the owning login when the session closes.
			curSessionStatLoginTime = DateUtil.parseXsdDateTimeType(elementValue);
		} else if(localName.equals("graphic_mode")) {
			curSessionStat.setGraphicMode(elementValue);
		} else if(localName.equals("idle")) {
			curSessionStat.setIdleMin(Integer.parseInt(elementValue));
		} else if(localName.equals("idle_total")) {
			curSessionStat.setIdleMinTotal(Integer.parseInt(elementValue));
		}
	}
	
	/**
	 * End parsing of session statistics
	 * @param uri
	 * @param localName
	 * @param qName
	 * @param elementValue
	 * @throws SAXException
	 */
	private void endElementStatsSessionStats(final String uri, final String localName, final String qName, final String elementValue) throws SAXException {
			
		if(localName.equals("SessionStats")) {
			parseState = XmlParseState.IN_STATS_REPORT_XML;
		}
	}
	
	
	/**
	 * End parsing of pagefaults stats
	 * @param uri
	 * @param localName
	 * @param qName
	 * @param elementValue
	 * @throws SAXException
	 */
	private void endElementStatsSwap(final String uri, final String localName, final String qName, final String elementValue) throws SAXException {
		
			
		// Average, minimum and peak are scaled by the page-fault unit. Normalized trends are
		// stored without a unit, and only raw trends take it.
		if(this.elementNameMatchesAndValueDefined(localName, "faultRateAvg", elementValue, true)) {
			((SwapStatistics)totAvgPeakStat).getPageFaultStatistics().setAverageUsed(this.adjustValueForUnit(new Double(elementValue), ((SwapStatistics)totAvgPeakStat).getPageFaultStatistics().getUnit()));
		} else if(this.elementNameMatchesAndValueDefined(localName, "faultRateMin", elementValue, true)) {
			((SwapStatistics)totAvgPeakStat).getPageFaultStatistics().setMinUsed(this.adjustValueForUnit(new Double(elementValue), ((SwapStatistics)totAvgPeakStat).getPageFaultStatistics().getUnit()));
		} else if(this.elementNameMatchesAndValueDefined(localName, "faultRatePeak", elementValue, true)) {
			((SwapStatistics)totAvgPeakStat).getPageFaultStatistics().setPeakUsed(this.adjustValueForUnit(new Double(elementValue), ((SwapStatistics)totAvgPeakStat).getPageFaultStatistics().getUnit()));
		} else if(this.elementNameMatchesAndValueDefined(localName, "faultRateTrend", elementValue, true)) {
			((SwapStatistics)totAvgPeakStat).getPageFaultStatistics().setTrends(setNormalizedTrends(((SwapStatistics)totAvgPeakStat).getPageFaultStatistics().getTrends(), elementValue));
		} else if(this.elementNameMatchesAndValueDefined(localName, "faultRateTrend_raw", elementValue, true)) {
			((SwapStatistics)totAvgPeakStat).getPageFaultStatistics().setTrends(setRawTrends(((SwapStatistics)totAvgPeakStat).getPageFaultStatistics().getTrends(), elementValue, ((SwapStatistics)totAvgPeakStat).getPageFaultStatistics().getUnit()));
		} 
	}
	
	
	/**
	 * End parsing of traceroute IP stats
	 * @param uri
	 * @param localName
	 * @param qName
	 * @param elementValue
	 * @throws SAXException
	 */
	private void endElementStatsTracerouteIpStats(final String uri, final String localName, final String qName, final String elementValue) throws SAXException, ExecutionException {
		
		if(localName.equals("IP")) {
			
			if(currentReport.getTracerouteStatistics() == null) {
				currentReport.setTracerouteStatistics(new ArrayList<TracerouteStatistic>());
			}
			
			//input is not always provided; if it is missing, we assume it was the hostname
			if(StringUtils.isEmpty(currentTracerouteStat.getInput())) {
				currentTracerouteStat.setInput(currentTracerouteStat.getName());
			}
			
			currentReport.getTracerouteStatistics().add(currentTracerouteStat);
			
			//end of traceroute statistic parsing
			currentTracerouteHopTimeMs = null;
			parseState = XmlParseState.IN_STATS_TRACEROUTE_STATS;
			
		} else if(localName.startsWith("ping")) {
			// Any element starting with ping or jitter goes to the generic handler, which creates
			// the statistic on first use. The cast means a statistic already set here must be the
			// generic type.
			currentTracerouteStat.setPingStatistics(endGenericTotalAveragePeakStatistic((GenericTotalAveragePeakStatistics) currentTracerouteStat.getPingStatistics(), "ping", "pingTrend", localName, elementValue));
			
		} else if(localName.startsWith("jitter")) {
			currentTracerouteStat.setJitterStatistics(endGenericTotalAveragePeakStatistic((GenericTotalAveragePeakStatistics) currentTracerouteStat.getJitterStatistics(), "jitter", "jitterTrend", localName, elementValue));
			
		} else if(localName.equals("input")) {
			currentTracerouteStat.setInput(elementValue);
		} else if(localName.equals("name")) {
			currentTracerouteStat.setName(elementValue);
		} else if(localName.equals("port")) {
			currentTracerouteStat.setPort(Integer.parseInt(elementValue));
		}
	}
	
	/**
	 * Parse a traceroute IP hop 
	 * @param uri
	 * @param localName
	 * @param qName
	 * @param elementValue
	 * @throws SAXException
	 */
	private void endElementStatsTracerouteIpStatsHop(final String uri, final String localName, final String qName, final String elementValue) throws SAXException, ExecutionException {
		
		if(localName.equals("name")) {
			currentHopName = elementValue;
		} else if(localName.equals("hop")) {
			
			if(currentTracerouteStat.getHopNames() == null) {
				currentTracerouteStat.setHopNames(new ArrayList<String>());
			}
			
			if(currentTracerouteStat.getHops() == null) {
				currentTracerouteStat.setHops(new ArrayList<String>());
			}
			
			if(currentTracerouteStat.getHopTimesMs() == null) {
				currentTracerouteStat.setHopTimesMs(new ArrayList<Float>());
			}
			
			// The three hop lists are always appended together, so index i refers to the same hop
			// in each. A null hop time is appended as is to keep the indexes aligned.
			currentTracerouteStat.getHops().add(elementValue);
			currentTracerouteStat.getHopTimesMs().add(currentTracerouteHopTimeMs);
			// If no name element was seen, the hop value itself is used as the name.
			currentTracerouteStat.getHopNames().add((currentHopName != null) ? currentHopName : elementValue);
			
			parseState = XmlParseState.IN_STATS_TRACEROUTE_IP_STATS;
		}
	}
	
	/**
	 * End parsing of traceroute stats
	 * @param uri
	 * @param localName
	 * @param qName
	 * @param elementValue
	 * @throws SAXException
	 */
	private void endElementStatsTracerouteStats(final String uri, final String localName, final String qName, final String elementValue) throws SAXException, ExecutionException {
		
		if(localName.equals("routeStats")) {
			// The time unit only applies inside one routeStats block, so it is cleared on leaving
			// it.
			tracerouteTimeUnit = null;			
			parseState = XmlParseState.IN_STATS_REPORT_XML;
		}
	}
	
	
	
	/**
	 * Finish parsing current extension stats
	 * @param uri
	 * @param localName
	 * @param qName
	 * @param elementValue
	 * @throws SAXException
	 */
	private void endElementStatsUserDocFolderExtensionStats(final String uri, final String localName, final String qName, final String elementValue) throws SAXException {
		// The extension being filled is always the last entry of the last folder, or of that
		// folder's last subfolder while inUserSubfolderStats is set. These lists must be non-empty
		// Lists when this runs.
		UserFolderStatistics currentFolderStats = ((List<UserFolderStatistics>) currentReport.getUserFolderStatistics()).get((currentReport.getUserFolderStatistics().size() - 1));
		
		if(inUserSubfolderStats) {
			currentFolderStats = ((List<UserFolderStatistics>) currentFolderStats.getSubFolderStatistics()).get(currentFolderStats.getSubFolderStatistics().size() - 1);
		}
		
		UserFolderExtensionStatistics extStats = ((List<UserFolderExtensionStatistics>) currentFolderStats.getExtensionStatistics()).get(currentFolderStats.getExtensionStatistics().size() - 1);
		
		if(localName.equals("ext")) {
			//end of parsing
			parseState = XmlParseState.IN_STATS_USER_DOC_FOLDER_STATS;
		} else if(localName.equals("name")) {
			extStats.setExtension(elementValue);
		} else if(localName.equals("size")) {
			extStats.setSize(new Long(elementValue));
		} else if(localName.equals("number")) {
			extStats.setCount(new Integer(elementValue));
		}
		
	}
	
	
	/**
	 * Finish parsing of current folder statistics
	 * @param uri
	 * @param localName
	 * @param qName
	 * @param elementValue
	 * @throws SAXException
	 */
	private void endElementStatsUserDocFolderStats(final String uri, final String localName, final String qName, final String elementValue) throws SAXException {

		UserFolderStatistics currentFolderStats = ((List<UserFolderStatistics>) currentReport.getUserFolderStatistics()).get((currentReport.getUserFolderStatistics().size() - 1));
		UserFolderStatistics parentFolderStats = null;
		
		if(inUserSubfolderStats) {
			parentFolderStats = currentFolderStats;
			currentFolderStats = ((List<UserFolderStatistics>) parentFolderStats.getSubFolderStatistics()).get(parentFolderStats.getSubFolderStatistics().size() - 1);
			
		}
		
		if(localName.equals("folder")) {
			//end of folder parsing
			if(currentFolderStats.getConfigName() == null) {
				//if we don't have a cfgname to indicate what folder this was, copy it from the primary name field
				currentFolderStats.setConfigName(((List<UserFolderStatistics>) currentReport.getUserFolderStatistics()).get((currentReport.getUserFolderStatistics().size() - 1)).getName());
			}
			parseState = XmlParseState.IN_STATS_USER_DOC_STATS;
		} else if(localName.equals("name")) {
			currentFolderStats.setName(elementValue);
		} else if(localName.equals("size")) {
			currentFolderStats.setSize(new Long(elementValue));
		} else if(localName.equals("number")) {
			currentFolderStats.setCount(new Integer(elementValue));
		} else if(localName.equals("cfgname")) {
			currentFolderStats.setConfigName(elementValue);
		} else if(localName.contentEquals("subfolder")) {
			currentFolderStats.setConfigName(parentFolderStats.getConfigName());
			inUserSubfolderStats = false;
		}
		
	}
	
	/**
	 * Finish parsing user doc stats
	 * @param uri
	 * @param localName
	 * @param qName
	 * @param elementValue
	 * @throws SAXException
	 */
	private void endElementStatsUserDocStats(final String uri, final String localName, final String qName, final String elementValue) throws SAXException {
		if(localName.equals("fileStats")) {
			parseState = XmlParseState.IN_STATS_REPORT_XML;
		}
	}
	
	
	/**
	 * End parsing of user stats
	 * @param uri
	 * @param localName
	 * @param qName
	 * @param elementValue
	 * @throws SAXException
	 */
	private void endElementStatsUserStats(final String uri, final String localName, final String qName, final String elementValue) throws SAXException, ExecutionException {
		
		//closing out a session
		if(localName.equals("user")) {
			if(LOG.isTraceEnabled()) {
				LOG.trace("Adding login stat: " + loginStatistics + " to collection");
			}
			if(loginStatistics.getUser() == null) {
				// A login with no matched database user is still added to the collection; it is
				// only logged.
				LOG.warn("No database user associated with login stat: " + loginStatistics + ", machine: " + getHostname() + "sid: " + getSid() + ", period: " + currentReport.getStartDate() + " to " + currentReport.getEndDate());
			}
			
			//handle case for user logged in legacy client, for whom we cannot detect if session initiated or active at start of time period
			if(statVersion < 2.1F && !loginStatistics.isFirstRecord()) {
				loginStatistics.setFirstRecord(loginStatistics.getLoginTime() != null && currentReport.getStartDate().compareTo(loginStatistics.getLoginTime()) < 0 && currentReport.getEndDate().compareTo(loginStatistics.getLoginTime()) > 0);
			}
			
			// The finished login goes to loginStatisticsCollection. The field is nulled, so any
			// further user child element before the next login begins will find no object to write
			// to.
			loginStatisticsCollection.add(loginStatistics);
			loginStatistics = null;
			parseState = XmlParseState.IN_STATS_USER_LOGIN_STATS;
			
		} else if(this.elementNameMatchesAndValueDefined(localName, "name", elementValue, true)) {
			
			// The name is stored in private form when the portal has user privacy enabled.
			loginStatistics.setName(this.privatizeStringIfNecessary(elementValue, portal.isUserPrivacyEnabled()));
			
		} else if(this.elementNameMatchesAndValueDefined(localName, "time", elementValue, true)) {
			loginStatistics.setLoginTime(DateUtil.parseXsdDateTimeType(elementValue));
		} else if(this.elementNameMatchesAndValueDefined(localName, "loginDelay", elementValue, false)) {
			loginStatistics.setLoginDelayMs(new Float(elementValue));
		} else if(this.elementNameMatchesAndValueDefined(localName, "initDelay", elementValue, false)) {
			// Only the presence of initDelay matters, because it marks the login as the first
			// record. Its value is not stored.
			loginStatistics.setFirstRecord(true);
		} else if(this.elementNameMatchesAndValueDefined(localName, "logout", elementValue, false)) {
			loginStatistics.setLogoutTime(DateUtil.parseXsdDateTimeType(elementValue));
		} else if(this.elementNameMatchesAndValueDefined(localName, "tuid", elementValue, false)) {
			//set user from UID
			User user = this.getUser(this.stringToInteger(elementValue, localName, true));
			
			if(user != null) {
				if(LOG.isDebugEnabled()) {
					LOG.debug("Found user " + user.getName() + " for uid " + elementValue);
				}
				
				loginStatistics.setUser(user);
				
			} else {
				
				LOG.warn("No user found for login stat UID: " + elementValue);
				loginStatistics.setUser(null);
				containsInvalidUids = true;
			}
			
			loginStatTuidSeen = true;
			
		} else if(this.elementNameMatchesAndValueDefined(localName, "os_id", elementValue, false)) {
			loginStatistics.setUserOsId(elementValue);
			
			// The OS ID is only a fallback. It is looked up when no user is set yet and no tuid
			// has appeared in this login.
			if(loginStatistics.getUser() == null && !loginStatTuidSeen) {
				//look for a user matching OS ID
				final User user = this.getUser(elementValue);
				
				if(user != null) {
					if(LOG.isDebugEnabled()) {
						LOG.debug("Found user " + user.getName() + " for OS ID " + elementValue);
					}
					
					loginStatistics.setUser(user);
				}
			}
		
		} else if(this.elementNameMatchesAndValueDefined(localName, "remoteMachineName", elementValue, false)) {
			
			loginStatistics.setRemoteMachineName(elementValue);
		} else if(this.elementNameMatchesAndValueDefined(localName, "remoteIp", elementValue, false)) {

			if(LOG.isDebugEnabled()) {
				LOG.debug("Found remote IP: " + elementValue + ", looking for network");
			}
			
			InetAddress address = null;
			
			try {
				// For a literal IP this only parses the text, but a host name triggers a name
				// lookup. On failure the stored address is null.
				address = InetAddress.getByName(elementValue);
			} catch(UnknownHostException e) {
				LOG.warn("Failed to get remote ip from value: " + elementValue);
			}
			
			loginStatistics.setRemoteAddress(address);
			
			//try and find a matching network
			if(address instanceof Inet4Address) {
				
				final Optional<Collection<Network>> allNetworks = allNetworkCache.get(true);

				if(allNetworks != null && allNetworks.isPresent()) {
					
					for(final Network network : allNetworks.get()) {

						if(LOG.isTraceEnabled()) {
							LOG.trace("Checking network: " + network.getName() + ", addresses: " + network.getAddressSpaces());
						}
						
						if(network.getAddressSpaces() != null) {
							for(CidrBlock cidr : network.getAddressSpaces()) {
								try {
									// The raw element text is tested, not the resolved address.
									// The first network in cache order with a containing block
									// wins. The break leaves the block loop, and the check below
									// leaves the network loop.
									if(cidr.contains(elementValue)) {
										
										if(LOG.isDebugEnabled()) {
											LOG.debug("IP matches network " + network.getName());
										}
										
										//match
										loginStatistics.setNetwork(network);
										break;
									}
								} catch(UnknownHostException e) {
									LOG.warn("Invalid IP", e);
								}
							}
						}
						
						if(loginStatistics.getNetwork() != null) {
							break;
						}
						
					}
				}
			}
			
		
		
		} else if(this.elementNameMatchesAndValueDefined(localName, "errorStr", elementValue, false)) {
			
			loginStatistics.setErrorString(elementValue);
		} else if(this.elementNameMatchesAndValueDefined(localName, "session", elementValue, false)) {
			
		
			if(loginStatistics.getDetailsMap() == null) {
				loginStatistics.setDetailsMap(new HashMap<>());
			}
			
			loginStatistics.getDetailsMap().put("session", elementValue);
			
		} else if(this.elementNameMatchesAndValueDefined(localName, "status", elementValue, false)) {
			
			try {
				// An unknown status is ignored, so any status set earlier stays in place.
				loginStatistics.setStatus(LoginStatistics.LoginStatus.valueOf(elementValue.toUpperCase()));
			} catch(IllegalArgumentException e) {
				LOG.warn("Ignoring unknown/invalid login status: " + elementValue);
			}
			
		} else if(StringUtils.isNotEmpty(elementValue)) {
			//other arbitrary details to be stored into details map, such as SERVER_IP or session ID
			//where name of element is map key
			loginStatistics.getDetailsMap().put(localName, elementValue);
	    }
	}
	

	/**
	 * Completes parsing a client data item, updates user to attach custom user data if it could be
	 * assigned to a user, and starts parsing another user data element or continue processing after user data
	 * @param uri
	 * @param localName
	 * @param qName
	 * @param elementValue
	 * @throws SAXException
	 */
	private void endElementUserClientData(final String uri, final String localName, final String qName, final String elementValue) throws SAXException {
		if(localName.equals("ClientData")) {
			
			// A pair is kept only when both key and value are non-empty. Keys are upper-cased, so
			// keys differing only in case end up as one entry and the last one wins.
			if(	StringUtils.isNotEmpty(userDataKey) &&
				StringUtils.isNotEmpty(userDataValue)) {
				customUserFields.put(userDataKey, userDataValue);
				
			}
			
			parseState = XmlParseState.IN_USER_DATA;
		} else if(localName.equals("keyword")) {
			userDataKey = elementValue.toUpperCase();
		} else if(localName.equals("value")) {
			userDataValue = elementValue;
		}
	}
	
	/**
	 * Restores state to parse rest of update XML after done parsing a user data element belonging to a user
	 * @param uri
	 * @param localName
	 * @param qName
	 * @param elementValue
	 * @throws SAXException
	 */
	private void endElementUserData(final String uri, final String localName, final String qName, final String elementValue) throws SAXException {
		if(localName.equals("user")) {
			parseState = XmlParseState.IN_UPDATE_XML;
		}
	}
	
	/**
	 * Gets a generic stat based on whatever parse element it is currently on
	 * @param currentValue
	 * @param elementPrefix
	 * @param trendPrefix
	 * @param localName
	 * @param elementValue
	 * @return
	 */
	private GenericTotalAveragePeakStatistics endGenericTotalAveragePeakStatistic(GenericTotalAveragePeakStatistics currentValue, String elementPrefix, String trendPrefix, String localName, String elementValue) {
		
		// Created lazily with an empty Trend, so the trend setters below always have an object to
		// extend.
		if(currentValue == null) {
			currentValue = new GenericTotalAveragePeakStatistics();
			currentValue.setTrends(new Trend());
		}
		
		// With a null prefix the plain names Avg, Peak and Min are matched.
		if(elementPrefix == null) {
			elementPrefix = "";
		}
		
		if(localName.equals(elementPrefix + "Avg")) {
			currentValue.setAverageUsed(this.getDoubleOrNull(elementValue));
		} else if(localName.equals(elementPrefix + "Peak")) {
			currentValue.setPeakUsed(this.getDoubleOrNull(elementValue));
		} else if(localName.equals(elementPrefix + "Min")) {
			currentValue.setMinUsed(this.getDoubleOrNull(elementValue));
		} else if(localName.equals(trendPrefix)) {
			currentValue.setTrends(setNormalizedTrends(currentValue.getTrends(), elementValue));
		} else if(localName.equals(trendPrefix + "_raw")) {
			currentValue.setTrends(setRawTrends(currentValue.getTrends(), elementValue, null));
		}
		
		return currentValue;
	}
	
	/**
	 * Takes a normalized or a raw trend string and converts it to a comma-separated string of double values
	 * @param trendString
	 * @return
	 */
	private String extendDetailsTrend(final String trendString) {
		// A comma after the first character marks a raw list. For example, "1.0,2.5" is parsed as
		// raw, while a string with no comma, or one starting with a comma, is parsed as
		// normalized.
		return StringUtils.join(trendString.indexOf(",") > 0 ? this.rawTrendStringToList(trendString, null) : this.normalizedTrendStringToList(trendString), ",");
	}
	
	/**
	 * Extends the given trend values using the current parse configuration and report
	 * @param currentValues
	 * @return
	 */
	private List<Double> extendTrendValues(final List<Double> currentValues) {
		return XmlParseStateHandlerUtil.extendTrendValues(this.parseConfiguration, currentReport, currentValues);
	}

	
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

    @Deprecated
    private void resolveThinApps() {
        // An application seen with more than one type gets the first type itself and a copy
        // of it is added for every further type.
        if (getDesktopApplications() != null) {
            // Iterate over a snapshot because copies are appended to the live collection inside
            // the loop; iterating the live collection would see the new entries or fail on
            // concurrent modification.
            Collection<DesktopApplication> deskApps = new ArrayList<DesktopApplication>(
                    getDesktopApplications());
            for (DesktopApplication deskApp : deskApps) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Resolving app type for application: " + deskApp);
                }
                Set<DesktopApplicationType> typeSet = getApplicationTypes(deskApp);
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Application types seen: " + typeSet);
                }
                if (typeSet.size() > 1) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Multiple types seen.. copying desktop application");
                    }
                    Iterator<DesktopApplicationType> typeIterator = typeSet.iterator();
                    // The first type is applied to the original object in place; every further
                    // type goes onto a fresh copy.
                    DesktopApplication newApp = deskApp;
                    while (typeIterator.hasNext()) {
                        newApp.setType(typeIterator.next());
                        if (newApp.getType() == DesktopApplicationType.VMWARE_THINAPP
                                && getVmwareThinAppNameFormat() != null) {
                            newApp.setName(MessageFormat.format(getVmwareThinAppNameFormat(),
                                    newApp.getName()));
                        }
                        // The original is already in the collection, so only copies are appended.
                        if (newApp != deskApp) {
                            getDesktopApplications().add(newApp);
                        }
                        // The copy is taken from deskApp after its first type, and for a thin-app
                        // type its formatted name, were set on it. One extra copy is made after
                        // the last type and then dropped.
                        newApp = new DefaultDesktopApplication();
                        newApp.copy(deskApp, newApp);
                    }
                }
            }
        }
    }

    public void setCpuPercentDivisor(final int aDivisor) {
        cpuPercentDivisor = aDivisor;
    }

    public void setDesktopApplicationInstances(
            final Collection<DesktopApplicationInstance> deskAppInstances) {
        desktopApplicationInstances = deskAppInstances;
    }

    public void setDesktopApplications(final Collection<DesktopApplication> deskApps) {
        desktopApplications = deskApps;
    }

    public void setForceMinuteSamples(final boolean aForceMinuteSamples) {
        forceMinuteSamples = aForceMinuteSamples;
    }

    @Override
    public void setDynamicHardware(final boolean aDynamicHardware) {
        dynamicHardware = aDynamicHardware;
    }

    @Override
    public void setIgnoreAutoUpdate(final boolean anIgnoreAutoUpdate) {
        ignoreAutoUpdate = anIgnoreAutoUpdate;
    }

    public void setHardwareType(final String aHardwareType) {
        hardwareType = aHardwareType;
    }

    public void setNetworkDao(final NetworkDao aNetworkDao) {
        networkDao = aNetworkDao;
    }

    /**
     * Returns existingTrend unchanged, or a new empty Trend when it is null; trendString is not
     * read.
     */
    private Trend setNormalizedTrends(final Trend existingTrend, final String trendString) {
        Trend trend = existingTrend != null ? existingTrend : new Trend();
        return trend;
    }

    /**
     * Sets dstPath on dstObj from an element's text, but only when srcElement equals expElement;
     * any other element is a no-op.
     */
    private void setPathValue(String srcElement,
                              String srcValue,
                              final String expElement,
                              Object dstObj,
                              String dstPath,
                              final boolean required,
                              StatisticUnit unit,
                              String statUnitPath) throws IllegalAccessException,
            InvocationTargetException, NoSuchMethodException, InstantiationException {
        if (!srcElement.equals(expElement)) {
            return;
        }

        // An empty value throws only when required. An empty value that is not required still
        // continues; with a unit it reaches new Double and throws NumberFormatException.
        if (StringUtils.isEmpty(srcValue) && required) {
            throw new IllegalArgumentException("Failed to set path value " + dstPath
                    + " as value is missing and required");
        }

        // The unit comes either from the caller or from dstObj at statUnitPath, never both.
        if (StringUtil.defined(statUnitPath)) {
            if (unit != null) {
                throw new IllegalArgumentException("Explicit unit and path defined at same time");
            }
            unit = (StatisticUnit) PropertyUtils.getSimpleProperty(dstObj, statUnitPath);
        }

        Object beanValue = srcValue;
        // Trend elements are matched case-insensitively; only names that also contain "raw" are
        // stored, and all others are dropped.
        if (srcElement.toLowerCase().contains("trend")) {
            boolean isRaw = srcElement.toLowerCase().contains("raw");
            if (!isRaw) {
                // Ignore values
                return;
            }
            beanValue = isRaw ? rawTrendStringToList(srcValue, unit)
                    : normalizedTrendStringToList(srcValue);
        } else if (unit != null) {
            // A non-numeric value throws NumberFormatException here, before any bean is touched.
            beanValue = adjustValueForUnit(new Double(srcValue), unit);
        }

        // Create any missing intermediate beans along the destination path
        StringBuilder nextPath = new StringBuilder();
        Object subPathVal = null;
        // For "a.b.c", "a" and then "a.b" are checked, and each null one is created; "c" is set
        // afterwards. Intermediate property types need a public no-arg constructor, or the
        // instantiation exceptions propagate.
        String[] pathComps = dstPath.split("\\.");
        for (int i = 0; i < (pathComps.length - 1); i++) {
            if (nextPath.length() > 0) {
                nextPath.append(".");
            }
            nextPath.append(pathComps[i]);
            subPathVal = PropertyUtils.getProperty(dstObj, nextPath.toString());
            if (subPathVal == null) {
                PropertyDescriptor propertyDescriptor = PropertyUtils.getPropertyDescriptor(dstObj,
                        nextPath.toString());
                Class<?> propertyType = propertyDescriptor.getPropertyType();
                Object newInstance = propertyType.newInstance();
                PropertyUtils.setProperty(dstObj, nextPath.toString(), newInstance);
            }
        }
        // BeanUtils converts the string or list to the target property's type.
        BeanUtils.setProperty(dstObj, dstPath, beanValue);
    }

    public void setPatternCache(LoadingCache<String, Pattern> patternCache) {
        this.patternCache = patternCache;
    }

    public void setPortalDao(final PortalDao aPortalDao) {
        portalDao = aPortalDao;
    }

    public void setPrivacyNameTransformer(final Transformer aTransformer) {
        privacyNameTransformer = aTransformer;
    }

    /**
     * Replaces only the raw list, so other fields of an existing trend are kept.
     */
    private Trend setRawTrends(Trend existingTrend, final String trendString, StatisticUnit adjUnit) {
        Trend trend = existingTrend != null ? existingTrend : new Trend();
        trend.setRaw(rawTrendStringToList(trendString, adjUnit));
        return trend;
    }

    public void setUnknownApplicationVersionString(final String anUnknownApplicationVersionString) {
        unknownApplicationVersionString = anUnknownApplicationVersionString;
    }

    public void setUnsupportedStats(final boolean anUnsupportedStats) {
        unsupportedStats = anUnsupportedStats;
    }

    public void setUptime(final Long aUptime) {
        uptime = aUptime;
    }

    public void setUserDao(final UserDao aUserDao) {
        userDao = aUserDao;
    }

    /**
     * Call setPatternCache first; patterns are compiled directly if no cache is set yet. A null
     * list clears the patterns. An invalid regex throws PatternSyntaxException from the direct
     * compile.
     */
    public void setVersionSeparationPatternStrings(final List<String> patternStrings) {
        if (patternStrings != null) {
            versionSeparationPatterns = new ArrayList<Pattern>(patternStrings.size());
            for (String patternString : patternStrings) {
                try {
                    versionSeparationPatterns.add(patternCache != null ? patternCache.get(
                            patternString) : Pattern.compile(patternString));
                } catch (ExecutionException e) {
                    // Fall back to compiling the pattern directly
                    versionSeparationPatterns.add(Pattern.compile(patternString));
                }
            }
        } else {
            versionSeparationPatterns = null;
        }
    }

    public void setVmwareThinAppNameFormat(final String aVmwareProfileNameFormat) {
        vmwareThinAppNameFormat = aVmwareProfileNameFormat;
    }

    @Override
    public void startElement(final String uri,
                             final String localName,
                             final String qName,
                             final Attributes attributes) throws SAXException {
        // Create the parse configuration on first use.
        if (parseConfiguration == null) {
            parseConfiguration = new ParseConfiguration();
            parseConfiguration.cpuPercentDivisor = getCpuPercentDivisor();
            parseConfiguration.forceMinuteSamples = isForceMinuteSamples();
            parseConfiguration.userOsIdCache = osIdCache;
        }
        // A buffer is pushed for every element before any state handling, including elements that
        // no state acts on, so the stack depth follows element nesting.
        elementValues.push(new StringBuffer());
        try {
            // A state with a registered handler takes precedence over the switch below, and the
            // handler returns the next state.
            final XmlParseStateHandler stateHandler = PARSE_STATE_HANDLER_MAP.get(parseState);
            if (stateHandler != null) {
                parseState = stateHandler.startElement(
                        this, parseConfiguration, parseState, currentReport, uri, localName, qName, attributes
                );
            } else {
                // Cases that return do not copy the tag into xmlBuffer; only cases that break
                // reach writeStartElement.
                switch (parseState) {
                    case IN_UPDATE_XML:
                        startElementBase(uri, localName, qName, attributes);
                        return;
                    case IN_HEALTH_XML:
                        break;
                    case IN_HARDWARE_XML:
                        startElementHardwareRoot(uri, localName, qName, attributes);
                        return;
                    case IN_CPU_LIST_XML:
                        startElementHardwareCpus(uri, localName, qName, attributes);
                        return;
                    case IN_DISPLAY_LIST_XML:
                        startElementHardwareDisplays(uri, localName, qName, attributes);
                        return;
                    case IN_DEVICES_LIST_XML:
                        startElementHardwareDevices(uri, localName, qName, attributes);
                        return;
                    case IN_HARDWARE_DISKS:
                        startElementHardwareDisks(uri, localName, qName, attributes);
                        return;
                    case IN_APP_INVENTORY_LIST:
                        startElementAppInventory(uri, localName, qName, attributes);
                        return;
                    case IN_SERVICE_INVENTORY_LIST:
                        startElementServiceInventory(uri, localName, qName, attributes);
                        return;
                    case IN_APP_INVENTORY_APP:
                        startElementAppInventoryApp(uri, localName, qName, attributes);
                        return;
                    case IN_APP_INVENTORY_APP_PATCHES:
                        startElementAppInventoryPatches(uri, localName, qName, attributes);
                        return;
                    case IN_USER_DATA:
                        startElementUserData(uri, localName, qName, attributes);
                        return;
                    case IN_STATS_ROOT_XML:
                        startElementStatsRoot(uri, localName, qName, attributes);
                        return;
                    case IN_STATS_TRACEROUTE_STATS:
                        startElementStatsTracerouteStats(uri, localName, qName, attributes);
                        return;
                    case IN_STATS_TRACEROUTE_IP_STATS:
                        startElementStatsTracerouteIpStats(uri, localName, qName, attributes);
                        return;
                    case IN_STATS_REPORT_XML:
                    case IN_STATS_CPU_STATS:
                        startElementStatsReport(uri, localName, qName, attributes);
                        return;
                    case IN_STATS_GPUS_STATS:
                        startElementStatsGpusStats(uri, localName, qName, attributes);
                        return;
                    case IN_STATS_USER_LOGIN_STATS:
                        startElementStatsLoginStats(uri, localName, qName, attributes);
                        return;
                    case IN_STATS_USER_SESSION_STATS:
                        startElementStatsLoginSessionStats(uri, localName, qName, attributes);
                        return;
                    case IN_STATS_USER_SESSION_SESSION_STATS:
                        startElementStatsLoginSessionSessionStats(uri, localName, qName, attributes);
                        return;
                    case IN_STATS_USER_LOGIN_BREAKDOWN_STATS:
                        startElementStatsLoginBreakdownStats(uri, localName, qName, attributes);
                        return;
                    case IN_STATS_USER_LOGIN_BREAKDOWN_STATS_LOGON:
                        startElementStatsLoginBreakdownStatsLogon(uri, localName, qName,
                                attributes);
                        return;
                    case IN_STATS_USER_STATS:
                        startElementStatsLoginStat(uri, localName, qName, attributes);
                        return;
                    case IN_STATS_DISK_STATS:
                        startElementStatsDiskStats(uri, localName, qName, attributes);
                        return;
                    case IN_STATS_DISK_DISK_STATS:
                        startElementStatsDiskDiskStats(uri, localName, qName, attributes);
                        return;
                    case IN_STATS_DISK_PARTITION_STATS:
                        startElementStatsDiskPartitionStats(uri, localName, qName, attributes);
                        return;
                    case IN_STATS_NIC_LIST_STATS:
                        startElementStatsNicStats(uri, localName, qName, attributes);
                        return;
                    case IN_STATS_PING_LIST_STATS:
                        startElementStatsPingStats(uri, localName, qName, attributes);
                        return;
                    case IN_STATS_USER_DOC_STATS:
                        startElementStatsUserDocStats(uri, localName, qName, attributes);
                        return;
                    case IN_STATS_USER_DOC_FOLDER_STATS:
                        startElementStatsUserDocFolderStats(uri, localName, qName, attributes);
                        return;
                    case IN_PRINTER_LIST_XML:
                        startElementHardwarePrinters(uri, localName, qName, attributes);
                        return;
                    case IN_STATS_PROCESS_STATS:
                        startElementStatsProcessStats(uri, localName, qName, attributes);
                        return;
                    case IN_STATS_PROCESS_APP_STATS:
                        startElementStatsProcessAppStats(uri, localName, qName, attributes);
                        return;
                    case IN_STATS_PROCESS_APP_NETWORK_DETAIL:
                        startElementStatsProcessNetworkDetails(uri, localName, qName, attributes);
                    case IN_STATS_PROCESS_APP_GPU_STATS:
                        startElementStatsProcessAppGpuStats(uri, localName, qName, attributes);
                        return;
                    case IN_STATS_PROCESS_APP_CPU_STATS:
                        startElementStatsProcessCpuStats(uri, localName, qName, attributes);
                        return;
                    case IN_STATS_PROCESS_APP_IO_STATS:
                        startElementStatsProcessAppIoStats(uri, localName, qName, attributes);
                        return;
                    case IN_DISPLAY_PROTOCOL_STATS:
                        try {
                            startElementDisplayProtocolStats(uri, localName, qName, attributes);
                            return;
                        } catch (IOException e) {
                            // IOException and ExecutionException are wrapped so they leave through
                            // the SAX signature.
                            throw new SAXException(e);
                        }
                    case IN_DISPLAY_PROTOCOL_SESSION_STATS:
                        startElementDisplayProtocolSessionStats(uri, localName, qName, attributes);
                        return;
                    case IN_DISPLAY_PROTOCOL_MULTI_CHILD:
                        startElementDisplayProtocolSessionMultiChildStats(uri, localName, qName,
                                attributes, XmlParseState.IN_DISPLAY_PROTOCOL_CHILD);
                        return;
                    case IN_USER_LOGIN_SESSION_MULTI_CHILD:
                        startElementDisplayProtocolSessionMultiChildStats(uri, localName, qName,
                                attributes, XmlParseState.IN_USER_LOGIN_SESSION_CHILD);
                        return;
                    case IN_GPU_LIST_XML:
                        startElementHardwareGpus(uri, localName, qName, attributes);
                        return;
                    case IN_STATS_PROC_MON_LOG_STATS:
                        startElementStatsProcMonLogs(uri, localName, qName, attributes);
                        return;
                    case IN_STATS_PROC_MON_LOG_SUMMARY_STATS:
                        startElementStatsProcMonLogSummarys(uri, localName, qName, attributes);
                        return;
                    case IN_STATS_BROWSER_STATS:
                        startElementStatsBrowserStats(uri, localName, qName, attributes);
                        return;
                    case IN_NFS:
                        startElementNfs(uri, localName, qName, attributes);
                        break;
                    case IN_STATS_BROWSER_EXTENSION_STATS_LIST:
                        startElementStatsBrowserExtensionListStats(uri, localName, qName, attributes);
                        return;
                    case IN_STATS_BROWSER_TAB_STATS_LIST:
                        startElementStatsBrowserTabListStats(uri, localName, qName, attributes);
                        return;
                    case IN_STATS_BROWSER_PROCESS_STATS_LIST:
                        startElementStatsBrowserProcessListStats(uri, localName, qName, attributes);
                        return;
                    case IN_STATS_BROWSER_EXTENSION_STATS:
                        startElementStatsBrowserExtensionStats(uri, localName, qName, attributes);
                        return;
                    case IN_STATS_BROWSER_TAB_STATS:
                        startElementStatsBrowserTabStats(uri, localName, qName, attributes);
                        return;
                    case IN_STATS_BROWSER_PROCESS_STATS:
                        startElementStatsBrowserProcessStats(uri, localName, qName, attributes);
                        return;
                    case IN_STATS_OS_EVENT_LOGS_STATS:
                        startElementStatsOsEventLogs(uri, localName, qName, attributes);
                        return;
                    default:
                        return;
                }
                // Only health and NFS elements are copied into the XML buffer
                writeStartElement(localName, attributes, xmlBuffer);
            }
        } catch (ExecutionException e) {
            throw new SAXException(e);
        }
    }

    /**
     * Requires desktopApplications and desktopApplicationInstances to be set before parsing.
     * Non-"application" tags are ignored in this state.
     */
    private void startElementAppInventory(String uri,
                                          String localName,
                                          String qName,
                                          Attributes attributes) throws SAXException {
        if (localName.equals("application")) {

            DesktopApplication deskApp = new DefaultDesktopApplication();

            // start checking for application attributes
            String attrValue = getAttributeValue(attributes, "thinap", false);
            // Only the exact value "1" sets a flag; a missing attribute or any other value leaves
            // the default.
            if (attrValue != null && attrValue.equals("1")) {
                deskApp.setType(DesktopApplicationType.VMWARE_THINAPP);
            }

            attrValue = getAttributeValue(attributes, "shellExts", false);
            if (attrValue != null && attrValue.equals("1")) {
                deskApp.setInstallsShellExtensions(true);
            }

            attrValue = getAttributeValue(attributes, "DCOM", false);
            if (attrValue != null && attrValue.equals("1")) {
                deskApp.setUsesDcom(true);
            }

            // Every application starts with the unknown-version string, so it has a version even
            // when no version element follows.
            deskApp.setAppVersion(getUnknownApplicationVersionString());
            desktopApplications.add(deskApp);

            // An instance is created for an application only when appSizeUnit is set.
            if (appSizeUnit != null) {
                DesktopApplicationInstance deskAppInstance = new DesktopApplicationInstance();
                deskAppInstance.setDesktopApplication(deskApp);

                desktopApplicationInstances.add(deskAppInstance);
            }

            // The version parts are reset per application so one application's values never carry
            // over to the next.
            appVersionMajorString = null;
            appVersionMinorString = null;

            parseState = XmlParseState.IN_APP_INVENTORY_APP;
        }
    }

    private void startElementAppInventoryApp(String uri,
                                             String localName,
                                             String qName,
                                             Attributes attributes) throws SAXException {
        // The patches element is nested inside its application, so at this point the last entry is
        // that application.
        if (localName.equals("patches")) {
            // take the most recently added application as the parent
            patchParent = ((List<DesktopApplication>) desktopApplications).get(desktopApplications.size() - 1);

            parseState = XmlParseState.IN_APP_INVENTORY_APP_PATCHES;
        }
    }

    private void startElementAppInventoryPatches(String uri,
                                                 String localName,
                                                 String qName,
                                                 Attributes attributes) throws SAXException {
        // Unlike applications, each patch always gets an instance, whatever appSizeUnit is.
        if (localName.equals("patch")) {
            DesktopApplication patchApp = new DefaultDesktopApplication();
            patchApp.setPatch(true);

            patchApp.setParent(patchParent);

            desktopApplications.add(patchApp);
            DesktopApplicationInstance deskAppInstance = new DesktopApplicationInstance();
            deskAppInstance.setDesktopApplication(patchApp);
            desktopApplicationInstances.add(deskAppInstance);

            parseState = XmlParseState.IN_APP_INVENTORY_APP_PATCH;
        }
    }

    private void startElementBase(String uri,
                                  String localName,
                                  String qName,
                                  Attributes attributes) throws SAXException {
        if (localName.equals("healthReport")) {
            parseState = XmlParseState.IN_HEALTH_XML;
        } else if (localName.equals("monitorAgentDescriptor")) {
            // The version attribute is required, and a non-numeric value throws
            // NumberFormatException. For example, "6" enters stats parsing and "6.5" does not.
            statVersion = Float.parseFloat(getAttributeValue(attributes, "version", true));
            if (statVersion > 6f) {
                // Above version 6 the state stays IN_UPDATE_XML, so the descriptor's children are
                // handled as top-level elements.
                unsupportedStats = true;
            } else {
                parseState = XmlParseState.IN_STATS_ROOT_XML;
            }
        } else if (localName.equals("os")) {
            // The os and user sections replace any earlier result instead of merging with it.
            osInformation = new OsInformation();
            parseState = XmlParseState.IN_OS_INFO;
        } else if (localName.equals("user")) {
            customUserFields = new HashMap<String, String>();
            parseState = XmlParseState.IN_USER_DATA;
        } else if (localName.equals("hardware")) {
            // hardware and machine share one HardwareInformation, created only if absent, so both
            // sections fill the same object.
            if (hardwareInformation == null) {
                hardwareInformation = new HardwareInformation();
            }
            parseState = XmlParseState.IN_HARDWARE_XML;
        } else if (localName.equals("machine")) {
            if (hardwareInformation == null) {
                hardwareInformation = new HardwareInformation();
            }
            parseState = XmlParseState.IN_MACHINE_XML;
        } else if (localName.equals("server_roles")) {
            // server_roles and nfs start a new collection each time, so a repeated section drops
            // the earlier entries.
            serverRoles = new HashSet<>();
            parseState = XmlParseState.IN_SERVER_ROLES;
        } else if(localName.equals("nfs")) {
            nfsFilesystems = new ArrayList<>();
            parseState = XmlParseState.IN_NFS;
        }
    }

    /**
     * Shared by several contexts: the caller passes the state to enter. Only single-level child
     * names open a fresh stat map. Other names are ignored and the state stays put.
     */
    private void startElementDisplayProtocolSessionMultiChildStats(String uri, String localName,
            String qName, Attributes attributes, XmlParseState nextState)
            throws SAXException, ExecutionException {

        if (DISPLAY_PROTO_CHILDREN.contains(localName)) {
            displayProtoStatMap = new HashMap<>();
            parseState = nextState;
        }
    }

    private void startElementDisplayProtocolSessionStats(String uri, String localName, String qName,
            Attributes attributes) throws SAXException, ExecutionException {

        // Multi-level names are tested first, so a name in both sets is treated as multi-level.
        if (DISPLAY_PROTO_MULTI_LEVEL_CHILDREN.contains(localName)) {
            parseState = XmlParseState.IN_DISPLAY_PROTOCOL_MULTI_CHILD;
            displayProtoMultiLevelStatMap = new ArrayList<>();
        } else if (DISPLAY_PROTO_CHILDREN.contains(localName)) {
            displayProtoStatMap = new HashMap<>();
            parseState = XmlParseState.IN_DISPLAY_PROTOCOL_CHILD;
        }
    }

    private void startElementDisplayProtocolStats(String uri, String localName, String qName,
            Attributes attributes) throws SAXException, IOException, ExecutionException {

        // A new DisplayProtocolStatistics is appended first, and every later step fetches the last
        // element again. So the add must stay ahead of them. The cast assumes the collection is a
        // List; anything else throws ClassCastException.
        if (localName.equals("session")) {
            currentReport.getDisplayProtocolStatistics().add(new DisplayProtocolStatistics());
            // Holds every attribute of this session element, not just the ones read below. It is
            // replaced for each session, so no entries leak from the previous one.
            detailsMap = new HashMap<>();
            addAttributesToMap(detailsMap, attributes);

            ((DisplayProtocolStatistics) ((List<?>) currentReport.getDisplayProtocolStatistics())
                    .get(currentReport.getDisplayProtocolStatistics().size() - 1))
                    .setSizeUnit(displayProtoSizeUnit);
            ((DisplayProtocolStatistics) ((List<?>) currentReport.getDisplayProtocolStatistics())
                    .get(currentReport.getDisplayProtocolStatistics().size() - 1))
                    .setSpeedUnit(displayProtoSpeedUnit);
            ((DisplayProtocolStatistics) ((List<?>) currentReport.getDisplayProtocolStatistics())
                    .get(currentReport.getDisplayProtocolStatistics().size() - 1))
                    .setType(DisplayProtocolType
                            .valueOf(getAttributeValue(attributes, "type", true)
                                    .toUpperCase())
                    );
            ((DisplayProtocolStatistics) ((List<?>) currentReport.getDisplayProtocolStatistics())
                    .get(currentReport.getDisplayProtocolStatistics().size() - 1))
                    .setInstanceName(getAttributeValue(attributes, "instanceName", false));
            ((DisplayProtocolStatistics) ((List<?>) currentReport.getDisplayProtocolStatistics())
                    .get(currentReport.getDisplayProtocolStatistics().size() - 1))
                    .setStartTime(
                            DateUtil.parseXsdDateTimeType(getAttributeValue(attributes, "start", true)));

            // End time is optional: an open session keeps no end time instead of failing date
            // parsing.
            String sessionEnd = getAttributeValue(attributes, "end", false);
            if (StringUtil.defined(sessionEnd)) {
                ((DisplayProtocolStatistics) ((List<?>) currentReport.getDisplayProtocolStatistics())
                        .get(currentReport.getDisplayProtocolStatistics().size() - 1))
                        .setEndTime(DateUtil.parseXsdDateTimeType(sessionEnd));
            }
            // tuid must be a decimal int or NumberFormatException is thrown. The user is looked up
            // by the uid just stored, so setUserUid must come before setUser.
            String strAttr = getAttributeValue(attributes, "tuid", false);
            if (StringUtil.defined(strAttr)) {
                ((DisplayProtocolStatistics) ((List<?>) currentReport.getDisplayProtocolStatistics())
                        .get(currentReport.getDisplayProtocolStatistics().size() - 1))
                        .setUserUid(Integer.parseInt(strAttr));

                ((DisplayProtocolStatistics) ((List<?>) currentReport.getDisplayProtocolStatistics())
                        .get(currentReport.getDisplayProtocolStatistics().size() - 1))
                        .setUser(getUser(((DisplayProtocolStatistics) ((List<?>) currentReport
                                .getDisplayProtocolStatistics())
                                .get(currentReport.getDisplayProtocolStatistics().size() - 1))
                                .getUserUid()));
            }
            // Only null is checked here, unlike end and tuid, so a present but empty os_id is
            // still stored.
            strAttr = getAttributeValue(attributes, "os_id", false);
            if (strAttr != null) {
                ((DisplayProtocolStatistics) ((List<?>) currentReport.getDisplayProtocolStatistics())
                        .get(currentReport.getDisplayProtocolStatistics().size() - 1))
                        .setUserOsId(strAttr);
            }
            parseState = XmlParseState.IN_DISPLAY_PROTOCOL_SESSION_STATS;
        }
    }

    private void startElementHardwareCpus(String uri, String localName, String qName,
            Attributes attributes) throws SAXException {

        if (localName.equals("cpu")) {
            // Relies on the list made when the enclosing cpus element was seen. A cpu outside cpus
            // would find no list. The same holds for gpus, displays, devices and disks below.
            hardwareInformation.getCpus().add(new CpuInformation());
            parseState = XmlParseState.IN_CPU_INFO_XML;
        }
    }

    private void startElementHardwareDevices(String uri, String localName, String qName,
            Attributes attributes) throws SAXException {

        if (localName.equals("device")) {
            ExternalDeviceInformation deviceInfo = new ExternalDeviceInformation();
            deviceInfo.setType(ExternalDeviceType.valueOf(getAttributeValue(attributes,
                    "type", true).toUpperCase()));
            hardwareInformation.getExternalDevices().add(deviceInfo);
            parseState = XmlParseState.IN_DEVICE_INFO_XML;
        }
    }

    private void startElementHardwareDisks(String uri, String localName, String qName,
            Attributes attributes) throws SAXException {

        if (localName.equals("disk")) {
            hardwareInformation.getDisks().add(new DiskInformation());
            parseState = XmlParseState.IN_HARDWARE_DISK;
        }
    }

    private void startElementHardwareDisplays(String uri, String localName, String qName,
            Attributes attributes) throws SAXException {

        if (localName.equals("display")) {
            hardwareInformation.getDisplays().add(new DisplayInformation());
            parseState = XmlParseState.IN_DISPLAY_INFO_XML;
        }
    }

    private void startElementHardwareGpus(String uri, String localName, String qName,
            Attributes attributes) throws SAXException {

        if (localName.equals("gpu")) {
            hardwareInformation.getGpus().add(new GpuInformation());
            parseState = XmlParseState.IN_GPU_INFO_XML;
        }
    }

    private void startElementHardwarePrinters(String uri, String localName, String qName,
            Attributes attributes) throws SAXException {

        if (localName.equals("printer")) {
            // Unlike the other lists, printer details are created lazily on the first printer and
            // then added to, never replaced.
            if (hardwareInformation.getPrinterDetails() == null) {
                hardwareInformation.setPrinterDetails(new ArrayList<>());
            }
            hardwareInformation.getPrinterDetails().add(new PrinterDetails());
            parseState = XmlParseState.IN_PRINTER_INFO_XML;
        }
    }

    private void startElementHardwareRoot(String uri, String localName, String qName,
            Attributes attributes) throws SAXException {

        // Each list element installs a new list, so a repeated cpus, gpus, displays, devices or
        // disks element drops what was parsed before.
        if (localName.equals("cpus")) {
            hardwareInformation.setCpus(new ArrayList<>());
            // speedUnit is upper-cased and must name a StatisticUnit constant, or
            // IllegalArgumentException is thrown.
            cpuSpeedUnit = StatisticUnit.valueOf(getAttributeValue(attributes, "speedUnit", true)
                    .toUpperCase());
            parseState = XmlParseState.IN_CPU_LIST_XML;
        } else if (localName.equals("gpus")) {
            hardwareInformation.setGpus(new ArrayList<>());
            gpuSpeedUnit = StatisticUnit.valueOf(getAttributeValue(attributes, "speedUnit", true)
                    .toUpperCase());
            parseState = XmlParseState.IN_GPU_LIST_XML;
        } else if (localName.equals("displays")) {
            hardwareInformation.setDisplays(new ArrayList<>());
            parseState = XmlParseState.IN_DISPLAY_LIST_XML;
        } else if (localName.equals("printers")) {
            PrinterInformation printerInfo = new PrinterInformation();
            printerInfo.setLocalCount(stringToInteger(getAttributeValue(attributes, "local", true),
                    "LocalPrinterCount", true));
            printerInfo.setNetworkCount(stringToInteger(getAttributeValue(attributes, "network",
                    true), "RemotePrinterCount", true));
            hardwareInformation.setPrinterInformation(printerInfo);
            parseState = XmlParseState.IN_PRINTER_LIST_XML;
        } else if (localName.equals("devices")) {
            hardwareInformation.setExternalDevices(new ArrayList<>());
            parseState = XmlParseState.IN_DEVICES_LIST_XML;
        } else if (localName.equals("tpm")) {
            TpmInformation tpmInfo = new TpmInformation();
            // Flags are true only for the exact text "1". For example, "true" or "yes" gives
            // false.
            tpmInfo.setActive(getAttributeValue(attributes, "active", true).equals("1"));
            tpmInfo.setEnabled(getAttributeValue(attributes, "enabled", true).equals("1"));
            tpmInfo.setOwned(getAttributeValue(attributes, "owned", true).equals("1"));
            hardwareInformation.setTpmInformation(tpmInfo);
            parseState = XmlParseState.IN_HARDWARE_TPM;
        } else if (localName.equals("bios")) {
            BiosInformation biosInfo = new BiosInformation();
            biosInfo.setUefiCapable(getAttributeValue(attributes, "uefi_capable", true)
                    .equals("1"));
            hardwareInformation.setBiosInformation(biosInfo);
            parseState = XmlParseState.IN_HARDWARE_BIOS;
        } else if (localName.equals("disks")) {
            hardwareInformation.setDisks(new ArrayList<>());
            parseState = XmlParseState.IN_HARDWARE_DISKS;
        }
    }

    private void startElementNfs(String uri, String localName, String qName, Attributes attributes)
            throws SAXException {

        if (localName.equals("fs")) {
            // Each fs adds a two-slot entry, both slots null until later content fills them.
            // nfsFilesystems must already exist.
            nfsFilesystems.add(new String[]{null, null});
        }
    }

    private void startElementServiceInventory(String uri, String localName, String qName,
            Attributes attributes) throws SAXException {

        if (localName.equals("service")) {
            // A fresh service for each service element. Its type must match an
            // ApplicationServiceType name after upper-casing.
            currentService = new DefaultApplicationService();
            currentService.setType(
                    ApplicationServiceType.valueOf(getAttributeValue(attributes, "type", true)
                            .toUpperCase())
            );
            parseState = XmlParseState.IN_SERVICE_INVENTORY_SERVICE;
        }
    }

    private void startElementStatsBrowserExtensionListStats(String uri, String localName,
            String qName, Attributes attributes) throws SAXException {

        if (localName.equals("extension")) {
            parseState = XmlParseState.IN_STATS_BROWSER_EXTENSION_STATS;
        }
    }

    /**
     * The extension is created only when none is pending, so repeated start tags inside one
     * extension add to the same object. A new one needs the field to be null again.
     */
    private void startElementStatsBrowserExtensionStats(String uri, String localName, String qName,
            Attributes attributes) throws SAXException {

        if (curBrowserExt == null) {
            curBrowserExt = new BrowserExtension<>();
        }
    }

    private void startElementStatsBrowserProcessListStats(String uri, String localName,
            String qName, Attributes attributes) throws SAXException {

        if (localName.equals("process")) {
            parseState = XmlParseState.IN_STATS_BROWSER_PROCESS_STATS;
        }
    }

    /**
     * As with extensions: reuses the pending process object until the field is null again.
     */
    private void startElementStatsBrowserProcessStats(String uri, String localName, String qName,
            Attributes attributes) throws SAXException {

        if (curBrowserProcess == null) {
            curBrowserProcess = new BrowserProcess<>();
        }
    }

    private void startElementStatsBrowserStats(String uri, String localName, String qName,
            Attributes attributes) throws SAXException {

        if (localName.equals("extensionstats")) {
            parseState = XmlParseState.IN_STATS_BROWSER_EXTENSION_STATS_LIST;

        } else if (localName.equals("tabstats")) {
            parseState = XmlParseState.IN_STATS_BROWSER_TAB_STATS_LIST;

        } else if (localName.equals("processstats")) {
            parseState = XmlParseState.IN_STATS_BROWSER_PROCESS_STATS_LIST;
        }
    }

    private void startElementStatsBrowserTabListStats(String uri, String localName, String qName,
            Attributes attributes) throws SAXException {

        if (localName.equals("tab")) {
            parseState = XmlParseState.IN_STATS_BROWSER_TAB_STATS;
        }
    }

    /**
     * As with extensions: reuses the pending tab object until the field is null again.
     */
    private void startElementStatsBrowserTabStats(String uri, String localName, String qName,
            Attributes attributes) throws SAXException {

        if (curBrowserTab == null) {
            curBrowserTab = new BrowserTab<>();
        }
    }

    private void startElementStatsDiskDiskStats(String uri, String localName, String qName,
            Attributes attributes) throws SAXException {

        if (localName.equals("partition")) {
            initPartitionStatistics();
            parseState = XmlParseState.IN_STATS_DISK_PARTITION_STATS;
        }
    }

    private void startElementStatsDiskPartitionStats(String uri, String localName, String qName,
            Attributes attributes) throws SAXException {

        // access and storage are exclusive names, so the two separate checks cannot both fire.
        if (localName.equals("access")) {
            parseState = XmlParseState.IN_STATS_DISK_PARTITION_ACCESS_STATS;
        }
        if (localName.equals("storage")) {
            parseState = XmlParseState.IN_STATS_DISK_PARTITION_STORAGE_STATS;
        }
    }

    private void startElementStatsDiskStats(String uri, String localName, String qName,
            Attributes attributes) throws SAXException {

        // Capital D: a lower-case "disk" is not matched here.
        if (localName.equals("Disk")) {
            diskStatistics = new DiskStatistics();
            // Units come from the last values stored in ioUnit and storageUnit, so they must be
            // read before the first Disk.
            diskStatistics.setIoUnit(ioUnit);
            diskStatistics.setStorageUnit(storageUnit);

            diskStatistics.setId(stringToInteger(getAttributeValue(attributes, "id", true),
                    "DiskId", true));
            // Type is compared case-insensitively. An unrecognised type leaves the disk type unset
            // rather than failing.
            if (getAttributeValue(attributes, "type", true).equalsIgnoreCase("remote")) {
                diskStatistics.setType(DiskType.NETWORK);
            } else if (getAttributeValue(attributes, "type", true).equalsIgnoreCase("cdrom")) {
                diskStatistics.setType(DiskType.CDROM);
            } else if (getAttributeValue(attributes, "type", true).equalsIgnoreCase("usb")) {
                diskStatistics.setType(DiskType.USB);
            } else if (getAttributeValue(attributes, "type", true).equalsIgnoreCase("local")) {
                diskStatistics.setType(DiskType.LOCAL);
            }
            // Partitions are collected per disk, and the collection is reset for each Disk.
            partStatisticsCollection = new ArrayList<>();

            // Physical disk: one partition is opened at once and parsing jumps straight to
            // partition stats.
            if (isDiskStatsPhysical) {
                initPartitionStatistics();
                parseState = XmlParseState.IN_STATS_DISK_PARTITION_STATS;

            } else {
                parseState = XmlParseState.IN_STATS_DISK_DISK_STATS;
            }
        }
    }

    private void startElementStatsGpusStats(String uri, String localName, String qName,
            Attributes attributes) throws SAXException {

        if (localName.equals("gpu")) {
            currentReport.getGpuStatistics().add(new GpuStatistics());
            detailsMap = new HashMap<>();
            addAttributesToMap(detailsMap, attributes);
            ((GpuStatistics) ((List<?>) currentReport.getGpuStatistics())
                    .get(currentReport.getGpuStatistics().size() - 1))
                    .setUnit(gpuSpeedUnit);
            parseState = XmlParseState.IN_STATS_GPU_STATS;
        }
    }

    private void startElementStatsLoginBreakdownStats(String uri, String localName, String qName,
            Attributes attributes) throws SAXException {

        if (localName.equals("logonStats")) {
            // Breakdown events are attached to login statistics found from these attributes, not
            // to a newly created one.
            loginStatistics = findLoginStatsForEvents(attributes);
            parseState = XmlParseState.IN_STATS_USER_LOGIN_BREAKDOWN_STATS_LOGON;
        }
    }

    private void startElementStatsLoginBreakdownStatsLogon(String uri, String localName,
            String qName, Attributes attributes) throws SAXException {

        if (localName.equals("events")) {
            loginEvent = new LoginEvent();
            // Every event takes the breakdown time unit, so that unit must be read before the
            // events.
            loginEvent.setTimeUnit(loginBreakdownTimeUnit);
            parseState = XmlParseState.IN_STATS_USER_LOGIN_BREAKDOWN_STATS_LOGON_EVENT;
        }
    }

    private void startElementStatsLoginSessionSessionStats(String uri, String localName,
            String qName, Attributes attributes) throws SAXException {

        // Same child sets as display protocol sessions, but they lead to the login-session states.
        if (DISPLAY_PROTO_MULTI_LEVEL_CHILDREN.contains(localName)) {
            parseState = XmlParseState.IN_USER_LOGIN_SESSION_MULTI_CHILD;
            displayProtoMultiLevelStatMap = new ArrayList<>();

        } else if (DISPLAY_PROTO_CHILDREN.contains(localName)) {
            displayProtoStatMap = new HashMap<>();
            parseState = XmlParseState.IN_USER_LOGIN_SESSION_CHILD;
        }
    }

    private void startElementStatsLoginSessionStats(String uri, String localName, String qName,
            Attributes attributes) throws SAXException {

        if (localName.equals("session")) {
            curSessionStat = new SessionStatistic();
            parseState = XmlParseState.IN_STATS_USER_SESSION_SESSION_STATS;
        }
    }

    private void startElementStatsLoginStat(String uri, String localName, String qName,
            Attributes attributes) throws SAXException {

        if (localName.equals("name")) {
            // admin is only ever set to true here. A user without the flag keeps the default of
            // the LoginStatistics created for it.
            if (StringUtil.equals("1", getAttributeValue(attributes, "admin", false))) {
                loginStatistics.setAdmin(true);
            }
        }
    }

    private void startElementStatsLoginStats(String uri, String localName, String qName,
            Attributes attributes) throws SAXException {

        if (localName.equals("user")) {
            loginStatistics = new LoginStatistics();
            // Reset for each user so that a tuid from the previous user is not counted as seen.
            loginStatTuidSeen = false;
            parseState = XmlParseState.IN_STATS_USER_STATS;
        }
    }

    private void startElementStatsNicStats(String uri, String localName, String qName,
            Attributes attributes) throws SAXException {

        if (localName.equals("NIC")) {
            NetworkStatistics networkStats = new NetworkStatistics();
            networkStats.setSpeedUnit(nicSpeedUnit);
            // The same size unit serves both the total and the per-second rate.
            networkStats.setTotalUnit(nicSizeUnit);
            networkStats.setRatePerSecondUnit(nicSizeUnit);
            currentReport.getNetworkStatistics().add(networkStats);
            parseState = XmlParseState.IN_STATS_NIC_STATS;
        }
    }

    private void startElementStatsOsEventLogs(String uri, String localName, String qName,
            Attributes attributes) throws SAXException {

        if (localName.equals("Event")) {
            // The event is appended first and filled later through the last list element, as with
            // display protocol sessions.
            currentReport.getOsEvents().add(new OsEvent());
            parseState = XmlParseState.IN_STATS_OS_EVENT_LOGS_STAT;
        }
    }

    private void startElementStatsPingStats(String uri, String localName, String qName,
            Attributes attributes) throws SAXException {

        if (localName.equals("IP")) {
            pingStatistics = new PingStatistics();
            pingStatistics.setUnit(pingUnit);
            currentReport.getPingStatistics().add(pingStatistics);
            parseState = XmlParseState.IN_STATS_PING_IP_STATS;
        }
    }

    /**
     * Names not listed leave parseState unchanged, so unknown children are ignored.
     */
    private void startElementStatsProcessAppGpuStats(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        if (localName.equals("gpuLoad")) {
            parseState = XmlParseState.IN_STATS_PROCESS_APP_GPU_LOAD_STATS;
        } else if (localName.equals("dedicatedMem")) {
            parseState = XmlParseState.IN_STATS_PROCESS_APP_GPU_DMEM_STATS;
        } else if (localName.equals("gpuSharedMem")) {
            parseState = XmlParseState.IN_STATS_PROCESS_APP_GPU_SMEM_STATS;
        } else if (localName.equals("gpuEncode")) {
            parseState = XmlParseState.IN_STATS_PROCESS_APP_GPU_ENCODE_STATS;
        } else if (localName.equals("gpuDecode")) {
            parseState = XmlParseState.IN_STATS_PROCESS_APP_GPU_DECODE_STATS;
        } else if (localName.equals("gpuMemory")) {
            parseState = XmlParseState.IN_STATS_PROCESS_APP_GPU_MEM_STATS;
        }
    }

    private void startElementStatsProcessAppIoStats(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // Every networkDetail element replaces any earlier NetworkDetails.
        if (localName.equals("networkDetail")) {
            this.networkDetails = new NetworkDetails();
            parseState = XmlParseState.IN_STATS_PROCESS_APP_NETWORK_DETAIL;
        }
    }

    private void startElementStatsProcessAppStats(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        if (localName.equals("memory")) {
            parseState = XmlParseState.IN_STATS_PROCESS_APP_MEMORY_STATS;
        } else if (localName.equals("cpu")) {
            parseState = XmlParseState.IN_STATS_PROCESS_APP_CPU_STATS;
        } else if (localName.equals("gpu")) {
            parseState = XmlParseState.IN_STATS_PROCESS_APP_GPU_STATS;
        } else if (localName.equals("io")) {
            parseState = XmlParseState.IN_STATS_PROCESS_APP_IO_STATS;
        } else if (localName.equals("thread")) {
            parseState = XmlParseState.IN_STATS_PROCESS_APP_THREAD_STATS;
        } else if (localName.equals("handle")) {
            parseState = XmlParseState.IN_STATS_PROCESS_APP_HANDLE_STATS;
        } else if (localName.equals("pagefault")) {
            parseState = XmlParseState.IN_STATS_PROCESS_APP_PAGE_FAULT_STATS;
        } else if (localName.equals("gdi")) {
            parseState = XmlParseState.IN_STATS_PROCESS_APP_GRAPHICS_STATS;
        } else if (localName.equals("services")) {
            parseState = XmlParseState.IN_STATS_PROCESS_APP_SERVICES_STATS;
        } else if (localName.equals("networkDetail")) {
            this.networkDetails = new NetworkDetails();
            parseState = XmlParseState.IN_STATS_PROCESS_APP_NETWORK_DETAIL;
        }
    }

    private void startElementStatsProcessCpuStats(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        if (localName.equals("system")) {
            parseState = XmlParseState.IN_STATS_PROCESS_APP_CPU_SYSTEM_STATS;
        } else if (localName.equals("user")) {
            parseState = XmlParseState.IN_STATS_PROCESS_APP_CPU_USER_STATS;
        }
    }

    /**
     * No child element changes the state inside networkDetail.
     */
    private void startElementStatsProcessNetworkDetails(String uri, String localName, String qName, Attributes attributes) throws SAXException {
    }

    private void startElementStatsProcessStats(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        if (localName.equals("application")) {
            appStatistic = new ApplicationStatistics();
            appStatTuidSeen = false;
            // These units are whatever was last read from processStats. cpuUnit and ioUnit are
            // also overwritten by cpuStats and diskStats, so the most recent container element
            // wins.
            appStatistic.setCpuUnit(cpuUnit);
            appStatistic.setIoUnit(ioUnit);
            appStatistic.setMemoryUnit(memoryUnit);
            // Only the exact value "1" sets either flag; an absent value or any other value leaves
            // the default.
            String attrValue = getAttributeValue(attributes, "non_responsive", false);
            if (attrValue != null && attrValue.equals("1")) {
                appStatistic.setNonResponsive(true);
            }
            attrValue = getAttributeValue(attributes, "thinap", false);
            if (attrValue != null && attrValue.equals("1")) {
                appStatistic.setThin(true);
            }
            parseState = XmlParseState.IN_STATS_PROCESS_APP_STATS;
        }
    }

    private void startElementStatsProcMonLogs(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        if (localName.equals("Procmonitor")) {
            // The logs list must already exist, which ProcmonLogStats ensures by creating it. Each
            // Procmonitor element appends one empty entry.
            currentReport.getProcessMonitorLogs().add(new ProcessMonitorLog());
            parseState = XmlParseState.IN_STATS_PROC_MON_LOG_STAT;
        }
    }

    private void startElementStatsProcMonLogSummarys(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        if (localName.equals("Procmonitor")) {
            // The summary list is created by ProcmonLogSummaryStats, and each Procmonitor element
            // appends one empty entry.
            currentReport.getProcessMonitorLogSummarys().add(new ProcessMonitorLogSummary());
            parseState = XmlParseState.IN_STATS_PROC_MON_LOG_SUMMARY_STAT;
        }
    }

    private void startElementStatsReport(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        if (localName.equals("cpuStats")) {
            parseState = XmlParseState.IN_STATS_CPU_STATS;
            cpuUnit = getUnit(attributes.getValue("unit"));
            queueUnit = getUnit(attributes.getValue("queueUnit"));
            currentReport.setCpuQueueStatistics(new QueueStatistics());
            currentReport.getCpuQueueStatistics().setUnit(queueUnit);
        } else if (localName.equals("gpuStats")) {
            parseState = XmlParseState.IN_STATS_GPUS_STATS;
            currentReport.setGpuStatistics(new ArrayList<>());
        } else if (localName.equals("user")) {
            // user, system and iowait each replace totAvgPeakStat with a fresh CpuStatistics that
            // takes the unit from the latest cpuStats. parseState is left unchanged.
            totAvgPeakStat = new CpuStatistics();
            totAvgPeakStat.setUnit(cpuUnit);
        } else if (localName.equals("system")) {
            totAvgPeakStat = new CpuStatistics();
            totAvgPeakStat.setUnit(cpuUnit);
        } else if (localName.equals("iowait")) {
            totAvgPeakStat = new CpuStatistics();
            totAvgPeakStat.setUnit(cpuUnit);
        } else if (localName.equals("memStats")) {
        	totAvgPeakStat = new MemoryStatistics();
        	totAvgPeakStat.setUnit(getUnit(attributes.getValue("unit")));
        	memCacheStat = new MemoryStatistics();
        	// The cache statistics share the unit read from memStats.
        	memCacheStat.setUnit(totAvgPeakStat.getUnit());
            parseState = XmlParseState.IN_STATS_MEM_STATS;
        } else if (localName.equals("swapStats")) {
            totAvgPeakStat = new SwapStatistics();
            totAvgPeakStat.setUnit(getUnit(attributes.getValue("unit")));
            // Page-fault statistics are attached only when faultRateUnit resolves to a non-null
            // unit.
            StatisticUnit pfUnit = getUnit(attributes.getValue("faultRateUnit"));
            if (pfUnit != null) {
	            ((SwapStatistics)totAvgPeakStat).setPageFaultStatistics(new PageFaultStatistics());
	            ((SwapStatistics)totAvgPeakStat).getPageFaultStatistics().setUnit(pfUnit);
            }
            parseState = XmlParseState.IN_STATS_SWAP_STATS;
        } else if (localName.equals("loginStats")) {
            // Each loginStats element discards any earlier collection.
            this.loginStatisticsCollection = new ArrayList<LoginStatistics>();
            parseState = XmlParseState.IN_STATS_USER_LOGIN_STATS;
        } else if (localName.equals("SessionStats")) {
            parseState = XmlParseState.IN_STATS_USER_SESSION_STATS;
        } else if (localName.equals("loginBreakdownStats")) {
            loginBreakdownTimeUnit = getUnit(attributes.getValue("durationUnit"));
            parseState = XmlParseState.IN_STATS_USER_LOGIN_BREAKDOWN_STATS;
        } else if (localName.equals("diskStats") || localName.equals("physical_diskStats")) {
            diskStatisticsCollection = new ArrayList<DiskStatistics>();
            storageUnit = getUnit(attributes.getValue("storageUnit"));
            ioUnit = getUnit(attributes.getValue("ioUnit"));
            opsUnit = getUnit(attributes.getValue("opsUnit"));
            // queueUnit is shared with cpuStats, so this overwrites the CPU queue unit for later
            // reads.
            queueUnit = getUnit(attributes.getValue("queueUnit"));
            if (localName.equals("physical_diskStats")) {
                isDiskStatsPhysical = true;
            }
            parseState = XmlParseState.IN_STATS_DISK_STATS;
        } else if (localName.equals("processStats")) {
            this.appStatisticsCollection = new ArrayList<ApplicationStatistics>();
            cpuUnit = getUnit(getAttributeValue(attributes, "cpuUnit", true));
            memoryUnit = getUnit(getAttributeValue(attributes, "memoryUnit", true));
            ioUnit = getUnit(getAttributeValue(attributes, "ioUnit", true));
            cpuTimeUnit = getUnit(getAttributeValue(attributes, "cpuAvgUnit", true));
            parseState = XmlParseState.IN_STATS_PROCESS_STATS;
        } else if (localName.equals("apInventory")) {
            // The inventory collections are created only once and then kept. Repeated apInventory
            // or serviceInventory elements therefore add to the same collections, while most other
            // containers replace their lists.
            if (desktopApplications == null) {
                desktopApplications = new ArrayList<DesktopApplication>();
            }
            if (this.desktopApplicationInstances == null) {
                this.desktopApplicationInstances = new ArrayList<DesktopApplicationInstance>();
            }
            // If sizeUnit is absent, appSizeUnit keeps its previous value instead of being
            // cleared.
            String sizeUnitString = getAttributeValue(attributes, "sizeUnit", false);
            if (sizeUnitString != null) {
                appSizeUnit = getUnit(sizeUnitString);
            }
            parseState = XmlParseState.IN_APP_INVENTORY_LIST;
        } else if (localName.equals("serviceInventory")) {
            if (this.applicationServicesMap == null) {
                this.applicationServicesMap = new HashMap<String, ApplicationService>();
            }
            parseState = XmlParseState.IN_SERVICE_INVENTORY_LIST;
        } else if (localName.equals("networkStats")) {
            currentReport.setNetworkStatistics(new ArrayList<>());
            nicSpeedUnit = getNicSpeedUnit(attributes);
            // Only this unit name is upper-cased before lookup.
            nicSizeUnit = getUnit(getAttributeValue(attributes, "unit", true).toUpperCase());
            parseState = XmlParseState.IN_STATS_NIC_LIST_STATS;
        } else if (localName.equals("wifiStats")) {
            currentReport.setWifiStatistics(new ArrayList<>());
            parseState = XmlParseState.IN_STATS_WIFI_LIST_STATS;
        } else if (localName.equals("fanStats")) {
            currentReport.setFanStatistics(new ArrayList<>());
            parseState = XmlParseState.IN_STATS_FAN_LIST_STATS;
        } else if (localName.equals("machineHealth")) {
            currentReport.setMachineHealthStatistics(new MachineHealthStatistics());
            parseState = XmlParseState.IN_STATS_MACHINE_HEALTH;
        } else if (localName.equals("pingStats")) {
            currentReport.setPingStatistics(new ArrayList<>());
            pingUnit = getUnit(getAttributeValue(attributes, "unit", true));
            parseState = XmlParseState.IN_STATS_PING_LIST_STATS;
        } else if (localName.equals("fileStats")) {
            currentReport.setUserFolderStatistics(new ArrayList<>());
            userFolderSizeUnit = getUnit(getAttributeValue(attributes, "sizeUnit", true));
            parseState = XmlParseState.IN_STATS_USER_DOC_STATS;
        } else if (localName.equals("displayProtocolStats")) {
            currentReport.setDisplayProtocolStatistics(new ArrayList<>());
            displayProtoSizeUnit = getUnit(getAttributeValue(attributes, "unit", true));
            displayProtoSpeedUnit = getUnit(getAttributeValue(attributes, "speedUnit", true));
            parseState = XmlParseState.IN_DISPLAY_PROTOCOL_STATS;
        } else if (localName.equals("chromeStats") || localName.equals("ieStats") || localName.equals("browserStats")) {
            curBrowserStat = new BrowserStatistics<User>();
            String typeName = getAttributeValue(attributes, "type", false);
            String sessionId = getAttributeValue(attributes, "sessionId", false);
            try {
	            curBrowserStat.setType(typeName != null ? BrowserType.valueOf(typeName.toUpperCase()) : (localName.equals("chromeStats") ? BrowserType.CHROME : BrowserType.IE));
	            if (sessionId != null) {
	            	curBrowserStat.setSessionId(Integer.parseInt(sessionId));
	            }
	            parseState = XmlParseState.IN_STATS_BROWSER_STATS;
            } catch (IllegalArgumentException ex) {
            	LOG.error("Unknown browser type: " + typeName);
            }
        } else if (localName.equals("routeStats")) {
            tracerouteTimeUnit = getUnit(getAttributeValue(attributes, "unit", true));
            parseState = XmlParseState.IN_STATS_TRACEROUTE_STATS;
        } else if (localName.equals("powerStats")) {
        	currentReport.setPowerStatistics(new PowerStatistics());
        	parseState = XmlParseState.IN_STATS_POWER_STATS;
        } else if (localName.equals("EventLogStats")) {
        	currentReport.setOsEvents(new ArrayList<>());
        	parseState = XmlParseState.IN_STATS_OS_EVENT_LOGS_STATS;
        } else if (localName.equals("ProcmonLogStats")) {
        	currentReport.setProcessMonitorLogs(new ArrayList<ProcessMonitorLog>());
        	parseState = XmlParseState.IN_STATS_PROC_MON_LOG_STATS;
        } else if (localName.equals("ProcmonLogSummaryStats")) {
        	currentReport.setProcessMonitorLogSummarys(new ArrayList<ProcessMonitorLogSummary>());
        	parseState = XmlParseState.IN_STATS_PROC_MON_LOG_SUMMARY_STATS;
        } else if (localName.equals("batteryStats")) {
        	currentReport.setBatteryStatistics(new BatteryStatistics());
        	parseState = XmlParseState.IN_STATS_BATTERY_STATS;
        } else if (localName.equals("dexStats")) {
        	currentReport.setDexStatistics(new ArrayList<>(Arrays.asList(new DexStatistics())));
        	parseState = XmlParseState.IN_STATS_DEX_STATS;
        } else if (localName.equals("localaccounts")) {
        	currentReport.setLocalAccounts(new ArrayList<>());
        	parseState = XmlParseState.IN_STATS_LOCAL_ACCOUNTS;
        } else if (localName.equals("profileDiskStats")) {
        	currentReport.setProfileDiskStatistics(new ArrayList<>(Arrays.asList(new ProfileDiskStatistics())));
        	parseState = XmlParseState.IN_STATS_PROFILE_CONTAINER_STATS;
        }
    }

    private void startElementStatsRoot(String uri, String localName, String qName, Attributes attributes) throws SAXException {
    	if (localName.equals("summaryReport")) {
    		// This creates currentReport. Every report-level handler dereferences it, so
    		// summaryReport must open before any of them.
    		createSummaryReport(attributes);
    		parseState = XmlParseState.IN_STATS_REPORT_XML;
    	}
    }

    private void startElementStatsTracerouteIpStats(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        if (localName.equals("hop")) {
        	String hopTimeStr = getAttributeValue(attributes, "ms", false);
        	// A missing or empty ms attribute gives null. A non-numeric value makes new Float
        	// throw NumberFormatException. The hop name is reset so a previous hop's name cannot
        	// carry over.
        	currentTracerouteHopTimeMs = StringUtils.isNotEmpty(hopTimeStr) ? new Float(hopTimeStr) : null;
        	currentHopName = null;
        	parseState = XmlParseState.IN_STATS_TRACEROUTE_IP_STATS_HOP;
        }
    }

    private void startElementStatsTracerouteStats(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        if (localName.equals("IP")) {
        	currentTracerouteStat = new TracerouteStatistic();
        	// Each IP entry takes the time unit from the enclosing routeStats.
        	currentTracerouteStat.setTimeUnit(tracerouteTimeUnit);
        	parseState = XmlParseState.IN_STATS_TRACEROUTE_IP_STATS;
        }
    }

    private void startElementStatsUserDocFolderStats(String uri, String localName, String qName, Attributes attributes) throws SAXException {
    	if (localName.equals("ext")) {
    		// Both ext and subfolder attach to the last entry in the user folder list. A folder
    		// element must already have been started, and the collection must be a List for the
    		// cast to succeed. The extension list is created on first use, and each ext appends an
    		// empty entry.
    		if (((List<UserFolderStatistics>) currentReport.getUserFolderStatistics()).get(currentReport.getUserFolderStatistics().size() - 1).getExtensionStatistics() == null) {
    			((List<UserFolderStatistics>) currentReport.getUserFolderStatistics()).get(currentReport.getUserFolderStatistics().size() - 1).setExtensionStatistics(new ArrayList<UserFolderExtensionStatistics>());
    		}
    		((List<UserFolderStatistics>) currentReport.getUserFolderStatistics()).get(currentReport.getUserFolderStatistics().size() - 1).getExtensionStatistics().add(new UserFolderExtensionStatistics());
    		parseState = XmlParseState.IN_STATS_USER_DOC_FOLDER_EXT_STATS;
    	} else if (localName.equals("subfolder")) {
    		UserFolderStatistics parentFolder = ((List<UserFolderStatistics>) currentReport.getUserFolderStatistics()).get(currentReport.getUserFolderStatistics().size() - 1);
    		if (parentFolder.getSubFolderStatistics() == null) {
    			parentFolder.setSubFolderStatistics(new ArrayList<UserFolderStatistics>());
    		}
    		parentFolder.getSubFolderStatistics().add(new UserFolderStatistics());
    		inUserSubfolderStats = true;
    	}
    }

    private void startElementStatsUserDocStats(String uri, String localName, String qName, Attributes attributes) throws SAXException {
    	if (localName.equals("folder")) {
    		UserFolderStatistics folderStats = new UserFolderStatistics();
    		// Each folder takes the sizeUnit read from fileStats.
    		folderStats.setSizeUnit(userFolderSizeUnit);
    		currentReport.getUserFolderStatistics().add(folderStats);
    		parseState = XmlParseState.IN_STATS_USER_DOC_FOLDER_STATS;
    	}
    }

    private void startElementUserData(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        if (localName.equals("ClientData")) {
            // The key and value are cleared on each ClientData so values from the previous entry
            // do not carry over.
            this.userDataKey = null;
            this.userDataValue = null;
            parseState = XmlParseState.IN_USER_CLIENT_DATA;
        }
    }

	/**
	 * Only "1" is true; null, "true" and "0" are all false.
	 */
	private boolean stringToBoolean(String strValue) {
		return "1".equals(strValue);
	}

	/**
	 * A parse failure includes null input, because new Integer(null) throws NumberFormatException.
	 * When required, the failure becomes an IllegalArgumentException naming the description;
	 * otherwise it is logged and null is returned. Example: "42" gives 42, and "4x" gives null
	 * when optional.
	 */
	private Integer stringToInteger(String strValue, String description, boolean required) {
		Integer intValue = null;
		try {
			intValue = new Integer(strValue);
		} catch (NumberFormatException ex) {
			if (required) {
				throw new IllegalArgumentException("Invalid integer value for " + description + ": " + strValue);
			} else {
				LOG.warn("Invalid integer value for " + description + ".  Returning " + (required ? "0" : null));
			}
		}
		return intValue != null ? intValue : required ? new Integer(0) : null;
	}

	/**
	 * Attributes are written by local name, so prefixes are dropped. Their values go through
	 * XMLUtil.escapeString, but the element name is appended as given. Example: name "a" with x=1
	 * gives <a x="1">.
	 */
	private void writeStartElement(String name, Attributes attributes, StringBuffer strbf) {
		strbf.append("<" + name);
		for (int i = 0; i < attributes.getLength(); ++i) {
			strbf.append(" " + attributes.getLocalName(i) + "=\""
					+ XMLUtil.escapeString(attributes.getValue(i)) + "\"");
		}
		strbf.append(">");
	}
}
