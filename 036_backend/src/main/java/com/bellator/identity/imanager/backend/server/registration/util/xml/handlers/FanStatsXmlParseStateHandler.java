/*
 * Handles the fan list level of the report. Each "fan" start tag appends a new FanStatistics and
 * moves to IN_STATS_FAN_STATS, where FanStatXmlParseStateHandler fills it in; closing "fanStats"
 * returns to IN_STATS_REPORT_XML.
 */
package com.bellator.identity.imanager.backend.server.registration.util.xml.handlers;

import com.bellator.identity.common.data.stats.FanStatistics;
import com.bellator.identity.common.data.stats.SummaryReport;
import com.bellator.identity.imanager.backend.server.registration.util.xml.ParseConfiguration;
import com.bellator.identity.imanager.backend.server.registration.util.xml.XmlParseState;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class FanStatsXmlParseStateHandler extends AbstractXmlParseStateHandler {


  @Override
  public XmlParseState startElement(ParseConfiguration parseConfiguration, XmlParseState currentState, SummaryReport currentReport,
      String uri, String localName, String qName, Attributes attributes) throws SAXException {
    XmlParseState nextState = currentState;
    // The new record is appended before the state changes, so the per-fan handler can find it as
    // the last list entry.
    if (localName.equals("fan")) {
      currentReport.getFanStatistics().add(new FanStatistics());
      nextState = XmlParseState.IN_STATS_FAN_STATS;
    }
    return nextState;
  }

  @Override
  public XmlParseState endElement(ParseConfiguration parseConfiguration, XmlParseState currentState, SummaryReport currentReport,
      String uri, String localName, String qName, String elementValue) throws SAXException {
    XmlParseState nextState = currentState;
    // Other end tags at this level leave the state unchanged.
    if (localName.equals("fanStats")) {
      nextState = XmlParseState.IN_STATS_REPORT_XML;
    }
    return nextState;
  }

}
