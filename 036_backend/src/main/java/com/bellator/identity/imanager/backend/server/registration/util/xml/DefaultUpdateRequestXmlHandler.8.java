package com.bellator.identity.imanager.backend.server.registration.util.xml;

import com.bellator.common.util.DateUtil;
import com.bellator.identity.common.data.OsEvent;
import com.bellator.identity.common.data.OsEventLevel;
import com.bellator.identity.common.data.stats.ApplicationStatistics;
import com.bellator.identity.common.data.stats.GenericTotalAveragePeakStatistics;
import com.bellator.identity.common.data.stats.NetworkStatistics;
import com.bellator.identity.common.data.stats.PingStatistics;
import com.bellator.identity.common.data.stats.StatisticUnit;
import com.bellator.identity.common.data.stats.SummaryReport;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/*
 * SAX handler that reads statistics from an update request XML document.
 */
public class DefaultUpdateRequestXmlHandler extends DefaultHandler implements UpdateRequestXmlHandler {
    /**
     * Slf4j Logger for this class
     */
    private static final Logger LOG =  LoggerFactory.getLogger(DefaultUpdateRequestXmlHandler.class);




    /**
     * Detailed statistics for the server.
     */
    private SummaryReport currentReport;
    /**
     * What part of the XML doc are we in while parsing the XML document.
     */
    private XmlParseState parseState = XmlParseState.IN_UPDATE_XML;
    /**
     * Builds a ping statistic object.
     */
    private PingStatistics pingStatistics;

    /**
     * Units used for CPU specified in this document.
     */
    private StatisticUnit cpuTimeUnit;
    /**
     * Builds the application statistic obj.
     */
    private ApplicationStatistics appStatistic;
    /**
     * Divisor applied to reported percent values.
     */
    private int cpuPercentDivisor;

    private Collection<InetAddress[]> ipAddresses;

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

}
