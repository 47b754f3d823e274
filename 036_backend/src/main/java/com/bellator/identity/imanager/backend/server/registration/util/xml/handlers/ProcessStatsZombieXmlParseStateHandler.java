/*
 * Handles the zombie-stats block of the newest ApplicationStatistics in the report, with one
 * nested spawner level. In the zombie state, a spawner start tag appends an empty SpawnerProcess
 * and moves into the spawner state. End tags there fill that spawner, and the closing spawner tag
 * returns to the zombie state. End tags in the zombie state fill the parent name, creation time,
 * exit time and exit code of the application itself. The closing zombieStats tag returns
 * IN_STATS_PROCESS_APP_STATS.
 */
package com.bellator.identity.imanager.backend.server.registration.util.xml.handlers;

import com.bellator.common.util.DateUtil;
import com.bellator.identity.common.data.stats.ApplicationStatistics;
import com.bellator.identity.common.data.stats.SpawnerProcess;
import com.bellator.identity.common.data.stats.SummaryReport;
import com.bellator.identity.imanager.backend.server.registration.util.xml.ParseConfiguration;
import com.bellator.identity.imanager.backend.server.registration.util.xml.UpdateRequestXmlHandler;
import com.bellator.identity.imanager.backend.server.registration.util.xml.XmlParseState;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Handle process stats zombie xml parse state.
 */
public class ProcessStatsZombieXmlParseStateHandler extends AbstractXmlParseStateHandler {

    /**
     * Only a spawner start tag has an effect here. Every other start tag leaves both the data and
     * the state unchanged.
     */
    @Override
    public XmlParseState startElement(UpdateRequestXmlHandler handler,
            ParseConfiguration parseConfiguration,
            XmlParseState currentState,
            SummaryReport currentReport,
            String uri, String localName, String qName,
            Attributes attributes)
            throws SAXException {

        XmlParseState nextState = currentState;

        if (localName.equals("spawner")) {
            // This targets the last application entry, which another handler appended, so an empty
            // list would make get(-1) throw.
            List<ApplicationStatistics> appStats = (List<ApplicationStatistics>) currentReport.getApplicationStatistics();
            ApplicationStatistics appStat = appStats.get(appStats.size() - 1);
            // The spawner list is created lazily on the first spawner, so an application with no
            // spawners keeps a null list.
            if (appStat.getSpawners() == null) {
                appStat.setSpawners(new ArrayList<SpawnerProcess>());
            }
            appStat.getSpawners().add(new SpawnerProcess());
            nextState = XmlParseState.IN_STATS_PROCESS_APP_ZOMBIE_SPAWNER_STATS;
        }

        return nextState;

    }

    @Override
    public XmlParseState endElement(UpdateRequestXmlHandler handler,
            ParseConfiguration parseConfiguration,
            XmlParseState currentState, SummaryReport currentReport,
            String uri, String localName, String qName,
            String elementValue)
            throws SAXException {
        XmlParseState nextState = currentState;

        List<ApplicationStatistics> appStats = (List<ApplicationStatistics>) currentReport.getApplicationStatistics();
        ApplicationStatistics appStat = appStats.get(appStats.size() - 1);

        // The current state decides how a tag name is read: as a field of the last spawner or as a
        // field of the application.
        if (currentState == XmlParseState.IN_STATS_PROCESS_APP_ZOMBIE_SPAWNER_STATS) {
            // This is the spawner appended by startElement, so it is always the one whose fields
            // are still open.
            SpawnerProcess appSpawner = ((List<SpawnerProcess>) appStat.getSpawners()).get(appStat.getSpawners().size() - 1);
            switch (localName) {
            case "spawnerName":
                appSpawner.setName(elementValue);
                break;

            case "spawnerPid":
                // A non-numeric pid is not caught here and propagates out of endElement.
                appSpawner.setId(Integer.parseInt(elementValue));
                break;

            case "spawner":
                nextState = XmlParseState.IN_STATS_PROCESS_APP_ZOMBIE_STATS;
                break;

            default:
                getLog().warn("Invalid element encounterd {} in state {}", localName, currentState);
            }
        } else {
            switch (localName) {
            case "parentProcess":
                // The first value wins: a parent process name that is already set, for example by
                // an earlier report section, is not overwritten.
                if (StringUtils.isEmpty(appStat.getParentProcessName())) {
                    appStat.setParentProcessName(elementValue);
                }
                break;

            case "creationTime":
                // The start time is likewise set only when it is still null. A parse failure here
                // is not caught, unlike the exit time below.
                if (appStat.getStartTime() == null) {
                    appStat.setStartTime(DateUtil.parseXsdDateTimeType(elementValue));
                }
                break;

            case "exitTime":
                // An unparseable exit time is logged with its cause and ignored, and the end time
                // stays as it was.
                try {
                    if (appStat.getEndTime() == null) {
                        appStat.setEndTime(DateUtil.parseXsdDateTimeType(elementValue));
                    }
                } catch (IllegalArgumentException e) {
                    getLog().warn("Ignoring invalid exit time: " + elementValue, e);
                }
                break;

            case "exitCode":
                try {
                    // Unlike the other fields, the exit code is overwritten each time it appears.
                    // "-1" parses, but "0x1" fails and is only logged.
                    appStat.setExitCode(Integer.parseInt(elementValue));
                } catch (IllegalArgumentException e) {
                    getLog().error("Invalid exit code: {}", elementValue);
                }
                break;

            case "zombieStats":
                nextState = XmlParseState.IN_STATS_PROCESS_APP_STATS;
                break;

            default:
                getLog().warn("Invalid element encounterd {} in state {}", localName, currentState);
            }
        }

        return nextState;
    }

}
