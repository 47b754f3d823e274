/*
 * Declares storage for custom report templates and archived report results, both written and read
 * as byte channels. Templates can be saved, fetched, checked for their last modification time and
 * removed, and results saved, fetched and removed. All of these may throw Spring's
 * DataAccessException, while getResultsFilename declares none.
 */
package com.bellator.identity.imanager.backend.dao.reporting;

import com.bellator.identity.common.data.ArchivedReport;
import com.bellator.identity.common.data.CustomReport;
import com.bellator.identity.common.export.ExportFormat;

import java.nio.channels.ReadableByteChannel;
import java.util.Date;

import org.springframework.dao.DataAccessException;

public interface CustomReportStorageDao {
    void saveTemplate(CustomReport template, ReadableByteChannel source)
    throws DataAccessException;

    Date getTemplateLastModificationTime(CustomReport template)
    throws DataAccessException;

    ReadableByteChannel getTemplate(CustomReport template)
    throws DataAccessException;

    void removeTemplate(CustomReport template)
    throws DataAccessException;

    void saveResults(ArchivedReport results, ReadableByteChannel source)
    throws DataAccessException;

    ReadableByteChannel getResults(ArchivedReport results)
    throws DataAccessException;

    void removeResults(ArchivedReport results)
    throws DataAccessException;

    String getResultsFilename(ArchivedReport report, ExportFormat format);
}
