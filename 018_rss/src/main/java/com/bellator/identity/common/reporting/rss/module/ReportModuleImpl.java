/*
 * Carries report metadata (title, category, status, execution start and end times, filter and
 * report link) as a ROME extension module identified by ReportModule.URI. Fields are set and read
 * through plain accessors without validation. copyFrom takes all seven values from any
 * ReportModule, and getInterface tells ROME which interface that copy works against. It does not
 * override clone, so cloning is left to ModuleImpl.
 */
package com.bellator.identity.common.reporting.rss.module;

import com.sun.syndication.feed.module.ModuleImpl;
import com.bellator.identity.common.reporting.rss.ReportModule;

import java.util.Date;

public class ReportModuleImpl extends ModuleImpl implements ReportModule {

    private String title;

    private String category;

    private String status;

    private Date executionStartTime;

    private Date executionEndTime;

    private String filter;

    /**
     * URL of the report.
     */
    private String reportURL;

    public ReportModuleImpl() {
        // Registers this class under ReportModule's namespace URI, which is how a feed finds the
        // module among its others.
        super(ReportModule.class, ReportModule.URI);
    }

    public String getCategory() {
        return this.category;
    }

    public Date getExecutionEndTime() {
        return this.executionEndTime;
    }

    public Date getExecutionStartTime() {
        return this.executionStartTime;
    }

    public String getFilter() {
        return this.filter;
    }

    public String getReportURL() {
        return this.reportURL;
    }

    public String getStatus() {
        return this.status;
    }

    public String getTitle() {
        return this.title;
    }

    public void setCategory(final String category) {
        this.category = category;
    }

    public void setExecutionEndTime(final Date executionEndTime) {
        this.executionEndTime = executionEndTime;
    }

    public void setExecutionStartTime(final Date executionStartTime) {
        this.executionStartTime = executionStartTime;
    }

    public void setFilter(final String filter) {
        this.filter = filter;
    }

    public void setReportURL(final String reportURL) {
        this.reportURL = reportURL;
    }

    public void setStatus(final String status) {
        this.status = status;
    }

    public void setTitle(final String title) {
        this.title = title;
    }

    public void copyFrom(final Object obj) {
        // A non-ReportModule argument fails here with ClassCastException; null fails at the first
        // getter call with NullPointerException.
        final ReportModule m = (ReportModule)obj;
        setTitle(m.getTitle());
        setCategory(m.getCategory());
        setStatus(m.getStatus());
        // The execution times are stored as the same Date references the source returns, not as
        // copies.
        setExecutionStartTime(m.getExecutionStartTime());
        setExecutionEndTime(m.getExecutionEndTime());
        setFilter(m.getFilter());
        setReportURL(m.getReportURL());
    }

    public Class getInterface() {
        return ReportModule.class;
    }
}
