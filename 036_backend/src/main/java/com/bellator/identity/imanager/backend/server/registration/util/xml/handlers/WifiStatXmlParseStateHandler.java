/*
 * Stores the values of one wifi connection's elements into the last entry of the report's wifi
 * statistics list as each element closes. The entry is appended by the list handler when the
 * connection element opens, so this handler depends on that order and never creates entries
 * itself. Text values are copied as strings, parsed as numbers or dates, or compared with "yes"
 * for flags. The avg, peak, min and raw variants of each metric share one lazily created
 * statistics object. The closing connection element returns control to the list state.
 */
package com.bellator.identity.imanager.backend.server.registration.util.xml.handlers;

import com.bellator.common.util.DateUtil;
import com.bellator.identity.common.data.stats.GenericTotalAveragePeakStatistics;
import com.bellator.identity.common.data.stats.SummaryReport;
import com.bellator.identity.common.data.stats.Trend;
import com.bellator.identity.common.data.stats.WifiStatistics;
import com.bellator.identity.imanager.backend.server.registration.util.xml.ParseConfiguration;
import com.bellator.identity.imanager.backend.server.registration.util.xml.XmlParseState;
import com.bellator.identity.imanager.backend.server.registration.util.xml.XmlParseStateHandlerUtil;

import java.util.List;

import org.xml.sax.SAXException;

/**
 * The <code>WifiStatXmlParseStateHandler</code> fills the most recently added wifi connection statistics
 * from the elements of a single connection.
 */
public class WifiStatXmlParseStateHandler extends AbstractXmlParseStateHandler {

