/*
 * Runs once at startup to move report templates and result data from the file-backed storage DAO
 * into the database-backed one, then deploy template files found in a staging directory. Each
 * staging file that the export DAO accepts, and whose template properties carry lwlReportName and
 * lwlCategoryName, either creates its category and report or is compared by digest with the stored
 * template to decide whether to overwrite the report's settings. Report metadata is written in one
 * TransactionTemplate transaction and the template bytes in later ones through saveReportTemplate.
 * When any report changed, a SchedulerReloadJobsEvent is published. Deployment errors are logged
 * and swallowed; migration errors other than file-not-found propagate out of onStartup.
 */
package com.bellator.identity.imanager.backend.startup;

import com.bellator.common.util.ArrayUtil;
import com.bellator.common.util.StringUtil;
import com.bellator.identity.common.backend.startup.StartupAction;
import com.bellator.identity.common.data.ArchivedReport;
import com.bellator.identity.common.data.CustomReport;
import com.bellator.identity.common.data.DataObjectFactory;
import com.bellator.identity.common.data.DefaultCustomReport;
import com.bellator.identity.common.data.ReportCategory;
import com.bellator.identity.common.data.ScheduleableUtils;
import com.bellator.identity.common.data.StorableJob;
import com.bellator.identity.common.export.ExportFormat;
import com.bellator.identity.imanager.backend.dao.data.ArchivedReportDao;
import com.bellator.identity.imanager.backend.dao.data.CustomReportDao;
import com.bellator.identity.imanager.backend.dao.data.ReportCategoryDao;
import com.bellator.identity.imanager.backend.dao.reporting.CustomReportStorageDao;
import com.bellator.identity.imanager.backend.dao.reporting.export.ReportExportDao;
import com.bellator.identity.imanager.backend.event.SchedulerReloadJobsEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;

import org.bushe.swing.event.EventBus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.util.StringUtils;

/**
 * A startup action which moves file-based report templates and results into the database
 * and deploys the report templates found in the report staging directory.
 */
public class DeployReportsStartupAction implements StartupAction {

    private Logger log = LoggerFactory.getLogger(getClass());

    private PlatformTransactionManager transactionManager;

    private CustomReportDao customReportDao;

    /**
     * Source storage used only by the migration steps; templates and results are read from here
     * and then removed from it.
     */
    private CustomReportStorageDao fileReportStorageDao;

    /**
     * Destination storage: migrated and deployed templates and results are written here, and
     * deployed templates are compared against what it returns.
     */
    private CustomReportStorageDao reportStorageDao;

    private ArchivedReportDao archivedReportDao;

    /**
     * Path of the staging directory; deployReports requires it to exist and be a directory, and
     * reads only its direct regular files.
     */
    private String reportStagingDirectory;

    /**
     * Algorithm name passed to MessageDigest.getInstance for template comparison; an unknown name
     * raises NoSuchAlgorithmException, which makes every update comparison fail and be logged per
     * file.
     */
    private String templateComparisonHashAlgorithm;

    private DataObjectFactory dataObjectFactory;

    private ReportCategoryDao reportCategoryDao;

    /**
     * Decides which file names are valid templates, reads a template's properties and updates the
     * supported filters of a report before it is saved.
     */
    private ReportExportDao reportExportDao;

    private ExecutorService executorService;

    /**
     * @return the executorService
     */
    public ExecutorService getExecutorService() {
        return executorService;
    }

    /**
     * @param executorService the executorService to set
     */
    public void setExecutorService(ExecutorService executorService) {
        this.executorService = executorService;
    }

    /**
     * @return the reportExportDao
     */
    public ReportExportDao getReportExportDao() {
        return reportExportDao;
    }

    /**
     * @param reportExportDao the reportExportDao to set
     */
    public void setReportExportDao(ReportExportDao reportExportDao) {
        this.reportExportDao = reportExportDao;
    }

    /**
     * @return the reportCategoryDao
     */
    public ReportCategoryDao getReportCategoryDao() {
        return reportCategoryDao;
    }

