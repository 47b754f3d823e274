/*
 * Reads the OS updates block of the machine health section: end tags set status text, the last
 * check and last update times, and the pending update count on the report's OsUpdatesStatus, and
 * the closing "osUpdates" tag returns to IN_STATS_MACHINE_HEALTH.
 */
package com.bellator.identity.imanager.backend.server.registration.util.xml.handlers;

import com.bellator.common.util.DateUtil;
import com.bellator.identity.common.data.stats.OsUpdatesStatus;
import com.bellator.identity.common.data.stats.SummaryReport;
import com.bellator.identity.imanager.backend.server.registration.util.xml.ParseConfiguration;
import com.bellator.identity.imanager.backend.server.registration.util.xml.XmlParseState;

import org.apache.commons.lang3.StringUtils;
import org.xml.sax.SAXException;

public class MachineHealthOsUpdatesXmlParseStateHandler extends AbstractXmlParseStateHandler {

  @Override
  public XmlParseState endElement(ParseConfiguration parseConfiguration, XmlParseState currentState, SummaryReport currentReport,
      String uri, String localName, String qName, String elementValue) throws SAXException {
    XmlParseState nextState = currentState;
    // Fetched before the switch for every end tag, so the OsUpdatesStatus must already exist in
    // the statistics.
    OsUpdatesStatus osUpdateStatus = currentReport.getMachineHealthStatistics().getOsUpdateStatus();
    try {
      switch (localName) {
      case "status":
        osUpdateStatus.setStatus(elementValue);
        break;
      case "lastCheck":
        // Timestamps are parsed by DateUtil as xsd:dateTime text.
        osUpdateStatus.setLastCheckTime(DateUtil.parseXsdDateTimeType(elementValue));
        break;
      case "lastUpdate":
        osUpdateStatus.setLastUpdateTime(DateUtil.parseXsdDateTimeType(elementValue));
        break;
      case "pendingUpdateCount":
        // A null or empty value gives 0, "3" gives 3, and " " or "3a" make parseInt throw
        // NumberFormatException, handled below.
        osUpdateStatus.setPendingUpdateCount(StringUtils.isNotEmpty(elementValue) ? Integer.parseInt(elementValue) : 0);
        break;
      case "osUpdates":
        nextState = XmlParseState.IN_STATS_MACHINE_HEALTH;
        break;
      default:
        getLog().warn("Unhandled stat element {}, value {}", localName, elementValue);
      }
    } catch (IllegalArgumentException e) {
      getLog().error("Invalid value {} for element {}", elementValue, localName);
    }
    if(getLog().isTraceEnabled()) {
      getLog().trace("end element {}, next state = {}", localName, nextState);
    }
    return nextState;
  }
}
