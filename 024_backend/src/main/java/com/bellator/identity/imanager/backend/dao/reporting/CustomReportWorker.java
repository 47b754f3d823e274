/*
 * Runs one custom report export from start to finish and records the outcome. enqueue, inside a
 * transaction, creates and saves an archived-report record and stores it on the status object. run
 * reloads that record through the resume report's id. It then starts the export with either the
 * API exporter or the template exporter and polls every five seconds until a result appears.
 * Finally it stores or discards the output, writes log records, raises alerts, notifies listeners
 * and, for scheduled runs, sends emails and approvals and schedules a reminder job. A static cache
 * maps archived-report ids to running export ids so that cancel can reach a running export. All
 * collaborators are injected through setters and must be present before enqueue or run.
 */
package com.bellator.identity.imanager.backend.dao.reporting;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.bellator.common.util.StringUtil;
import com.bellator.identity.common.data.Alert;
import com.bellator.identity.common.data.AlertCategory;
import com.bellator.identity.common.data.AlertType;
import com.bellator.identity.common.data.ArchivedReport;
import com.bellator.identity.common.data.CustomReport;
import com.bellator.identity.common.data.CustomReportGeneratedEvent;
import com.bellator.identity.common.data.CustomReportGeneratedListener;
import com.bellator.identity.common.data.CustomReportGenerator;
import com.bellator.identity.common.data.CustomReportStatus;
import com.bellator.identity.common.data.DataObjectFactory;
import com.bellator.identity.common.data.DefaultAlert;
import com.bellator.identity.common.data.DefaultArchivedReport;
import com.bellator.identity.common.data.DefaultLogRecord;
import com.bellator.identity.common.data.DefaultReportApproval;
import com.bellator.identity.common.data.DefaultReportFilter;
import com.bellator.identity.common.data.DefaultStorableJob;
import com.bellator.identity.common.data.Group;
import com.bellator.identity.common.data.LogRecord;
import com.bellator.identity.common.data.ReportApproval;
import com.bellator.identity.common.data.ReportApprover;
import com.bellator.identity.common.data.ReportFilter;
import com.bellator.identity.common.data.StorableJob;
import com.bellator.identity.common.data.User;
import com.bellator.identity.common.export.ExportFormat;
import com.bellator.identity.common.reporting.persistence.ReportReadException;
import com.bellator.identity.imanager.backend.dao.data.ArchivedReportDao;
import com.bellator.identity.imanager.backend.dao.data.LogRecordDao;
import com.bellator.identity.imanager.backend.dao.data.UserDao;
import com.bellator.identity.imanager.backend.dao.reporting.export.ReportExportDao;
import com.bellator.identity.imanager.backend.dao.reporting.export.ReportExportResult;
import com.bellator.identity.imanager.backend.event.SchedulerReloadJobsEvent;
import com.bellator.identity.imanager.backend.i18n.Strings;
import com.bellator.identity.imanager.backend.job.QuartzReportApprovalReminderJob;
import com.bellator.identity.imanager.backend.service.AlertService;
import com.bellator.identity.imanager.backend.util.CustomReportUtil;

import java.io.IOException;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bushe.swing.event.EventBus;
import org.quartz.Trigger;
import org.quartz.impl.triggers.CronTriggerImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataRetrievalFailureException;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Implements CustomReportGenerator, with the state of one report run held in instance fields. run
 * rewrites several of these fields as it works: the resume report, the custom report, and the
 * filter and format overrides.
 */
public final class CustomReportWorker implements CustomReportGenerator
{
    public PlatformTransactionManager getTransactionManager()
    {
        return transactionManager;
    }
    public void setTransactionManager(PlatformTransactionManager transactionManager)
    {
        this.transactionManager = transactionManager;
    }

    public UUID getId()
    {
        return id;
    }
    
    public void setId(UUID workerId)
    {
        this.id = workerId;
    }

    public ArchivedReport getResumeReport()
    {
        return resumeReport;
    }

    /**
     * Stores the archived report and, only when it carries a filter override, wraps that filter
     * text in a new DefaultReportFilter and also copies its discard-on-empty override. Without a
     * filter override, the current discard override is left unchanged. The argument must be
     * non-null, because getFilterOverride is called on it. run calls this again with the freshly
     * loaded record, so the stored overrides win over any values set earlier.
     */
    public void setResumeReport(ArchivedReport resumeReport)
    {
        this.resumeReport = resumeReport;
        if (this.resumeReport.getFilterOverride() != null)
        {
            ReportFilter filter = new DefaultReportFilter();
            filter.setFilter(resumeReport.getFilterOverride());
            setFilterOverride(filter);
            setDiscardIfEmptyOverride(resumeReport.getDiscardOnEmptyOverride());
        }
    }

    public User getUser()
    {
        return user;
    }

    public void setUser(User user)
    {
        this.user = user;
    }

