/*
 * Handles end tags inside an options block by matching the qualified name rather than the local
 * name. Two of the tags set boolean flags on the UpdateRequestXmlHandler itself, not on the
 * report. The closing options tag returns IN_UPDATE_XML, and any other tag is ignored silently.
 */
package com.bellator.identity.imanager.backend.server.registration.util.xml.handlers;

import com.bellator.identity.common.data.stats.SummaryReport;
import com.bellator.identity.imanager.backend.server.registration.util.xml.ParseConfiguration;
import com.bellator.identity.imanager.backend.server.registration.util.xml.UpdateRequestXmlHandler;
import com.bellator.identity.imanager.backend.server.registration.util.xml.XmlParseState;

import org.xml.sax.SAXException;

/**
 * Handle options xml.
 */
public class OptionsXmlParseStateHandler extends AbstractXmlParseStateHandler {

    @Override
    public XmlParseState endElement(UpdateRequestXmlHandler handler,
            ParseConfiguration parseConfiguration,
            XmlParseState currentState, SummaryReport currentReport,
            String uri, String localName, String qName,
            String elementValue)
            throws SAXException {
        XmlParseState nextState = currentState;
        switch (qName) {
        case "options":
            nextState = XmlParseState.IN_UPDATE_XML;
            break;

        case "dynamic_hardware":
            // The flag is true only for "yes" in any letter case, such as "YES". A null value,
            // "no", "true" or "1" all give false.
            handler.setDynamicHardware(elementValue != null && elementValue.equalsIgnoreCase("yes"));
            break;

        case "ignore_auto_update":
            // This uses the same rule as dynamic_hardware: only "yes", in any case, turns the flag
            // on.
            handler.setIgnoreAutoUpdate(elementValue != null && elementValue.equalsIgnoreCase("yes"));
            break;

        default:
            break;
        }
        return nextState;
    }

}
