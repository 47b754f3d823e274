/*
 * Fills the fan record that is currently open: each end tag's text goes into the last
 * FanStatistics in the report's list, and the closing "fan" tag returns to
 * IN_STATS_FAN_LIST_STATS. It relies on FanStatsXmlParseStateHandler having appended that record
 * when the "fan" start tag was seen.
 */
package com.bellator.identity.imanager.backend.server.registration.util.xml.handlers;

import com.bellator.identity.common.data.stats.FanStatistics;
import com.bellator.identity.common.data.stats.SummaryReport;
import com.bellator.identity.common.data.stats.Trend;
import com.bellator.identity.imanager.backend.server.registration.util.xml.ParseConfiguration;
import com.bellator.identity.imanager.backend.server.registration.util.xml.XmlParseState;
import com.bellator.identity.imanager.backend.server.registration.util.xml.XmlParseStateHandlerUtil;

import java.util.List;

import org.xml.sax.SAXException;

public class FanStatXmlParseStateHandler extends AbstractXmlParseStateHandler {


  @Override
  public XmlParseState endElement(ParseConfiguration parseConfiguration, XmlParseState currentState, SummaryReport currentReport,
      String uri, String localName, String qName, String elementValue) throws SAXException {
    XmlParseState nextState = currentState;
    try {
      // Looked up before the switch for every end tag, so the fan list must be a non-empty List by
      // then; the cast requires a List.
      FanStatistics fanStat = ((List<FanStatistics>) currentReport.getFanStatistics()).get(currentReport.getFanStatistics().size() - 1);
      switch (localName) {
      // Closing the single fan returns to the list level, where a new "fan" may start.
      case "fan":
        nextState = XmlParseState.IN_STATS_FAN_LIST_STATS;
        break;
      case "name":
        fanStat.setName(elementValue);
        break;
      case "avgFanSpeed":
        // Speeds are parsed as doubles, e.g. "1200" becomes 1200.0; text such as "fast" throws
        // NumberFormatException.
        fanStat.setAverageUsed(Double.parseDouble(elementValue));
        break;
      case "peakFanSpeed":
        fanStat.setPeakUsed(Double.parseDouble(elementValue));
        break;
      case "minFanSpeed":
        fanStat.setMinUsed(Double.parseDouble(elementValue));
        break;
      case "trend_raw":
        // The Trend holder is created on first use before the raw series is stored.
        if(fanStat.getTrends() == null) {
          fanStat.setTrends(new Trend());
        }
        fanStat.getTrends().setRaw(XmlParseStateHandlerUtil.rawTrendStringToList(parseConfiguration, currentReport, elementValue, null));
        break;
      default:
        getLog().warn("Unhandled stat element {}, value {}", localName, elementValue);
      }
    } catch (IllegalArgumentException e) {
      getLog().warn("Invalid fan statistics value {} for name {}", elementValue, localName);
    }
    return nextState;
  }

}
