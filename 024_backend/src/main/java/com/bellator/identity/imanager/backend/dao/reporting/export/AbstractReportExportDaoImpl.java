package com.bellator.identity.imanager.backend.dao.reporting.export;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.bellator.identity.common.backend.dao.SystemConfigurationDao;
import com.bellator.identity.common.data.CustomReport;
import com.bellator.identity.common.data.Group;
import com.bellator.identity.common.data.NodeGroup;
import com.bellator.identity.common.data.ReportFilter;
import com.bellator.identity.common.data.TrustedNetwork;
import com.bellator.identity.common.export.ExportFormat;
import com.bellator.identity.common.reporting.ExportableReport;
import com.bellator.identity.common.reporting.Groupable;
import com.bellator.identity.common.reporting.Report;
import com.bellator.identity.common.reporting.ReportField;
import com.bellator.identity.common.reporting.ReportParameter;
import com.bellator.identity.common.reporting.ReportParameterGroup;
import com.bellator.identity.common.reporting.ReportParameterGroupFactory;
import com.bellator.identity.common.reporting.ReportType;
import com.bellator.identity.common.reporting.persistence.ReportReadException;
import com.bellator.identity.common.reporting.persistence.XmlReportWriter;
import com.bellator.identity.common.reporting.persistence.stringfilter.StringFilterReportReader;
import com.bellator.identity.imanager.backend.dao.data.GroupDao;
import com.bellator.identity.imanager.backend.dao.data.NodeGroupDao;
import com.bellator.identity.imanager.backend.dao.data.TrustedNetworkDao;
import com.bellator.identity.imanager.backend.i18n.Strings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.nio.channels.ReadableByteChannel;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;

/**
 * Base for report export DAOs. Each export runs on the injected executor under a random ID, and
 * callers poll getResult with that ID. T is the subclass's handle for a running report, which is
 * used to cancel it.
 */
public abstract class AbstractReportExportDaoImpl<T> implements ReportExportDao {
    /**
     * Has no expiry or size limit, so running-report handles stay until they are invalidated
     * explicitly.
     */
    private Cache<String, T> runningReportsCache = CacheBuilder.newBuilder().build();
    /**
     * A result is dropped 5 minutes after it was last read or written. No removal listener is set,
     * so an expired result's channel is not closed here; only removeResult closes it.
     */
    private Cache<String, ReportExportResult> reportResultCache =
            CacheBuilder.newBuilder().expireAfterAccess(5, TimeUnit.MINUTES).build();
    private ExecutorService executorService;
    private StringFilterReportReader stringFilterReportReader;
    private Logger log;
    private XmlReportWriter debugXmlReportWriter = null;
    private TrustedNetworkDao trustedNetworkDao;
    private NodeGroupDao nodeGroupDao;
    private GroupDao groupDao;
    private SystemConfigurationDao systemConfigDao;

    /**
     * Constructor
     */
    public AbstractReportExportDaoImpl() {
        this.log = LoggerFactory.getLogger(getClass());

        // The debug writer exists only if debug logging was on when the object was built. Turning
        // debug on later leaves it null, and getReportXmlString then returns no XML.
        if (getLog().isDebugEnabled()) {
            debugXmlReportWriter = new XmlReportWriter();
        }
    }
    
    /**
     * Gets the trusted network dao
     * @return the trusted network dao
     */
    public TrustedNetworkDao getTrustedNetworkDao() {
        return trustedNetworkDao;
    }

    /**
     * Gets the system config dao
     * @return the system config dao
     */
    public SystemConfigurationDao getSystemConfigDao() {
        return systemConfigDao;
    }
    
    public void setSystemConfigDao(SystemConfigurationDao systemConfigDao) {
        this.systemConfigDao = systemConfigDao;
    }

    public void setTrustedNetworkDao(TrustedNetworkDao trustedNetworkDao) {
        this.trustedNetworkDao = trustedNetworkDao;
    }

    /**
     * Gets the string filter report reader
     * @return the string filter report reader
     */
    public StringFilterReportReader getStringFilterReportReader() {
        return stringFilterReportReader;
    }