    /**
     * A null value means there is no override. run then falls back to the report's own
     * isDiscardIfEmpty flag.
     */
    public Boolean isDiscardIfEmptyOverride()
    {
        return discardIfEmptyOverride;
    }

    public void setDiscardIfEmptyOverride(Boolean discardIfEmptyOverride)
    {
        this.discardIfEmptyOverride = discardIfEmptyOverride;
    }

    public ExportFormat getFormatOverride()
    {
        return formatOverride;
    }

    public void setFormatOverride(ExportFormat formatOverride)
    {
        this.formatOverride = formatOverride;
    }

    public CustomReportStatus getCustomReportStatus()
    {
        return customReportStatus;
    }

    public void setCustomReportStatus(CustomReportStatus customReportStatus)
    {
        this.customReportStatus = customReportStatus;
    }

    public CustomReportUtil getCustomReportUtil()
    {
        return customReportUtil;
    }

    public void setCustomReportUtil(CustomReportUtil customReportUtil)
    {
        this.customReportUtil = customReportUtil;
    }

    /**
     * When this is null, createArchivedReport uses the report's own additional filters and the
     * display string from CustomReportUtil instead.
     */
    public ReportFilter getFilterOverride()
    {
        return this.filterOverride;
    }

    public void setFilterOverride(ReportFilter filterOverride)
    {
        this.filterOverride = filterOverride;
    }
    public ReportExportDao getReportExportDao()
    {
        return reportExportDao;
    }

    public void setReportExportDao(ReportExportDao reportExportDao)
    {
        this.reportExportDao = reportExportDao;
    }

    public CustomReportStorageDao getReportStorageDao()
    {
        return reportStorageDao;
    }

    public void setReportStorageDao(CustomReportStorageDao reportStorageDao)
    {
        this.reportStorageDao = reportStorageDao;
    }

    public LogRecordDao getLogRecordDao()
    {
        return logRecordDao;
    }

    public void setLogRecordDao(LogRecordDao logRecordDao)
    {
        this.logRecordDao = logRecordDao;
    }

    public UserDao getUserDao()
    {
        return this.userDao;
    }
    
    public void setUserDao(UserDao userDao)
    {
        this.userDao = userDao;
    }
    
    public CustomReportEmailDao getReportEmailDao()
    {
        return reportEmailDao;
    }

    public void setReportEmailDao(CustomReportEmailDao reportEmailDao)
    {
        this.reportEmailDao = reportEmailDao;
    }

    /**
     * Builds and saves the archived-report record that run later loads by id. For scheduled runs
     * with an approver list, it expands every level-0 approver into ReportApproval entries. The
     * record also gets the report configuration, the initial status 4, the effective filter text
     * and description, the user, the format name and the discard override. The saved instance
     * returned by the DAO is the one handed back, so the caller sees the persisted id.
     */
    private ArchivedReport createArchivedReport(CustomReport customReport) throws ReportReadException
    {
        ArchivedReport archivedReport = new DefaultArchivedReport();
        // Approvals are collected only when scheduledRun is true and the approver list is
        // non-null. Manual runs get no approvals, and so later get no approval emails.
        if (scheduledRun && customReport.getReportApprovers() != null)
        {
            // Find users associated with the approval

            Set<ReportApproval> reportApprovals =
                new HashSet<ReportApproval>();
            for (ReportApprover approver : customReport.getReportApprovers())
            {
                // Approvers at any level other than 0 are skipped. Later levels are not added to
                // the record here, and run sends approvals for level 0 only.
                if (approver.getLevel() != 0)
                {
                    // Only first level approvers are handled here.
                    continue;
                }

                // A Group member is expanded into one approval per user that userDao.getByGroup
                // returns. Any other member is cast to User, so a member of another type would
                // throw ClassCastException. Example: a level-0 group of three users plus one
                // level-0 user adds four approval objects to the set.
                if (approver.getDomainMember() instanceof Group)
                {
                    List<User> users = userDao.getByGroup(
                        (Group) approver.getDomainMember(), null,
                        null, -1, -1);
                    // A null user list from the DAO adds no approvals for that group.
                    if (users != null)
                    {
                        for (User user : users)
                        {
                            ReportApproval approval = new DefaultReportApproval();
                            approval.setUser(user);
                            approval.setLevel(approver.getLevel());
                            reportApprovals.add(approval);
                        }
                    }
                }
                else
                {
                    ReportApproval approval = new DefaultReportApproval();
                    approval.setUser((User) approver.getDomainMember());
                    approval.setLevel(approver.getLevel());
                    reportApprovals.add(approval);
                }
            }
            archivedReport.setReportApprovals(reportApprovals);
        }

        if (log.isDebugEnabled())
        {
            log.debug("Creating archived report for report "
                + customReport.getName() + ", report filters "
                + customReport.getAdditionalFilters()
                + ",  filters "
                + getFilterOverride()
                + ", format " + getFormatOverride()
                + ", discard override: " + isDiscardIfEmptyOverride());
        }
        archivedReport.setReportConfiguration(customReport);
        // 4 is only the initial status value. run moves it to 3 when execution starts, and to 1, 5
        // or 2 when it ends.
        archivedReport.setReportStatus(4);
        // The override filter text wins. Otherwise the report's own additional filters are copied,
        // so the record always holds the filter that will be applied.
        archivedReport.setFilterOverride(getFilterOverride() != null
            ? getFilterOverride().getFilter()
            : customReport.getAdditionalFilters());
        archivedReport.setFilterString(getFilterOverride() != null
            ? getFilterOverride().getDescription()
            : getCustomReportUtil()
                .getFilterDisplayString(customReport));
        archivedReport.setUser(getUser());
        // The format is stored as the enum's string form, which run turns back into the constant
        // with ExportFormat.valueOf.
        archivedReport.setFormatOverride(getFormatOverride() != null
            ? getFormatOverride().toString() : null);
        archivedReport.setDiscardOnEmptyOverride(
            isDiscardIfEmptyOverride());
        // The return value of save replaces the local object. The saved entity carries the
        // generated id that run needs for getById.
        archivedReport = (ArchivedReport) archivedReportDao
            .save(archivedReport);

        if (log.isDebugEnabled())
        {
            log.debug("Created archived report entry: "
                + archivedReport);
        }

        return archivedReport;
    }

