/*
 * Handles the wifi statistics list. Each connection start element appends an empty entry to the
 * report and hands the parser to the per-connection state, where WifiStatXmlParseStateHandler
 * fills that last entry. The closing wifiStats element returns to the report level.
 */
package com.bellator.identity.imanager.backend.server.registration.util.xml.handlers;

import com.bellator.identity.common.data.stats.SummaryReport;
import com.bellator.identity.common.data.stats.WifiStatistics;
import com.bellator.identity.imanager.backend.server.registration.util.xml.ParseConfiguration;
import com.bellator.identity.imanager.backend.server.registration.util.xml.XmlParseState;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * The <code>WifiStatsXmlParseStateHandler</code> handles the list of wifi connections, adding a new
 * statistics entry for each connection element.
 */
public class WifiStatsXmlParseStateHandler extends AbstractXmlParseStateHandler {

    @Override
    public XmlParseState startElement(
        final ParseConfiguration parseConfiguration,
        final XmlParseState parseState,
        final SummaryReport summaryReport,
        String uri, String localName, String qName, Attributes attributes)
        throws SAXException {
        XmlParseState nextState = parseState;

        // Other start elements are ignored without logging and keep the current state.
        if (localName.equals("connection")) {
            // Appending here is what makes the entry the list's last one, the one the
            // per-connection handler writes to.
            summaryReport.getWifiStatistics().add(new WifiStatistics());
            nextState = XmlParseState.IN_STATS_WIFI_STATS;
        }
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
        // Other end tags are ignored silently and keep the list state.
        if (localName.equals("wifiStats"))
            nextState = XmlParseState.IN_STATS_REPORT_XML;
        return nextState;
    }
}
