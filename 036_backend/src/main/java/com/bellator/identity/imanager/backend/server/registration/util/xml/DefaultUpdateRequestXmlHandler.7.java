package com.bellator.identity.imanager.backend.server.registration.util.xml;
import com.bellator.common.util.DateUtil;
import com.bellator.identity.common.data.stats.DiskStatistics;
import com.bellator.identity.common.data.stats.GpuStatistics;
import com.bellator.identity.common.data.stats.LoginEvent;
import com.bellator.identity.common.data.stats.LoginStatistics;
import com.bellator.identity.common.data.stats.PartitionStatistics;
import com.bellator.identity.common.data.stats.StatisticUnit;
import com.bellator.identity.common.data.stats.SummaryReport;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The default, non-threadsafe SAX XML Handler for update requests.
 */
public class DefaultUpdateRequestXmlHandler extends DefaultHandler implements UpdateRequestXmlHandler {


	private static final Logger LOG;

	private SummaryReport currentReport = null;
	private DiskStatistics diskStatistics;
	private Collection<DiskStatistics> diskStatisticsCollection;

	private LoginStatistics loginStatistics;
	private LoginEvent loginEvent;
	private Collection<LoginStatistics> loginStatisticsCollection;

	/**
	 * Parsing starts at the document level. Each section's closing tag moves this back to the
	 * enclosing state, so state and nesting must stay in step.
	 */
	private XmlParseState parseState = XmlParseState.IN_UPDATE_XML;
	private PartitionStatistics partStatistics;

	private Collection<PartitionStatistics> partStatisticsCollection;
	private StatisticUnit opsUnit;
	private boolean isDiskStatsPhysical = false;
	private Map<String,String> detailsMap;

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
}
