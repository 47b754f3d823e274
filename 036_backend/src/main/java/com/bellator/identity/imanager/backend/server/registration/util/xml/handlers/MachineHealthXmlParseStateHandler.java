/*
 * Handles the SAX events met while the parser is inside the machine health section of a stats
 * report. A recognized child start element puts a fresh, empty status object in the report's
 * machine health statistics. It then moves the parser into the state whose handler fills that
 * object. The end of machineHealth hands control back to the report level, and any other element
 * is logged and leaves the state as it was, so parsing carries on.
 */
package com.bellator.identity.imanager.backend.server.registration.util.xml.handlers;

import com.bellator.identity.common.data.stats.AntiSpywareStatus;
import com.bellator.identity.common.data.stats.AntiVirusStatus;
import com.bellator.identity.common.data.stats.FirewallStatus;
import com.bellator.identity.common.data.stats.OsUpdatesStatus;
import com.bellator.identity.common.data.stats.SecurityStatus;
import com.bellator.identity.common.data.stats.SummaryReport;
import com.bellator.identity.imanager.backend.server.registration.util.xml.ParseConfiguration;
import com.bellator.identity.imanager.backend.server.registration.util.xml.XmlParseState;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * The <code>MachineHealthXmlParseStateHandler</code> handles the child elements of the machine health section
 * of a stats report.
 */
public class MachineHealthXmlParseStateHandler extends AbstractXmlParseStateHandler {

    @Override
    public XmlParseState startElement(
        final ParseConfiguration parseConfiguration,
        final XmlParseState parseState,
        final SummaryReport summaryReport,
        String uri, String localName, String qName, Attributes attributes)
        throws SAXException {
        // Defaulting to the current state means an unrecognized child keeps the parser in the
        // machine health section instead of failing.
        XmlParseState nextState = parseState;
        switch (localName) {
            case "osUpdates":
                // The machine health statistics object must already exist on the report, since it
                // is dereferenced here. A repeated osUpdates element passes a new empty status
                // object to the setter.
                summaryReport.getMachineHealthStatistics().setOsUpdateStatus(new OsUpdatesStatus());
                nextState = XmlParseState.IN_STATS_MACHINE_HEALTH_OS_UPDATES;
            break;

            case "firewall":
                summaryReport.getMachineHealthStatistics().setFirewallStatus(new FirewallStatus());
                nextState = XmlParseState.IN_STATS_MACHINE_HEALTH_FW_STATUS;
                break;

            case "antivirus":
                summaryReport.getMachineHealthStatistics().setAntiVirusStatus(new AntiVirusStatus());
                nextState = XmlParseState.IN_STATS_MACHINE_HEALTH_ANTIVIRUS_STATUS;
                break;

            case "antispyware":
                summaryReport.getMachineHealthStatistics().setAntiSpywareStatus(new AntiSpywareStatus());
                nextState = XmlParseState.IN_STATS_MACHINE_HEALTH_ANTISPYWARE_STATUS;
                break;

            case "security":
                summaryReport.getMachineHealthStatistics().setSecurityStatus(new SecurityStatus());
                nextState = XmlParseState.IN_STATS_MACHINE_HEALTH_SECURITY_STATUS;
                break;

            default:
                // Unknown children are only logged; nothing is added to the report for them.
                getLog().warn("Unhandled start element {}", new Object[]{localName});
        }
        // The guard skips building the argument array when trace logging is off.
        if (getLog().isTraceEnabled())
            getLog().trace("start element {}, next state = {}", new Object[]{localName, nextState});
        return nextState;
    }

    @Override
    public XmlParseState endElement(
        final ParseConfiguration parseConfiguration,
        final XmlParseState parseState,
        final SummaryReport summaryReport,
        String uri, String localName, String qName, String value)
        throws SAXException {
        XmlParseState nextState = parseState;
        // Only the closing machineHealth tag leaves the section, returning to IN_STATS_REPORT_XML;
        // any other end tag keeps the current state.
        if (localName.equals("machineHealth"))
            nextState = XmlParseState.IN_STATS_REPORT_XML;
        else {
            getLog().warn("Unhandled end element {}, value {}", new Object[]{localName, value});
        }
        if (getLog().isTraceEnabled())
            getLog().trace("end element {}, next state = {}", new Object[]{localName, nextState});
        return nextState;
    }
}
