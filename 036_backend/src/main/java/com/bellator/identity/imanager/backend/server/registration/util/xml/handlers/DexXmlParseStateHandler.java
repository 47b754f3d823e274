/*
 * Builds dex statistics from SAX events into the last DexStatistics entry of the SummaryReport,
 * using a three-level state machine: dex stats, one user within it, and one toast within that
 * user. startElement appends an empty DexUserStatistics on "user" and an empty DexToastStatistics
 * on "toast". endElement then copies each child element's text into whichever entry is last in its
 * list. Both methods always index the last list element, so the caller must have added a
 * DexStatistics to the report before any event reaches this handler. Closing tags step the state
 * back out one level, and "dexStats" returns control to IN_STATS_REPORT_XML.
 */
package com.bellator.identity.imanager.backend.server.registration.util.xml.handlers;

import com.bellator.common.util.DateUtil;
import com.bellator.identity.common.data.stats.DexStatistics;
import com.bellator.identity.common.data.stats.DexToastStatistics;
import com.bellator.identity.common.data.stats.DexUserStatistics;
import com.bellator.identity.common.data.stats.SummaryReport;
import com.bellator.identity.imanager.backend.server.registration.util.xml.ParseConfiguration;
import com.bellator.identity.imanager.backend.server.registration.util.xml.UpdateRequestXmlHandler;
import com.bellator.identity.imanager.backend.server.registration.util.xml.XmlParseState;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Handle processing of dex stats
 */
public class DexXmlParseStateHandler extends AbstractXmlParseStateHandler {
    @Override
    public XmlParseState startElement(UpdateRequestXmlHandler updateHandler, ParseConfiguration parseConfiguration,
                                      XmlParseState currentState, SummaryReport currentReport,
                                      String uri, String localName, String qName, Attributes attributes)
            throws SAXException {
        // With an empty dex list, size() - 1 is -1 and get throws, so a DexStatistics entry must
        // already exist when this runs.
        DexStatistics currentDexStat = ((List<DexStatistics>) currentReport.getDexStatistics()).
                get(currentReport.getDexStatistics().size() - 1);
        XmlParseState nextState = currentState;
        switch (currentState) {
            case IN_STATS_DEX_STATS:
                if (localName.equals("user")) {
                    // The user list is created lazily, so the first "user" element works on a
                    // DexStatistics that has no list yet.
                    if (currentDexStat.getUserStatistics() == null) {
                        currentDexStat.setUserStatistics(new ArrayList<DexUserStatistics>());
                    }
                    currentDexStat.getUserStatistics().add(new DexUserStatistics());
                    nextState = XmlParseState.IN_STATS_DEX_USER_STATS;
                }
                break;

            case IN_STATS_DEX_USER_STATS:
                // This state is entered only after a "user" start has appended an entry, so the
                // list is non-empty here.
                DexUserStatistics dexUserStat = ((List<DexUserStatistics>) currentDexStat.getUserStatistics()).
                        get(currentDexStat.getUserStatistics().size() - 1);
                switch (localName) {
                    // "toasts" only makes sure the toast list exists and keeps the user state, so
                    // its "toast" children are also handled in this branch.
                    case "toasts":
                        if (dexUserStat.getToastStatistics() == null) {
                            dexUserStat.setToastStatistics(new ArrayList<DexToastStatistics>());
                        }
                        break;

                    case "toast":
                        // Relies on an earlier "toasts" start having created the list; the new
                        // toast is filled by later end tags.
                        dexUserStat.getToastStatistics().add(new DexToastStatistics());
                        nextState = XmlParseState.IN_STATS_DEX_USER_TOAST_STATS;
                        break;
                }
                break;
        }
        return nextState;
    }

