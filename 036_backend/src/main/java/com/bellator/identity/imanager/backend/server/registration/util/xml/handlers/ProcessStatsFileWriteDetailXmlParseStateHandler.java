/*
 * Fills the newest FileWriteDetail of the newest ApplicationStatistics in the report, one field
 * per closing child tag. Another handler must already have appended both the application entry and
 * an empty detail entry before this state is entered. When filewriteDetail closes, the method
 * returns IN_STATS_PROCESS_APP_IO_STATS. Parse errors are not caught here, so they propagate out
 * of endElement.
 */
package com.bellator.identity.imanager.backend.server.registration.util.xml.handlers;

import com.bellator.identity.common.data.stats.ApplicationStatistics;
import com.bellator.identity.common.data.stats.FileWriteDetail;
import com.bellator.identity.common.data.stats.SummaryReport;
import com.bellator.identity.imanager.backend.server.registration.util.xml.ParseConfiguration;
import com.bellator.identity.imanager.backend.server.registration.util.xml.UpdateRequestXmlHandler;
import com.bellator.identity.imanager.backend.server.registration.util.xml.XmlParseState;

import java.util.List;

import org.xml.sax.SAXException;

/**
 * Handle file write detail end tags.
 */
public class ProcessStatsFileWriteDetailXmlParseStateHandler extends AbstractXmlParseStateHandler {

    @Override
    public XmlParseState endElement(UpdateRequestXmlHandler handler,
            ParseConfiguration parseConfiguration,
            XmlParseState currentState, SummaryReport currentReport,
            String uri, String localName, String qName,
            String elementValue)
            throws SAXException {

        XmlParseState nextState = currentState;

        // The collection is cast to List so that the last element can be indexed. If the list were
        // empty, get(-1) would throw IndexOutOfBoundsException, even for the closing tag.
        List<ApplicationStatistics> appStats = (List<ApplicationStatistics>) currentReport.getApplicationStatistics();
        ApplicationStatistics appStat = appStats.get(appStats.size() - 1);
        // The target detail is looked up again on every end tag, including the closing
        // filewriteDetail tag, so a detail list must exist and be non-empty at that point.
        FileWriteDetail fileWriteDetails = ((List<FileWriteDetail>) appStat.getFileWriteDetails())
                .get(appStat.getFileWriteDetails().size() - 1);
        switch (localName) {
        case "filewriteDetail":
            nextState = XmlParseState.IN_STATS_PROCESS_APP_IO_STATS;
            break;

        case "filepath":
            fileWriteDetails.setPath(elementValue);
            break;

        case "disk":
            fileWriteDetails.setDisk(elementValue);
            break;

        case "device":
            fileWriteDetails.setDevice(elementValue);
            break;

        case "wr_count":
            // A non-integer value such as "3.0" throws NumberFormatException out of this method,
            // because no handler surrounds it.
            fileWriteDetails.setWriteCount(Integer.parseInt(elementValue));
            break;

        case "wr_KB_total":
            // Totals and rates are parsed as doubles, so "1536.25" is kept exactly as written.
            fileWriteDetails.setWriteKBTotal(Double.parseDouble(elementValue));
            break;

        case "wr_KB_sec":
            fileWriteDetails.setWriteKBPerSec(Double.parseDouble(elementValue));
            break;

        case "response_ms":
            // Response time and IOPS are narrowed to float, unlike the KB figures, which are kept
            // as double.
            fileWriteDetails.setResponseMs(Float.parseFloat(elementValue));
            break;

        case "wr_iops":
            fileWriteDetails.setWriteIops(Float.parseFloat(elementValue));
            break;

        default:
            // This is the last case, so there is no fall-through even without a break.
            getLog().warn("Invalid element encounterd {} in state {}", localName, currentState);
        }

        return nextState;

    }

}