    /**
     * @param reportCategoryDao the reportCategoryDao to set
     */
    public void setReportCategoryDao(ReportCategoryDao reportCategoryDao) {
        this.reportCategoryDao = reportCategoryDao;
    }

    /**
     * @return the dataObjectFactory
     */
    public DataObjectFactory getDataObjectFactory() {
        return dataObjectFactory;
    }

    /**
     * @param dataObjectFactory the dataObjectFactory to set
     */
    public void setDataObjectFactory(DataObjectFactory dataObjectFactory) {
        this.dataObjectFactory = dataObjectFactory;
    }

    /**
     * @return the templateComparisonHashAlgorithm
     */
    public String getTemplateComparisonHashAlgorithm() {
        return templateComparisonHashAlgorithm;
    }

    /**
     * @param templateComparisonHashAlgorithm the templateComparisonHashAlgorithm to set
     */
    public void setTemplateComparisonHashAlgorithm(String templateComparisonHashAlgorithm) {
        this.templateComparisonHashAlgorithm = templateComparisonHashAlgorithm;
    }

    /**
     * @return the reportStagingDirectory
     */
    public String getReportStagingDirectory() {
        return reportStagingDirectory;
    }

    /**
     * @param reportStagingDirectory the reportStagingDirectory to set
     */
    public void setReportStagingDirectory(String reportStagingDirectory) {
        this.reportStagingDirectory = reportStagingDirectory;
    }

    /**
     * @return the archivedReportDao
     */
    public ArchivedReportDao getArchivedReportDao() {
        return archivedReportDao;
    }

    /**
     * @param archivedReportDao the archivedReportDao to set
     */
    public void setArchivedReportDao(ArchivedReportDao archivedReportDao) {
        this.archivedReportDao = archivedReportDao;
    }

    /**
     * @return the reportStorageDao
     */
    public CustomReportStorageDao getReportStorageDao() {
        return reportStorageDao;
    }

    /**
     * @param reportStorageDao the reportStorageDao to set
     */
    public void setReportStorageDao(CustomReportStorageDao reportStorageDao) {
        this.reportStorageDao = reportStorageDao;
    }

    /**
     * @return the fileReportStorageDao
     */
    public CustomReportStorageDao getFileReportStorageDao() {
        return fileReportStorageDao;
    }

    /**
     * @param fileReportStorageDao the fileReportStorageDao to set
     */
    public void setFileReportStorageDao(CustomReportStorageDao fileReportStorageDao) {
        this.fileReportStorageDao = fileReportStorageDao;
    }

    /**
     * @return the customReportDao
     */
    public CustomReportDao getCustomReportDao() {
        return customReportDao;
    }

    /**
     * @param customReportDao the customReportDao to set
     */
    public void setCustomReportDao(CustomReportDao customReportDao) {
        this.customReportDao = customReportDao;
    }

    /**
     * @return the transactionManager
     */
    public PlatformTransactionManager getTransactionManager() {
        return transactionManager;
    }

    /**
     * @param transactionManager the transactionManager to set
     */
    public void setTransactionManager(PlatformTransactionManager transactionManager) {
        this.transactionManager = transactionManager;
    }

    @Override
    public boolean doWait() {
        return false;
    }

    @Override
    public void onStartup() throws Exception {
        // Migration runs first so that templates still held as files are already in
        // reportStorageDao when deployReport compares digests against it; a migration exception
        // that is not file-not-found ends onStartup before any deployment.
        migrateFileReports();
        deployReports();
    }

