package com.bellator.identity.imanager.backend.job;

import com.bellator.identity.common.data.CustomReport;
import com.bellator.identity.common.data.CustomReportStatus;
import com.bellator.identity.imanager.backend.dao.data.CustomReportDao;
import com.bellator.identity.imanager.backend.dao.data.PortalDao;
import com.bellator.identity.imanager.backend.dao.reporting.CustomReportWorker;

import java.text.MessageFormat;

/**
 * The scheduled run of a custom report, the job "bean:customReportJob" that a report's schedule
 * names. The report is found by the schedule's CUSTOM_REPORT_ID attribute, which the custom
 * report DAO sets on save. The run is enqueued as a pending archived report without a user,
 * which the reporting service's sweep then runs as a scheduled run.
 */
public class QuartzCustomReportJob extends AbstractQuartzStorableJobExecutionAction {

    private static final String CUSTOM_REPORT_ID_ATTRIBUTE = "CUSTOM_REPORT_ID";

    private CustomReportDao customReportDao;

    private PortalDao portalDao;

    private String customReportWorkerRunnableBeanName;

    public void setCustomReportDao(CustomReportDao customReportDao) {
        this.customReportDao = customReportDao;
    }

    public void setPortalDao(PortalDao portalDao) {
        this.portalDao = portalDao;
    }

    public void setCustomReportWorkerRunnableBeanName(String customReportWorkerRunnableBeanName) {
        this.customReportWorkerRunnableBeanName = customReportWorkerRunnableBeanName;
    }

    @Override
    protected Object executeImpl() throws Exception {
        int customReportId = Integer.parseInt((String) getStorableJob().getAttributes().get(CUSTOM_REPORT_ID_ATTRIBUTE));
        CustomReport customReport = customReportDao.getById(customReportId);

        CustomReportWorker worker = (CustomReportWorker) getApplicationContext().getBean(customReportWorkerRunnableBeanName);
        worker.setCustomReport(customReport);
        worker.setScheduledRun(true);
        worker.setManagerAddress(portalDao.getPortal().getInviteUrl());
        worker.setCustomReportStatus(new CustomReportStatus(customReport));
        worker.setTransactionManager(getTransactionManager());
        worker.enqueue();
        return MessageFormat.format("Custom report {0} queued as archived report {1,number,#}", customReport.getName(),
                worker.getCustomReportStatus().getArchivedReport().getId());
    }
}
