/*
 * Copies the child elements of a machineInternetConn block into the report's SpeedTestStatistics.
 * The public IP is turned into an InetAddress, the test time goes through the XSD dateTime parser
 * in DateUtil, and the numeric fields are parsed as floats. The closing machineInternetConn tag
 * returns IN_STATS_REPORT_XML. A bad number or an unresolvable address is logged, the field is
 * left unset and the state stays the same.
 */
package com.bellator.identity.imanager.backend.server.registration.util.xml.handlers;

import com.bellator.common.util.DateUtil;
import com.bellator.identity.common.data.stats.SpeedTestStatistics;
import com.bellator.identity.common.data.stats.SummaryReport;
import com.bellator.identity.imanager.backend.server.registration.util.xml.ParseConfiguration;
import com.bellator.identity.imanager.backend.server.registration.util.xml.UpdateRequestXmlHandler;
import com.bellator.identity.imanager.backend.server.registration.util.xml.XmlParseState;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.xml.sax.SAXException;

/**
 * Extract speed test stat from the xml string.
 */
public class SpeedTestStatXmlParseStateHandler extends AbstractXmlParseStateHandler {

    @Override
    public XmlParseState endElement(UpdateRequestXmlHandler handler,
            ParseConfiguration parseConfiguration,
            XmlParseState currentState, SummaryReport currentReport,
            String uri, String localName, String qName,
            String elementValue)
            throws SAXException {
        // Only the closing container tag changes the state; every field keeps it.
        XmlParseState nextState = currentState;
        try {

            // The statistics object comes from the report, and every case in the switch writes
            // into that same instance.
            SpeedTestStatistics speedTestStat = currentReport.getSpeedTestStatistics();

            switch (localName) {
            case "machineInternetConn":
                nextState = XmlParseState.IN_STATS_REPORT_XML;
                break;
            case "publicIP":
                speedTestStat.setPublicIp(InetAddress.getByName(elementValue));
                break;
            case "publicHostname":
                speedTestStat.setPublicHostname(elementValue);
                break;
            case "ispProvider":
                speedTestStat.setIspProvider(elementValue);
                break;
            case "speedtestTime":
                // The timestamp is parsed as an XSD dateTime, the same format used for process
                // times elsewhere.
                speedTestStat.setTestTime(DateUtil.parseXsdDateTimeType(elementValue));
                break;
            case "downloadMbps":
                // For example, "93.4" becomes 93.4f, while "93,4" throws NumberFormatException and
                // is only logged.
                speedTestStat.setDownloadMbps(Float.parseFloat(elementValue));
                break;
            case "uploadMbps":
                speedTestStat.setUploadMbps(Float.parseFloat(elementValue));
                break;
            case "speedtestServer":
                speedTestStat.setTestServer(elementValue);
                break;
            case "speedtestServerLatency":
                // Latency is stored as a float, so fractional values such as "12.7" are accepted.
                speedTestStat.setTestServerLatency(Float.parseFloat(elementValue));
                break;
            case "speedtestServerCountry":
                speedTestStat.setTestServerCountry(elementValue);
                break;
            case "speedtestServerCC":
                speedTestStat.setTestServerCountryCode(elementValue);
                break;
            case "speedtestServerCompany":
                speedTestStat.setTestServerCompany(elementValue);
                break;
            case "speedtestServerLocation":
                speedTestStat.setTestServerLocation(elementValue);
                break;
            case "speedtestServerLat":
                // The server coordinates use the same float parsing as the machine location
                // coordinates.
                speedTestStat.setTestServerLatitude(Float.parseFloat(elementValue));
                break;
            case "speedtestServerLon":
                speedTestStat.setTestServerLongitude(Float.parseFloat(elementValue));
                break;
            default:
                // Unknown tags are logged together with their value, and parsing continues in the
                // same state.
                getLog().warn("Unhandled stat element {}, value {}", localName, elementValue);
                break;
            }

        } catch (IllegalArgumentException | UnknownHostException e) {
            // NumberFormatException is caught here as an IllegalArgumentException, together with a
            // failed address lookup. Either way the method still returns the unchanged state.
            getLog().warn("Invalid speed test statistics value {} for name {}", elementValue, localName);
        }

        return nextState;
    }

}