    /**
     * Scans the staging directory and deploys each regular file, counting those that created or
     * changed a report. Every exception, including the IllegalArgumentException for a missing or
     * non-directory path, is caught and logged, so startup continues without deployment.
     */
    private void deployReports() {
        try {
            Collection<Future<Boolean>> deployedStatus = null;

            if (log.isDebugEnabled()) {
                log.debug("Deploying necessary reports/changes.  Staging directory is " + getReportStagingDirectory());
            }

            File reportStagingDirectory = new File(getReportStagingDirectory());

            if (!reportStagingDirectory.exists()) {
                throw new IllegalArgumentException("Report staging directory " + getReportStagingDirectory() + " does not exist");
            }
            if (!reportStagingDirectory.isDirectory()) {
                throw new IllegalArgumentException("Report staging directory " + getReportStagingDirectory() + " is not a directory");
            }
            File reportFiles[] = reportStagingDirectory.listFiles();

            if (log.isDebugEnabled() && reportFiles != null) {
                log.debug("Found " + reportFiles.length + " possible reports to deploy");
            }
            int deployedCount = 0;
            for (File reportFile : reportFiles) {
                boolean deployed;

                // Subdirectories and other non-regular entries are skipped; only files are passed
                // to deployReport(File).
                if (reportFile.isFile()) {
                    if ((deployed = deployReport(reportFile))) {
                        deployedCount++;
                    }
                }
            }

            if (log.isDebugEnabled()) {
                log.debug(deployedCount + " reports added/updated");
            }
            // The scheduler is told to reload only when at least one report was added or updated,
            // for example so that a newly created report's schedule job gets picked up.
            if (deployedCount > 0) {
                EventBus.publish(new SchedulerReloadJobsEvent(this));
            }

        } catch (Exception e) {
            log.error("Failed to deploy reports", e);
        }
    }

    /**
     * Stores the template bytes and then saves the report, in two separate transactions: the first
     * writes the data stream to reportStorageDao, the second refreshes the report's supported
     * filters and saves the report, returning the saved instance. If the second transaction fails
     * the stored template from the first is already committed. Requires a non-null report with a
     * defined template filename and non-null data.
     */
    private DefaultCustomReport saveReportTemplate(final DefaultCustomReport customReport, final DataHandler data) throws IOException {
        if (customReport == null || !StringUtil.defined(customReport.getTemplateFilename())) {
            throw new IllegalArgumentException("Custom report object must be populated");
        }
        if (data == null) {
            throw new IllegalArgumentException("Report template data must be available");
        }

        if (log.isDebugEnabled()) {
            log.debug("Saving updated template for report " + customReport);
        }

        TransactionTemplate tt = new TransactionTemplate(getTransactionManager());

        final TransactionCallbackWithoutResult templateCallback = new TransactionCallbackWithoutResult() {

            @Override
            protected void doInTransactionWithoutResult(TransactionStatus ts) {
                try {
                    reportStorageDao.saveTemplate(customReport, Channels.newChannel(data.getInputStream()));
                } catch (IOException e) {
                    // The IOException from opening the stream is rethrown as a runtime
                    // DataAccessResourceFailureException so the checked exception can leave the
                    // callback and TransactionTemplate rolls this transaction back.
                    throw new DataAccessResourceFailureException("Failed to store template for report: " + customReport.getName(), e);
                }
            }
        };
        tt.execute(templateCallback);

        return tt.execute(new TransactionCallback<DefaultCustomReport>() {

            @Override
            public DefaultCustomReport doInTransaction(TransactionStatus ts) {
                getReportExportDao().updateSupportedFilters(customReport);

                return (DefaultCustomReport) getCustomReportDao().save(customReport);
            }
        });
    }

