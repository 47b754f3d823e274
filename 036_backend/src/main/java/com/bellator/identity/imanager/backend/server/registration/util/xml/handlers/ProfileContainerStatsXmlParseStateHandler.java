/*
 * Builds the newest ProfileDiskStatistics in the report and the profile users nested inside it.
 * Both methods work on the last entry of the report's profile disk list, which must have been
 * appended before this handler runs. In the container state, a profileUser start tag appends an
 * empty ProfileUser and enters the user state. End tags in the user state fill that user, and the
 * closing profileUser tag returns to the container state. Closing profileDiskStats returns
 * IN_STATS_REPORT_XML. Malformed numbers are logged and skipped, and an OS ID is resolved to an
 * internal user id through the cache held by the ParseConfiguration.
 */
package com.bellator.identity.imanager.backend.server.registration.util.xml.handlers;

import com.google.common.base.Optional;
import com.bellator.identity.common.data.User;
import com.bellator.identity.common.data.stats.ProfileDiskStatistics;
import com.bellator.identity.common.data.stats.ProfileUser;
import com.bellator.identity.common.data.stats.SummaryReport;
import com.bellator.identity.common.data.stats.Trend;
import com.bellator.identity.imanager.backend.server.registration.util.xml.ParseConfiguration;
import com.bellator.identity.imanager.backend.server.registration.util.xml.UpdateRequestXmlHandler;
import com.bellator.identity.imanager.backend.server.registration.util.xml.XmlParseState;
import com.bellator.identity.imanager.backend.server.registration.util.xml.XmlParseStateHandlerUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.apache.commons.lang3.StringUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Handle profile container (disk) stats and their profile users.
 */
public class ProfileContainerStatsXmlParseStateHandler extends AbstractXmlParseStateHandler {

