package com.bellator.identity.imanager.backend.dao.reporting.impl;

import com.bellator.common.util.StringUtil;
import com.bellator.identity.common.data.ArchivedReport;
import com.bellator.identity.common.export.ExportFormat;
import com.bellator.identity.common.export.Exportable;
import com.bellator.identity.imanager.backend.dao.reporting.CustomReportStorageDao;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An abstract base implementation for all custom report storage DAOs.
 */
public abstract class AbstractCustomReportStorageDaoImpl
    implements CustomReportStorageDao {

  /**
   * The date format for archived reports.
   */
  private static final DateFormat DATE_FORMAT = new SimpleDateFormat(
      "yyyy_MM_dd_HH_mm_ss");

  /**
   * The default filename extension.
   */
  private static final String DEFAULT_EXTENSION = "txt";

  /**
   * The logger for the class.
   */
  private Logger log = LoggerFactory.getLogger(getClass());

  /**
   * Default constructor.
   */
  protected AbstractCustomReportStorageDaoImpl() {
    // Does nothing
  }

  /**
   * @return the logger
   */
  protected Logger getLog() {
    return log;
  }

  /**
   * Get the filename extension to use for the report, based on its export format.
   *
   * @param report
   *     the report to get the extension for.
   * @return the filename extension to use for the report
   */
  protected String getReportExtension(Exportable report) {
    // Delegates to the format overload, so a report's own format and an explicit override share
    // one extension mapping.
    return getReportExtension(report.getExportFormat());
  }

  /**
   * Get the filename extension to use for the given export format.
   *
   * @param format
   *     the format to get the extension for.
   * @return the filename extension to use for the report
   */
  protected String getReportExtension(ExportFormat format) {
    // Determine the extension to use. Do not simply use the enumeration name in case we need
    // to replace it
    String extension = DEFAULT_EXTENSION;
    // A null format throws NullPointerException at this switch.
    switch (format) {
      // XLS is the one format whose extension differs from its name. It is written as "xlsx".
      case XLS:
        extension = "xlsx";
        break;
      // Any other format uses its constant name lower-cased in the default locale, so a constant
      // named PDF would yield "pdf". A format whose name is not a usable extension needs its own
      // case above.
      default:
        extension = format.toString().toLowerCase();
        break;
    }
    // The result has no leading dot. Callers add the "." themselves.
    return extension;
  }

  /**
   * {@inheritDoc}
   */
  public String getResultsFilename(ArchivedReport report, ExportFormat formatOverride) {
    // Pull the configuration name and generate a sanitized form
    return StringUtil.underscore(report.getReportConfiguration().getName().replace('/', '_')) + "_"
        + DATE_FORMAT.format(report.getCreationTime()) + "."
        + (formatOverride != null ? getReportExtension(formatOverride)
        : getReportExtension(report.getReportConfiguration()));
  }

}
