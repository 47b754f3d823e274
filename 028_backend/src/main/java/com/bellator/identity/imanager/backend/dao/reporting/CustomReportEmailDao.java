package com.bellator.identity.imanager.backend.dao.reporting;

import com.bellator.identity.common.data.ArchivedReport;

import java.nio.channels.ReadableByteChannel;

/**
 * Email for archived custom reports: approval requests, results and reminders. Only sendApprovals
 * and sendResults take a base URL, which is used to build links to the archive.
 */
public interface CustomReportEmailDao {
    /**
     * Send a custom report archived report approval request to the specified recipients.
     *
     * @param report the archived report being requested for approval
     * @param totalReportCount the total individual reports included in the archived report
     * @param baseUrl the base application server URL used for generating a link to the archived report
     */
    void sendApprovals(ArchivedReport report, int totalReportCount,
        String recipient, ReadableByteChannel template, String baseUrl);

    /**
     * Send a custom report archived report results.
     *
     * @param report the archived report whose results are going to be sent
     * @param result the report results
     */
    void sendResults(ArchivedReport report, ReadableByteChannel result, String baseUrl);

    /**
     * Send a reminder message for an unapproved archived report to the specified recipient.
     *
     * @param report the archived report being requested for approval
     * @param recipient the recipient of the reminder
     */
    void sendReminders(ArchivedReport report, String recipient);
}