    /**
     * Start tags matter only in the container state, where profileUser opens a new user record. In
     * every other state the start tag leaves the state as it is.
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
        // The target disk entry is resolved before the state is checked, so an empty list throws
        // IndexOutOfBoundsException for any start tag.
        ProfileDiskStatistics currentProfileDiskStat =
                ((List<ProfileDiskStatistics>) currentReport.getProfileDiskStatistics()).get(
                        currentReport.getProfileDiskStatistics().size() - 1);

        switch (currentState) {
        case IN_STATS_PROFILE_CONTAINER_STATS:
            if (localName.equals("profileUser")) {
                // The user list is created lazily, so a disk with no profileUser elements keeps a
                // null list.
                if (currentProfileDiskStat.getUsers() == null) {
                    currentProfileDiskStat.setUsers(new ArrayList<ProfileUser>());
                }
                currentProfileDiskStat.getUsers().add(new ProfileUser());
                nextState = XmlParseState.IN_STATS_PROFILE_CONTAINER_USER_STATS;
            }
            break;

        case IN_STATS_PROFILE_CONTAINER_USER_STATS:
            // Nested user fields carry their data in end tags only, so their start tags need no
            // action.
            break;

        default:
            break;
        }
        return nextState;

    }

    @Override
    public XmlParseState endElement(UpdateRequestXmlHandler handler,
            ParseConfiguration parseConfiguration, XmlParseState currentState,
            SummaryReport currentReport, String uri, String localName,
            String qName, String elementValue)
            throws SAXException {
        XmlParseState nextState = currentState;
        // The same last disk entry is used here as in startElement, so the users appended there
        // belong to it.
        ProfileDiskStatistics currentProfileDiskStat =
                ((List<ProfileDiskStatistics>) currentReport.getProfileDiskStatistics()).get(
                        currentReport.getProfileDiskStatistics().size() - 1);

        // The container state and the user state each read their own set of tag names. Any other
        // state is rejected at the end.
        switch (currentState) {
        case IN_STATS_PROFILE_CONTAINER_STATS:
            switch (localName) {
            case "profileDiskStats":
                nextState = XmlParseState.IN_STATS_REPORT_XML;
                break;

            case "version":
                currentProfileDiskStat.setVersion(elementValue);
                break;

            case "label":
                currentProfileDiskStat.setLabel(elementValue);
                break;

            case "name":
                currentProfileDiskStat.setName(elementValue);
                break;

            case "deviceID":
                currentProfileDiskStat.setDeviceId(elementValue);
                break;

            case "totalAlloc":
                // For example, "1073741824" is stored as a long, while "1.5GB" throws
                // NumberFormatException, which is logged, and the previous value is kept.
                try {
                    currentProfileDiskStat.setTotalAllocated(Long.parseLong(elementValue));
                } catch (IllegalArgumentException e) {
                    getLog().warn("Invalid disk allocated", e);
                }
                break;

            case "avgUsed":
                try {
                    currentProfileDiskStat
                            .setAverageUsed(Long.parseLong(elementValue));
                } catch (IllegalArgumentException e) {
                    getLog().warn("Invalid disk used", e);
                }
                break;

            default:
                getLog().warn("Unexpected end-element in profile stat: " + localName);
            }
            break;

        case IN_STATS_PROFILE_CONTAINER_USER_STATS:
            // This is the user appended by startElement for the currently open profileUser
            // element.
            ProfileUser profileUser = currentProfileDiskStat.getUsers().get(
                    currentProfileDiskStat.getUsers().size() - 1);

            switch (localName) {
            case "profileUser":
                nextState = XmlParseState.IN_STATS_PROFILE_CONTAINER_STATS;
                break;

            case "vhd_path":
                profileUser.setVhdPath(elementValue);
                break;

            case "user":
                profileUser.setName(elementValue);
                break;

            case "os_id":
                // A null or empty OS ID skips the cache lookup and only logs a warning.
                if (StringUtils.isNotEmpty(elementValue)) {
                    try {
                        // The Guava cache get throws ExecutionException when loading the entry
                        // fails. An absent Optional means the lookup ran but found no user.
                        Optional<User> osUser =
                                parseConfiguration.getUserOsIdCache().get(
                                        elementValue);
                        if (osUser.isPresent()) {
                            // Only the internal user id is copied onto the profile user, not the
                            // User object itself.
                            profileUser.setUserId(osUser.get().getId());
                        }
                        else {
                            getLog().warn("No user found for OS ID: " + elementValue);
                        }
                    } catch (ExecutionException e) {
                        getLog().warn("Failed to lookup user by OS ID " + elementValue, e);
                    }
                }
                else {
                    getLog().warn("Ignoring empty OS ID");
                }
                break;

            case "SessionId":
                try {
                    // For example, "2" is stored, while an empty string is logged as an invalid
                    // session ID.
                    profileUser.setSessionId(Integer.parseInt(elementValue));
                } catch (IllegalArgumentException e) {
                    getLog().warn("Invalid session ID", e);
                }
                break;

            case "disk_mount_time_ms":
                try {
                    // The mount time is an int, so a value above 2147483647 fails to parse and is
                    // only logged.
                    profileUser.setDiskMountTimeMs(Integer.parseInt(elementValue));
                } catch (IllegalArgumentException e) {
                    getLog().warn("Invalid disk mount time", e);
                }
                break;

            case "vhd_size":
                try {
                    // VHD sizes are parsed as long, which leaves room for byte counts beyond the
                    // int range.
                    profileUser.setVhdSize(Long.parseLong(elementValue));
                } catch (IllegalArgumentException e) {
                    getLog().warn("Invalid VHD size", e);
                }
                break;

            case "vhd_size_max":
                try {
                    profileUser.setVhdSizeMax(Long.parseLong(elementValue));
                } catch (IllegalArgumentException e) {
                    getLog().warn("Invalid max VHD size", e);
                }
                break;

            case "vhd_size_min":
                try {
                    profileUser.setVhdSizeMin(Long.parseLong(elementValue));
                } catch (IllegalArgumentException e) {
                    getLog().warn("Invalid min VHD size", e);
                }
                break;

            case "usedtrend_raw":
                // A fresh Trend replaces any earlier one each time this tag closes. Its raw list
                // comes from the shared trend parser, with null passed as the last argument.
                profileUser.setUsedTrend(new Trend());
                profileUser.getUsedTrend().setRaw(
                        XmlParseStateHandlerUtil.rawTrendStringToList(parseConfiguration,
                                currentReport, elementValue, null));
                break;

            default:
                getLog().warn("Unexpected end-element in profile-user stat: " + localName);
            }

            break;

        default:
            // Must never happen
            throw new IllegalStateException("Invalid state: " + currentState);
        }

        return nextState;
    }

}
