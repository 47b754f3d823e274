package com.bellator.identity.imanager.backend.server.registration.util.xml;
import com.google.common.cache.LoadingCache;
import com.bellator.common.util.DateUtil;
import com.bellator.identity.common.data.ApplicationService;
import com.bellator.identity.common.data.NetworkDetails;
import com.bellator.identity.common.data.Portal;
import com.bellator.identity.common.data.User;
import com.bellator.identity.common.data.stats.ApplicationStatistics;
import com.bellator.identity.common.data.stats.MemoryStatistics;
import com.bellator.identity.common.data.stats.SummaryReport;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.regex.Pattern;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that builds SummaryReport objects from an update XML. Each closing tag is routed by
 * parseState, and each container's own closing tag moves the state back one level. The current
 * report, application statistic and network detail are held in fields until their closing tags.
 */
public class DefaultUpdateRequestXmlHandler extends DefaultHandler implements UpdateRequestXmlHandler {
    /**
     * The logger is keyed to the interface class, not this class.
     */
    private static final Logger LOG = LoggerFactory.getLogger(UpdateRequestXmlHandler.class);

    private Collection<SummaryReport> summaryReports;
    private SummaryReport currentReport = null;

    private Map<String, ApplicationService> applicationServicesMap;
    private Collection<ApplicationStatistics> appStatisticsCollection;
    private ApplicationStatistics appStatistic;
    private NetworkDetails networkDetails;
    /**
     * Set once a tuid element has been handled. After that, os_id no longer looks up an owner, so
     * an unresolved tuid is not replaced by an OS-ID match.
     */
    private boolean appStatTuidSeen = false;

    private Portal portal;

    /**
     * Versions below 2.1 get the legacy first-record inference when an application closes.
     */
    private float statVersion; // used to determine prior versions for legacy handling

    /**
     * Maps a process id to the service names that were not found in applicationServicesMap. These
     * are resolved together when monitorAgentDescriptor closes.
     */
    private Map<Integer, Collection<String>> appPidServiceResolutionMap;
    /**
     * Set when a tuid value does not resolve to a user.
     */
    private boolean containsInvalidUids;

    /**
     * Optional. When null, the path pattern is compiled anew for every application.
     */
    private LoadingCache<String, Pattern> patternCache;
    private XmlParseState parseState = XmlParseState.IN_UPDATE_XML;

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
}
