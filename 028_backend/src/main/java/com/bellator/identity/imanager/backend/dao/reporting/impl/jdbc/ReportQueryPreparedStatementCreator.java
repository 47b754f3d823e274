package com.bellator.identity.imanager.backend.dao.reporting.impl.jdbc;

import com.bellator.identity.common.reporting.Report;
import com.bellator.identity.imanager.backend.dao.reporting.CustomReportQueryInformation;

import org.springframework.jdbc.core.PreparedStatementCreator;

/**
 * @see PreparedStatementCreator
 */
public interface ReportQueryPreparedStatementCreator extends PreparedStatementCreator {

	/**
	 * @return The report being run using this object.
	 */
	public Report getReport();

	/**
	 * @param report The report being run using this object.
	 */
	public void setReport(Report report);
	
	/**
	 * @return The overriding SQL information, or null if to use the values in report.
	 */
	public CustomReportQueryInformation getSqlOverride();
	
	/**
	 * @param sqlOverride The overriding SQL information, or null to use the values in report.
	 */
	public void setSqlOverride(CustomReportQueryInformation sqlOverride);
	
	/**
	 * Set whether to generate the select-count query.
	 * 
	 * @param wantTotalCount true if the select-count query is to be generated; false otherwise.
	 */
	public void setWantTotalCount(boolean wantTotalCount);
	
	/**
	 * @return true if the select-count query is being generated; false otherwise.
	 */
	public boolean getWantTotalCount();
}
