/*
 * Pairs a report with the settings for exporting it: the target format, whether charts are
 * included, a title, a filter string and a trusted network name. It is a plain mutable holder
 * whose accessors read and write their fields directly, with nothing validated or defaulted, so
 * the format stays null and includeCharts false until set.
 */
package com.bellator.identity.common.reporting;

import com.bellator.identity.common.export.ExportFormat;
import com.bellator.identity.common.export.Exportable;

public class ExportableReport implements Exportable {
    private ExportFormat exportFormat;
    /**
     * Holds the caller's report instance as given, so later changes to that report show up here.
     */
    private Report report;
    private boolean includeCharts;
    private String reportTitle;
    private String filterString;
    private String trustedNetworkName;

    public String getFilterString() {
        return filterString;
    }

    public void setFilterString(String filterString) {
        this.filterString = filterString;
    }

    public String getTrustedNetworkName() {
        return trustedNetworkName;
    }

    public void setTrustedNetworkName(String trustedNetworkName) {
        this.trustedNetworkName = trustedNetworkName;
    }

    public ExportFormat getExportFormat() {
        return this.exportFormat;
    }

    public void setExportFormat(ExportFormat exportFormat) {
        this.exportFormat = exportFormat;
    }

    public boolean isIncludeCharts() {
        return includeCharts;
    }

    public void setIncludeCharts(boolean includeCharts) {
        this.includeCharts = includeCharts;
    }

    public Report getReport() {
        return report;
    }

    public void setReport(Report report) {
        this.report = report;
    }

    public String getReportTitle() {
        return reportTitle;
    }

    public void setReportTitle(String reportTitle) {
        this.reportTitle = reportTitle;
    }

}
