package com.bellator.identity.imanager.backend.dao.reporting.export;

import com.bellator.identity.common.data.ArchivedReport;

import java.nio.channels.ReadableByteChannel;

/**
 * The result of an export report request
 *
 */
public class ReportExportResult {
    private ReadableByteChannel result;
    private boolean hadResults;
    private boolean cancelled;
    private Exception error;
    private ArchivedReport report;
    private String id;
    /**
     * Stays 0 unless the exporter sets it.
     */
    private long resultSize;

    /**
     * Gets the result size
     * @return the result size
     */
    public long getResultSize() {
        return resultSize;
    }
    
    /**
     * Sets the result size
     * @param resultSize the result size
     */
    public void setResultSize(long resultSize) {
        this.resultSize = resultSize;
    }

    /**
     * Gets the ID associated with the report result
     * @return the report result ID
     */
    public String getId() {
        return id;
    }

    /**
     * Sets the ID associated with the report result
     * @param id the report result ID
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * Gets the archived report
     * @return The archived report
     */
    public ArchivedReport getReport() {
        return report;
    }

    /**
     * Sets the archived report associated with the result
     * @param report The archived report result
     */
    public void setReport(ArchivedReport report) {
        this.report = report;
    }

    /**
     * Gets the error
     * @return The error or null if no error occured
     */
    public Exception getError() {
        return error;
    }

    /**
     * Sets the error
     * @param error The error
     */
    public void setError(Exception error) {
        this.error = error;
    }

    /**
     * Gets the result 
     * @return The result stream or null if no result currently available
     */
    public ReadableByteChannel getResult() {
        return result;
    }

    /**
     * Sets the result of the report 
     * @param result The result of the report
     */
    public void setResult(ReadableByteChannel result) {
        this.result = result;
    }

    /**
     * Returns true if the report had any results
     * @return True if there were results
     */
    public boolean isHadResults() {
        return hadResults;
    }

    /**
     * Sets whether the report had any results
     * @param hadResults True if the report had results
     */
    public void setHadResults(boolean hadResults) {
        this.hadResults = hadResults;
    }

    /**
     * Returns true if the report was cancelled before completion
     * @return True if the report was cancelled
     */
    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Sets whether the report was cancelled before completion
     * @param cancelled True if the report was cancelled before completion
     */
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
