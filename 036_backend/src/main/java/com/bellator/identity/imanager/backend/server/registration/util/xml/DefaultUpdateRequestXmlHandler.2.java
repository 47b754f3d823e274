package com.bellator.identity.imanager.backend.server.registration.util.xml;
import com.bellator.common.util.DateUtil;
import com.bellator.common.util.StringUtil;
import com.bellator.identity.common.data.DesktopApplication;
import com.bellator.identity.common.data.DesktopApplicationInstance;
import com.bellator.identity.common.data.DesktopApplicationType;
import com.bellator.identity.common.data.stats.SummaryReport;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.ExecutionException;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for update request XML. It tracks the element being parsed through parseState, and
 * endElement picks the handler for each closing tag from that state.
 */
public class DefaultUpdateRequestXmlHandler extends DefaultHandler implements UpdateRequestXmlHandler {
    /**
     * A state with an entry here goes only to its handler and never reaches the switch in
     * endElement. Because the map is static, one entry changes routing for every instance.
     */
    private static final Map<XmlParseState, XmlParseStateHandler> PARSE_STATE_HANDLER_MAP = new HashMap<XmlParseState, XmlParseStateHandler>();
    private static final Logger LOG;
    /**
     * Holds one buffer per open element. endElement pops exactly one per closing tag, so pushes
     * and pops must stay paired. A pop on an empty Stack throws EmptyStackException.
     */
    private final Stack<StringBuffer> elementValues = new Stack<StringBuffer>();
    /**
     * Passed as is to the state handlers in the map. It starts as null, so those handlers get null
     * until a report is assigned.
     */
    private SummaryReport currentReport = null;
    /**
     * Parsing starts at the update root, which endElementBase handles unless the map has a handler
     * for this state.
     */
    private XmlParseState parseState = XmlParseState.IN_UPDATE_XML;
    private Collection<DesktopApplication> desktopApplications;
    private Collection<DesktopApplicationInstance> desktopApplicationInstances;
    private String appVersionMinorString = null;
    /**
     * Passed unchanged to every handler in the state map. endElement never reads it itself.
     */
    private ParseConfiguration parseConfiguration;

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
                parseState = stateHandler.endElement(parseConfiguration, parseState, currentReport, uri, localName, qName, trimmedValue);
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

}
