package com.bellator.identity.imanager.backend.dao.reporting.export;

import com.bellator.identity.common.data.ArchivedReport;

import java.nio.channels.ReadableByteChannel;

/**
 * Holds the results of a report export.
 */
public class ReportExportResult {

    /**
     * The byte channel for the report result.
     */
    private ReadableByteChannel result;

    /**
     * Whether or not the remote report had any results.
     */
    private boolean hadResults;

    /**
     * Whether or not the report was cancelled.
     */
    private boolean cancelled;

    /**
     * Any error encountered while running the report.
     */
    private Exception error;

    /**
     * The report details.
     */
    private ArchivedReport report;

    /**
     * The export report ID.
     */
    private String id;

    /**
     * Gets the export report ID.
     * 
     * @return The report ID.
     */
    public String getId() {
        return id;
    }

    /**
     * Sets the report ID.
     * 
     * @param id The report ID.
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * Get the report detail.
     * 
     * @return The report detail.
     */
    public ArchivedReport getReport() {
        return report;
    }

    /**
     * Set the report details.
     * 
     * @param report The report.
     */
    public void setReport(ArchivedReport report) {
        this.report = report;
    }

    /**
     * Get the exception (if any) of the report export process.
     *
     * @return The exception.
     */
    public Exception getError() {
        return error;
    }

    /**
     * Set the report exception (if any) for the export process.
     *
     * @param error The exception.
     */
    public void setError(Exception error) {
        // When exportReportImpl throws, the base DAO builds a new result holding only this error.
        // Its result, report and id stay null, and both flags stay false.
        this.error = error;
    }

    /**
     * Get the report result.
     * 
     * @return The report result.
     */
    public ReadableByteChannel getResult() {
        // Closed by removeResult(reportId) unless closeResult is false, in which case the caller
        // must close it. May be null, and is always null when the export threw.
        return result;
    }

    /**
     * Set the report result.
     * 
     * @param result The report result.
     */
    public void setResult(ReadableByteChannel result) {
        this.result = result;
    }

    /**
     * Gets whether or not the report had results.
     * 
     * @return Whether or not the report had results.
     */
    public boolean isHadResults() {
        // Defaults to false, so a failed export reads the same as an empty one unless getError()
        // is checked.
        return hadResults;
    }

    /**
     * Sets whether or not the report had results.
     * 
     * @param hadResults Whether or not the report had results.
     */
    public void setHadResults(boolean hadResults) {
        this.hadResults = hadResults;
    }

    /**
     * Set whether or not the report was cancelled.
     * 
     * @param cancelled Whether or not the report was cancelled.
     */
    public void setCancelled(boolean cancelled) {
        // Nothing in the base DAO sets this. A result is stored for a cancelled report only if the
        // subclass returns one.
        this.cancelled = cancelled;
    }

    /**
     * Check if the report was cancelled.
     * 
     * @return TRUE if the report was cancelled.  FALSE otherwise.
     */
    public boolean isCancelled() {
        return cancelled;
    }
}
