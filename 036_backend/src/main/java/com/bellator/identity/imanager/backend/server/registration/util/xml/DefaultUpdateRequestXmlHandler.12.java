package com.bellator.identity.imanager.backend.server.registration.util.xml;
import com.google.common.cache.LoadingCache;
import com.bellator.common.util.StringUtil;
import com.bellator.identity.common.data.DefaultDesktopApplication;
import com.bellator.identity.common.data.DesktopApplication;
import com.bellator.identity.common.data.DesktopApplicationInstance;
import com.bellator.identity.common.data.DesktopApplicationType;
import com.bellator.identity.common.data.HardwareInformation;
import com.bellator.identity.common.data.OsInformation;
import com.bellator.identity.common.data.stats.StatisticUnit;
import com.bellator.identity.common.data.stats.SummaryReport;
import com.bellator.identity.common.data.stats.Trend;
import com.bellator.identity.imanager.backend.dao.data.NetworkDao;
import com.bellator.identity.imanager.backend.dao.data.PortalDao;
import com.bellator.identity.imanager.backend.dao.data.UserDao;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.ExecutionException;
import java.util.regex.Pattern;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.collections.Transformer;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that routes each start tag by the current parseState and keeps per-document results
 * in instance fields, so one instance parses one document at a time.
 */
public class DefaultUpdateRequestXmlHandler extends DefaultHandler implements UpdateRequestXmlHandler {

    private static final Map<XmlParseState, XmlParseStateHandler> PARSE_STATE_HANDLER_MAP = new HashMap<>();

    private final static Logger LOG;

    private final Stack<StringBuffer> elementValues = new Stack<StringBuffer>();
    private final StringBuffer xmlBuffer = new StringBuffer();

    private SummaryReport currentReport = null;
    private XmlParseState parseState = XmlParseState.IN_UPDATE_XML;
    private boolean unsupportedStats;
    private StatisticUnit appSizeUnit;
    private int cpuPercentDivisor;
    private OsInformation osInformation;
    private HardwareInformation hardwareInformation;
    private Long uptime;

    private Collection<DesktopApplication> desktopApplications;
    private Collection<DesktopApplicationInstance> desktopApplicationInstances;
    private DesktopApplication patchParent = null;
    private Collection<Pattern> versionSeparationPatterns;
    private String appVersionMajorString = null;
    private String appVersionMinorString = null;
    private String vmwareThinAppNameFormat;
    private Transformer privacyNameTransformer = null;
    private String unknownApplicationVersionString;
    private PortalDao portalDao;
    private NetworkDao networkDao;
    private float statVersion;

    private Map<String, String> customUserFields;
    private String hardwareType;
    private boolean forceMinuteSamples = false;
    private Set<String> serverRoles;
    private List<String[]> nfsFilesystems;
    private UserDao userDao;

    private LoadingCache<String, Pattern> patternCache;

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

    public void setHardwareType(final String aHardwareType) {
        hardwareType = aHardwareType;
    }

    public void setNetworkDao(final NetworkDao aNetworkDao) {
        networkDao = aNetworkDao;
    }

    private ParseConfiguration parseConfiguration;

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
                        parseConfiguration, parseState, currentReport, uri, localName, qName, attributes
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
}