    @Override
    public XmlParseState endElement(UpdateRequestXmlHandler updateHandler, ParseConfiguration parseConfiguration,
                                    XmlParseState currentState, SummaryReport currentReport,
                                    String uri, String localName, String qName, String elementValue)
            throws SAXException {
        DexStatistics currentDexStat = ((List<DexStatistics>) currentReport.getDexStatistics()).
                get(currentReport.getDexStatistics().size() - 1);
        // Null until a user has been started, which holds while in IN_STATS_DEX_STATS; the user
        // and toast branches use it unchecked because those states are entered only after a user
        // is added.
        DexUserStatistics dexUserStat = (currentDexStat.getUserStatistics() != null &&
                !currentDexStat.getUserStatistics().isEmpty()) ?
                ((List<DexUserStatistics>) currentDexStat.getUserStatistics()).get(currentDexStat.getUserStatistics().size() - 1) : null;
        XmlParseState nextState = currentState;
        switch (currentState) {
            case IN_STATS_DEX_STATS:
                // Only the closing "dexStats" tag leaves this handler; any other end tag at this
                // level keeps the state.
                if (localName.equals("dexStats")) {
                    nextState = XmlParseState.IN_STATS_REPORT_XML;
                }
                break;

            case IN_STATS_DEX_USER_STATS:
                switch (localName) {
                    case "user":
                        // Closing "user" returns to the dex level, so the next "user" start
                        // appends a new entry rather than reusing this one.
                        nextState = XmlParseState.IN_STATS_DEX_STATS;
                        break;

                    case "tuid":
                        // NumberFormatException is a subclass of IllegalArgumentException, so text
                        // such as "12a" is logged, the field keeps its prior value, and parsing
                        // continues.
                        try {
                            dexUserStat.setUserTuid(Integer.parseInt(elementValue));
                        } catch (IllegalArgumentException e) {
                            getLog().error("Invalid toast user TUID: " + elementValue, e);
                        }
                        break;

                    case "username":
                        dexUserStat.setUserName(elementValue);
                        break;

                    case "session":
                        try {
                            dexUserStat.setSessionId(Integer.parseInt(elementValue));
                        } catch (IllegalArgumentException e) {
                            getLog().error("Invalid toast user session ID: " + elementValue, e);
                        }
                        break;

                    case "loginTime":
                        try {
                            dexUserStat.setLoginTime(DateUtil.parseXsdDateTimeType(elementValue));
                        } catch (IllegalArgumentException e) {
                            getLog().error("Invalid dex user login time: " + elementValue, e);
                        }
                        break;

                    // The "toasts" end tag arrives in this state because each "toast" end already
                    // stepped back here; there is no value to store.
                    case "toasts":
                        // Do nothing
                        break;

                    // Unknown user child elements are logged and skipped rather than failing the
                    // parse.
                    default:
                        getLog().warn("Unhandled dex user element: " + localName);
                        break;
                }
                break;

            case IN_STATS_DEX_USER_TOAST_STATS:
                // Each toast field goes to the toast most recently appended by a "toast" start.
                DexToastStatistics dexToastStat = ((List<DexToastStatistics>) dexUserStat.getToastStatistics()).
                        get(dexUserStat.getToastStatistics().size() - 1);
                switch (localName) {
                    case "toastID":
                        try {
                            dexToastStat.setToastId(Integer.parseInt(elementValue));
                        } catch (IllegalArgumentException e) {
                            getLog().error("Invalid toast stat ID: " + elementValue, e);
                        }
                        break;

                    case "toastTime":
                        try {
                            dexToastStat.setToastTime(DateUtil.parseXsdDateTimeType(elementValue));
                        } catch (IllegalArgumentException e) {
                            getLog().error("Invalid toast stat time: " + elementValue, e);
                        }
                        break;

                    case "feedback":
                        dexToastStat.setFeedback(elementValue);
                        break;

                    case "toast":
                        // Closing "toast" returns to the user state, where further "toast" starts
                        // or the "toasts" end are handled.
                        nextState = XmlParseState.IN_STATS_DEX_USER_STATS;
                        break;

                    // Unknown toast child elements are logged and otherwise ignored.
                    default:
                        getLog().warn("Unhandled dex toast element: " + localName);
                        break;
                }
        }
        return nextState;
    }
}
