package com.bellator.identity.imanager.backend.dao.reporting.export;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.bellator.identity.common.data.CustomReport;
import com.bellator.identity.common.data.ReportFilter;
import com.bellator.identity.common.export.ExportFormat;
import com.bellator.identity.common.reporting.ExportableReport;

import java.io.IOException;
import java.io.Serializable;
import java.nio.channels.ReadableByteChannel;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;

/**
 * Abstract implementation of {@link ReportExportDao}.  This class provides functionality to execute reports
 * in the background (asynchronously) without blocking the calling thread and handler functions that call
 * derived classes to actually perform the work of reporting.
 */
public abstract class AbstractReportExportDaoImpl<T> implements ReportExportDao {
    /**
     * Map of currently running reports by report id.
     */
    private Cache<String, T> runningReportsCache = CacheBuilder.newBuilder().build();

    /**
     * Keeps a map of report results by report id until they are removed.
     */
    private Cache<String, ReportExportResult> reportResultCache = CacheBuilder.newBuilder().build();

    /**
     * The executor service used to execute report exports.
     */
    private ExecutorService executorService;

    /**
     * Logging facility.
     */
    private Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Get the logging facility.
     *
     * @return The logging facility.
     */
    protected Logger getLog() {
        return log;
    }

    /**
     * Get the executor service used to execute report exports.
     *
     * @return The executor service used to execute report exports.
     */
    public ExecutorService getExecutorService() {
        return executorService;
    }

    /**
     * Set the executor service used to execute report exports.
     *
     * @param executorService The executor service used to execute report exports.
     */
    public void setExecutorService(ExecutorService executorService) {
        this.executorService = executorService;
    }

    /**
     * Store a running report and the report ID associated with it.
     *
     * @param reportId The report ID.
     * @param report   The running report.
     */
    protected void associateRunningReport(String reportId, T report) {
        // A null or empty id is ignored, so such a report can never be found by
        // cancelReport(String). A null report would still be rejected by the Guava cache, which
        // refuses null values.
        if (StringUtils.isNotEmpty(reportId)) {
            if (getLog().isDebugEnabled()) {
                getLog().debug("Associating report id " + reportId + " with report " + report);
            }

            runningReportsCache.put(reportId, report);
        }
    }

    /**
     * Clear state for a running report by the report ID.
     *
     * @param reportId The report ID.
     */
    protected void clearRunningReportState(String reportId) {
        if (StringUtils.isNotEmpty(reportId)) {
            if (getLog().isDebugEnabled()) {
                getLog().debug("Clearing state for report " + reportId);
            }

            runningReportsCache.invalidate(reportId);
        }
    }

    /**
     * Cancel a running report.
     *
     * @param report The report to be cancelled.
     */
    protected abstract void cancelReport(T report);

