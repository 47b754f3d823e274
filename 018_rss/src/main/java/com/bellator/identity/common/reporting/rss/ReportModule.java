/*
 * Defines the report extension for Rome feed items: ReportModuleGenerator writes each non-null
 * property as a report-prefixed element, and ReportModuleParser reads them back into a
 * ReportModuleImpl.
 */
package com.bellator.identity.common.reporting.rss;

import com.sun.syndication.feed.module.Module;

import java.util.Date;

public interface ReportModule extends Module {

	public static final String URI = "http://www.feeds.example/rss/reports/1.0";
	/**
	 * Used for both execution times on write and on read; with a mismatched pattern the times
	 * silently disappear on parse.
	 */
	public static final String DateFormat = "MM/dd/yyyy hh:mm:ss a, z y";

    public String getTitle();
    public void setTitle(String title);

    public String getCategory();
    public void setCategory(String category);

    public String getStatus();
    public void setStatus(String status);

    public Date getExecutionStartTime();
    public void setExecutionStartTime(Date executionStartTime);

    public Date getExecutionEndTime();
    public void setExecutionEndTime(Date executionEndTime);

    public String getFilter();
    public void setFilter(String filter);

    public String getReportURL();
    public void setReportURL(String reportURL);
    
}
