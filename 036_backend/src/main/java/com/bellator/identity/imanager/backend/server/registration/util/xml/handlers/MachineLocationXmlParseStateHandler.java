/*
 * Copies the child elements of a machine location block into the Location held by the current
 * SummaryReport, one value per end tag. The two GPS coordinates are parsed as floats and the other
 * fields are stored as text. When the enclosing machineLocation element closes, the method returns
 * IN_STATS_REPORT_XML so that parsing goes back to the report-level state. A malformed number is
 * logged and skipped, the field keeps its old value and the state does not change.
 */
package com.bellator.identity.imanager.backend.server.registration.util.xml.handlers;

import com.bellator.identity.common.data.Location;
import com.bellator.identity.common.data.stats.SummaryReport;
import com.bellator.identity.imanager.backend.server.registration.util.xml.ParseConfiguration;
import com.bellator.identity.imanager.backend.server.registration.util.xml.UpdateRequestXmlHandler;
import com.bellator.identity.imanager.backend.server.registration.util.xml.XmlParseState;

import org.xml.sax.SAXException;

/**
 * Handle machine location stats.
 */
public class MachineLocationXmlParseStateHandler extends AbstractXmlParseStateHandler {

    @Override
    public XmlParseState endElement(UpdateRequestXmlHandler handler,
            ParseConfiguration parseConfiguration,
            XmlParseState currentState, SummaryReport currentReport,
            String uri, String localName, String qName,
            String elementValue)
            throws SAXException {
        // The state changes only when the closing machineLocation tag arrives; every field tag
        // keeps the current state.
        XmlParseState nextState = currentState;

        try {

            // The Location is fetched before the switch, so every field case writes to the same
            // object the report already owns.
            Location location = currentReport.getLocation();

            switch (localName) {
            case "machineLocation":
                nextState = XmlParseState.IN_STATS_REPORT_XML;
                break;
            case "gpsLat":
                // For example, "47.5" becomes 47.5f, while "abc" throws NumberFormatException,
                // which the IllegalArgumentException handler below catches.
                location.setLatitude(Float.parseFloat(elementValue));
                break;
            case "gpsLon":
                location.setLongitude(Float.parseFloat(elementValue));
                break;
            case "Country":
                location.setCountry(elementValue);
                break;
            case "City":
                location.setCity(elementValue);
                break;
            case "State":
                location.setState(elementValue);
                break;
            default:
                // Unknown tags only log a warning; parsing goes on in the same state.
                getLog().warn("Unhandled stat element {}, value {}", localName, elementValue);
                break;
            }

        } catch (IllegalArgumentException e) {
            getLog().warn("Invalid loation statistics value {} for name {}", elementValue, localName);
        }

        return nextState;

    }

}
