/*
 * Builds and sends three kinds of email about an archived custom report: approval requests to the
 * approvers at a given level, reminders to level-0 approvers whose status is 0, and result
 * delivery to the report's configured address list. Each send method takes the sender from the
 * report configuration's reply-to address, logs an error and returns if that is undefined, then
 * gathers recipients. It formats the report creation time, fills localized subject and body
 * templates from Strings, and passes them to the injected EmailDao. The EmailDao, DateUtil and
 * PortalDao are set through setters before any send. Send failures are caught and logged, not
 * rethrown.
 */
package com.bellator.identity.imanager.backend.dao.reporting.impl;

import com.bellator.common.logging.LoggingObject;
import com.bellator.common.util.StringUtil;
import com.bellator.identity.common.data.ArchivedReport;
import com.bellator.identity.common.data.ReportApproval;
import com.bellator.identity.imanager.backend.dao.EmailDao;
import com.bellator.identity.imanager.backend.dao.data.PortalDao;
import com.bellator.identity.imanager.backend.dao.reporting.CustomReportEmailDao;
import com.bellator.identity.imanager.backend.dao.reporting.ReportLinkGenerator;
import com.bellator.identity.imanager.backend.i18n.Strings;
import com.bellator.identity.imanager.backend.util.DateUtil;

import java.nio.channels.ReadableByteChannel;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Implementation for the email dao.
 */
public class CustomReportEmailDaoImpl extends LoggingObject implements CustomReportEmailDao {

    private EmailDao emailDao;
    private DateUtil dateUtil;
    private PortalDao portalDao;
    private ReportLinkGenerator reportLinkGenerator;

    public ReportLinkGenerator getReportLinkGenerator() {
        return reportLinkGenerator;
    }

    public void setReportLinkGenerator(ReportLinkGenerator reportLinkGenerator) {
        this.reportLinkGenerator = reportLinkGenerator;
    }

    /**
     * Format date for emails.
     */
    private String formatDate(Date date) {
        // Hands DateUtil a long time format, a full date format and the pattern "{1} {0}", which
        // places argument {1} before argument {0). DateUtil renders the date in local time with
        // these, so the order and wording of the output depend on DateUtil and the default locale.
        return getDateUtil().formatDateInLocalTime(date, DateFormat.getTimeInstance(DateFormat.LONG),
                DateFormat.getDateInstance(DateFormat.FULL), "{1} {0}");
    }

    /**
     * @see CustomReportEmailDao#sendApprovals(ArchivedReport, int, String, ReadableByteChannel, String)
     */
    @Override
    public void sendApprovals(ArchivedReport archivedReport, int level, String managerAddress,
                              ReadableByteChannel results, String reportFileName){
        // The reply-to address serves as the sender here and is passed again as the reply-to in
        // the send call below.
        String fromAddress = archivedReport.getReportConfiguration().getReplyToAddress();
        if (!StringUtil.defined(fromAddress)) {
            error("Replyto address not specified for emailing report approvals");
            return;
        }

        // The set stays null until the first matching approval, so both null and empty must be
        // checked afterwards. As a HashSet, it collapses an email shared by several approvals into
        // one recipient.
        Set<String> toAddresses = null;
        if (archivedReport.getReportApprovals() != null) {
            for (ReportApproval approval : archivedReport.getReportApprovals()) {
                // Only approvals at exactly the requested level count, and only if they have a
                // user with a defined email. Approvals that lack a user or email are skipped
                // silently.
                if (approval.getLevel() == level && approval.getUser() != null &&
                        StringUtil.defined(approval.getUser().getEmail())) {
                    if (toAddresses == null) {
                        toAddresses = new HashSet<String>();
                    }

                    toAddresses.add(approval.getUser().getEmail());
                }
            }
        }

        // With no recipients, nothing is sent and only a debug line is logged, not an error.
        if (toAddresses == null || toAddresses.isEmpty()) {
            if (isDebugEnabled()) {
                debug("No email addresses available to send report approvals");
            }

            return;
        }

        if (isDebugEnabled()) {
            debug("Sending report approvals to " + toAddresses.size() + " recipients");
        }

        // The report's creation time fills the completion-time slot in both subject and body.
        String completionTimeString = formatDate(archivedReport.getCreationTime());

        String subject = Strings.getString("CustomReportEmailDaoImpl.ApprovalSubject",
                                           new Object[] { archivedReport.getReportConfiguration().getName(),
                                                           completionTimeString });
        // The link comes from the ApprovalReportLink template, filled with managerAddress and the
        // report id. It is then embedded as the third argument of the message template.
        String approvalLink = Strings.getString("CustomReportEmailDaoImpl.ApprovalReportLink",
                                                new Object[] { managerAddress, archivedReport.getId() });
        String message = Strings.getString("CustomReportEmailDaoImpl.ApprovalMessage", new Object[] {
                archivedReport.getReportConfiguration().getName(), completionTimeString, approvalLink });
        try {
            // This overload takes a reply-to address, the flag true, the results channel and the
            // file name. The report content therefore travels with the approval request.
            emailDao.sendEmail(fromAddress, getPortalDao().getPortal().getDefaultFromName(),
                                    archivedReport.getReportConfiguration().getReplyToAddress(),
                                    toAddresses.toArray(new String[0]), subject, message, true, results, reportFileName);
            if (isDebugEnabled()) {
                debug("Email sent for custom report approval");
            }
        } catch (Exception e) {
            error("Failed to send email for custom report approval", e);
        }
    }

