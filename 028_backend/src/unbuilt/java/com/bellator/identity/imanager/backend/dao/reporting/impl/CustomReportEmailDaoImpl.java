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
 * An implementation of CustomReportEmailDao which delegates to a given mail sender for delivery.
 */
public class CustomReportEmailDaoImpl extends LoggingObject
    implements CustomReportEmailDao {

  /**
   * The dao for issuing emails on the server.
   */
  private EmailDao emailDao;

  /**
   * The utility class used for date formatting.
   */
  private DateUtil dateUtil;

  /**
   * The access method to portal data.
   */
  private PortalDao portalDao;

  /**
   * The link generator that is used to generate report links for emails.
   */
  private ReportLinkGenerator reportLinkGenerator;

  /**
   * @return the reportLinkGenerator
   */
  public ReportLinkGenerator getReportLinkGenerator() {
    return reportLinkGenerator;
  }

  /**
   * @param reportLinkGenerator
   *     the reportLinkGenerator to set
   */
  public void setReportLinkGenerator(ReportLinkGenerator reportLinkGenerator) {
    this.reportLinkGenerator = reportLinkGenerator;
  }

  /**
   * Format the date into a date and time string.
   *
   * @param date
   *     the date to format
   * @return the formatted date string
   */
  private String formatDate(Date date) {
    // The long time format is argument 0 and the full date format is argument 1 for the "{1} {0}"
    // pattern. Swapping the two format arguments changes which part comes first.
    return getDateUtil().formatDateInLocalTime(date, DateFormat.getTimeInstance(DateFormat.LONG),
        DateFormat.getDateInstance(DateFormat.FULL), "{1} {0}");
  }

  /**
   * {@inheritDoc}
   */
  public void sendApprovals(ArchivedReport archivedReport, int level, String managerAddress,
                            ReadableByteChannel results, String reportFileName) {
    // Get the from address from the configuration
    String fromAddress = archivedReport.getReportConfiguration().getReplyToAddress();
    // Without a reply-to address nothing is sent. The error is only logged and the method returns
    // normally.
    if (!StringUtil.defined(fromAddress)) {
      error("Replyto address not specified for emailing report approvals");
      return;
    }

    // Get the user email addresses
    Set<String> toAddresses = null;
    if (archivedReport.getReportApprovals() != null) {
      for (ReportApproval approval : archivedReport.getReportApprovals()) {
        // Only approvals at the requested level that have a user with a non-empty email count. The
        // set drops duplicate addresses, so a user holding two approvals at one level gets one
        // copy.
        if ((approval.getLevel() == level) && (approval.getUser() != null)
            && StringUtil.defined(approval.getUser().getEmail())) {
          if (toAddresses == null) {
            toAddresses = new HashSet<String>();
          }
          toAddresses.add(approval.getUser().getEmail());
        }
      }
    }

    // Bail out if no-one is left
    if ((toAddresses == null) || toAddresses.isEmpty()) {
      if (isDebugEnabled()) {
        debug("No email addresses available to send report approvals");
      }
      return;
    }

    if (isDebugEnabled()) {
      debug("Sending report approvals to " + toAddresses.size() + " recipients");
    }

    // Format the date string
    String completionTimeString = formatDate(archivedReport.getCreationTime());

    // Actually send the email.
    String subject = Strings.getString("CustomReportEmailDaoImpl.ApprovalSubject",
        new Object[] { archivedReport.getReportConfiguration().getName(), completionTimeString });

    String approvalLink = Strings.getString("CustomReportEmailDaoImpl.ApprovalReportLink",
        new Object[] { managerAddress, archivedReport.getId() });
    String message = Strings.getString("CustomReportEmailDaoImpl.ApprovalMessage", new Object[] {
        archivedReport.getReportConfiguration().getName(), completionTimeString, approvalLink });

    // Exceptions from the portal lookup and from sending are both caught here and only logged.
    // Callers get no exception when the approval email fails.
    try {
      emailDao.sendEmail(fromAddress, getPortalDao().getPortal().getDefaultFromName(),
          toAddresses.toArray(new String[0]), subject, message, true, results, reportFileName);
      if (isDebugEnabled()) {
        debug("Email sent for custom report approval");
      }
    } catch (Exception e) {
      error("Failed to send email for custom report approval", e);
    }
  }

  /**
   * {@inheritDoc}
   */
  public void sendReminders(ArchivedReport archivedReport, String managerAddress) {
    // Get the from address from the configuration
    String fromAddress = archivedReport.getReportConfiguration().getReplyToAddress();
    if (!StringUtil.defined(fromAddress)) {
      error("Replyto address not specified for emailing reminders");
      return;
    }

    // Get the user email addresses
    Set<String> toAddresses = null;
    if (archivedReport.getReportApprovals() != null) {
      for (ReportApproval approval : archivedReport.getReportApprovals()) {
        // Reminders go only to approvals whose level and approval status are both 0, whatever
        // level the approvals were sent for. Duplicates collapse as in sendApprovals.
        if ((approval.getLevel() == 0) && (approval.getApprovalStatus() == 0)
            && (approval.getUser() != null) && StringUtil.defined(approval.getUser().getEmail())) {
          if (toAddresses == null) {
            toAddresses = new HashSet<String>();
          }
          toAddresses.add(approval.getUser().getEmail());
        }
      }
    }

    // Bail out if no-one is left
    if ((toAddresses == null) || toAddresses.isEmpty()) {
      // With no recipients this returns quietly, without the debug message that sendApprovals
      // writes.
      return;
    }

    // Send the reminder
    String completionTimeString = formatDate(archivedReport.getCreationTime());
    String subject = Strings.getString("CustomReportEmailDaoImpl.ApprovalReminderSubject",
        new Object[] { archivedReport.getReportConfiguration().getName(), completionTimeString });
    String approvalLink = Strings.getString("CustomReportEmailDaoImpl.ApprovalReportLink",
        new Object[] { managerAddress, archivedReport.getId() });
    String message =
        Strings.getString("CustomReportEmailDaoImpl.ApprovalReminderMessage", new Object[] {
            archivedReport.getReportConfiguration().getName(), completionTimeString, approvalLink });

    try {
      // Unlike approvals, the reminder carries no results channel or file name.
      emailDao.sendEmail(fromAddress, getPortalDao().getPortal().getDefaultFromName(),
          toAddresses.toArray(new String[0]), subject, message, true);
    } catch (Exception e) {
      // Failures are logged and not rethrown.
      error("Failed to send email for approval reminder", e);
    }
  }

  /**
   * {@inheritDoc}
   */
  public void sendResults(ArchivedReport archivedReport, ReadableByteChannel results,
                          String reportFileName) {
    // Get the from address from the configuration
    String fromAddress = archivedReport.getReportConfiguration().getReplyToAddress();
    if (!StringUtil.defined(fromAddress)) {
      error("Replyto address not specified for emailing custom report results");
      return;
    }

    // Check the to address has been set
    String toAddressesString = archivedReport.getReportConfiguration().getEmailAddresses();
    // Results go to the configured address list, not to approvers. An undefined list logs an error
    // and sends nothing.
    if (!StringUtil.defined(toAddressesString)) {
      error("To address list not specified for emailing custom report results");
      return;
    }

    // Generate the string to use
    String[] toAddresses = toAddressesString.split(",");
    if (isDebugEnabled()) {
      debug("To addresses to use: " + Arrays.toString(toAddresses));
    }

    // Send out the email
    String completionTimeString = formatDate(archivedReport.getCreationTime());

    String subject = Strings.getString("CustomReportEmailDaoImpl.ResultsSubject",
        new Object[] { archivedReport.getReportConfiguration().getName(), completionTimeString });
    String message = Strings.getString("CustomReportEmailDaoImpl.ResultsMessage", new Object[] {
        archivedReport.getReportConfiguration().getName(), completionTimeString });
    try {
      // Failures are handled as for approvals: logged, not rethrown.
      emailDao.sendEmail(fromAddress, getPortalDao().getPortal().getDefaultFromName(),
          toAddresses, subject, message, false, results, reportFileName);
      if (isDebugEnabled()) {
        debug("Email sent for custom report");
      }
    } catch (Exception e) {
      error("Failed to send email for custom report", e);
    }
  }

  /**
   * @return the emailDao
   */
  public EmailDao getEmailDao() {
    return emailDao;
  }

  /**
   * @param emailDao
   *     the emailDao to set
   */
  public void setEmailDao(EmailDao emailDao) {
    this.emailDao = emailDao;
  }

  /**
   * @return the dateUtil
   */
  public DateUtil getDateUtil() {
    return dateUtil;
  }

  /**
   * @param dateUtil
   *     the dateUtil to set
   */
  public void setDateUtil(DateUtil dateUtil) {
    this.dateUtil = dateUtil;
  }

  /**
   * @return the portalDao
   */
  public PortalDao getPortalDao() {
    return portalDao;
  }

  /**
   * @param portalDao
   *     the portalDao to set
   */
  public void setPortalDao(PortalDao portalDao) {
    this.portalDao = portalDao;
  }

}
