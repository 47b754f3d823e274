/*
 * Copies the text of each end tag inside a battery statistics block into the report's battery
 * statistics, one field per tag, and leaves the block when "batteryStats" closes by returning
 * IN_STATS_REPORT_XML. Start tags keep the default no-op behaviour, so values are read only from
 * end events.
 */
package com.bellator.identity.imanager.backend.server.registration.util.xml.handlers;

import com.bellator.identity.common.data.stats.SummaryReport;
import com.bellator.identity.common.data.stats.Trend;
import com.bellator.identity.imanager.backend.server.registration.util.xml.ParseConfiguration;
import com.bellator.identity.imanager.backend.server.registration.util.xml.XmlParseState;
import com.bellator.identity.imanager.backend.server.registration.util.xml.XmlParseStateHandlerUtil;

import org.xml.sax.SAXException;

public class BatteryStatsXmlParseStateHandler extends AbstractXmlParseStateHandler {


  @Override
  public XmlParseState endElement(ParseConfiguration parseConfiguration, XmlParseState currentState, SummaryReport currentReport,
      String uri, String localName, String qName, String elementValue) throws SAXException {
    XmlParseState nextState = currentState;
    try {
      switch (localName) {
      // Closing tag of the block: control passes back to the report level.
      case "batteryStats":
        nextState = XmlParseState.IN_STATS_REPORT_XML;
        break;
      case "avgBattPercent":
        // Double.parseDouble accepts values such as "42.5" or "1e2"; a non-numeric value throws
        // NumberFormatException, which the catch below handles.
        currentReport.getBatteryStatistics().setAverageUsed(Double.parseDouble(elementValue));
        break;
      case "peakBattPercent":
        currentReport.getBatteryStatistics().setPeakUsed(Double.parseDouble(elementValue));
        break;
      case "minBattPercent":
        currentReport.getBatteryStatistics().setMinUsed(Double.parseDouble(elementValue));
        break;
      case "batteryStatus":
        currentReport.getBatteryStatistics().setBatteryStatus(elementValue);
        break;
      case "acStatus":
        currentReport.getBatteryStatistics().setAcStatus(elementValue);
        break;
      case "trend_raw":
        // The Trend holder is created lazily so the raw series has somewhere to go.
        if(currentReport.getBatteryStatistics().getTrends() == null) {
          currentReport.getBatteryStatistics().setTrends(new Trend());
        }
        // Conversion of the raw trend text is left to XmlParseStateHandlerUtil, with null passed
        // as the last argument.
        currentReport.getBatteryStatistics().getTrends().setRaw(XmlParseStateHandlerUtil.rawTrendStringToList(parseConfiguration, currentReport, elementValue, null));
        break;
      default:
        getLog().warn("Unhandled stat element {}, value {}", localName, elementValue);
      }
    } catch (IllegalArgumentException e) {
      getLog().warn("Invalid battery statistics value {} for name {}", elementValue, localName);
    }
    return nextState;
  }

}
