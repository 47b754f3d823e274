/*
 * Handles closing XML tags inside the user-input-delay section of the application statistics,
 * writing into the last ApplicationStatistics entry of the report. Each call makes sure that entry
 * has delay statistics, stores numeric or trend values by tag name, and returns to the
 * application-stats state when the enclosing inputDelay tag closes.
 */
package com.bellator.identity.imanager.backend.server.registration.util.xml.handlers;

import com.bellator.identity.common.data.stats.ApplicationStatistics;
import com.bellator.identity.common.data.stats.GenericTotalAveragePeakStatistics;
import com.bellator.identity.common.data.stats.SummaryReport;
import com.bellator.identity.common.data.stats.Trend;
import com.bellator.identity.imanager.backend.server.registration.util.xml.ParseConfiguration;
import com.bellator.identity.imanager.backend.server.registration.util.xml.UpdateRequestXmlHandler;
import com.bellator.identity.imanager.backend.server.registration.util.xml.XmlParseState;
import com.bellator.identity.imanager.backend.server.registration.util.xml.XmlParseStateHandlerUtil;

import java.util.List;

import org.xml.sax.SAXException;

public class ApplicationStatisticsUserInputDelayXmlParseStateHandler extends AbstractXmlParseStateHandler {

    @Override
    public XmlParseState endElement(UpdateRequestXmlHandler requestHandler, ParseConfiguration config, XmlParseState current, SummaryReport report, String uri, String localName, String qName, String value) throws SAXException {
        // The entry for the application being parsed must already be appended. An empty list
        // throws IndexOutOfBoundsException.
        ApplicationStatistics appStat = ((List<ApplicationStatistics>) report.getApplicationStatistics()).get(report.getApplicationStatistics().size() - 1);
        GenericTotalAveragePeakStatistics inputDelayStats = appStat.getUserInputDelayStatistics();
        if (inputDelayStats == null) {
            inputDelayStats = new GenericTotalAveragePeakStatistics();
            // The minimum starts at 0, so it has a value even when no inputDelayMin tag follows.
            inputDelayStats.setMinUsed(0d);
            appStat.setUserInputDelayStatistics(inputDelayStats);
        }
        // Every tag other than inputDelay leaves the parse state unchanged.
        XmlParseState nextParseState = current;
        switch (localName) {
            case "inputDelay":
                nextParseState = XmlParseState.IN_STATS_PROCESS_APP_STATS;
                break;
            case "inputDelayAvg":
                // Non-numeric or null text throws NumberFormatException; "12.5" stores 12.5.
                inputDelayStats.setAverageUsed(Double.valueOf(value));
                break;
            case "inputDelayPeak":
                inputDelayStats.setPeakUsed(Double.valueOf(value));
                break;
            case "inputDelayMin":
                inputDelayStats.setMinUsed(Double.valueOf(value));
                break;
            case "trend_raw":
                // Each trend_raw replaces the previous Trend, so only the last one is kept.
                inputDelayStats.setTrends(new Trend());
                inputDelayStats.getTrends().setRaw(XmlParseStateHandlerUtil.rawTrendStringToList(config, report, value,null));
                break;
            default:
                break;
        }
        return nextParseState;
    }
}
