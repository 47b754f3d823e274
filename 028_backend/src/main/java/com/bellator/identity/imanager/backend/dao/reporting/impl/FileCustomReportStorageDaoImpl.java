package com.bellator.identity.imanager.backend.dao.reporting.impl;

import com.bellator.common.util.FileUtil;
import com.bellator.common.util.StringUtil;
import com.bellator.identity.common.data.ArchivedReport;
import com.bellator.identity.common.data.CustomReport;
import com.bellator.identity.common.export.ExportFormat;
import com.bellator.identity.imanager.backend.dao.reporting.CustomReportStorageDao;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.channels.ReadableByteChannel;
import java.util.Date;

import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataAccessResourceFailureException;

/**
 * A file based implementateion of CustomReportStorageDao.
 */
public class FileCustomReportStorageDaoImpl extends AbstractCustomReportStorageDaoImpl
    implements CustomReportStorageDao {

  /**
   * The directory to save report templates to.
   */
  private String reportTemplateDirectory;

  /**
   * The directory to save report results to.
   */
  private String reportResultsDirectory;

  /**
   * {@inheritDoc}
   */
  public Date getTemplateLastModificationTime(CustomReport report) throws DataAccessException {
    // getTemplateFile creates the per-configuration directory if it is missing, so even this
    // lookup can create a directory. Only a missing file is an error.
    File templateFile = getTemplateFile(report);
    if (!templateFile.exists()) {
      throw new DataAccessResourceFailureException(
          "Template file " + templateFile + " does not exist");
    }
    return new Date(templateFile.lastModified());
  }

  /**
   * Create a template file for the given configuration.
   *
   * @param report
   *     the report configuration to create the template file for
   * @return the created template file
   */
  private File createTemplateFile(CustomReport report) {
    // Create the template file
    File templateFile = getTemplateFile(report);

    try {
      // An existing template file is reused, not replaced. If createNewFile returns false because
      // the file appeared after the exists check, that is reported as a failure too.
      if (!templateFile.exists() && !templateFile.createNewFile()) {
        throw new DataAccessResourceFailureException(
            "Failed to create report configuration template file");
      }
      return templateFile;
    } catch (IOException ioe) {
      throw new DataAccessResourceFailureException(
          "Failed to create report configuration template file", ioe);
    }
  }

  /**
   * Obtain the template file for the given report configuration.
   *
   * @param configuration
   *     the report configuration to get the template file for
   * @return the template file for the given report configuration
   * @throws DataAccessException
   *     on failuret to locate the file
   */
  private File getTemplateFile(CustomReport configuration) throws DataAccessException {
    // The category must be set even though the path below uses only the id and the template
    // filename.
    if (configuration == null) {
      throw new IllegalArgumentException("Report configuration cannot be null");
    }

    if ((configuration.getCategory() == null)
        || !StringUtil.defined(configuration.getTemplateFilename())) {
      throw new IllegalArgumentException(
          "Report configuration does not have a category or " + "template filename defined");
    }

    // Create the directory if it does not exist
    File reportDirectory = new File(reportTemplateDirectory + File.separator + configuration.getId());
    // mkdir creates one level only, so reportTemplateDirectory itself must already exist or this
    // fails. One directory per configuration id holds that configuration's template.
    if (!reportDirectory.exists() && !reportDirectory.mkdir()) {
      throw new DataAccessResourceFailureException(
          "Failed to create report configuration template storage directory");
    }
    return resolveFile(reportDirectory, configuration.getTemplateFilename());
  }

  /**
   * Resolve a file name within the given directory, rejecting names that lead outside of it.
   *
   * @param directory
   *     the directory the file must be located in
   * @param filename
   *     the name of the file within the directory
   * @return the file within the directory
   * @throws DataAccessException
   *     on failure to resolve the file location
   */
  private File resolveFile(File directory, String filename) throws DataAccessException {
    // The file is confined to the directory by comparing canonical paths, which resolve "..", "."
    // and symbolic links.
    File file = new File(directory, filename);
    try {
      String base = directory.getCanonicalPath();
      // The trailing separator keeps a sibling with the same prefix out. With base /data/reports,
      // /data/reports2/x passes a plain prefix test but not one against /data/reports/. It also
      // rejects names that resolve to the directory itself, such as ".".
      if (!base.endsWith(File.separator)) {
        base = base + File.separator;
      }
      if (!file.getCanonicalPath().startsWith(base)) {
        throw new IllegalArgumentException("File name is outside of its storage directory: "
            + filename);
      }
    } catch (IOException ioe) {
      // Canonicalisation reads the file system, and its IOException is surfaced as a
      // DataAccessException.
      throw new DataAccessResourceFailureException("Failed to resolve file location", ioe);
    }
    return file;
  }

  /**
   * {@inheritDoc}
   */
  public ReadableByteChannel getTemplate(CustomReport configuration) throws DataAccessException {
    if (configuration == null) {
      throw new IllegalArgumentException("Report configuration cannot be null");
    }

    ReadableByteChannel channel = null;
    try {
      if ((configuration.getCategory() == null)
          || !StringUtil.defined(configuration.getTemplateFilename())) {
        throw new IllegalArgumentException(
            "Report configuration does not have a category or " + "template filename defined");
      }

      // Check the directory exists and throw a DataAccessException if it
      // does not
      File templateDirectory = new File(reportTemplateDirectory + File.separator + configuration.getId());
      // Unlike getTemplateFile, reading never creates the directory. A missing directory is
      // reported with its absolute path.
      if (!templateDirectory.exists()) {
        throw new DataAccessResourceFailureException(
            "Report configuration template directory does not " + "exist: "
                + templateDirectory.getAbsolutePath(),
            new FileNotFoundException(templateDirectory.getAbsolutePath()));
      }

      // Now locate the file within the directory
      File templateFile =
          resolveFile(templateDirectory, configuration.getTemplateFilename());
      if (!templateFile.exists()) {
        throw new DataAccessResourceFailureException(
            "Report configuration template file does not " + "exist: "
                + templateFile.getAbsolutePath(),
            new FileNotFoundException(templateFile.getAbsolutePath()));
      }

      // If the size is 0, update it
      if (configuration.getTemplateSize() == 0) {
        // Only a zero size is filled in. A stored non-zero size is left as is.
        configuration.setTemplateSize(templateFile.length());
      }

      // Open a channel!
      channel = new FileInputStream(templateFile).getChannel();

      // The channel is returned open. The caller owns it and must close it.
      return channel;
    } catch (FileNotFoundException e) {
      // Reached when the file cannot be opened even though it existed at the check.
      throw new DataAccessResourceFailureException("Failed to get template", e);
    }
  }

  /**
   * {@inheritDoc}
   */
  public void removeTemplate(CustomReport configuration) throws DataAccessException {
    if (configuration == null) {
      throw new IllegalArgumentException("Report configuration cannot be null");
    }

    // Only the category is checked. No template filename is needed because the whole directory is
    // removed.
    if (configuration.getCategory() == null) {
      throw new IllegalArgumentException("Report configuration does not have a " + "category defined");
    }

    // Remove the template directory, which will have the template inside it
    File templateDirectory = new File(reportTemplateDirectory + File.separator + configuration.getId());
    // Deletes the directory named by the configuration id together with the template inside it.
    FileUtil.deleteDirectory(templateDirectory);
  }

  /**
   * {@inheritDoc}
   */
  public void saveTemplate(CustomReport configuration, ReadableByteChannel data)
      throws DataAccessException {
    // Create the template file
    File templateFile = createTemplateFile(configuration);

    // Save out information from the channel to file
    try {
      // The template size is recorded only after the write succeeds.
      FileUtil.writeFile(templateFile, data);
    } catch (IOException ioe) {
      throw new DataAccessResourceFailureException(
          "Failed to write out report configuration template " + "information to file", ioe);
    }

    // Set the template size
    configuration.setTemplateSize(templateFile.length());
  }

  /**
   * Create a results file for the given report.
   *
   * @param report
   *     the report to create the results file for
   * @param formatOverride
   *     the export format to use for the filename extension, or null to use the report's own
   * @return the created results file
   * @throws DataAccessException
   *     on an error creating the given file
   */
  private File createResultsFile(ArchivedReport report, ExportFormat formatOverride)
      throws DataAccessException {
    if (report == null) {
      throw new IllegalArgumentException("Archived report cannot be null");
    }

    // Create the directory if it does not exist
    File resultsDirectory = new File(reportResultsDirectory);
    // The mkdir is single-level, so the parent of reportResultsDirectory must exist.
    if (!resultsDirectory.exists() && !resultsDirectory.mkdir()) {
      throw new DataAccessResourceFailureException(
          "Failed to create report results storage directory");
    }

    // Get the file to use from getResultsFilename
    if (!StringUtil.defined(report.getResultsFilename())) {
      // A name is generated only once and stored on the report, so later reads and removals find
      // the same file. An existing name is kept even when a format override is given.
      report.setResultsFilename(
          getResultsFilename(report, formatOverride));
    }
    File resultsFile = resolveFile(resultsDirectory, report.getResultsFilename());

    // Create the results file
    try {
      // An existing results file is reused.
      if (!resultsFile.exists() && !resultsFile.createNewFile()) {
        throw new DataAccessResourceFailureException("Failed to create report results file");
      }
      return resultsFile;
    } catch (IOException ioe) {
      throw new DataAccessResourceFailureException("Failed to create report results file", ioe);
    }
  }

  /**
   * Obtain the results file for the given report.
   *
   * @param report
   *     the report to get the results file for
   * @return the results file for the given report
   * @throws DataAccessException
   *     on failuret to locate the file
   */
  private File getResultsFile(ArchivedReport report) throws DataAccessException {
    // Reading requires a stored filename. Only createResultsFile generates one.
    if (!StringUtil.defined(report.getResultsFilename())) {
      throw new IllegalArgumentException("Archived report does not have a results filename defined");
    }

    // Create the directory if it does not exist
    File resultsDirectory = new File(reportResultsDirectory);
    // Reading can still create the results directory as a side effect.
    if (!resultsDirectory.exists() && !resultsDirectory.mkdir()) {
      throw new DataAccessResourceFailureException(
          "Failed to create report results storage directory");
    }

    // Locate the file
    return resolveFile(resultsDirectory, report.getResultsFilename());
  }

  /**
   * {@inheritDoc}
   */
  public ReadableByteChannel getResults(ArchivedReport report) throws DataAccessException {
    if (report == null) {
      throw new IllegalArgumentException("Archived report cannot be null");
    }

    ReadableByteChannel channel = null;
    try {
      File resultsFile = getResultsFile(report);
      if (!resultsFile.exists()) {
        throw new DataAccessResourceFailureException("Archived report results file does not exist",
            new FileNotFoundException(resultsFile.getAbsolutePath()));
      }

      // If the size is 0, update it
      if (report.getResultsSize() == 0) {
        report.setResultsSize(resultsFile.length());
      }

      // Open a channel!
      channel = new FileInputStream(resultsFile).getChannel();

      // The channel is returned open, and the caller must close it.
      return channel;
    } catch (FileNotFoundException e) {
      throw new DataAccessResourceFailureException("Failed to get results", e);
    }
  }

  /**
   * {@inheritDoc}
   */
  public void removeResults(ArchivedReport report) throws DataAccessException {
    if (report == null) {
      throw new IllegalArgumentException("Archived report cannot be null");
    }

    // Make sure we have a file
    if (!StringUtil.defined(report.getResultsFilename())) {
      throw new IllegalArgumentException("Archived report does not have a results filename defined");
    }

    File resultsDirectory = new File(reportResultsDirectory);
    // A missing directory or file is not an error, so removing twice does nothing the second time.
    // The name still goes through resolveFile, so it cannot point outside the results directory.
    if (resultsDirectory.exists()) {
      File resultsFile = resolveFile(resultsDirectory, report.getResultsFilename());
      if (resultsFile.exists()) {
        resultsFile.delete();
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  public void saveResults(ArchivedReport report, ReadableByteChannel data)
      throws DataAccessException {
    // Create the results file
    File resultsFile = createResultsFile(report, null);

    // Save out information from the channel to file
    try {
      // saveResults passes no format override, so a newly generated name takes its extension from
      // the report configuration's export format.
      FileUtil.writeFile(resultsFile, data);
    } catch (IOException ioe) {
      throw new DataAccessResourceFailureException(
          "Failed to write out report results information to file", ioe);
    }

    // Set the size
    report.setResultsSize(resultsFile.length());
  }

  /**
   * @return the reportTemplateDirectory
   */
  public String getReportTemplateDirectory() {
    return reportTemplateDirectory;
  }

  /**
   * @param reportTemplateDirectory
   *          the reportTemplateDirectory to set
   */
  public void setReportTemplateDirectory(String reportTemplateDirectory) {
    this.reportTemplateDirectory = reportTemplateDirectory;
  }

  /**
   * @return the reportResultsDirectory
   */
  public String getReportResultsDirectory() {
    return reportResultsDirectory;
  }

  /**
   * @param reportResultsDirectory
   *          the reportResultsDirectory to set
   */
  public void setReportResultsDirectory(String reportResultsDirectory) {
    this.reportResultsDirectory = reportResultsDirectory;
  }

}