    public void setStringFilterReportReader(StringFilterReportReader stringFilterReportReader) {
        this.stringFilterReportReader = stringFilterReportReader;
    }

    /**
     * Gets the log
     * @return The log
     */
    protected Logger getLog() {
        return log;
    }

    /**
     * Get the group dao
     * @return the group dao
     */
    public GroupDao getGroupDao() {
        return groupDao;
    }

    public void setGroupDao(GroupDao groupDao) {
        this.groupDao = groupDao;
    }

    /**
     * Gets the executor service
     * @return The executor service
     */
    public ExecutorService getExecutorService() {
        return executorService;
    }

    public void setExecutorService(ExecutorService executorService) {
        this.executorService = executorService;
    }

    /**
     * Gets the machine group dao.
     * 
     * @return The machine group dao
     */
    public NodeGroupDao getNodeGroupDao() {
        return nodeGroupDao;
    }

    public void setNodeGroupDao(NodeGroupDao nodeGroupDao) {
        this.nodeGroupDao = nodeGroupDao;
    }

    /**
     * Associates a report ID with a running report
     * @param reportId The report ID
     * @param report The running report
     */
    protected void associateRunningReport(String reportId, T report) {
        if (StringUtils.isNotEmpty(reportId)) {
            if (getLog().isDebugEnabled()) {
                getLog().debug("Associating report id " + reportId + " with report " + report);
            }
            this.runningReportsCache.put(reportId, report);
        }
    }

    /**
     * Cancels a running report
     * @param runningReport The running report
     */
    @Deprecated
    protected abstract void cancelReport(T runningReport);

