/*
 * Declares fetching a report by id, listing, saving and running reports; each method may throw
 * Spring's DataAccessException.
 */
package com.bellator.identity.imanager.backend.dao.reporting;

import com.bellator.identity.common.reporting.Report;
import com.bellator.identity.common.reporting.ReportResult;

import java.util.Collection;

import org.springframework.dao.DataAccessException;

public interface ReportDao {
    Report getReport(String id) throws DataAccessException;

    Collection<Report> getReports() throws DataAccessException;

    void saveReport(Report report) throws DataAccessException;

    ReportResult runReport(Report report) throws DataAccessException;
}