    /**
     * Builds a Quartz cron trigger whose name and group are both this class's simple name. The six
     * fields are seconds 0, the minute and hour of startTime, every day of month, every month, and
     * any day of week. Example: a startTime of 14:05 gives a trigger that fires every day at
     * 14:05:00. The cron parse can throw ParseException.
     */
    private Trigger createTrigger(Calendar startTime)
        throws ParseException
    {
        StringBuffer cronString = new StringBuffer("0 ");
        cronString.append(startTime.get(Calendar.MINUTE) + " ");
        cronString.append(startTime.get(Calendar.HOUR_OF_DAY) + " ");
        cronString.append(CRON_ALL + "  ");
        cronString.append(CRON_ALL + " ");
        cronString.append(CRON_ANY);

        return new CronTriggerImpl(getClass().getSimpleName(),
            getClass().getSimpleName(),
            cronString.toString());
    }

    /**
     * Picks the custom-text message key when the report defines an alert message, otherwise the
     * plain key. Both keys receive the same three arguments: report name, the URL's external form
     * and the alert message. reportUrl must be non-null.
     */
    private String generateAlertMessage(CustomReport customReport,
        ArchivedReport archivedReport, URL reportUrl)
    {
        return Strings.getString(
            StringUtil.defined(customReport.getAlertMessage())
                ? "CustomReportWorkerRunnable.AlertCustomText"
                : "CustomReportWorkerRunnable.AlertText",
            new Object[] { customReport.getName(), reportUrl.toExternalForm(),
                customReport.getAlertMessage() });
    }

    /**
     * Attempt to cancel any running report associated with
     * the given archived report id
     *
     * @param archivedReportId id of the archived report whose run should be cancelled
     *
     * @return true if the report was cancelled, false otherwise
     */
    public boolean cancel(int archivedReportId)
    {
        // Looks up the export id that run put into the static cache for this archived report. It
        // asks the template exporter to cancel first and tries the API exporter only when that
        // returns false. The result is false when no entry exists, which is the case before the
        // export starts and after run's final cleanup.
        boolean reportCancelled = false;
        if (log.isDebugEnabled())
        {
            log.debug("Attempting to cancel running archived "
                + "report " + archivedReportId);
        }
        
        // The cache is static, so this works from any worker instance, not only the one running
        // the report.
        String reportId = RUNNING_REPORT_ID_CACHE.getIfPresent(
            archivedReportId);

        if (log.isDebugEnabled())
        {
            log.debug("Found running id: " + reportId);
        }

        if (reportId != null)
        {
            reportCancelled = getReportExportDao()
                .cancelReport(reportId);
            if (!reportCancelled)
            {
                reportCancelled = getApiReportExportDao()
                    .cancelReport(reportId);
            }
        }

        if (log.isDebugEnabled())
        {
            log.debug("Cancelled: " + reportCancelled);
        }

        return reportCancelled;
    }

    /**
     * A template with Spring's default settings on the injected manager. enqueue uses it as is,
     * and run changes propagation and timeout on its own copy.
     */
    private TransactionTemplate createTransactionTemplate()
    {
        TransactionTemplate tt =
            new TransactionTemplate(getTransactionManager());
        return tt;
    }
    
