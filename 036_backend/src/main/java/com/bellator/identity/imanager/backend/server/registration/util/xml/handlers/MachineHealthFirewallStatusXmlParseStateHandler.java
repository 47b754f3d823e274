/*
 * Reads the firewall block of the machine health section: each end tag's text sets one field of
 * the report's FirewallStatus, and the closing "firewall" tag returns to IN_STATS_MACHINE_HEALTH.
 * Start tags keep the default no-op behaviour.
 */
package com.bellator.identity.imanager.backend.server.registration.util.xml.handlers;

import com.bellator.identity.common.data.stats.FirewallStatus;
import com.bellator.identity.common.data.stats.SummaryReport;
import com.bellator.identity.imanager.backend.server.registration.util.xml.ParseConfiguration;
import com.bellator.identity.imanager.backend.server.registration.util.xml.XmlParseState;

import org.xml.sax.SAXException;

public class MachineHealthFirewallStatusXmlParseStateHandler extends AbstractXmlParseStateHandler {

  @Override
  public XmlParseState endElement(ParseConfiguration parseConfiguration, XmlParseState currentState, SummaryReport currentReport,
      String uri, String localName, String qName, String elementValue) throws SAXException {
    XmlParseState nextState = currentState;
    // Fetched before the switch on every end tag, so the firewall status object must exist before
    // its child tags arrive; it is not created here.
    FirewallStatus fwStatus = currentReport.getMachineHealthStatistics().getFirewallStatus();
    try {
      switch (localName) {
      case "status":
        // Case-insensitive "on" gives true; "OFF", "1" or "" give false. The same rule applies to
        // the three profile flags below.
        fwStatus.setEnabled(elementValue.equalsIgnoreCase("on"));
        break;
      case "provider":
        fwStatus.setProviderName(elementValue);
        break;
      case "domainFwStatus":
        fwStatus.setDomainEnabled(elementValue.equalsIgnoreCase("on"));
        break;
      case "privateFwStatus":
        fwStatus.setPrivateEnabled(elementValue.equalsIgnoreCase("on"));
        break;
      case "publicFwStatus":
        fwStatus.setPublicEnabled(elementValue.equalsIgnoreCase("on"));
        break;
      // Closing tag of the block: control passes back to the machine health level.
      case "firewall":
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