    /**
     * Creates or updates one report from a template file's properties and returns true if anything
     * changed. Metadata work happens in one transaction; on change, the template bytes are then
     * stored through saveReportTemplate, which also persists the report again.
     */
    private boolean deployReport(final File reportFile, final Properties props) {
        final String reportName = props.getProperty("lwlReportName");
        final String categoryName = props.getProperty("lwlCategoryName");
        final String defaultSchedule = props.getProperty("lwlDefaultSchedule");
        final String defaultFilters = props.getProperty("lwlDefaultFilters");
        // A missing key yields false; a present key goes through Boolean.parseBoolean, so only a
        // case-insensitive "true" gives true and any other text gives false.
        final boolean discardIfEmpty = props.containsKey("lwlDiscardIfEmpty") ? Boolean.parseBoolean(props.getProperty("lwlDiscardIfEmpty")) : false;
        final boolean doAlert = props.containsKey("lwlDoAlert") ? Boolean.parseBoolean(props.getProperty("lwlDoAlert")) : false;
        final String alertMessage = props.getProperty("lwlAlertMessage");
        final Set<ExportFormat> supportedFormats = new LinkedHashSet<ExportFormat>();
        final String outputFormatString = props.getProperty("lwlOutputFormat");

        // A comma-separated list such as "pdf, bogus" is split, stripped of all whitespace and
        // upper-cased, giving "PDF" and "BOGUS"; valueOf accepts PDF and throws for BOGUS, which
        // is logged and skipped. The LinkedHashSet drops duplicates like "pdf,PDF" and keeps the
        // listed order.
        if (StringUtil.defined(outputFormatString)) {
            String outputFormats[] = outputFormatString.split(",");
            for (String outputFormat : outputFormats) {
                outputFormat = StringUtils.trimAllWhitespace(outputFormat);
                try {
                    supportedFormats.add(ExportFormat.valueOf(outputFormat.toUpperCase()));
                } catch (IllegalArgumentException e) {
                    log.warn("Invalid output format: " + outputFormat, e);
                }
            }
        }
        // The first valid listed format becomes the report's export format; with no valid entries
        // PDF is used.
        final ExportFormat outputFormat = supportedFormats.size() > 0 ? supportedFormats.iterator().next() : ExportFormat.PDF;
        final TransactionTemplate tt = new TransactionTemplate(getTransactionManager(), new DefaultTransactionDefinition());
        // Carries the report and file out of the anonymous callback, since captured locals must be
        // effectively final; both slots are filled only when the callback returns true.
        final Object reportAndFile[] = new Object[2];
        // The callback's Boolean result is unboxed here; when the callback throws, the transaction
        // rolls back and the exception reaches deployReport(File), which logs it.
        final boolean updated = (boolean) tt.execute(new TransactionCallback() {

            @Override
            public Object doInTransaction(TransactionStatus ts) {
                boolean reportCreatedOrUpdated = false;

                try {

                    if (log.isDebugEnabled()) {
                        log.debug("Determining if report " + reportName + ", category " + categoryName + ", filters " + defaultFilters + ", schedule " + defaultSchedule + ", discard-if-empty " + discardIfEmpty + ", do-alert " + doAlert + ", alert message " + alertMessage + " needs to be deployed");
                    }

                    // Category names are present because deployReport(File) only calls this method
                    // when both name properties exist; a missing category is created and saved
                    // before the report lookup uses it.
                    ReportCategory category = getReportCategoryDao().getByName(categoryName);

                    if (category == null) {
                        if (log.isDebugEnabled()) {
                            log.debug("Report category " + categoryName + " does not exist.  Will create");
                        }
                        category = getDataObjectFactory().createReportCategory();
                        category.setName(categoryName);
                        category = getReportCategoryDao().save(category);
                    }
                    CustomReport report = getCustomReportDao().getByNameAndCategory(reportName, category);

                    // New report branch: every setting comes from the properties, and the saved
                    // report is handed on for template storage.
                    if (report == null) {
                        if (log.isDebugEnabled()) {
                            log.debug("Report " + reportName + " does not exist in category " + category.getName());
                        }
                        report = getDataObjectFactory().createCustomReport();
                        report.setName(reportName);
                        report.setCategory(category);
                        report.setExportFormat(outputFormat);
                        // Only on creation, one fixed substring of the default filters is replaced
                        // before storing; the update branch stores the filters as given.
                        report.setAdditionalFilters(defaultFilters != null ? defaultFilters.replace("station_group_id::1", "station_group_id::-1") : null);
                        report.setDiscardIfEmpty(discardIfEmpty);
                        report.setTemplateFilename(reportFile.getName());

                        // A schedule property creates an active, non-cron job whose trigger is
                        // built from the current time and the schedule text.
                        if (StringUtil.defined(defaultSchedule)) {
                            StorableJob reportJob = getDataObjectFactory().createStorableJob();

                            reportJob.setCommand("bean:customReportJob");
                            reportJob.setActive(true);
                            reportJob.setUsesCron(false);
                            reportJob.setSchedule(ScheduleableUtils.createTrigger(new Date(), defaultSchedule));

                            report.setSchedule(reportJob);
                        }
                        // Alert settings are applied only when a message is also defined;
                        // otherwise a warning is logged and the report keeps its defaults.
                        if (doAlert) {
                            if (!StringUtil.defined(alertMessage)) {
                                log.warn("Alert message not defined for template " + reportFile + " but alerting requested.  Ignoring");
                            } else {
                                report.setAlertIfNotEmpty(doAlert);
                                report.setAlertMessage(alertMessage);
                            }
                        }
                        // Size is taken from the staging file on disk, the same file whose bytes
                        // saveReportTemplate stores afterwards.
                        report.setTemplateSize(reportFile.length());

                        if (supportedFormats.size() > 0) {
                            report.setSupportedFormats(supportedFormats);
                        }

                        report = getCustomReportDao().save(report);

                        if (log.isTraceEnabled()) {
                            log.trace("Saved report: " + report);
                        }
                        reportAndFile[0] = report;
                        reportAndFile[1] = reportFile;

                        reportCreatedOrUpdated = true;

                    } else {
                        if (log.isDebugEnabled()) {
                            log.debug("Report " + reportName + " exists in category " + category.getName() + ".  Need to determine if updated.");
                        }
                        String newHashString = getHashString(reportFile);
                        // When storage returns no template channel, getHashString gives null,
                        // which never equals the file's digest, so the report is treated as
                        // changed.
                        String curHashString = getHashString(getReportStorageDao().getTemplate(report));
                        if (log.isDebugEnabled()) {
                            log.debug("Current hash is " + curHashString + ", new is " + newHashString);
                        }

                        if (!Objects.equals(curHashString, newHashString)) {
                            if (log.isDebugEnabled()) {
                                log.debug("New template is different than original.  Overwriting");
                            }

                            // Only format, filters, discard flag, filename, size and supported
                            // formats are overwritten here; category, schedule and alert settings
                            // stay as they were. The changed fields are saved by
                            // saveReportTemplate afterwards.
                            report.setExportFormat(outputFormat);
                            report.setAdditionalFilters(defaultFilters);
                            report.setDiscardIfEmpty(discardIfEmpty);
                            report.setTemplateFilename(reportFile.getName());
                            report.setTemplateSize(reportFile.length());

                            if (supportedFormats.size() > 0) {
                                report.setSupportedFormats(supportedFormats);
                            } else {
                                // With no valid formats listed, the previous supported formats are
                                // cleared rather than kept.
                                report.setSupportedFormats(null);
                            }

                            reportAndFile[0] = report;
                            reportAndFile[1] = reportFile;

                            reportCreatedOrUpdated = true;

                        }
                    }
                } catch (Exception e) {
                    log.warn("Failed to create/update report: " + reportName, e);
                    throw (e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e));
                }

                return reportCreatedOrUpdated;
            }
        });