    /**
     * {@inheritDoc}
     */
    @Override
    public String exportReport(final ExportableReport expReport) throws DataAccessException {
        final String reportId = generateReportId();

        // Returns the id at once while the export runs on the executor. getResult(reportId) stays
        // null until this task stores a result, so callers poll by id. setExecutorService must
        // have been called first, or getExecutorService() returns null here.
        getExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ReportExportResult result = null;

                    try {
                        result = exportReportImpl(expReport, reportId);
                    }
                    catch (Exception e) {
                        // A throwing exportReportImpl never assigns result, so failures always get
                        // a fresh result holding only the error. The caller sees the failure
                        // through getError() rather than an exception.
                        if (result == null) {
                            result = new ReportExportResult();
                        }

                        result.setError(e);
                    }

                    // Stored before the finally clears running state. Once a subclass has
                    // associated the id, a poller finds it either running or finished, never in
                    // neither cache.
                    setResult(reportId, result);
                }
                finally {
                    // Runs even if an Error escapes the catch above. In that case no result is
                    // ever stored, and the running entry is still removed.
                    clearRunningReportState(reportId);
                }
            }
        });

        return reportId;
    }

    /**
     * Export a report directly to an expected format (PDF or any other support format).
     *
     * @param expReport The report
     * @param reportId  The report ID.
     * @return The report export result.
     * @throws DataAccessException Exceptions encountered during report generation.
     */
    protected abstract ReportExportResult exportReportImpl(ExportableReport expReport, String reportId)
            throws DataAccessException;

    /**
     * {@inheritDoc}
     */
    @Override
    public String exportReport(final ReadableByteChannel template, final Map<String, Serializable> parameters, final ExportFormat format)
            throws DataAccessException {
        final String reportId = generateReportId();

        getExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ReportExportResult result = null;

                    try {
                        result = exportReportImpl(template, parameters, format, reportId);
                    }
                    catch (Exception e) {
                        if (result == null) {
                            result = new ReportExportResult();
                        }

                        result.setError(e);
                    }

                    setResult(reportId, result);
                }
                finally {
                    clearRunningReportState(reportId);
                }
            }
        });

        return reportId;
    }

    /**
     * Export a report directly to an expected format (PDF or any other support format).
     *
     * @param template   The custom report template.
     * @param parameters Any override parameters for the custom report.
     * @param format     The report output format.
     * @param reportId   The report ID.
     * @return The report export result.
     * @throws DataAccessException Exceptions encountered during report generation.
     */
    protected abstract ReportExportResult exportReportImpl(ReadableByteChannel template, Map<String, Serializable> parameters,
                                                           ExportFormat format, String reportId) throws DataAccessException;

    /**
     * Generate a new report ID.
     *
     * @return The report ID.
     */
    private String generateReportId() {
        // A random UUID string, 36 characters in the 8-4-4-4-12 hex form. Ids are not reused, so a
        // new export never overwrites an earlier entry in either cache.
        String reportId = UUID.randomUUID().toString();

        if (getLog().isDebugEnabled()) {
            getLog().debug("Generated report ID: " + reportId);
        }

        return reportId;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String exportReport(final CustomReport customReport, final ReadableByteChannel template, final ReportFilter filterOverride, final ExportFormat formatOverride,
                               final Boolean discardIfEmptyOverride, final Date altSmartDateStartTime) throws DataAccessException {
        final String reportId = generateReportId();

        getExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ReportExportResult result = null;

                    try {
                        result = exportReportImpl(customReport, template, filterOverride, formatOverride, discardIfEmptyOverride, reportId, altSmartDateStartTime);
                    }
                    catch (Exception e) {
                        if (result == null) {
                            result = new ReportExportResult();
                        }

                        result.setError(e);
                    }

                    setResult(reportId, result);
                }
                finally {
                    clearRunningReportState(reportId);
                }
            }
        });

        return reportId;
    }

    /**
     * Export a custom report.
     *
     * @param customReport          Custom report definition.
     * @param template              A custom report template.
     * @param filterOverride        Any override filters.
     * @param formatOverride        Any override for the report output format.
     * @param discardIfEmptyOver    Any override to not save a blank report.
     * @param reportId              The report ID.
     * @param altSmartDateStartTime An alternative smart date start time.
     * @return The report export result.
     * @throws DataAccessException Exceptions encountered while exporting the report.
     */
    protected abstract ReportExportResult exportReportImpl(CustomReport customReport, ReadableByteChannel template,
                                                           ReportFilter filterOverride, ExportFormat formatOverride,
                                                           Boolean discardIfEmptyOver, String reportId, Date altSmartDateStartTime)
            throws DataAccessException;

    /**
     * {@inheritDoc}
     */
    @Override
    public ReportExportResult getResult(String reportId) throws DataAccessException {
        if (getLog().isTraceEnabled()) {
            getLog().trace("Getting result for report " + reportId);
        }

        // Null both while the export is still running and after removeResult. A null reportId is
        // rejected by the Guava cache rather than treated as absent.
        ReportExportResult result = reportResultCache.getIfPresent(reportId);

        if (getLog().isTraceEnabled()) {
            getLog().trace("Found result: " + result);
        }

        return result;
    }

    /**
     * Add a report export result to the result cache.
     *
     * @param reportId The report ID.
     * @param result   The report export result.
     */
    private void setResult(String reportId, ReportExportResult result) {
        if (getLog().isDebugEnabled()) {
            getLog().debug("Setting result for report " + reportId + " to " + result);
        }
        reportResultCache.put(reportId, result);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeResult(String reportId) throws DataAccessException {
        removeResult(reportId, true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeResult(String reportId, boolean closeResult) throws DataAccessException {
        // An unknown id does nothing. With closeResult false, the caller takes over the channel
        // and must close it.
        ReportExportResult result = reportResultCache.getIfPresent(reportId);

        if (result != null) {
            reportResultCache.invalidate(reportId);
        }

        // Close report results.
        if (result != null && closeResult && result.getResult() != null && result.getResult().isOpen()) {
            try {
                result.getResult().close();
            }
            catch (IOException e) {
                // A close failure is only logged. The entry has already been removed from the
                // cache, so the result cannot be retried through this DAO.
                getLog().warn("Error closing report result", e);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean cancelReport(String reportId) throws DataAccessException {
        boolean cancelAttempted = false;

        if (getLog().isTraceEnabled()) {
            getLog().trace("Attempting to cancel report ID: " + reportId);
        }

        // Finds only reports a subclass registered with associateRunningReport and has not yet
        // cleared. Returning true means only that cancelReport(T) was called on this thread. The
        // export task still finishes and stores a result.
        T result = runningReportsCache.getIfPresent(reportId);

        if (result != null) {
            cancelReport(result);
            cancelAttempted = true;
        }
        else {
            getLog().warn("Attempting to cancel report " + reportId + " but report is not in running map");
        }

        return cancelAttempted;
    }
}
