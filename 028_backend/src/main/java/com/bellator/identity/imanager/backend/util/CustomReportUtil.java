/*
 * Builds a readable summary of a custom report's additional filters. getFilterDisplayString parses
 * the stored filter string into a Report with the injected reader, then appends fragments for the
 * time range, comparison time range, station group, node group, user group and threshold, in that
 * order. Each fragment is localized through Strings and joined with ", ". Each helper finds the
 * first ReportParameter for its field and resolves group ids through the matching DAO. The reader
 * and the four DAOs arrive through setters and must be set before the method is called.
 */
package com.bellator.identity.imanager.backend.util;

import com.bellator.common.logging.LoggingObject;
import com.bellator.common.util.StringUtil;
import com.bellator.identity.common.backend.dao.SystemConfigurationDao;
import com.bellator.identity.common.data.CustomReport;
import com.bellator.identity.common.data.Group;
import com.bellator.identity.common.data.NodeGroup;
import com.bellator.identity.common.data.TrustedNetwork;
import com.bellator.identity.common.reporting.Groupable;
import com.bellator.identity.common.reporting.Report;
import com.bellator.identity.common.reporting.ReportField;
import com.bellator.identity.common.reporting.ReportParameter;
import com.bellator.identity.common.reporting.persistence.stringfilter.StringFilterReportReader;
import com.bellator.identity.imanager.backend.dao.data.GroupDao;
import com.bellator.identity.imanager.backend.dao.data.NodeGroupDao;
import com.bellator.identity.imanager.backend.dao.data.TrustedNetworkDao;
import com.bellator.identity.imanager.backend.i18n.Strings;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.text.ParseException;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;

public class CustomReportUtil extends LoggingObject {

    public GroupDao getGroupDao() {
        return groupDao;
    }

    public void setGroupDao(GroupDao groupDao) {
        this.groupDao = groupDao;
    }

    public NodeGroupDao getNodeGroupDao() {
        return nodeGroupDao;
    }

    public void setNodeGroupDao(NodeGroupDao nodeGroupDao) {
        this.nodeGroupDao = nodeGroupDao;
    }

    public SystemConfigurationDao getSystemConfigurationDao() {
        return systemConfigurationDao;
    }

    public void setSystemConfigurationDao(SystemConfigurationDao systemConfigurationDao) {
        this.systemConfigurationDao = systemConfigurationDao;
    }

    public TrustedNetworkDao getTrustedNetworkDao() {
        return trustedNetworkDao;
    }

    public void setTrustedNetworkDao(TrustedNetworkDao trustedNetworkDao) {
        this.trustedNetworkDao = trustedNetworkDao;
    }

    public StringFilterReportReader getStringFilterReportReader() {
        return stringFilterReportReader;
    }

    public void setStringFilterReportReader(StringFilterReportReader stringFilterReportReader) {
        this.stringFilterReportReader = stringFilterReportReader;
    }

    /**
     * The reader and the system configuration DAO serve getFilterDisplayString itself, and the
     * three group and network DAOs serve the append helpers through their getters.
     */
    private StringFilterReportReader stringFilterReportReader;
    private TrustedNetworkDao trustedNetworkDao;
    private SystemConfigurationDao systemConfigurationDao;
    private NodeGroupDao nodeGroupDao;
    private GroupDao groupDao;

    /**
     * Returns the value of the first ReportParameter whose field is the same reference as the
     * given one. It returns null when the report has no parameters or when no parameter matches.
     * Groupable entries that are not ReportParameter are skipped.
     */
    private Serializable getParameterValue(Report report, ReportField field) {
        Serializable value = null;

        if (report.getParameters() != null) {
            // Get the first value of the filter column we are looking for
	    Iterator iterator = report.getParameters().getParameters().iterator();
            while (iterator.hasNext()) {
		Groupable param = (Groupable) iterator.next();
		if ((Object) param instanceof ReportParameter) {
	            if (((ReportParameter) (Object) param).getField() == field) {
		        value = ((ReportParameter) (Object) param).getValue();
                        break;
		    }
		}
            }
        } 
	return value;
    }

    /**
     * Puts the separator only between fragments, so the first fragment has no leading comma. For
     * example, appending "A" and then "B" gives "A, B".
     */
    private void appendString(StringBuffer strbf, String str) {
        if (strbf.length() > 0) {
            strbf.append(", ");
        }
        strbf.append(str);
    }

    /**
     * Adds the station group fragment only when a TRUSTEDNETWORK_ID parameter exists. If no record
     * is found for id -1, the fragment reads All Collector Groups; an unknown id other than -1
     * throws IllegalArgumentException.
     */
    private void appendTrustedNetwork(StringBuffer buf, Report report) {
        Number tnId = (Number) getParameterValue(report, ReportField.TRUSTEDNETWORK_ID);
        if (tnId != null) {
            TrustedNetwork tn = (TrustedNetwork) getTrustedNetworkDao().getById(tnId.intValue());
            // -1 selects all collector groups
            if (tn == null && tnId.intValue() != -1) {
                throw new IllegalArgumentException("No station group found for id: " + tnId);
            }
            // The tn null fallback can only be reached for id -1, because the check above throws
            // for any other missing id. If a record exists under -1, its own name is used instead.
            appendString(buf, Strings.getString("CustomReportUtil.StationGroup.Format", new Object[] { tn != null ? tn.getName() : "All Collector Groups" }));
        }
    }