        // Template bytes are stored only after the metadata transaction has committed; a failure
        // here is rethrown after that commit.
        if (updated) {
            try {
                saveReportTemplate((DefaultCustomReport) reportAndFile[0], new DataHandler(new FileDataSource((File) reportAndFile[1])));
            } catch (Exception e) {
                log.warn("Failed to save report template", e);
                throw (e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e));
            }
        }

        return updated;
    }

    /**
     * Filters one staging file before deployment: its name must be accepted by the export DAO, its
     * properties must be readable and both lwlReportName and lwlCategoryName must be present. Any
     * exception is logged and false is returned, so one bad file does not stop the others.
     */
    private boolean deployReport(final File reportFile) {
        boolean deployed = false;

        try {
            if (getReportExportDao().isValidReportTemplate(reportFile.getName())) {

                if (log.isTraceEnabled()) {
                    log.trace("Attempting to deploy report file: " + reportFile.getName());
                }

                Properties props = getReportExportDao().getTemplateProperties(reportFile.getAbsolutePath());

                if (props != null) {
                    if (log.isTraceEnabled()) {
                        log.trace("Report has " + props.size() + " properties.  Determining whether to deploy");
                    }
                    if (props.containsKey("lwlReportName") && props.containsKey("lwlCategoryName")) {
                        if (log.isDebugEnabled()) {
                            log.debug("Report has necessary properties.  Will attempt deploy if necessary");
                        }
                        deployed = deployReport(reportFile, props);

                    }
                }
            } else if (log.isTraceEnabled()) {
                log.trace("File " + reportFile + " is not valid template file");
            }
        } catch (Exception e) {
            log.error("Error deploying report " + reportFile, e);
        }

        return deployed;
    }

    /**
     * Opens the file as a channel; the overload below closes it once end of stream is reached.
     */
    private String getHashString(final File file) throws NoSuchAlgorithmException, FileNotFoundException, IOException {
        return getHashString(new FileInputStream(file).getChannel());
    }

    /**
     * Reads the channel to the end into a digest of the configured algorithm and returns it as a
     * hex string; a null channel yields null, which callers compare with Objects.equals.
     */
    private String getHashString(final ReadableByteChannel data) throws NoSuchAlgorithmException, IOException {
        if (log.isDebugEnabled()) {
            log.debug("Computing " + getTemplateComparisonHashAlgorithm() + " digest for data " + data);
        }
        if (data == null) {
            return null;
        }
        MessageDigest digest = MessageDigest.getInstance(getTemplateComparisonHashAlgorithm());
        // One 32768-byte buffer is reused for every read.
        final ByteBuffer buf = ByteBuffer.allocate(32768);
        int bytesRead = 0;

        while (true) {
            // rewind resets the position but not the limit left by the previous flip, so each read
            // fills at most as many bytes as the one before; for instance full reads of a
            // 70000-byte file go 32768, 32768, then 4464, and the digest still covers every byte
            // in order.
            buf.rewind();
            bytesRead = data.read(buf);

            if (log.isTraceEnabled()) {
                log.trace("Read " + bytesRead + " bytes");
            }

            // A read of zero bytes updates nothing and loops again; only -1 ends the loop.
            if (bytesRead > 0) {
                buf.flip();
                digest.update(buf);
            } else if (bytesRead == -1) {
                data.close();
                String hashString = ArrayUtil.toHexString(digest.digest());
                if (log.isDebugEnabled()) {
                    log.debug("Hash string is " + hashString);
                }
                return hashString;
            }
        }
    }

    /**
     * Templates are migrated before results; an exception from the template step prevents the
     * result step.
     */
    private void migrateFileReports() {
        if (log.isDebugEnabled()) {
            log.debug("Determing whether there are templates and results to migrate");
        }
        migrateFileTemplates();
        migrateFileResults();
    }

    /**
     * Loads all reports in one read transaction, then migrates each remaining report in its own
     * transaction, so one report's failure leaves earlier migrations committed.
     */
    private void migrateFileTemplates() {
        if (log.isDebugEnabled()) {
            log.debug("Checking for file-based templates that need to be moved into the database");
        }

        TransactionTemplate tt = new TransactionTemplate(getTransactionManager());

        Collection<CustomReport> allReports = (Collection<CustomReport>) tt.execute(new TransactionCallback() {

            @Override
            public Object doInTransaction(TransactionStatus ts) {
                return getCustomReportDao().getAll();
            }
        });

        for (final CustomReport report : allReports) {
            /*
             * query-based reports have no template to migrate
             */
            if (report.getApiQuery() != null) {
                continue;
            }
            migrateFileTemplate(report);
        }
    }

    /**
     * Moves one report's template from file storage into reportStorageDao. A
     * DataAccessResourceFailureException caused by FileNotFoundException means there is no file
     * template and nothing is done; any other such exception propagates.
     */
    private void migrateFileTemplate(final CustomReport report) {
        if (log.isDebugEnabled()) {
            log.debug("Checking whether template for custom report " + report.getName() + " exists on disk and needs to be migrated");
        }
        boolean templateExistsAsFile = false;
        ReadableByteChannel templateData = null;

        try {
            templateData = getFileReportStorageDao().getTemplate(report);
            templateExistsAsFile = true;
        } catch (DataAccessResourceFailureException e) {
            boolean isFileNotFound = (e.getCause() != null && e.getCause() instanceof FileNotFoundException);
            if (isFileNotFound) {
                templateExistsAsFile = false;
            } else {
                throw e;
            }
        }
        // A final copy lets the anonymous callback capture the channel, which was assigned inside
        // the try block.
        final ReadableByteChannel finalTemplateData = templateData;

        if (templateExistsAsFile) {
            if (log.isDebugEnabled()) {
                log.debug("Custom report " + report.getName() + " currently has file template.  Moving to database");
            }
            TransactionTemplate tt = new TransactionTemplate(getTransactionManager());

            tt.execute(new TransactionCallback() {

                @Override
                public Object doInTransaction(TransactionStatus ts) {
                    // The database copy is written before the file template is removed, so a
                    // failed save leaves the file in place for the next startup.
                    getReportStorageDao().saveTemplate(report, finalTemplateData);
                    getFileReportStorageDao().removeTemplate(report);
                    getCustomReportDao().save(report);
                    return null;
                }
            });
        }
    }

    /**
     * Loads all archived reports in one read transaction and migrates only those whose status
     * equals 1, each in its own transaction.
     */
    private void migrateFileResults() {
        if (log.isDebugEnabled()) {
            log.debug("Checking for file-based results that need to be moved into the database");
        }

        TransactionTemplate tt = new TransactionTemplate(getTransactionManager());

        Collection<ArchivedReport> allReports = (Collection<ArchivedReport>) tt.execute(new TransactionCallback() {

            @Override
            public Object doInTransaction(TransactionStatus ts) {
                return getArchivedReportDao().getAll();
            }
        });

        for (final ArchivedReport report : allReports) {
            if (report.getReportStatus() != 1) {
                continue;
            }
            migrateFileResult(report);
        }
    }

    /**
     * Moves one archived report's result data from file storage into reportStorageDao, treating a
     * file-not-found cause as no data to move and rethrowing any other storage failure.
     */
    private void migrateFileResult(final ArchivedReport result) {
        if (log.isDebugEnabled()) {
            log.debug("Checking whether result for  report " + result.getId() + " exists on disk and needs to be migrated");
        }
        boolean resultsExistsAsFile = false;
        ReadableByteChannel resultsData = null;

        try {
            resultsData = getFileReportStorageDao().getResults(result);
            resultsExistsAsFile = true;
        } catch (DataAccessResourceFailureException e) {
            boolean isFileNotFound = (e.getCause() != null && e.getCause() instanceof FileNotFoundException);
            if (isFileNotFound) {
                resultsExistsAsFile = false;
            } else {
                throw e;
            }
        }
        final ReadableByteChannel finalResultsData = resultsData;

        if (resultsExistsAsFile) {
            if (log.isDebugEnabled()) {
                log.debug("Results for report " + result.getId() + " currently has file result.  Moving to database");
            }
            TransactionTemplate tt = new TransactionTemplate(getTransactionManager());

            Collection collection = (Collection) tt.execute(new TransactionCallback() {

                @Override
                public Object doInTransaction(TransactionStatus ts) {
                    // Results are saved to the database before the file copy is removed, then the
                    // archived report is saved again.
                    getReportStorageDao().saveResults(result, finalResultsData);
                    getFileReportStorageDao().removeResults(result);
                    getArchivedReportDao().save(result);
                    return null;
                }
            });
        }
    }
}