    /**
     * @see CustomReportEmailDao#sendReminders(ArchivedReport, String)
     */
    @Override
    public void sendReminders(ArchivedReport archivedReport, String managerAddress) {
        String fromAddress = archivedReport.getReportConfiguration().getReplyToAddress();
        if (!StringUtil.defined(fromAddress)) {
            error("Replyto address not specified for emailing reminders");
            return;
        }

        Set<String> toAddresses = null;
        if (archivedReport.getReportApprovals() != null) {
            for (ReportApproval approval : archivedReport.getReportApprovals()) {
                // Unlike approval requests, reminders ignore the level argument. They target level
                // 0 only, and only approvals whose approval status is 0.
                if (approval.getLevel() == 0 && approval.getApprovalStatus() == 0 &&
                        approval.getUser() != null && StringUtil.defined(approval.getUser().getEmail())) {
                    if (toAddresses == null) {
                        toAddresses = new HashSet<String>();
                    }

                    toAddresses.add(approval.getUser().getEmail());
                }
            }
        }

        // With no matching recipients, the method returns quietly without any log.
        if (toAddresses == null || toAddresses.isEmpty()) {
            return;
        }

        String completionTimeString = formatDate(archivedReport.getCreationTime());

        String subject = Strings.getString("CustomReportEmailDaoImpl.ApprovalReminderSubject",
                                           new Object[] { archivedReport.getReportConfiguration().getName(),
                                                          completionTimeString });
        String approvalLink = Strings.getString("CustomReportEmailDaoImpl.ApprovalReportLink",
                                                new Object[] { managerAddress, archivedReport.getId() });
        // The reminder body reuses the same approval link template as the approval request.
        String message = Strings.getString("CustomReportEmailDaoImpl.ApprovalReminderMessage", new Object[] {
                                           archivedReport.getReportConfiguration().getName(), completionTimeString,
                                           approvalLink });
        try {
            // This shorter overload carries no reply-to, results channel or file name, so
            // reminders have no attachment.
            emailDao.sendEmail(fromAddress, getPortalDao().getPortal().getDefaultFromName(),
                                    toAddresses.toArray(new String[0]), subject, message, true);
        } catch (Exception e) {
            error("Failed to send email for approval reminder", e);
        }
    }

    /**
     * @see CustomReportEmailDao#sendResults(ArchivedReport, ReadableByteChannel, String)
     */
    @Override
    public void sendResults(ArchivedReport archivedReport, ReadableByteChannel results, String reportFileName) {
        String fromAddress = archivedReport.getReportConfiguration().getReplyToAddress();
        if (!StringUtil.defined(fromAddress)) {
            error("Replyto address not specified for emailing custom report results");
            return;
        }

        // Recipients come from a single configuration string, not from the approval entries.
        String toAddressesString = archivedReport.getReportConfiguration().getEmailAddresses();
        if (!StringUtil.defined(toAddressesString)) {
            error("To address list not specified for emailing custom report results");
            return;
        }

        String[] toAddresses = toAddressesString.split(",");
        if(isDebugEnabled()) {
            debug("To addresses to use: " + Arrays.toString(toAddresses));
        }

        String completionTimeString = formatDate(archivedReport.getCreationTime());

        String subject = Strings.getString("CustomReportEmailDaoImpl.ResultsSubject",
                                           new Object[] { archivedReport.getReportConfiguration().getName(),
                                                          completionTimeString });
        // The results body takes only the report name and the time, so it carries no approval
        // link.
        String message = Strings.getString("CustomReportEmailDaoImpl.ResultsMessage",
                                           new Object[] { archivedReport.getReportConfiguration().getName(),
                                                          completionTimeString });
        try {
            // Same attachment overload as for approvals, but without a separate reply-to argument
            // and with the flag false.
            emailDao.sendEmail(fromAddress, getPortalDao().getPortal().getDefaultFromName(), toAddresses, subject,
                    message, false, results, reportFileName);
            if (isDebugEnabled()) {
                debug("Email sent for custom report");
            }
        } catch (Exception e) {
            error("Failed to send email for custom report", e);
        }
    }

    public EmailDao getEmailDao() {
        return emailDao;
    }

    /**
     * Setter for {@link EmailDao}
     */
    public void setEmailDao(EmailDao emailDao) {
        // The send methods read this field directly rather than through the getter.
        this.emailDao = emailDao;
    }

    public DateUtil getDateUtil() {
        return dateUtil;
    }

    public void setDateUtil(DateUtil dateUtil) {
        this.dateUtil = dateUtil;
    }

    public PortalDao getPortalDao() {
        return portalDao;
    }

    /**
     * Supplies the portal whose default from-name is used as the display name on every outgoing
     * email.
     */
    public void setPortalDao(PortalDao portalDao) {
        this.portalDao = portalDao;
    }
}