    /**
     * Unlike the station group, a node group id has no "all" value: any id without a record throws
     * IllegalArgumentException.
     */
    private void appendNodeGroup(StringBuffer buf, Report report) {
        Number ngId = (Number) getParameterValue(report, ReportField.NODE_GROUP_ID);
        if (ngId != null) {
            NodeGroup ng = (NodeGroup) getNodeGroupDao().getById(ngId.intValue());
            if (ng == null) {
                throw new IllegalArgumentException("No node group found fod id: " + ngId);
            }
            appendString(buf, Strings.getString("CustomReportUtil.NodeGroup.Format", new Object[] { ng.getName() }));
        }
    }

    /**
     * Follows the same rule as node groups: a missing user group record throws
     * IllegalArgumentException, and an absent parameter adds nothing.
     */
    private void appendUserGroup(StringBuffer buf, Report report) {
        Number ugId = (Number) getParameterValue(report, ReportField.USER_GROUP_ID);
        if (ugId != null) {
            Group grp = (Group) getGroupDao().getById(ugId.intValue());
            if (grp == null) {
                throw new IllegalArgumentException("No user group found fod id: " + ugId);
            }
            appendString(buf, Strings.getString("CustomReportUtil.UserGroup.Format", new Object[] { grp.getName() }));
        }
    }

    /**
     * The threshold Number goes into the format unchanged, with no DAO lookup.
     */
    private void appendThreshold(StringBuffer buf, Report report) {
        Number thValue = (Number) getParameterValue(report, ReportField.THRESHOLD_VALUE);
        if (thValue != null) {
            appendString(buf, Strings.getString("CustomReportUtil.Threshold.Format", new Object[] { thValue }));
        }
    }

    /**
     * Expects the parameter value to be a two-element array whose entries are the start Date and
     * the end Date. Both are converted with tz before formatting, and tz may be null when no
     * system time zone is configured.
     */
    private void appendTimeCommon(StringBuffer buf, Report report, ReportField field, TimeZone tz, String propName) throws ParseException {
        Serializable[] startEndTime = (Serializable[]) getParameterValue(report, field);
        if (startEndTime != null) {
            Date localTzStartTime = com.bellator.common.util.DateUtil.convertTimeZone((java.util.Date) startEndTime[0], tz, null);
            Date localTzEndTime = com.bellator.common.util.DateUtil.convertTimeZone((java.util.Date) startEndTime[1], tz, null);
            appendString(buf, Strings.getString(propName, new Object[] { localTzStartTime, localTzEndTime }));
        }
    }

    /**
     * Formats the main TIME range with the Time format key.
     */
    private void appendTime(StringBuffer buf, Report report, TimeZone tz) throws ParseException {
        appendTimeCommon(buf, report, ReportField.TIME, tz, "CustomReportUtil.Time.Format");
    }

    /**
     * Formats the COMPARE_TIME range with its own format key, so it shows apart from the main
     * range.
     */
    private void appendCompareTime(StringBuffer buf, Report report, TimeZone tz) throws ParseException {
        appendTimeCommon(buf, report, ReportField.COMPARE_TIME, tz, "CustomReportUtil.CompareTime.Format");
    }

    /**
     * Returns the filter text display for the given report
     * 
     * @param customReport
     *            the report
     * @return the display
     */
    public String getFilterDisplayString(CustomReport customReport) {
        try {
            String displayString = null;
            // When StringUtil.defined rejects the filter string, the method returns null rather
            // than an empty string.
            if (StringUtil.defined(customReport.getAdditionalFilters())) {
                // The configured system time zone drives both parsing and display. If none is
                // configured, tz stays null and is passed on as null.
                String tzString = getSystemConfigurationDao().getTimeZone();
                TimeZone tz = tzString != null ? TimeZone.getTimeZone(tzString) : null;
                StringBuffer buf = new StringBuffer();
                // getBytes() uses the platform default charset, so non-ASCII filter text depends
                // on that charset.
                Report report = getStringFilterReportReader().readReport(new ByteArrayInputStream(customReport.getAdditionalFilters().getBytes()), null, tz);
                // The order of these calls fixes the order of the fragments in the output. For
                // example, a report with a time range and a threshold gives the time fragment,
                // then ", ", then the threshold fragment.
                appendTime(buf, report, tz);
                appendCompareTime(buf, report, tz);
                appendTrustedNetwork(buf, report);
                appendNodeGroup(buf, report);
                appendUserGroup(buf, report);
                appendThreshold(buf, report);
                displayString = buf.toString();
            }
            return displayString;
        } catch (Exception e) {
            // Checked exceptions, such as the ParseException from the time helpers, are wrapped in
            // RuntimeException. Runtime exceptions, including the IllegalArgumentException from
            // failed group lookups, are rethrown unchanged.
            throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
        }
    }
}
