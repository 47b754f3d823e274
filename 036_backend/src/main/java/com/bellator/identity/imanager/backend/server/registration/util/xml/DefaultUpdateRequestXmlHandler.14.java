package com.bellator.identity.imanager.backend.server.registration.util.xml;

import com.bellator.common.util.XMLUtil;
import com.bellator.identity.common.data.ApplicationService;
import com.bellator.identity.common.data.DesktopApplication;
import com.bellator.identity.common.data.DesktopApplicationInstance;
import com.bellator.identity.common.data.NetworkDetails;
import com.bellator.identity.common.data.ProcessMonitorLog;
import com.bellator.identity.common.data.ProcessMonitorLogSummary;
import com.bellator.identity.common.data.User;
import com.bellator.identity.common.data.stats.AbstractTotalAveragePeakStatistics;
import com.bellator.identity.common.data.stats.ApplicationStatistics;
import com.bellator.identity.common.data.stats.BatteryStatistics;
import com.bellator.identity.common.data.stats.BrowserStatistics;
import com.bellator.identity.common.data.stats.BrowserType;
import com.bellator.identity.common.data.stats.CpuStatistics;
import com.bellator.identity.common.data.stats.DiskStatistics;
import com.bellator.identity.common.data.stats.LoginStatistics;
import com.bellator.identity.common.data.stats.MachineHealthStatistics;
import com.bellator.identity.common.data.stats.MemoryStatistics;
import com.bellator.identity.common.data.stats.PageFaultStatistics;
import com.bellator.identity.common.data.stats.PowerStatistics;
import com.bellator.identity.common.data.stats.QueueStatistics;
import com.bellator.identity.common.data.stats.StatisticUnit;
import com.bellator.identity.common.data.stats.SummaryReport;
import com.bellator.identity.common.data.stats.SwapStatistics;
import com.bellator.identity.common.data.stats.TracerouteStatistic;
import com.bellator.identity.common.data.stats.UserFolderExtensionStatistics;
import com.bellator.identity.common.data.stats.UserFolderStatistics;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This is a SAX handler driven by parseState: each startElement helper applies to one state and
 * moves to a child state on a recognised element name. Units read from a container's attributes
 * are stored in fields and copied into the child statistics created later. All progress lives in
 * mutable fields, so one instance can follow only one document at a time.
 */
public class DefaultUpdateRequestXmlHandler extends DefaultHandler implements UpdateRequestXmlHandler {

	private static final Logger LOG;

	private SummaryReport currentReport = null;
	private Collection<DiskStatistics> diskStatisticsCollection;
	private Collection<LoginStatistics> loginStatisticsCollection;
	private XmlParseState parseState = XmlParseState.IN_UPDATE_XML;
	private StatisticUnit storageUnit;
	private StatisticUnit ioUnit;
	private StatisticUnit cpuUnit;
	private StatisticUnit memoryUnit;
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
	private Collection<DesktopApplication> desktopApplications;
	private Map<String, ApplicationService> applicationServicesMap;
	private Collection<DesktopApplicationInstance> desktopApplicationInstances;
	private String userDataKey = null;
	private String userDataValue = null;
	private boolean isDiskStatsPhysical = false;
	private BrowserStatistics<User> curBrowserStat;
	private StatisticUnit loginBreakdownTimeUnit;
	private TracerouteStatistic currentTracerouteStat;
	private StatisticUnit tracerouteTimeUnit;
	private Float currentTracerouteHopTimeMs;
	private String currentHopName;
	private boolean inUserSubfolderStats;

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