    @Override
    public XmlParseState endElement(
        final ParseConfiguration parseConfiguration,
        final XmlParseState parseState,
        final SummaryReport summaryReport,
        String uri, String localName, String qName, String value)
        throws SAXException {
        // The state starts as the current one, so every element other than connection keeps the
        // parser in the per-connection state.
        XmlParseState nextState = parseState;

        // The target is looked up once before the switch, so every end element, the closing
        // connection included, needs a non-empty list that is a List. With an empty list get(-1)
        // throws IndexOutOfBoundsException, which the catch below does not handle.
        WifiStatistics wifiStatistics = ((List<WifiStatistics>) summaryReport.getWifiStatistics()).get(summaryReport.getWifiStatistics().size() - 1);
        // NumberFormatException is an IllegalArgumentException, so a malformed number is logged by
        // the catch and the field is left unset, while parsing of later elements continues.
        try {
            switch (localName) {

                case "connection":
                    // Only this case changes the state; returning to IN_STATS_WIFI_LIST_STATS lets
                    // the next connection start element add a fresh entry.
                    nextState = XmlParseState.IN_STATS_WIFI_LIST_STATS;
                    break;

                case "start":
                    wifiStatistics.setAssociationStartTime(DateUtil.parseXsdDateTimeType(value));
                    break;

                case "end":
                    wifiStatistics.setAssociationEndTime(DateUtil.parseXsdDateTimeType(value));
                    break;

                case "networkName":
                    // Text fields such as the network name are stored as received, with no
                    // trimming or checks.
                    wifiStatistics.setNetworkName(value);
                    break;

                case "macaddress":
                    wifiStatistics.setMacAddress(value);
                    break;

                case "nic_name":
                    wifiStatistics.setInterfaceName(value);
                    break;

                case "band":
                    // Float parsing trims surrounding whitespace, so " 2.4 " gives 2.4f, while
                    // text such as "2.4GHz" throws and is caught below.
                    wifiStatistics.setBand(new Float(value));
                    break;

                case "channel":
                    // Unlike the float case, Integer parsing does not trim, so " 6" throws
                    // NumberFormatException and the channel stays unset.
                    wifiStatistics.setChannel(new Integer(value));
                    break;

                case "authentication":
                    wifiStatistics.setAuthenticationType(value);
                    break;

                case "cipher":
                    wifiStatistics.setCipher(value);
                    break;

                case "connectionType":
                    wifiStatistics.setConnectionType(value);
                    break;

                case "is802_1XEnabled":
                    // The flag is true only for "yes" in any letter case, so "YES" gives true
                    // while "true" or "1" gives false.
                    wifiStatistics.set8021x(value.equalsIgnoreCase("yes"));
                    break;

                case "protocol":
                    wifiStatistics.setProtocol(value);
                    break;

                case "securityEnable":
                    wifiStatistics.setSecure(value.equalsIgnoreCase("yes"));
                    break;

                case "signalStrengthPercent_avg":
                    // The four signalStrengthPercent elements may arrive in any order. Creating
                    // the shared statistics object only when it is absent keeps values set by
                    // earlier siblings instead of replacing them.
                    if (wifiStatistics.getSignalStrengthPercent() == null)
                        wifiStatistics.setSignalStrengthPercent(new GenericTotalAveragePeakStatistics());
                    // "55" becomes 55.0 and "5.5e1" also becomes 55.0; text that is not a number
                    // throws and is caught below.
                    wifiStatistics.getSignalStrengthPercent().setAverageUsed(new Double(value));
                    break;

                case "signalStrengthPercent_peak":
                    if (wifiStatistics.getSignalStrengthPercent() == null)
                        wifiStatistics.setSignalStrengthPercent(new GenericTotalAveragePeakStatistics());
                    wifiStatistics.getSignalStrengthPercent().setPeakUsed(new Double(value));
                    break;

                case "signalStrengthPercent_min":
                    if (wifiStatistics.getSignalStrengthPercent() == null)
                        wifiStatistics.setSignalStrengthPercent(new GenericTotalAveragePeakStatistics());
                    wifiStatistics.getSignalStrengthPercent().setMinUsed(new Double(value));
                    break;

                case "signalStrengthPercent_raw":
                    if (wifiStatistics.getSignalStrengthPercent() == null)
                        wifiStatistics.setSignalStrengthPercent(new GenericTotalAveragePeakStatistics());
                    // The trend holder is likewise created only when missing. The raw text is then
                    // turned into a list by the shared utility, which also receives the parse
                    // configuration and the report.
                    if (wifiStatistics.getSignalStrengthPercent().getTrends() == null)
                        wifiStatistics.getSignalStrengthPercent().setTrends(new Trend());
                    wifiStatistics.getSignalStrengthPercent().getTrends().setRaw(XmlParseStateHandlerUtil.rawTrendStringToList(parseConfiguration, summaryReport, value,
                        null));
                    break;

                case "signalStrengthdBm_avg":
                    // The dBm metric follows the same lazy creation and avg, peak, min, raw layout
                    // as the percentage metric above, but on its own statistics object.
                    if (wifiStatistics.getSignalStrengthDbm() == null)
                        wifiStatistics.setSignalStrengthDbm(new GenericTotalAveragePeakStatistics());
                    wifiStatistics.getSignalStrengthDbm().setAverageUsed(new Double(value));
                    break;

                case "signalStrengthdBm_peak":
                    if (wifiStatistics.getSignalStrengthDbm() == null)
                        wifiStatistics.setSignalStrengthDbm(new GenericTotalAveragePeakStatistics());
                    wifiStatistics.getSignalStrengthDbm().setPeakUsed(new Double(value));
                    break;

                case "signalStrengthdBm_min":
                    if (wifiStatistics.getSignalStrengthDbm() == null)
                        wifiStatistics.setSignalStrengthDbm(new GenericTotalAveragePeakStatistics());
                    wifiStatistics.getSignalStrengthDbm().setMinUsed(new Double(value));
                    break;

                case "signalStrengthdBm_raw":
                    if (wifiStatistics.getSignalStrengthDbm() == null)
                        wifiStatistics.setSignalStrengthDbm(new GenericTotalAveragePeakStatistics());
                    if (wifiStatistics.getSignalStrengthDbm().getTrends() == null)
                        wifiStatistics.getSignalStrengthDbm().setTrends(new Trend());
                    wifiStatistics.getSignalStrengthDbm().getTrends().setRaw(XmlParseStateHandlerUtil.rawTrendStringToList(parseConfiguration, summaryReport, value,
                        null));
                    break;

                case "maxReceiveRateMbps_avg":
                    // Receive and transmit rates repeat the pattern, each keeping its own
                    // statistics object so values of one metric never land in another.
                    if (wifiStatistics.getMaxReceiveRateMbps() == null)
                        wifiStatistics.setMaxReceiveRateMbps(new GenericTotalAveragePeakStatistics());
                    wifiStatistics.getMaxReceiveRateMbps().setAverageUsed(new Double(value));
                    break;

                case "maxReceiveRateMbps_peak":
                    if (wifiStatistics.getMaxReceiveRateMbps() == null)
                        wifiStatistics.setMaxReceiveRateMbps(new GenericTotalAveragePeakStatistics());
                    wifiStatistics.getMaxReceiveRateMbps().setPeakUsed(new Double(value));
                    break;

                case "maxReceiveRateMbps_min":
                    if (wifiStatistics.getMaxReceiveRateMbps() == null)
                        wifiStatistics.setMaxReceiveRateMbps(new GenericTotalAveragePeakStatistics());
                    wifiStatistics.getMaxReceiveRateMbps().setMinUsed(new Double(value));
                    break;

                case "maxReceiveRateMbps_raw":
                    if (wifiStatistics.getMaxReceiveRateMbps() == null)
                        wifiStatistics.setMaxReceiveRateMbps(new GenericTotalAveragePeakStatistics());
                    if (wifiStatistics.getMaxReceiveRateMbps().getTrends() == null)
                        wifiStatistics.getMaxReceiveRateMbps().setTrends(new Trend());
                    wifiStatistics.getMaxReceiveRateMbps().getTrends()
                        .setRaw(XmlParseStateHandlerUtil.rawTrendStringToList(parseConfiguration, summaryReport, value, null));
                    break;

                case "maxTransmitRateMbps_avg":
                    if (wifiStatistics.getMaxTransmitRateMbps() == null)
                        wifiStatistics.setMaxTransmitRateMbps(new GenericTotalAveragePeakStatistics());
                    wifiStatistics.getMaxTransmitRateMbps().setAverageUsed(new Double(value));
                    break;

                case "maxTransmitRateMbps_peak":
                    if (wifiStatistics.getMaxTransmitRateMbps() == null)
                        wifiStatistics.setMaxTransmitRateMbps(new GenericTotalAveragePeakStatistics());
                    wifiStatistics.getMaxTransmitRateMbps().setPeakUsed(new Double(value));
                    break;

                case "maxTransmitRateMbps_min":
                    if (wifiStatistics.getMaxTransmitRateMbps() == null)
                        wifiStatistics.setMaxTransmitRateMbps(new GenericTotalAveragePeakStatistics());
                    wifiStatistics.getMaxTransmitRateMbps().setMinUsed(new Double(value));
                    break;

                case "maxTransmitRateMbps_raw":
                    if (wifiStatistics.getMaxTransmitRateMbps() == null)
                        wifiStatistics.setMaxTransmitRateMbps(new GenericTotalAveragePeakStatistics());
                    if (wifiStatistics.getMaxTransmitRateMbps().getTrends() == null)
                        wifiStatistics.getMaxTransmitRateMbps().setTrends(new Trend());
                    wifiStatistics.getMaxTransmitRateMbps().getTrends()
                        .setRaw(XmlParseStateHandlerUtil.rawTrendStringToList(parseConfiguration, summaryReport, value, null));
                    break;

                case "bssid":
                    wifiStatistics.setBssId(value);
                    break;

                default:
                    // Unknown elements are logged with their text and otherwise ignored; the state
                    // is kept.
                    getLog().warn("Unhandled WIFI stat element {}, value {}", new Object[]{localName, value});
            }
        } catch (IllegalArgumentException e) {
            // Only the failing element is skipped; fields set by earlier elements of the same
            // connection are kept.
            getLog().error("Invalid value {} for element {}", new Object[]{value, localName});
        }
        return nextState;
    }
}
