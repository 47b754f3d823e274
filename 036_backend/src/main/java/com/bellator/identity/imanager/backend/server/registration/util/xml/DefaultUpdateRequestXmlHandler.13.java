package com.bellator.identity.imanager.backend.server.registration.util.xml;
import com.bellator.common.util.DateUtil;
import com.bellator.common.util.StringUtil;
import com.bellator.identity.common.data.ApplicationService;
import com.bellator.identity.common.data.ApplicationServiceType;
import com.bellator.identity.common.data.BiosInformation;
import com.bellator.identity.common.data.CpuInformation;
import com.bellator.identity.common.data.DefaultApplicationService;
import com.bellator.identity.common.data.DiskInformation;
import com.bellator.identity.common.data.DisplayInformation;
import com.bellator.identity.common.data.ExternalDeviceInformation;
import com.bellator.identity.common.data.ExternalDeviceType;
import com.bellator.identity.common.data.GpuInformation;
import com.bellator.identity.common.data.HardwareInformation;
import com.bellator.identity.common.data.OsEvent;
import com.bellator.identity.common.data.PrinterDetails;
import com.bellator.identity.common.data.PrinterInformation;
import com.bellator.identity.common.data.TpmInformation;
import com.bellator.identity.common.data.User;
import com.bellator.identity.common.data.stats.BrowserExtension;
import com.bellator.identity.common.data.stats.BrowserProcess;
import com.bellator.identity.common.data.stats.BrowserTab;
import com.bellator.identity.common.data.stats.DiskStatistics;
import com.bellator.identity.common.data.stats.DiskType;
import com.bellator.identity.common.data.stats.DisplayProtocolStatistics;
import com.bellator.identity.common.data.stats.DisplayProtocolType;
import com.bellator.identity.common.data.stats.GpuStatistics;
import com.bellator.identity.common.data.stats.LoginEvent;
import com.bellator.identity.common.data.stats.LoginStatistics;
import com.bellator.identity.common.data.stats.NetworkStatistics;
import com.bellator.identity.common.data.stats.PartitionStatistics;
import com.bellator.identity.common.data.stats.PingStatistics;
import com.bellator.identity.common.data.stats.SessionStatistic;
import com.bellator.identity.common.data.stats.StatisticUnit;
import com.bellator.identity.common.data.stats.SummaryReport;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that runs as a state machine on parseState. Each startElementX method handles start
 * tags met while in one state. A local name a method does not match leaves the state as it is, and
 * that element is ignored. Matching is on localName and is case-sensitive.
 */
public class DefaultUpdateRequestXmlHandler extends DefaultHandler implements UpdateRequestXmlHandler {

    private static final Set<String> DISPLAY_PROTO_MULTI_LEVEL_CHILDREN;

    private static final Set<String> DISPLAY_PROTO_CHILDREN;

    //Fields used for parsing the update request XML
    private SummaryReport currentReport = null;
    private DiskStatistics diskStatistics;
    private LoginStatistics loginStatistics;
    private SessionStatistic curSessionStat;
    private LoginEvent loginEvent;
    private boolean loginStatTuidSeen;

    private XmlParseState parseState = XmlParseState.IN_UPDATE_XML;

    private Collection<PartitionStatistics> partStatisticsCollection;
    private PingStatistics pingStatistics;

    private StatisticUnit storageUnit;
    private StatisticUnit ioUnit;
    private StatisticUnit cpuSpeedUnit;
    private StatisticUnit gpuSpeedUnit;
    private StatisticUnit nicSpeedUnit;
    private StatisticUnit nicSizeUnit;
    private StatisticUnit pingUnit;
    private StatisticUnit displayProtoSizeUnit;
    private StatisticUnit displayProtoSpeedUnit;

    private HardwareInformation hardwareInformation;
    private ApplicationService currentService = null;

    /**
     * When true, a Disk element is treated as its own single partition and no partition child
     * elements are expected.
     */
    private boolean isDiskStatsPhysical = false;

    private Map<String, String> detailsMap;

    private BrowserExtension<User> curBrowserExt;
    private BrowserTab<User> curBrowserTab;
    private BrowserProcess<User> curBrowserProcess;

    private StatisticUnit loginBreakdownTimeUnit;

    private List<String[]> nfsFilesystems;

    private List<Map<String, String>> displayProtoMultiLevelStatMap;
    private Map<String, String> displayProtoStatMap;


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

}