    /**
     * Creates the archived record inside one transaction and stores it on the status object.
     * customReport, customReportStatus and archivedReportDao must already be set. A
     * ReportReadException is logged and rethrown unchecked, which makes TransactionTemplate roll
     * the transaction back.
     */
    public void enqueue()
    {
        createTransactionTemplate().execute(
            new TransactionCallbackWithoutResult()
        {
            protected void doInTransactionWithoutResult(
                TransactionStatus status)
            {
                try
                {
                    getCustomReportStatus().setArchivedReport(
                        createArchivedReport(customReport));
                }
                catch(ReportReadException e)
                {
                    log.error("Failed to create archived report", e);
                    throw new RuntimeException(e);
                }
            }
        });        
    }

    /**
     * Executes the report whose archived record was set through setResumeReport. The work runs in
     * three nested layers. The first try loads the pending record, and any failure there aborts
     * before the status is touched. The inner try performs the export; its failures mark the
     * record with status 2 and write a failure log record. The outer finally always clears the
     * export id and marks the status complete.
     */
    public void run()
    {
        TransactionTemplate tt = 
            createTransactionTemplate();
        // PROPAGATION_NOT_SUPPORTED runs the callback with no active transaction and suspends any
        // current one. The DAO calls during the long polling loop therefore do not share one open
        // transaction.
        tt.setPropagationBehavior(
            TransactionDefinition.PROPAGATION_NOT_SUPPORTED);
        // The timeout is given in seconds: 24 * 60 * 60 = 86400, one day.
        tt.setTimeout(24 * 60 * 60);
        tt.execute(new TransactionCallbackWithoutResult() {

            protected void doInTransactionWithoutResult(TransactionStatus status)
            {
                try {
                    if (getResumeReport() == null)
                    {
                        throw new IllegalStateException("Cannot run report, " +
                            "no associated report found");
                    }
                    
                    // Re-reads the record from the DAO instead of trusting the passed object, so
                    // overrides saved on the stored record are used.
                    ArchivedReport pendingReport = (ArchivedReport) getArchivedReportDao().
                        getById(getResumeReport().getId());
                    
                    if (pendingReport == null)
                    {
                        throw new IllegalStateException("Cannot run report, " +
                            "report with ID " + getResumeReport().getId() + " not found");                    
                    }
                    
                    // setResumeReport re-applies the stored filter and discard overrides. The
                    // report configuration is taken from the stored record, which replaces any
                    // value given through setCustomReport.
                    setResumeReport(pendingReport);
                    customReport = pendingReport.getReportConfiguration();
                    getCustomReportStatus().setArchivedReport(pendingReport);
                }
                catch (Exception e)
                {
                    log.error("Failed to load pending report", e);
                    throw new RuntimeException("Failed to load pending report", e);
                }
                
                try {
                    // A report with a defined API query is exported without a template, through
                    // the API exporter.
                    boolean isApiReport = StringUtil.defined(customReport.getApiQuery());
                    
                    // An explicit override wins, otherwise the report's flag applies, and API
                    // reports always discard. Example: override false on an API report still gives
                    // true.
                    boolean discardIfEmpty = 
                        (isDiscardIfEmptyOverride() != null 
                            ? isDiscardIfEmptyOverride()
                            : customReport.isDiscardIfEmpty()) || isApiReport;
                    
                    ReportExportResult result = null;
                    String reportId = null;
                    ArchivedReport archivedReport = null;
                    
                    try
                    {
                        getCustomReportStatus().setStartTime(new Date());
                        // Status value 101 is set before any validation, so it is already in place
                        // if the configuration check below fails.
                        getCustomReportStatus().setStatus(101);
                
                        // A template filename is required only for non-API reports. Failures here
                        // are caught by the outer catch, not the inner one, so the archived record
                        // keeps its status.
                        if (customReport == null ||
                            (!isApiReport &&
                                !StringUtil.defined(customReport.getTemplateFilename())))
                        {
                            log.error("Failed to execute custom report due to invalid configuration");
                            throw new IllegalArgumentException(
                                "Failed to execute custom report due to invalid configuration");
                        }
            
                        // Only non-API reports fetch a template channel; API reports pass null to
                        // the exporter.
                        ReadableByteChannel templateChannel = !isApiReport ?
                            reportStorageDao.getTemplate(customReport) :
                                (ReadableByteChannel) null;
            
                        try {
                            // Loads the record by the id placed on the status object by the first
                            // phase. Start time and status 3 are saved before the export begins.
                            archivedReport = (ArchivedReport) getArchivedReportDao().getById(
                                getCustomReportStatus().getArchivedReport().getId());
                            archivedReport.setStartTime(new Date());
                            archivedReport.setReportStatus(3);
            
                            archivedReport = (ArchivedReport) getArchivedReportDao().save(archivedReport);
                            getCustomReportStatus().setArchivedReport(archivedReport);
            
                            LogRecord logRecord = new DefaultLogRecord();
                            logRecord.setType(0);
                            logRecord.setLevel(3);
                            logRecord.setMessage(
                                "Begin execution of custom report: "
                                    + customReport.getName());
                            logRecord.setUser(user);
                            logRecordDao.save(logRecord);

                            // A null template for a non-API report is raised only after the begin
                            // log record has been written. The inner catch then marks the record
                            // with status 2.
                            if (!isApiReport && templateChannel == null)
                            {
                                log.error("Failed to execute custom report due to missing template");
                                throw new DataRetrievalFailureException("Failed to execute custom report due to missing template");
                            }

                            // Overrides stored on the archived record replace the in-memory ones.
                            // The filter text is also written into the report's additional
                            // filters, so the exporter sees it both ways.
                            if (StringUtil.defined(archivedReport.getFilterOverride()))
                            {
                                ReportFilter filter = new DefaultReportFilter();
                                filter.setFilter(archivedReport.getFilterOverride());
                                setFilterOverride(filter);
                                customReport.setAdditionalFilters(archivedReport.getFilterOverride());
                            }
                            if (StringUtil.defined(archivedReport.getFormatOverride()))
                            {
                                // ExportFormat.valueOf throws IllegalArgumentException for an
                                // unknown name. The inner catch then fails the run.
                                setFormatOverride(ExportFormat.valueOf(
                                    archivedReport.getFormatOverride()));
                            }

                            ReportExportDao reportExporter =
                                customReport.getApiQuery() != null ? getApiReportExportDao()
                                    : getReportExportDao();
                            // The returned id is the key for polling getResult, for the cancel
                            // cache and for the final removeResult call.
                            reportId = reportExporter.exportReport(customReport,
                                templateChannel,
                                getFilterOverride(),
                                getFormatOverride(),
                                discardIfEmpty,
                                archivedReport.getCreationTime());

                            // From this point cancel can find the running export; the outer
                            // finally removes the entry again.
                            RUNNING_REPORT_ID_CACHE.put(
                                archivedReport.getId(), reportId);

                            // Polls until the exporter returns a result. The loop leaves only
                            // through the discard break, the completion break, or an exception.
                            while (true)
                            {
                                if (log.isDebugEnabled())
                                {
                                    log.debug("Waiting for report to finish");
                                }
                                result = (customReport.getApiQuery() != null ?
                                    getApiReportExportDao() : getReportExportDao())
                                        .getResult(reportId);
                                if (result != null)
                                {
                                    if (log.isDebugEnabled())
                                    {
                                        log.debug("Report is finished");
                                    }

                                    // An exporter error is rethrown into the inner catch, which
                                    // records it and sets status 2.
                                    if (result.getError() != null)
                                    {
                                        throw result.getError();
                                    }

                                    archivedReport.setCompletionTime(new Date());
                                    // Output is stored when the run was not cancelled and either
                                    // produced rows or discarding is off. Example: no rows with
                                    // discard false stores the empty output; no rows with discard
                                    // true goes to the branch below instead.
                                    if (!result.isCancelled() && (result.isHadResults() || !discardIfEmpty))
                                    {
                                        // A FileChannel's size comes from the channel itself. For
                                        // other channel types, the size reported by the exporter
                                        // is used.
                                        boolean isFile = result.getResult() instanceof FileChannel;
                                        archivedReport.setResultsFilename(
                                            reportStorageDao.getResultsFilename(
                                                archivedReport, getFormatOverride()));
                                        archivedReport.setResultsSize(isFile ?
                                            ((FileChannel) result.getResult()).size() : result.getResultSize());
                                        getReportStorageDao().saveResults(archivedReport, result.getResult());
                                    }
                                    // Empty results with discarding on: a log record is written,
                                    // the archived record is deleted and the loop ends. No alert,
                                    // listener call, status update or email follows, although the
                                    // finally blocks still run.
                                    if (!result.isCancelled() && !result.isHadResults() && discardIfEmpty)
                                    {
                                        logRecord = new DefaultLogRecord();
                                        logRecord.setType(0);
                                        logRecord.setLevel(3);
                                        logRecord.setMessage(
                                            "Discarding empty results of custom report: "
                                                + customReport.getName());
                                        logRecord.setUser(user);
                                        logRecordDao.save(logRecord);
                                        archivedReportDao.delete(archivedReport);
                                        break;
                                    }

                                    // The link combines the manager address with the archived
                                    // record. It is used in the alert and stored on the record
                                    // only when there were results.
                                    URL reportUrl = getReportLinkGenerator().generateReportLink(
                                        getManagerAddress(), archivedReport);

                                    // An alert failure is logged and mentioned in the completion
                                    // log message, but it does not fail the report.
                                    boolean alertFailure = false;
                                    try
                                    {
                                        // Alerts are raised only for scheduled, non-cancelled runs
                                        // of reports with alertIfNotEmpty, and only when rows were
                                        // returned.
                                        if (!result.isCancelled() && customReport.isAlertIfNotEmpty())
                                        {
                                            if (isScheduledRun())
                                            {
                                                if (result.isHadResults())
                                                {
                                                    Alert alert = getDataObjectFactory().createAlert();
                                                    alert.setDate(new Date());
                                                    alert.setCategory(AlertCategory.CUSTOM_REPORT);
                                                    alert.setType(AlertType.CUSTOM_REPORT);
                                                    alert.setMessage(generateAlertMessage(
                                                        customReport, archivedReport, reportUrl));
                                                    alert.setReportUrl(reportUrl);
                                                    // AlertService.save takes a DefaultAlert, so an
                                                    // alert of another class from the factory is copied
                                                    // through the DefaultAlert constructor.
                                                    getAlertService().save(
                                                        alert instanceof DefaultAlert
                                                            ? (DefaultAlert) alert :
                                                                new DefaultAlert(alert));
                                                }
                                                else if (log.isDebugEnabled())
                                                {
                                                    log.debug("Not alerting on empty report");
                                                }
                                            }
                                        }
                                    }
                                    catch(Exception e)
                                    {
                                        log.error("Failed to send alert on report completion", e);
                                        alertFailure = true;
                                    }

                                    // The completion message differs for cancelled runs and adds a
                                    // notice when the alert failed.
                                    logRecord = new DefaultLogRecord();
                                    logRecord.setType(0);
                                    logRecord.setLevel(3);
                                    logRecord.setUser(user);
                                    logRecord.setMessage(
                                        result.isCancelled()
                                            ? "Custom report " + customReport.getName() + " cancelled" :
                                                "Finished execution of custom report: "
                                                    + customReport.getName()
                                                    + (alertFailure ? ", however there was an error sending an "
                                                    + "alert after report completion.  Check alert "
                                                    + "configuration or contact support for additional help" : ""));
                                    logRecordDao.save(logRecord);

                                    // Status 1 is set when rows were returned, otherwise 5. Both
                                    // values are set even for cancelled runs, but those are not
                                    // saved below.
                                    if (result.isHadResults())
                                    {
                                        archivedReport.setReportStatus(1);
                                    }
                                    else
                                    {
                                        archivedReport.setReportStatus(5);
                                    }
                                    if (result.isHadResults())
                                    {
                                        archivedReport.setReportUrl(reportUrl);
                                    }

                                    // A cancelled run's final status and completion time stay in
                                    // memory only, because the record is not saved here.
                                    if (!result.isCancelled())
                                    {
                                        archivedReportDao.save(archivedReport);
                                    }
                                    // Listeners are notified for cancelled runs too, and each
                                    // listener's exception is contained inside
                                    // customReportGenerated.
                                    customReportGenerated(customReport, archivedReport);

                                    // Emails, approvals and reminders apply only to scheduled runs
                                    // that were not cancelled.
                                    if (!result.isCancelled() && isScheduledRun())
                                    {
                                        // Send any emails
                                        if (StringUtil.defined(
                                            archivedReport.getReportConfiguration().getEmailAddresses()))
                                        {
                                            try
                                            {
                                                // The results are read back from storage for the
                                                // email. A send failure is logged and does not fail
                                                // the run.
                                                reportEmailDao.sendResults(archivedReport,
                                                    getReportStorageDao().getResults(archivedReport),
                                                    getReportStorageDao().getResultsFilename(
                                                        archivedReport, formatOverride));
                                            }
                                            catch(Exception e)
                                            {
                                                log.error("Failed to send report email", e);
                                            }
                                        }
                                        else if (log.isDebugEnabled())
                                        {
                                            log.debug("No email recipients specified for custom report");
                                        }
                                        
                                        // Send any approvals, if needed
                                        if ((archivedReport.getReportApprovals() != null) &&
                                            (archivedReport.getReportApprovals().size() > 0))
                                        {
                                            // Attempt to send report itself if we have it, otherwise fetch
                                            // from storage DAO
                                            ReadableByteChannel results = result.getResult();
                                            // A FileChannel result is rewound to position 0 and
                                            // reused after saveResults read it. Other channel
                                            // types are not rewound, so the stored copy is read
                                            // again instead.
                                            if (result.getResult() instanceof FileChannel)
                                            {
                                                ((FileChannel) results).position(0); 
                                            }
                                            else
                                            {
                                                results = getReportStorageDao()
                                                    .getResults(archivedReport);                                        
                                            }
                                            
                                            try
                                            {
                                                // Level 0 matches the first-level approvals built in
                                                // createArchivedReport.
                                                reportEmailDao.sendApprovals(archivedReport, 
                                                    0 /* first level */, 
                                                    managerAddress,
                                                    results,
                                                    getReportStorageDao()
                                                        .getResultsFilename(archivedReport, formatOverride));
                                            }
                                            catch(Exception e)
                                            {
                                                log.error("Failed to send report email", e);
                                            }
                                        }
                                        else if (log.isDebugEnabled())
                                        {
                                            log.debug("No report approvals specified for custom report");
                                        }
                                        
                                        // If there is an approval wait interval, configure reminders
                                        if (archivedReport.getReportConfiguration().getApprovalWaitInterval() > 0)
                                        {
                                            // Schedule reminder
                                            StorableJob job = new DefaultStorableJob();
                                            // The job is named with the archived id and runs
                                            // QuartzReportApprovalReminderJob. Its daily trigger
                                            // fires at the current hour and minute. Example: a
                                            // wait interval of 3 at 09:30 gives a job that fires
                                            // daily at 09:30 with REMAINING_REMINDERS set to "3".
                                            job.setName("Report Approval Reminder " + archivedReport.getId());
                                            job.setCommand(QuartzReportApprovalReminderJob.class.getName());
                                            job.setSchedule(createTrigger(Calendar.getInstance()));
                                            job.setActive(true);

                                            Map<String, String> attributes = new HashMap<String, String>();
                                            attributes.put("ARCHIVED_REPORT_ID",
                                                String.valueOf(archivedReport.getId()));
                                            attributes.put("REMAINING_REMINDERS",
                                                String.valueOf(archivedReport.getReportConfiguration().getApprovalWaitInterval()));

                                            job.setAttributes(attributes);
                                            archivedReport.setReminderSchedule(job);
                                            // The job is attached to the record and saved with it
                                            // before the event is published.
                                            archivedReportDao.save(archivedReport);

                                            // The EventBus event is published after the save, so
                                            // any subscriber that reloads jobs finds the stored
                                            // reminder.
                                            EventBus.publish(new SchedulerReloadJobsEvent(this));
                                        }
                                    }
                                    break;
                                }
                                else
                                {
                                    // Waits 5000 ms between polls. The loop sets no limit on the
                                    // number of polls.
                                    Thread.currentThread().sleep(5000);
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            // Records the error on the status object, then marks the loaded record
                            // with status 2 and a completion time. A save failure there is only
                            // logged, so the failure log record below is still attempted.
                            getCustomReportStatus().setError(e);
                            if (archivedReport != null)
                            {
                                archivedReport.setReportStatus(2);
                                archivedReport.setCompletionTime(new Date());
                                try
                                {
                                    archivedReportDao.save(archivedReport);
                                }
                                catch(DataAccessException dae)
                                {
                                    log.error("Failed to set status of archived report", dae);
                                }
                            }
                            
                            log.error("Error occurred executing custom report", e);
                
                            LogRecord logRecord = new DefaultLogRecord();
                            logRecord.setType(0);
                            // Level 0 is used for the failure record, while the begin and finish
                            // records use level 3.
                            logRecord.setLevel(0);
                            logRecord.setUser(user);
                            logRecord.setMessage("Execution of custom report "
                                + customReport.getName() + " failed: "
                                + e.getLocalizedMessage());
                
                            try
                            {
                                logRecordDao.save(logRecord);
                            }
                            catch(DataAccessException dae)
                            {
                                log.error("Failed to save log record", dae);
                            }
                        }
                        finally
                        {
                            // The result channel is closed whenever one was returned, whether the
                            // run succeeded, was discarded or failed. A close failure only logs a
                            // warning.
                            if (result != null && result.getResult() != null)
                            {
                                try
                                {
                                    result.getResult().close();
                                }
                                catch(IOException e)
                                {
                                    log.warn("Failed to close temporary results", e);
                                }
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        // Catches failures thrown before the inner try, such as invalid
                        // configuration or template retrieval. It records them on the status
                        // object without changing the archived record.
                        log.error("Failing report due to error", e);
                        getCustomReportStatus().setError(e);
                    }
                    finally
                    {
                        // Cleanup happens only when an export was started. The result is removed
                        // through the template exporter, and the cancel cache entry is dropped
                        // once the record is known.
                        if (reportId != null)
                        {
                            reportExportDao.removeResult(reportId);
                            if (archivedReport != null)
                            {
                                RUNNING_REPORT_ID_CACHE.invalidate(archivedReport.getId());
                            }
                        }
                
                        getCustomReportStatus().setEndTime(new Date());
                        getCustomReportStatus().setComplete(true);
                        // The final status is 3 when any error was recorded on the status object,
                        // otherwise 2.
                        getCustomReportStatus().setStatus(
                            getCustomReportStatus().getError() != null
                                ? 3 : 2);   
                    }
                } catch (Exception e) {
                    // Any remaining exception propagates out of the TransactionTemplate as a
                    // RuntimeException.
                    log.error("Failed to run report", e);
                    throw new RuntimeException(e);
                }
            }            
        });        
    }

    public CustomReport getCustomReport()
    {
        return this.customReport;
    }
    public void setCustomReport(CustomReport customReport)
    {
        this.customReport = customReport;
    }

    public boolean isScheduledRun()
    {
        return this.scheduledRun;
    }
    public void setScheduledRun(boolean scheduledRun)
    {
        this.scheduledRun = scheduledRun;
    }
    
    public String getManagerAddress()
    {
        return this.managerAddress;
    }

    public void setManagerAddress(String managerAddress)
    {
        this.managerAddress = managerAddress;
    }

    public ArchivedReportDao getArchivedReportDao()
    {
        return archivedReportDao;
    }

    public void setArchivedReportDao(ArchivedReportDao archivedReportDao)
    {
        this.archivedReportDao = archivedReportDao;
    }

    public void addCustomReportGeneratedListener(CustomReportGeneratedListener listener)
    {
        getCustomReportGeneratedListeners().add(listener);
    }

    /**
     * Builds one event and passes it to each listener in the set. A listener's exception is logged
     * so that the remaining listeners are still called and run continues.
     */
    public void customReportGenerated(CustomReport customReport, ArchivedReport archive)
    {
        CustomReportGeneratedEvent evt =
            new CustomReportGeneratedEvent(this, customReport, archive);
        for (CustomReportGeneratedListener listener : getCustomReportGeneratedListeners())
        {
            try
            {
                listener.customReportGenerated(evt);
            }
            catch(Exception e)
            {
                log.error("CustomReportGeneratedListener " + listener + " failed", e);
            }
        }
    }

    public Set<CustomReportGeneratedListener> getCustomReportGeneratedListeners()
    {
        return customReportGeneratedListeners;
    }

    public void removeCustomReportGeneratedListener(CustomReportGeneratedListener listener)
    {
        getCustomReportGeneratedListeners().remove(listener);
    }

    /**
     * Replaces the whole listener set, including listeners added earlier through
     * addCustomReportGeneratedListener.
     */
    public void setCustomReportGeneratedListeners(
        Set<CustomReportGeneratedListener> customReportGeneratedListeners)
    {
        this.customReportGeneratedListeners = customReportGeneratedListeners;
    }

    public ReportLinkGenerator getReportLinkGenerator()
    {
        return reportLinkGenerator;
    }

    public void setReportLinkGenerator(ReportLinkGenerator reportLinkGenerator)
    {
        this.reportLinkGenerator = reportLinkGenerator;
    }

    public AlertService getAlertService()
    {
        return alertService;
    }

    public void setAlertService(AlertService alertService)
    {
        this.alertService = alertService;
    }

    public DataObjectFactory getDataObjectFactory()
    {
        return dataObjectFactory;
    }

    public void setDataObjectFactory(DataObjectFactory dataObjectFactory)
    {
        this.dataObjectFactory = dataObjectFactory;
    }
    
    public ReportExportDao getApiReportExportDao()
    {
        return apiReportExportDao;
    }
    
    public void setApiReportExportDao(ReportExportDao apiReportExportDao)
    {
        this.apiReportExportDao = apiReportExportDao;
    }
    
    private static final Logger log = LoggerFactory.getLogger(CustomReportWorker.class);
    /**
     * Quartz cron token meaning no specific value, used for the day-of-week field.
     */
    private static final String CRON_ANY = "?";
    /**
     * Quartz cron token matching every value, used for the day-of-month and month fields.
     */
    private static final String CRON_ALL = "*";
    /**
     * Shared by all instances, with no size limit or expiry. An entry maps an archived-report id
     * to its running export id from the exporter call until run's final cleanup.
     */
    private static Cache<Integer, String> RUNNING_REPORT_ID_CACHE =
        CacheBuilder.newBuilder().build();
    /**
     * The archived record to run. It must be set before run and is replaced there by the reloaded
     * copy.
     */
    private ArchivedReport resumeReport;
    private CustomReport customReport;
    private ReportExportDao reportExportDao;
    private ReportExportDao apiReportExportDao;
    private CustomReportStorageDao reportStorageDao;
    private ArchivedReportDao archivedReportDao;
    private LogRecordDao logRecordDao;
    private AlertService alertService;
    private DataObjectFactory dataObjectFactory;
    private UserDao userDao;
    private CustomReportEmailDao reportEmailDao;
    private ReportLinkGenerator reportLinkGenerator;
    /**
     * When true, first-level approvals are added to the record and alerts, emails, approvals and
     * reminder jobs follow completion.
     */
    private boolean scheduledRun;
    private String managerAddress;
    private Set<CustomReportGeneratedListener> customReportGeneratedListeners = 
        new HashSet<CustomReportGeneratedListener>();
    /**
     * Replaced during run by the archived record's stored filter when that filter is defined.
     */
    private ReportFilter filterOverride;
    private CustomReportUtil customReportUtil;
    /**
     * Receives the archived record, start and end times, the error, the status values and the
     * completion flag during enqueue and run.
     */
    private CustomReportStatus customReportStatus;
    private ExportFormat formatOverride;
    /**
     * A null value means no override, so the report's own setting decides.
     */
    private Boolean discardIfEmptyOverride;
    private User user;
    private UUID id;
    private PlatformTransactionManager transactionManager;
}
