package com.bellator.identity.imanager.backend.dao.reporting.export;

import com.bellator.identity.common.data.CustomReport;
import com.bellator.identity.common.data.CustomReportParameterDefinition;
import com.bellator.identity.common.data.ReportFilter;
import com.bellator.identity.common.export.ExportFormat;
import com.bellator.identity.common.reporting.ExportableReport;
import com.bellator.identity.imanager.backend.dao.reporting.CustomReportInformation;

import java.io.Serializable;
import java.nio.channels.ReadableByteChannel;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

import org.springframework.dao.DataAccessException;

/**
 * Allows exporting LWL reports.
 */
public interface ReportExportDao {
    /**
     * Custom report template property used to store the name.
     */
    public String CUSTOM_REPORT_NAME_PROPERTY_NAME = "lwlReportName";

    /**
     * Custom report template property used to store the category name.
     */
    public String CUSTOM_REPORT_CATEGORY_NAME_PROPERTY_NAME = "lwlCategoryName";

    /**
     * Custom report template property used to store the default schedule.
     */
    public String CUSTOM_REPORT_SCHEDULE_PROPERTY_NAME = "lwlDefaultSchedule";

    /**
     * Custom report template property used to store the default filters.
     */
    public String CUSTOM_REPORT_DEFAULT_FILTERS_PROPERTY_NAME = "lwlDefaultFilters";

    /**
     * Custom report template property used to track whether or not to discard a resulting PDF if there's no data.
     */
    public String CUSTOM_REPORT_DISCARD_IF_EMPTY_PROPERTY_NAME = "lwlDiscardIfEmpty";

    /**
     * Custom report template property used to store the data source name to check to see if there is data.
     */
    public String CUSTOM_REPORT_DISCARD_IF_EMPTY_DS_NAME_PROPERTY_NAME = "lwlDiscardIfEmptyName";

    /**
     * Custom report template property used to track whether or not to alert on the report.
     */
    public String CUSTOM_REPORT_DO_ALERT_PROPERTY_NAME = "lwlDoAlert";

    /**
     * Custom report template property used to store the alert message.
     */
    public String CUSTOM_REPORT_ALERT_MESSAGE_PROPERTY_NAME = "lwlAlertMessage";

    /**
     * Custom report template property used to store a desired output format for the report.
     */
    public String CUSTOM_REPORT_OUTPUT_FORMAT_PROPERTY_NAME = "lwlOutputFormat";

    /**
     * Export a given report.
     *
     * @param expReport The report to be exported.
     * @return The report ID (aka UUID)
     * @throws DataAccessException Exceptions encountered connecting to the DataSource or exporting the published
     * report.
     */
    public String exportReport(ExportableReport expReport) throws DataAccessException;

    /**
     * Export a custom report.
     *
     * @param template   A custom report template.
     * @param parameters Parameters used to override the custom report.
     * @param format     The report output format.
     * @return The report ID (aka UUID)
     * @throws DataAccessException Exceptions encountered connecting to the DataSource or exporting the custom report.
     */
    public String exportReport(ReadableByteChannel template, Map<String, Serializable> parameters, ExportFormat format) throws DataAccessException;

    /**
     * Export a custom report.
     *
     * @param customReport          Custom report parameters, used to override template properties and provide filters.
     * @param template              A custom report template.
     * @param filterOverride        Any override filters.
     * @param formatOverride        Any override for the report output format.
     * @param discardIfEmptyOver    Any override to not save a blank report.
     * @param altSmartDateStartTime An alternative smart date start time.
     * @return The report ID (aka UUID).
     * @throws DataAccessException Exceptions encountered connecting to the DataSource or exporting the custom report.
     */
    public String exportReport(CustomReport customReport, ReadableByteChannel template, ReportFilter filterOverride,
                               ExportFormat formatOverride, Boolean discardIfEmptyOver, Date altSmartDateStartTime) throws DataAccessException;

    /**
     * Gets the result of a report export.
     *
     * @param reportId The report ID.
     * @return The report export result or NULL if not found.
     * @throws DataAccessException Exceptions encountered interacting with the report export remote APIs.
     */
    public ReportExportResult getResult(String reportId) throws DataAccessException;

    /**
     * Removes the result (if present) for the given report ID and closes its result channel.
     *
     * @param reportId  The report ID to remove.  If not present, ignored silently.
     * @throws DataAccessException Exceptions encountered interacting with the report export remote APIs.
     */
    public void removeResult(String reportId) throws DataAccessException;

    /**
     * Removes the result (if present) for the given report ID.
     *
     * @param reportId    The report ID to remove.  If not present, ignored silently.
     * @param closeResult Whether the result channel should be closed.
     * @throws DataAccessException Exceptions encountered interacting with the report export remote APIs.
     */
    public void removeResult(String reportId, boolean closeResult) throws DataAccessException;

    /**
     * Attempts to cancel the given running report.  Note that cancelling is a best-effort operation and might
     * not be possible.
     *
     * @param reportId The report ID to cancel.
     * @return True if a cancellation was attempted.  False otherwise.
     * @throws DataAccessException Exceptions encountered interacting with the report export remote APIs.
     */
    public boolean cancelReport(String reportId) throws DataAccessException;

    /**
     * Test a custom report.  This will run the configured data source through the report generator and expect
     * that all data source columns specified in the report template are provided by the data source itself.
     *
     * @param customReport The custom report.
     * @throws DataAccessException Exceptions encountered generating or testing the report.
     */
    public void testCustomReport(CustomReport customReport) throws DataAccessException;

    /**
     * Update the supported filters on the provided custom report.  Any current set of supported filters on the
     * custom report will be cleared.
     *
     * @param customReport The custom report to build filter mappings for.
     * @throws DataAccessException Exceptions encountered interacting with the report template
     * or the data source.
     */
    public void updateSupportedFilters(CustomReport customReport) throws DataAccessException;

    /**
     * Get the custom report template property values keyed by the string descriptions.
     *
     * @param jrxml XML blob containing the JRXML file.
     * @return The report properties contained in the JRXML file.
     * @throws DataAccessException Exceptions encountered accessing the JRXML file or parsing the XML.
     */
    public Properties getTemplateProperties(String jrxml) throws DataAccessException;

    /**
     * Get the custom report template property values keyed by the string descriptions.
     *
     * @param jrxml A data stream to a text file containing the JRXML.
     * @return The report properties contained in the JRXML file.
     * @throws DataAccessException Exceptions encountered accessing the JRXML file or parsing the XML.
     */
    public Properties getTemplateProperties(ReadableByteChannel jrxml) throws DataAccessException;

    /**
     * Validates that the provided template represents a valid template file.
     *
     * @param template The template file.
     * @return Checks if the provided template is valid.
     * @throws DataAccessException Exceptions encountered checking the template.
     */
    public boolean isValidReportTemplate(String template) throws DataAccessException;

    /**
     * Extracts custom report parameter definitions for the defined JRXML template.  Note that this
     * does not make instances of the parameter definitions for the custom reports.
     *
     * @param jrxml A data stream to the JRXML file.
     * @return A collection of report parameter definitions.
     * @throws DataAccessException Error encountered extracting parameter definitions from the report
     * template.
     */
    public Collection<CustomReportParameterDefinition> getTemplateParameters(ReadableByteChannel jrxml) throws DataAccessException;

    /**
     * Gets custom report information from the report itself.
     * @param jrxml The report inputstream.
     * @return The report information or NULL if not found/not set.
     */
    public CustomReportInformation getReportInformation(ReadableByteChannel jrxml);
}