    /**
     * Exports a report
     * @param expReport The exportable report
     * @return The report ID
     * @throws DataAccessException If an error occurs whilst generating the report (this will only expose errors that occur
     * within the method call, errors that happen in the executor thread will be set on the report result).
     */
    @Override
    public String exportReport(final ExportableReport expReport)
            throws DataAccessException {

        // The ID is returned before the work starts, so getResult returns null until the worker
        // thread has stored a result.
        final String reportId = generateReportId();

        getExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                ReportExportResult result = null;
                // Errors thrown on the worker thread are stored on the result instead of being
                // thrown to the caller. They are visible only through getResult().getError().
                try {
                    result = exportReportImpl(expReport, reportId);
                }
                catch (Exception e) {
                    if (result == null) {
                        result = new ReportExportResult();
                    }
                    result.setError(e);
                }
                // Always stores something under the ID, even after a failure, so polling callers
                // see completion.
                setResult(reportId, result);
            }
        });

        return reportId;
    }

    /**
     * Exports a report and generates the result
     * @param expReport The exportable report
     * @param reportId The report ID
     * @return The result (or null if there is no result yet)
     * @throws DataAccessException If an error occurs whilst generating the report
     */
    protected abstract ReportExportResult exportReportImpl(ExportableReport expReport,
            String reportId)
                    throws DataAccessException;

    /**
     * Exports a report
     * @param template The report template
     * @param parameters The report parameters
     * @param format The export format
     * @return The report ID
     * @throws DataAccessException If an error occurs whilst generating the report (this will only expose errors that occur
     * within the method call, errors that happen in the executor thread will be set on the report result).
     */
    @Override
    public String exportReport(final ReadableByteChannel template,
            final Map<String, Serializable> parameters,
            final ExportFormat format)
                    throws DataAccessException {

        // Same flow as the other exportReport overloads: the ID comes back at once and the result
        // or error is stored when the worker finishes.
        final String reportId = generateReportId();

        getExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                ReportExportResult result = null;
                try {
                    result = exportReportImpl(template, parameters, format, reportId);
                }
                catch (Exception e) {
                    if (result == null) {
                        result = new ReportExportResult();
                    }
                    result.setError(e);
                }
                setResult(reportId, result);
            }
        });

        return reportId;
    }

    /**
     * Exports a report and generates the result
     * @param template the template
     * @param parameters the parameters
     * @param format The export format
     * @param reportId The report id
     * @return The result (or null if there is no result yet)
     * @throws DataAccessException If an error occurs whilst generating the report
     */
    protected abstract ReportExportResult exportReportImpl(ReadableByteChannel template,
            Map<String, Serializable> parameters,
            ExportFormat format,
            String reportId)
                    throws DataAccessException;

    /**
     * Generates a report Id
     * @return The report ID
     */
    private String generateReportId() {
        // A random UUID, used as the key in both the running and result caches.
        String reportId = UUID.randomUUID().toString();
        if (getLog().isDebugEnabled()) {
            getLog().debug("Generated report ID: " + reportId);
        }
        return reportId;
    }

    /**
     * Exports a custom report
     * @param customReport The custom report
     * @param template The report template
     * @param filterOverride The filter override
     * @param formatOverride The format override
     * @param discardIfEmptyOverride The discard if empty override
     * @param altSmartDateStartTime The alternate smart date start time
     * @return The report ID
     * @throws DataAccessException If an error occurs whilst generating the report
     */
    @Override
    public String exportReport(final CustomReport customReport,
            final ReadableByteChannel template,
            final ReportFilter filterOverride,
            final ExportFormat formatOverride,
            final Boolean discardIfEmptyOverride,
            final Date altSmartDateStartTime)
                    throws DataAccessException {
        // Same flow as the other overloads. This variant also logs the failure before storing it
        // on the result.
        final String reportId = generateReportId();

        getExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                ReportExportResult result = null;
                try {
                    result = exportReportImpl(customReport,
                            template,
                            filterOverride,
                            formatOverride,
                            discardIfEmptyOverride,
                            reportId,
                            altSmartDateStartTime);
                }
                catch (Exception e) {
                    log.error("Failed to export report", e);
                    if (result == null) {
                        result = new ReportExportResult();
                    }
                    result.setError(e);
                }
                setResult(reportId, result);
            }
        });

        return reportId;
    }

    /**
     * Exports a custom report and generates the result
     * @param customReport The custom report
     * @param template The report template
     * @param filterOverride The filter override
     * @param formatOverride The format override
     * @param discardIfEmptyOverride The discard if empty override
     * @param reportId The report ID
     * @param altSmartDateStartTime The alternate smart date start time
     * @return The report result
     * @throws DataAccessException If an error occurs whilst generating the report
     */
    protected abstract ReportExportResult exportReportImpl(CustomReport customReport,
            ReadableByteChannel template,
            ReportFilter filterOverride,
            ExportFormat formatOverride,
            Boolean discardIfEmptyOverride,
            String reportId,
            Date altSmartDateStartTime)
                    throws DataAccessException;

    /**
     * Gets the result for a report
     * @param reportId The report ID
     * @return The result or null if the report has not yet completed
     * @throws DataAccessException If an error occurs whilst getting the result
     */
    @Override
    public ReportExportResult getResult(String reportId)
            throws DataAccessException {
        if (getLog().isTraceEnabled()) {
            getLog().trace("Getting result for report " + reportId);
        }
        // Returns null both while the report is still running and after its result has expired or
        // been removed.
        ReportExportResult result = this.reportResultCache.getIfPresent(reportId);

        if (getLog().isTraceEnabled()) {
            getLog().trace("Found result: " + result);
        }
        return result;
    }

    /**
     * Sets the result of the generation of the report
     * @param reportId The report ID
     * @param result The result of the report
     */
    private void setResult(String reportId, ReportExportResult result) {
        if (getLog().isDebugEnabled()) {
            getLog().debug("Setting result for report " + reportId + " to " + result);
        }
        this.reportResultCache.put(reportId, result);
    }

    /**
     * Removes the result for a report and closes it
     * @param reportId The report ID
     * @throws DataAccessException If the report result could not be removed
     */
    @Override
    public void removeResult(String reportId)
            throws DataAccessException {
        removeResult(reportId, true);
    }

    /**
     * Removes the result for a report
     * @param reportId The report ID
     * @param closeResult Whether to close the result
     * @throws DataAccessException If the report result could not be removed
     */
    @Override
    public void removeResult(String reportId, boolean closeResult)
            throws DataAccessException {
        // Invalidates first, so even if closing fails below the result can no longer be fetched.
        ReportExportResult result = this.reportResultCache.getIfPresent(reportId);
        if (result != null) {
            reportResultCache.invalidate(reportId);
        }

        // Pass closeResult false when the caller has already taken the channel and will close it
        // itself. A close failure is only logged.
        if (result != null && closeResult && result.getResult() != null && result.getResult().isOpen()) {
            try {
                result.getResult().close();
            }
            catch (IOException e) {
                getLog().warn("Error closing report result", e);
            }
        }
    }

    /**
     * Cancels a currently running report
     * @param reportId The report ID
     * @return True if the report was in the running report map (results may already have been cancelled, it is not
     * guaranteed that results have been cancelled)
     * @throws DataAccessException If an error occurs whilst cancelling the report
     */
    @Override
    public boolean cancelReport(String reportId)
            throws DataAccessException {
        boolean cancelAttempted = false;
        if (getLog().isTraceEnabled()) {
            getLog().trace("Attempting to cancel report ID: " + reportId);
        }

        // The handle is looked up but not removed, so a finished report still in the map gets a
        // cancel attempt and true is returned.
        T result = runningReportsCache.getIfPresent(reportId);
        if (result != null) {
            cancelReport(result);
            cancelAttempted = true;
        }
        else {
            getLog().warn("Attempting to cancel report " + reportId + " but report is not in running map");
        }

        return cancelAttempted;
    }

    /**
     * Gets the xml string for a report for logging
     * @param report The report
     * @return The report xml string
     */
    protected String getReportXmlString(Report report) {
        String reportString = null;

        try {
            ByteArrayOutputStream baos = null;
            try {
                baos = new ByteArrayOutputStream();
                if (debugXmlReportWriter != null) {
                    debugXmlReportWriter.writeReport(report, baos);
                }
                // Decoded with the platform default charset.
                reportString = new String(baos.toByteArray());
            }
            finally {
                if (baos != null) {
                    baos.close();
                }
            }
        }
        catch (Exception e) {
            getLog().trace("Error generating report xml", e);
        }

        return reportString;
    }
    
    /**
     * Merges any additional string filters into the filter report
     * @param baseReport The base report
     * @param additionalFilters The additional filters
     * @param altStartTime The alternate smart date start time; the alternate start time for which relative dates will be calculated
     * @param tz The timezone
     * @return The merged report
     * @throws ReportReadException If the filters could not be merged
     */
    protected Report mergeAdditionalFilters(Report baseReport,
            String additionalFilters,
            Date altStartTime,
            TimeZone tz)
                    throws ReportReadException {
        Report mergedReport = baseReport;

        if (StringUtils.isNotEmpty(additionalFilters)) {
            if (getLog().isDebugEnabled()) {
                getLog().debug("Generating additional filters from: {}, alt-start-time: {}, tz: {} ",
                        new Object[] {additionalFilters, altStartTime, tz });
            }
            // Encodes with the platform default charset before handing the string to the reader.
            Report addFilterReport = getStringFilterReportReader().readReport(
                    new ByteArrayInputStream(additionalFilters.getBytes()),
                    altStartTime,
                    tz);

            if (getLog().isTraceEnabled()) {
                getLog().trace("Additional filters report: " +
                        (addFilterReport != null ? getReportXmlString(addFilterReport) : null));
            }
            
            if (baseReport != null) {
                // Joins both parameter sets under a single AND group, so rows must match both the
                // base and the additional filters.
                baseReport.setParameters(ReportParameterGroupFactory.createSimpleAndReportParameterGroup(
                        baseReport.getParameters(), addFilterReport.getParameters()));
            }
            else {
                mergedReport = addFilterReport;
            }
        }

        return mergedReport;
    }
    
    /**
     * Sets up the report filters for the report
     * @param report The report
     * @param filter The filter override (if specified, otherwise null)
     * @param additionalFilters The additional filter override (if specified, otherwise null)
     * @param reportFilterInfo The report filter description info
     * @param altSmartDateStartTime The alternate smart date start time
     * @param tz The iManager user's timezone
     * @param supportsTimeFilter True if the filter supports the time range filter
     * @param supportsTnFilter True if the report supports the trusted network filter
     * @param supportsNetFilter True if the report supports the network filter
     * @param hasRequiredParameters True if the report has any required parameters already defined
     * @param reportId The report ID
     * @return The report with filters applied
     * @throws ReportReadException If an error occured creating filters
     */
    protected Report setupFilters(Report report,
            ReportFilter filter,
            String additionalFilters,
            ReportFilterInformation reportFilterInfo,
            Date altSmartDateStartTime,
            TimeZone tz,
            boolean supportsTimeFilter,
            boolean supportsTnFilter,
            boolean supportsNetFilter,
            boolean hasRequiredParameters,
            String reportId)
                    throws ReportReadException, IllegalAccessException, InvocationTargetException {
        if (getLog().isDebugEnabled()) {
            getLog().debug("Setting up filters, filter: {}, addFilter: {}, filterInfo: {}, smart-date start time: {}," +
                    " tz: {}, supports-time: {}, supports-tn: {}, supports-net: {}, has-required: {}",
                    new Object[] {filter,
                            additionalFilters,
                            reportFilterInfo,
                            altSmartDateStartTime,
                            tz,
                            supportsTimeFilter,
                            supportsTnFilter,
                            supportsNetFilter,
                            hasRequiredParameters });
        }
        // The report passed in is replaced. The working report is built only from the filter
        // override, and with no override it starts as null, so only additionalFilters can supply
        // one.
        report =  (filter != null
                ? getStringFilterReportReader().readReport(
                        new ByteArrayInputStream(filter.getFilter().getBytes()),
                        altSmartDateStartTime,
                        tz) 
                : null);

        if (report != null) {
            // Runs only when filter was non-null, because a null filter leaves report null and
            // takes the else branch.
            reportFilterInfo.setAdditionalFilterString(filter.getDescription());
        }
        else {
            reportFilterInfo.setAdditionalFilterString(Strings.getString("BirtReportExportDaoImpl.NoFilterMessage"));
        }

        if (getLog().isTraceEnabled()) {
            getLog().trace("Initial report: " + (report != null ? getReportXmlString(report) : null));
        }

        // Merge any additional filters with the base filter
        report = mergeAdditionalFilters(report,
                        additionalFilters,
                        altSmartDateStartTime,
                        tz);

        if (getLog().isTraceEnabled()) {
            getLog().trace("Final report: " + (report != null ? getReportXmlString(report) : null));
        }
        
        // Must run after the merge so the filter description reflects the combined parameters.
        setupReportFilterInfo(report, reportFilterInfo, supportsTimeFilter, supportsTnFilter, supportsNetFilter,
                hasRequiredParameters);
        
        return report;
    }
    
    /**
     * Sets up the filter info from the report
     * @param report The report
     * @param reportFilterInfo The report filter info
     * @param supportsTimeFilter True if the report supports the filter time
     * @param supportsTnFilter True if the report supports the TN filter
     * @param supportsNetFilter True if the report supports the network filter
     * @param hasRequiredParameters True if the report has any required parameters already defined
     */
    private void setupReportFilterInfo(Report report,
            ReportFilterInformation reportFilterInfo,
            boolean supportsTimeFilter,
            boolean supportsTnFilter,
            boolean supportsNetFilter,
            boolean hasRequiredParameters) {
        // Fills reportFilterInfo from the report's parameters. With a null report,
        // reportFilterInfo keeps only the filter string set by the caller.
        if (report != null) {


            // Reports that already define required parameters keep their fields as written. Those
            // fields are read as CONNECTION_RECORDS fields below, so their time lives under TIME.
            report = (!hasRequiredParameters ? filterReportParameters(report, reportFilterInfo.getReportType(), supportsTimeFilter,
                    supportsTnFilter, supportsNetFilter) : report);

            // A null field means the report type's own time field, for example
            // SUMMARY_REPORT_END_TIME for SUMMARY_REPORTS.
            Serializable[] startEndTime = getReportStartEndTime(report, hasRequiredParameters ?
                    ReportType.CONNECTION_RECORDS : reportFilterInfo.getReportType(), null);
            if (startEndTime != null) {
                reportFilterInfo.setStartDate((Date)startEndTime[0]);
                reportFilterInfo.setEndDate((Date)startEndTime[1]);
            }
            
            // The comparison range is always read from COMPARE_TIME, whatever the report type.
            startEndTime = getReportStartEndTime(report, hasRequiredParameters ? ReportType.CONNECTION_RECORDS :
                reportFilterInfo.getReportType(), ReportField.COMPARE_TIME);
            if (startEndTime != null) {
                reportFilterInfo.setCompareStartDate((Date)startEndTime[0]);
                reportFilterInfo.setCompareEndDate((Date)startEndTime[1]);
            }

            // An id of -1 means no specific trusted network
            Long objId = (Long)getReportParameterValue(report.getParameters(), ReportField.TRUSTEDNETWORK_ID);
            if (objId != null) {
                if (objId == -1) {
                    reportFilterInfo.setTrustedNetworkName(null);
                }
                else {
                    // The Long ID is narrowed to int for the lookup. An unknown ID fails the whole
                    // setup instead of leaving the name blank.
                    TrustedNetwork tn = getTrustedNetworkDao().getById(objId.intValue());
                    if (tn == null) {
                        throw new IllegalArgumentException("No station group found for id " + objId);
                    }
                    reportFilterInfo.setTrustedNetworkName(tn.getName());
                }
            }

            objId = (Long)getReportParameterValue(report.getParameters(), ReportField.NODE_GROUP_ID);
            if (objId != null) {
                // No -1 sentinel here: any non-null ID must exist or setup fails.
                NodeGroup nodeGroup = getNodeGroupDao().getById(objId.intValue());
                if (nodeGroup == null) {
                    throw new IllegalArgumentException("No machine group found for id " + objId);
                }
                reportFilterInfo.setMachineGroupName(nodeGroup.getName());
            }
            
            objId = (Long)getReportParameterValue(report.getParameters(), ReportField.USER_GROUP_ID);
            if (objId != null) {
                Group userGroup = getGroupDao().getById(objId.intValue());
                if (userGroup == null) {
                    throw new IllegalArgumentException("No user group found for id " + objId);
                }
                reportFilterInfo.setUserGroupName(userGroup.getName());
            }
            
            // These three stay null when the parameter is absent. A value of another type raises
            // ClassCastException.
            reportFilterInfo.setThresholdValue((Integer)getReportParameterValue(report.getParameters(), ReportField.THRESHOLD_VALUE));   
            reportFilterInfo.setApplicationOnBits((Integer) getReportParameterValue(report.getParameters(),
                    ReportField.APP_FILTER_WANT_MASK));
            reportFilterInfo.setApplicationOffBits((Integer) getReportParameterValue(report.getParameters(),
                    ReportField.APP_FILTER_NOT_WANT_MASK));
        }
    }
    
    /**
     * Remaps or removes the report parameters according to the report type and supported filters
     * @param report The report
     * @param reportType The report type
     * @param supportsTimeFilter True if the report supports the time range filter parameter
     * @param supportsTnFilter True if the report supports the trusted network filter parameter
     * @param supportsNetFilter True if the report supports the network filter parameter
     * @return The report with filtered parameters
     */
    private Report filterReportParameters(Report report, ReportType reportType, boolean supportsTimeFilter,
            boolean supportsTnFilter, boolean supportsNetFilter) {
        // A report with no parameters is returned untouched. If every parameter is filtered out,
        // its parameters become null.
        ReportParameterGroup params = report.getParameters();
        if (params != null) {
            params = filterReportParameterGroup(report, params, reportType, supportsTimeFilter, supportsTnFilter,
                    supportsNetFilter);
            report.setParameters(params);
        }

        return report;
    }
    
    /**
     * Gets the report start and end time from the report parameters for the report type
     * @param groupable The groupable containing the report parameters to search
     * @param reportType The report type
     * @param field The specific report field to use
     * @return The start and end time parameters (or null if not present)
     */
    protected Serializable[] getReportStartEndTime(Groupable groupable, ReportType reportType, ReportField field) {
        Serializable[] values = null;
        switch (reportType) {
            case DATASTORE_STATISTICS:
                values = (Serializable[])getReportParameterValue(groupable, field != null ? field :
                    ReportField.DATASTORE_STATS_DATE);
                break;
            case SUMMARY_REPORTS:
                values = (Serializable[])getReportParameterValue(groupable, field != null ? field :
                    ReportField.SUMMARY_REPORT_END_TIME);
                break;
            case LOGIN_STATISTICS:
                values = (Serializable[])getReportParameterValue(groupable, field != null ? field :
                    ReportField.LOGIN_STATS_LOGIN_TIME);
                break;
            case PARTITION_STATISTICS:
                values = (Serializable[])getReportParameterValue(groupable, field != null ? field :
                    ReportField.PARTITION_STATS_END_TIME);
                break;
            case PROCESS_STATISTICS:
                values = (Serializable[])getReportParameterValue(groupable, field != null ? field :
                    ReportField.PROCESS_STATS_END_TIME);
                break;
            case HOST_STATISTICS:
                values = (Serializable[]) getReportParameterValue(groupable, field != null ? field :
                        ReportField.HOST_STATS_END_TIME);
                break;
            default:
                values = (Serializable[])getReportParameterValue(groupable, field != null ? field :
                    ReportField.TIME);
                break;
        }

        return values;
    }
    
    /**
     * Gets the report start and end time from the report parameters for the report type
     * @param report The report to search
     * @param reportType The report type
     * @param field The specific report field to use
     * @return The start and end time parameters (or null if not present)
     */
    protected Serializable[] getReportStartEndTime(Report report, ReportType reportType, ReportField field) {
        return getReportStartEndTime(report.getParameters(), reportType, field);
    }

    /**
     * Gets a report param value from a list of parameters
     * @param groupable The groupable containing the parameters to search
     * @param paramField The parameter field
     * @return The parameter value or null if not set
     */
    private Serializable getReportParameterValue(Groupable groupable, ReportField paramField) {
        Serializable value = null;
        if (groupable != null) {
            if (groupable instanceof ReportParameterGroup) {
                for (Groupable g : ((ReportParameterGroup)groupable).getParameters()) {
                    value = getReportParameterValue(g, paramField);
                    if (value != null) {
                        break;
                    }
                }
            }
            else if (groupable instanceof ReportParameter) {
                if (((ReportParameter)groupable).getField() == paramField) {
                    value = ((ReportParameter)groupable).getValue();
                }
            }
            else {
                throw new IllegalArgumentException("Invalid groupable: " + groupable.getClass());
            }
        }

        return value;
    }

    /**
     * Traverses a report parameter group, remapping or removing parameters for the report type
     * @param report The report
     * @param group The group to traverse
     * @param reportType The report type
     * @param supportsTimeFilter True if the report supports a time range filter parameter
     * @param supportsTnFilter True if the report supports a trusted network filter parameter
     * @param supportsNetFilter True if the report type supports a network filter parameter
     * @return The filtered parameter group or null if all parameters removed
     */
    private ReportParameterGroup filterReportParameterGroup(Report report, ReportParameterGroup group,
            ReportType reportType, boolean supportsTimeFilter, boolean supportsTnFilter, boolean supportsNetFilter) {
        if (getLog().isTraceEnabled()) {
            getLog().trace("Filtering report parameter group " + group + " for type " + reportType +
                    ", time filter supported: " + supportsTimeFilter +
                    ", tn filter supported: " + supportsTnFilter +
                    ", net filter supported: " + supportsNetFilter);
        }

        Iterator<Groupable> grIt = group.getParameters().iterator();
        Groupable param = null;
        while (grIt.hasNext()) {
            param = grIt.next();
            if (param instanceof ReportParameterGroup) {
                // A non-null return is the same group object, already trimmed, so only the null
                // case needs handling.
                param = filterReportParameterGroup(report, (ReportParameterGroup)param, reportType,
                        supportsTimeFilter, supportsTnFilter, supportsNetFilter);
                if (param == null) {
                    grIt.remove();
                }
            }
            else if (param instanceof ReportParameter) {
                ReportField mappedField = getFilterMappedField(((ReportParameter)param).getField(), reportType, supportsTimeFilter,
                        supportsTnFilter, supportsNetFilter);
                if (getLog().isTraceEnabled()) {
                    getLog().trace("Report parameter " + ((ReportParameter)param).getField() + " adjusted to: " +
                            mappedField);
                }
                    
                // Remapping changes the field in place, keeping the parameter's value and
                // position.
                if (mappedField != null) {
                    ((ReportParameter)param).setField(mappedField);
                }
                else {
                    grIt.remove();
                }
            }
        }

        // Returns null when empty so the caller removes this group rather than keeping an empty
        // one.
        return group.getParameters().size() > 0 ? group : null;
    }

    /**
     * Gets a mapped filter field, this maps from the generic field to the specific field for the report type
     * This is for report types that define multiple time parameter types only
     * @param field The field
     * @param reportType The report type to apply the parameter to
     * @param supportsTimeFilter True if the report determines supports the use of time filters
     * @param supportsTnFilter True if the report type supports the use of the trusted network filter
     * @param supportsNetFilter True if the report type supports the use of the network filters
     * @return The new field to apply to the filter - the filter should only include this field
     * or null if the filter should not be applied at all
     */
    private ReportField getFilterMappedField(ReportField field, ReportType reportType, boolean supportsTimeFilter,
            boolean supportsTnFilter, boolean supportsNetFilter) {
        ReportField newField = null;

        switch (field) {
            case TIME:
                if (supportsTimeFilter) {
                    switch (reportType) {
                        case DATASTORE_STATISTICS:
                            newField = ReportField.DATASTORE_STATS_DATE;
                            break;
                        case SUMMARY_REPORTS:
                            newField = ReportField.SUMMARY_REPORT_END_TIME;
                            break;
                        case LOGIN_STATISTICS:
                            newField = ReportField.LOGIN_STATS_LOGIN_TIME;
                            break;
                        case PARTITION_STATISTICS:
                            newField = ReportField.PARTITION_STATS_END_TIME;
                            break;
                        case PROCESS_STATISTICS:
                            newField = ReportField.PROCESS_STATS_END_TIME;
                            break;
                        // These types filter on TIME directly, so the field is kept unchanged.
                        case CONNECTION_RECORDS:
                        case CHANGELOG:
                            newField = field;
                            break;
                        // Types with no mapping here lose the time filter entirely.
                        default:
                            if (getLog().isTraceEnabled()) {
                                getLog().trace("Removing time parameter for report type " +
                                    reportType + " as no mapping defined");
                            }
                            break;
                    }
                }
                else {
                    if (getLog().isTraceEnabled()) {
                        getLog().trace("Removing time parameter as explicitly disallowed");
                    }
                }
                break;
            case TRUSTEDNETWORK_ID:
                switch (reportType) {
                    case CONNECTION_RECORDS:
                        newField = supportsTnFilter ? field : null;
                        break;
                    default:
                        if (getLog().isTraceEnabled()) {
                            getLog().trace("Ignoring TN field for report type " + reportType);
                        }
                        break;
                }
                break;
            // Covers every field not named above, including group IDs, thresholds and
            // COMPARE_TIME. All of them depend on supportsNetFilter.
            default:
                switch (reportType) {
                    case CONNECTION_RECORDS:
                        newField = supportsNetFilter ? field : null;
                        break;
                    default:
                        if (getLog().isTraceEnabled()) {
                            getLog().trace("Ignoring  field " + field + " for report type " + reportType);
                        }
                        break;
                }
        }
        
        return newField;
    }
    
    /**
     * Gets the local time zone
     * @return the local time zone
     */
    protected TimeZone getLocalTimeZone() {
        TimeZone tz = TimeZone.getDefault();
        // The configured zone overrides the JVM default. An unrecognised zone ID makes
        // TimeZone.getTimeZone return GMT instead of failing.
        String tzString = getSystemConfigDao().getTimeZone(); 
        if (tzString != null) {
            tz = TimeZone.getTimeZone(tzString);
        }
        
        return tz;
    }
}
