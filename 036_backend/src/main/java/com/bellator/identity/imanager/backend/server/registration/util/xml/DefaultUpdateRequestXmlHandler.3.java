package com.bellator.identity.imanager.backend.server.registration.util.xml;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.bellator.common.util.DateUtil;
import com.bellator.common.util.StringUtil;
import com.bellator.identity.common.data.DesktopApplication;
import com.bellator.identity.common.data.DesktopApplicationInstance;
import com.bellator.identity.common.data.Portal;
import com.bellator.identity.common.data.User;
import com.bellator.identity.common.data.stats.AbstractTotalAveragePeakStatistics;
import com.bellator.identity.common.data.stats.AbstractUserStatistic;
import com.bellator.identity.common.data.stats.BrowserExtension;
import com.bellator.identity.common.data.stats.BrowserProcess;
import com.bellator.identity.common.data.stats.BrowserStatistics;
import com.bellator.identity.common.data.stats.BrowserTab;
import com.bellator.identity.common.data.stats.CpuStatistics;
import com.bellator.identity.common.data.stats.MemoryStatistics;
import com.bellator.identity.common.data.stats.NetworkThroughputStatistics;
import com.bellator.identity.common.data.stats.SummaryReport;
import com.bellator.identity.common.data.stats.Trend;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Default implementation of the {@code UpdateRequestXmlHandler} interface to process XML update 
 * requests. 
 */
public class DefaultUpdateRequestXmlHandler extends DefaultHandler implements UpdateRequestXmlHandler {
    /** Logger. */
    private static final Logger LOG = LoggerFactory.getLogger(DefaultUpdateRequestXmlHandler.class);
    
    /** Current summary report. */
    private SummaryReport currentReport = null;
    
    /** Current state of our xml parsing. */
    private XmlParseState parseState = XmlParseState.IN_UPDATE_XML;

    /** Data from update xml. */
    private int sid;
    
    /** Data from update xml. */
    private String driverType;
    
    /** Data from update xml. */
    private Collection<InetAddress[]> ipAddresses;
    
    /** Data from update xml. */
    private String hostname;
    
    /** Data from update xml. */
    private long keyTableVersion;
    
    /** Data from update xml. */
    private int healthLevel;
    
    /** Data from update xml. */
    private String hardwareInfo;
    
    /** Data from update xml. */
    private String vmInfo;
    
    /** Data from update xml. */
    private Date biosDate;
    
    /** Data from update xml. */
    private Date bootTime;
    
    /** Data from update xml. */
    private Long uptime;

    /** Data from update xml. */
    private Long bootDelayMs;

    /** Data from update xml. */
    private Collection<DesktopApplication> desktopApplications;

    /** Data from update xml. */
    private Collection<DesktopApplicationInstance> desktopApplicationInstances;
    
    /** Data from update xml. */
    private Set<InetAddress> defaultRoutes;

    /** For patch parsing. */
    private DesktopApplication patchParent = null;
    
    /** App version major. */
    private String appVersionMajorString = null;
    
    /** App version minor. */
    private String appVersionMinorString = null;
    
    /** Browser statistics. */
    private BrowserStatistics<User> curBrowserStat;
    
    /** Browser extension statistics. */
    private BrowserExtension<User> curBrowserExt;
    
    /** Browser tab statistics. */
    private BrowserTab<User> curBrowserTab;
    
    /** Browser process statistics. */
    private BrowserProcess<User> curBrowserProcess;
    
    /** DNS servers. */
    private Collection<String> dnsServers;

    /** NTP servers. */
    private Collection<String> ntpServers;
    
    /** SSIDs. */
    private Collection<String> ssids;

    /** Portal. */
    private Portal portal;
    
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
}
