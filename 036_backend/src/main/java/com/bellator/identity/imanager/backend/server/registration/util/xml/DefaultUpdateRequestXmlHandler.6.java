package com.bellator.identity.imanager.backend.server.registration.util.xml;

import com.bellator.common.util.DateUtil;
import com.bellator.identity.common.data.ApplicationService;
import com.bellator.identity.common.data.OsInformation;
import com.bellator.identity.common.data.ProcessMonitorLog;
import com.bellator.identity.common.data.ProcessMonitorLogSummary;
import com.bellator.identity.common.data.stats.AbstractTotalAveragePeakStatistics;
import com.bellator.identity.common.data.stats.ContextSwitchStatistics;
import com.bellator.identity.common.data.stats.CpuStatistics;
import com.bellator.identity.common.data.stats.MemoryStatistics;
import com.bellator.identity.common.data.stats.StatisticUnit;
import com.bellator.identity.common.data.stats.SummaryReport;
import com.bellator.identity.common.data.stats.SwapStatistics;
import com.bellator.identity.common.data.stats.TemperatureStatistics;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that fills the current summary report, OS information, service map and role set.
 * parseState selects which endElement method handles a tag, and each section's closing tag returns
 * parseState to the enclosing state.
 */
public class DefaultUpdateRequestXmlHandler extends DefaultHandler implements UpdateRequestXmlHandler {
	
	private final static Logger LOG = LoggerFactory.getLogger(DefaultUpdateRequestXmlHandler.class);
	
	/**
	 * Group 1 keeps everything up to and including an ".exe" (any case) that is followed by one of
	 * the listed characters; the greedy ".+" picks the last such ".exe". For example, "app.EXE -x"
	 * becomes "app.EXE", and "a.exe b.exe c" becomes "a.exe b.exe". A name that ends in ".exe"
	 * with nothing after it does not match.
	 */
	private final static Pattern EXE_PATTERN = Pattern.compile("(.+\\.[eE][xX][eE])[#%&\\*\\s:<>\\?\\\\/\\|].*");
	
	private SummaryReport currentReport = null;
	
	/**
	 * Parsing starts at the top level of the update document.
	 */
	private XmlParseState parseState = XmlParseState.IN_UPDATE_XML;
    
	/**
	 * Holds the statistic being filled inside cpuStats, memStats or swapStats; it is null once
	 * that statistic has been handed to the report.
	 */
	private AbstractTotalAveragePeakStatistics totAvgPeakStat;
	
	private MemoryStatistics memCacheStat;
	
	private OsInformation osInformation;
	
	private ApplicationService currentService = null;
	
	private Map<String, ApplicationService> applicationServicesMap;
	
	private Set<String> serverRoles;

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
	
}
