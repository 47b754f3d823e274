package com.bellator.identity.imanager.backend.job;

import com.bellator.identity.common.data.ArchivedReport;
import com.bellator.identity.common.data.ReportApproval;
import com.bellator.identity.common.data.StorableJob;
import com.bellator.identity.imanager.backend.dao.data.ArchivedReportDao;
import com.bellator.identity.imanager.backend.dao.data.PortalDao;
import com.bellator.identity.imanager.backend.dao.reporting.CustomReportEmailDao;
import com.bellator.identity.imanager.backend.event.SchedulerReloadJobsEvent;

import java.text.MessageFormat;
import java.util.Map;

import org.bushe.swing.event.EventBus;
import org.quartz.StatefulJob;

/**
 * Reminds the approvers of an archived report that their approval is still pending. The custom
 * report worker schedules it daily with the attributes ARCHIVED_REPORT_ID and REMAINING_REMINDERS.
 * Each run sends one reminder and counts REMAINING_REMINDERS down. Once no reminder remains, the
 * approvals still pending are marked NO_RESPONSE; once nothing is pending, the job deactivates
 * itself.
 */
public class QuartzReportApprovalReminderJob extends AbstractQuartzStorableJobExecutionAction
        implements StatefulJob {

    private static final String ARCHIVED_REPORT_ID_ATTRIBUTE = "ARCHIVED_REPORT_ID";

    private static final String REMAINING_REMINDERS_ATTRIBUTE = "REMAINING_REMINDERS";

    private ArchivedReportDao archivedReportDao;

    private CustomReportEmailDao customReportEmailDao;

    private PortalDao portalDao;

    public void setArchivedReportDao(ArchivedReportDao archivedReportDao) {
        this.archivedReportDao = archivedReportDao;
    }

    public void setCustomReportEmailDao(CustomReportEmailDao customReportEmailDao) {
        this.customReportEmailDao = customReportEmailDao;
    }

    public void setPortalDao(PortalDao portalDao) {
        this.portalDao = portalDao;
    }

    @Override
    protected Object executeImpl() throws Exception {
        StorableJob job = getStorableJob();
        Map attributes = job.getAttributes();
        int archivedReportId = Integer.parseInt((String) attributes.get(ARCHIVED_REPORT_ID_ATTRIBUTE));
        int remainingReminders = Integer.parseInt((String) attributes.get(REMAINING_REMINDERS_ATTRIBUTE));

        ArchivedReport archivedReport = archivedReportDao.getById(archivedReportId);
        if (archivedReport == null) {
            deactivate(job);
            return MessageFormat.format("Archived report {0,number,#} no longer exists, reminders stopped", archivedReportId);
        }

        int pendingCount = 0;
        if (archivedReport.getReportApprovals() != null) {
            for (ReportApproval approval : archivedReport.getReportApprovals()) {
                if (approval.getApprovalStatus() == ReportApproval.PENDING) {
                    pendingCount++;
                }
            }
        }
        if (pendingCount == 0) {
            deactivate(job);
            return MessageFormat.format("No approval pending for archived report {0,number,#}, reminders stopped", archivedReportId);
        }

        if (remainingReminders > 0) {
            customReportEmailDao.sendReminders(archivedReport, portalDao.getPortal().getInviteUrl());
            remainingReminders--;
            attributes.put(REMAINING_REMINDERS_ATTRIBUTE, String.valueOf(remainingReminders));
            job.setAttributes(attributes);
            getStorableJobDao().save(job);
            return MessageFormat.format("Reminder sent for archived report {0,number,#}, {1,number,#} reminders left",
                    archivedReportId, remainingReminders);
        }

        // The wait is over: approvals nobody answered are closed as having had no response.
        for (ReportApproval approval : archivedReport.getReportApprovals()) {
            if (approval.getApprovalStatus() == ReportApproval.PENDING) {
                approval.setApprovalStatus(ReportApproval.NO_RESPONSE);
            }
        }
        archivedReportDao.save(archivedReport);
        deactivate(job);
        return MessageFormat.format("{0,number,#} approvals of archived report {1,number,#} marked as no response",
                pendingCount, archivedReportId);
    }

    /**
     * Stores the job as inactive and has the scheduler reload, so it is not run again.
     */
    private void deactivate(StorableJob job) {
        job.setActive(false);
        getStorableJobDao().save(job);
        EventBus.publish(new SchedulerReloadJobsEvent(this));
    }
}
