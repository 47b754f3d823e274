/*
 * Loads, saves, caches and runs report definitions kept as one file per report under a configured
 * directory, with parsing and serialization handed to an injected reader and writer and file
 * access to a filesystem DAO. runReport picks a path from the report's external source: no source
 * or a file URL goes to the subclass's runReportImpl, the file supplying exactly one query, while
 * an http or https URL gets the report's parameters, paging and sort merged into its "json" query
 * parameter and its JSON reply decoded into a ReportResult. An optional cache keyed by report id
 * is checked against each file's modification time and guarded by locking on the map itself. Gson,
 * the SSL socket factory and the field-to-column map are created lazily under the instance lock
 * and shared by all API calls.
 */
package com.bellator.identity.imanager.backend.dao.reporting.impl;

import com.google.common.collect.BiMap;
import com.google.common.collect.EnumHashBiMap;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.bellator.common.util.DateUtil;
import com.bellator.identity.common.backend.dao.FilesystemDao;
import com.bellator.identity.common.backend.dao.SystemConfigurationDao;
import com.bellator.identity.common.reporting.Groupable;
import com.bellator.identity.common.reporting.Report;
import com.bellator.identity.common.reporting.ReportException;
import com.bellator.identity.common.reporting.ReportField;
import com.bellator.identity.common.reporting.ReportParameter;
import com.bellator.identity.common.reporting.ReportParameterGroup;
import com.bellator.identity.common.reporting.ReportParameterUtil;
import com.bellator.identity.common.reporting.ReportResult;
import com.bellator.identity.common.reporting.ReportSortOrder;
import com.bellator.identity.common.reporting.ReportSortParameter;
import com.bellator.identity.common.reporting.persistence.ReportReader;
import com.bellator.identity.common.reporting.persistence.ReportWriter;
import com.bellator.identity.imanager.backend.dao.reporting.CustomReportInformation;
import com.bellator.identity.imanager.backend.dao.reporting.CustomReportQueryInformation;
import com.bellator.identity.imanager.backend.dao.reporting.ReportDao;
import com.bellator.identity.imanager.backend.dao.reporting.export.ReportExportDao;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.dao.DataRetrievalFailureException;

public abstract class AbstractReportDaoImpl implements ReportDao {
    /**
     * Regex for one or more word characters and a literal dot; getReports appends the suffix
     * as-is, so suffix "xml" matches a child named "sales.xml".
     */
    private static final String REPORT_FILENAME_PATTERN_PREFIX = "\\w+\\.";
    private String reportLocation;
    private FilesystemDao filesystemDao;
    private String reportFilenameSuffix;
    private ReportWriter reportWriter;
    private ReportReader reportReader;
    private boolean enableReportCaching;
    /**
     * Null unless caching was switched on through setEnableReportCaching(true); getCachedReport
     * and cacheReport lock on this map, so they may only run while caching is enabled.
     */
    private Map<String, ReportCacheEntry> reportCache;
    private ReportExportDao reportExportDao;
    /**
     * Created with getClass(), so log lines carry the concrete subclass name rather than this
     * abstract class.
     */
    private Logger log = LoggerFactory.getLogger(getClass());;
    private Gson gson;
    private SSLConnectionSocketFactory sslCsf;
    private SystemConfigurationDao systemConfigurationDao;

    /**
     * Built lazily by getReportFieldApiColumnBiMap; the forward direction maps report parameters
     * and sort fields to API column names, and the inverse maps response columns back to fields.
     */
    private BiMap<ReportField, String> reportFieldApiColumnMap;

    protected AbstractReportDaoImpl() {
        super();
    }

    public SystemConfigurationDao getSystemConfigurationDao() {
        return systemConfigurationDao;
    }

    public void setSystemConfigurationDao(SystemConfigurationDao systemConfigurationDao) {
        this.systemConfigurationDao = systemConfigurationDao;
    }

    /**
     * Exposed so subclasses log through the same logger.
     */
    protected Logger getLog() {
        return this.log;
    }

    public ReportExportDao getReportExportDao() {
        return this.reportExportDao;
    }

    public void setReportExportDao(ReportExportDao reportExportDao) {
        this.reportExportDao = reportExportDao;
    }

    public boolean isEnableReportCaching() {
        return this.enableReportCaching;
    }

    public void setEnableReportCaching(boolean enableReportCaching) {
        this.enableReportCaching = enableReportCaching;
        // Each call replaces the map, so toggling the flag discards every cached entry, and
        // turning caching off leaves the field null.
        this.reportCache = enableReportCaching ? new HashMap<String, AbstractReportDaoImpl.ReportCacheEntry>() : null;
    }

    public FilesystemDao getFilesystemDao() {
        return this.filesystemDao;
    }

    public void setFilesystemDao(FilesystemDao filesystemDao) {
        this.filesystemDao = filesystemDao;
    }

    public String getReportLocation() {
        return this.reportLocation;
    }

    public void setReportLocation(String reportLocation) {
        this.reportLocation = reportLocation;
    }

    public String getReportFilenameSuffix() {
        return this.reportFilenameSuffix;
    }

    public void setReportFilenameSuffix(String reportFilenameSuffix) {
        this.reportFilenameSuffix = reportFilenameSuffix;
    }

    /**
     * Returns a clone of the cached report when the file has not changed since it was cached,
     * otherwise null so getReport reloads it. Example: entry cached at time 1000 and file now at
     * 1500 means the entry is removed and null is returned; at 1000 it counts as fresh, since only
     * a strictly later time invalidates. The filesystem lookup runs while the map lock is held.
     */
    private Report getCachedReport(String id) {
        Report report = null;
        if (getLog().isDebugEnabled()) {
            getLog().debug("Getting cached report: " + id);
        }
        synchronized (this.reportCache) {
            AbstractReportDaoImpl.ReportCacheEntry rce = (AbstractReportDaoImpl.ReportCacheEntry) this.reportCache.get(id);
            if (rce != null) {
                if (getLog().isDebugEnabled()) {
                    getLog().debug("Found cached instance of report - checking last mod time");
                }
                if (getReportFileLastModificationTime(id) > rce.lastModificationTime) {
                    if (getLog().isDebugEnabled()) {
                        getLog()
                            .debug("Report file has been modified since caching.  Removing cached entry");
                    }
                    this.reportCache.remove(id);
                } else {
                    if (getLog().isDebugEnabled()) {
                        getLog().debug("Found cached entry - returning cloned copy");
                    }
                    // Callers get a clone rather than the cached instance.
                    report = rce.report.clone();
                }
            } else if (getLog().isDebugEnabled()) {
                getLog().debug("No cached instance of report found");
            }
        }
        return report;
    }

    /**
     * Stores the given instance itself, paired with the file's modification time read at this
     * point, replacing any entry for the same id.
     */
    private void cacheReport(final Report report) {
        if (getLog().isDebugEnabled()) {
            getLog().debug("Caching report: " + report.getId());
        }
        ReportCacheEntry rce = new ReportCacheEntry();
        rce.report = report;
        rce.lastModificationTime = getReportFileLastModificationTime(report.getId());
        synchronized (this.reportCache) {
            this.reportCache.put(report.getId(), rce);
        }
    }

    @Override
    public Report getReport(final String id) throws DataAccessException {
        // Consults the cache only when enabled; on a miss it reads the file named by
        // generateReportFilename, parses it with the report reader and caches the parsed report.
        // Parse failures reported as ReportException become DataAccessResourceFailureException.
        if (getLog().isDebugEnabled()) {
            getLog().debug("Loading report: " + id);
        }
        Report report = null;
        try {
            if (isEnableReportCaching()) {
                report = getCachedReport(id);
            }
            if (report == null) {
                if (getLog().isDebugEnabled()) {
                    getLog().debug("Loading report from filesystem");
                }
                report =
                    getReportReader().readReport(getFilesystemDao().read(generateReportFilename(id)));
                if (isEnableReportCaching()) {
                    cacheReport(report);
                }
            }
        } catch (ReportException e) {
            throw new DataAccessResourceFailureException("Failed to read report", e);
        }
        return report;
    }

    @Override
    public Collection<Report> getReports() throws DataAccessException {
        // Lists the files in the report location whose names match the prefix pattern plus the
        // suffix; the returned list follows the order getChildren gives.
        String[] reportsToRead =
            getFilesystemDao().getChildren(getReportLocation(), REPORT_FILENAME_PATTERN_PREFIX
                + getReportFilenameSuffix());
        Collection<Report> reports = new ArrayList<Report>(reportsToRead.length);
        for (int i = 0; i < reportsToRead.length; i++) {
            // The id is the part before the first dot, so "sales.xml" loads report "sales"; each
            // load goes through getReport and so uses the cache when enabled.
            reports.add(getReport(reportsToRead[i].split("\\.")[0]));
        }
        return reports;
    }

	/**
	 * True when either the incoming report or the version already stored is flagged immutable; a
	 * DataRetrievalFailureException while loading is treated as having no stored version.
	 */
	private boolean isReportImmutable(final Report report) {
        Report savedReport = null;
        try {
            savedReport = getReport(report.getId());
        } catch (DataRetrievalFailureException e) {
            ;
        }
        return report.isImmutable()
            || (savedReport != null && savedReport.isImmutable());
    }

	private String generateReportFilename(final String id) {
        // Builds location, separator, id, a dot and the suffix; for location "/reports", id
        // "sales" and suffix "xml" on a Unix-like system this gives "/reports/sales.xml".
        String filename =
            getReportLocation() + File.separator + id + "." + getReportFilenameSuffix();
        if (getLog().isTraceEnabled()) {
            getLog().trace("Report filename: " + filename);
        }
        return filename;
    }

    /**
     * Returns the last modification time of the given report file
     */
    private long getReportFileLastModificationTime(final String reportId) throws DataAccessException {
        // Used by the cache to decide whether an entry is still current.
        return getFilesystemDao().getLastModifiedTime(generateReportFilename(reportId));
    }

    @Override
    public void saveReport(final Report report) throws DataAccessException {
        // Immutability is checked against both the new object and the saved one, so an immutable
        // stored report cannot be overwritten by an object that drops the flag.
        if (isReportImmutable(report)) {
            throw new DataIntegrityViolationException("Report cannot be changed");
        }
        if (getLog().isDebugEnabled()) {
            getLog().debug("Saving report: " + report.getId());
        }
        try {
            // The report is serialized into memory first and the bytes are handed to the
            // filesystem DAO in one write; the bytes reach baos only once the buffered stream is
            // flushed or closed, which writeReport is relied on to do before toByteArray is taken.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            getReportWriter().writeReport(report, new BufferedOutputStream(baos));
            // The cache is not touched here; getCachedReport drops the old entry once the file's
            // modification time moves past the cached one.
            getFilesystemDao().write(generateReportFilename(report.getId()),
                new ByteArrayInputStream(baos.toByteArray()));
        } catch (ReportException e) {
            throw new DataAccessResourceFailureException("Failed to save report", e);
        }
        if (getLog().isDebugEnabled()) {
            getLog().debug("Report " + report.getId() + " saved");
        }
    }

    /**
     * Run the report based on the passed-in query parameter, if any
     */
    abstract protected ReportResult runReportImpl(Report report,
                                                  CustomReportQueryInformation query)
        throws DataAccessException;

    /**
     * Returns a query from the external report source
     */
    private CustomReportQueryInformation getExternalReportQuery(final Report report,
                                                                final String path) throws DataAccessException {
        // Reads report information from the file at the given path through the export DAO, which
        // receives the file's channel.
        CustomReportQueryInformation query = null;
        try {
            if (getLog().isDebugEnabled()) {
                getLog().debug("Running report " + report.getName()
                               + " with external source: " + report.getExternalSource());
            }
            CustomReportInformation reportInfo =
                getReportExportDao().getReportInformation(new FileInputStream(path).getChannel());
            // Exactly one query must be present; none, a null list or two or more fail with the
            // count in the message, a null list being reported as 0.
            if (reportInfo.getQueryInformation() == null
                || reportInfo.getQueryInformation().size() != 1) {
                throw new DataAccessResourceFailureException("Invalid number of queries in external source: "
                                                             + (reportInfo.getQueryInformation() != null ? reportInfo.getQueryInformation()
                                                                 .size() : 0));
            }
            query = reportInfo.getQueryInformation().get(0);
            // The single query is returned with this flag cleared before runReportImpl receives
            // it.
            query.setReplaceExistingOrderBy(false);
            return query;
        } catch (FileNotFoundException e) {
            throw new DataAccessResourceFailureException("Invalid external source: "
                                                         + report.getExternalSource(), e);
        }
    }

    private String getLocalTimeZoneString(final Date date,
                                          final TimeZone localTimeZone) throws ParseException {
        if (getLog().isTraceEnabled()) {
            getLog().trace("Converting date {} to local time at timezone {}", date, localTimeZone);
        }
        // Shifts the date to the given zone with DateUtil and formats it as a java.sql.Timestamp
        // string, in the form yyyy-mm-dd hh:mm:ss followed by fractional seconds.
        return new Timestamp(DateUtil.convertTimeZone(date, localTimeZone, null).getTime()).toString();
    }

    private void setApiParameterValue(final ReportParameter param,
                                      final Map<String, String> jsonParamMap,
                                      final TimeZone localTimeZone) throws ParseException {
        if (getLog().isTraceEnabled()) {
            getLog().trace("Adding parameter {}, value {} to API query",
                param.getField(), param.getValue());
        }
        // Only the summary end time and the five id fields are written to the API map; any other
        // field is logged and left out.
        switch (param.getField()) {
        case SUMMARY_REPORT_END_TIME:
            // A range value must be an array whose first two elements are Dates, start then end,
            // sent as custom_start_date and custom_end_date; a single non-array value is only
            // logged.
            if (param.getValue().getClass().isArray()) {
                Serializable[] startEndTime = (Serializable[]) param.getValue();
                jsonParamMap.put("custom_start_date", getLocalTimeZoneString((Date) startEndTime[0], localTimeZone));
                jsonParamMap.put("custom_end_date", getLocalTimeZoneString((Date) startEndTime[1], localTimeZone));
            } else {
                getLog().warn("Non-range end dates not handled yet");
            }
            break;
        case SUMMARY_REPORT_MACHINE_ID:
        case SUMMARY_REPORT_MACHINE_GROUP_ID:
        case SUMMARY_REPORT_USER_ID:
        case SUMMARY_REPORT_USER_GROUP_ID:
        case SUMMARY_REPORT_DESKTOP_APPLICATION_ID:
            // All five id fields in this case group have entries in the bimap, so the value goes
            // under the field's API column name as its toString form.
            if (getReportFieldApiColumnBiMap().get(param.getField()) != null) {
                jsonParamMap.put(getReportFieldApiColumnBiMap().get(param.getField()), param.getValue().toString());
            } else {
                getLog().warn("Field {} missing from map", param.getField());
            }
            break;
        default:
            getLog().warn("Unhandled report parameter in API query: {}", param.getField());
        }
    }

    private NameValuePair adjustApiParameters(final Report report,
                                              final NameValuePair jsonParams,
                                              final TimeZone localTimeZone) throws ParseException {
        // Takes the "json" query parameter, overlays the report's parameters, paging and sort on
        // it, and returns a new pair with the same name and the re-serialized map.
        ReportParameterGroup rpg = report.getParameters();
        if (getLog().isTraceEnabled()) {
            getLog().trace("Adjust json params: {}, report params: {}",
                jsonParams.getValue(), rpg.getParameters());
        }
        Gson gson = getGson();
        Map<String, String> jsonParamMap = new HashMap<String, String>();
        // The empty HashMap only supplies the class token; Gson's result replaces it, and keys
        // from the original JSON that are not overwritten below are kept.
        jsonParamMap = gson.fromJson(jsonParams.getValue(), jsonParamMap.getClass());

        if (getLog().isTraceEnabled()) {
            getLog().trace("Parameter map is: {}", jsonParamMap);
        }
        // Only ReportParameter members of the group are applied; other Groupable kinds are
        // skipped.
        for (Groupable param : rpg.getParameters()) {
            if (param instanceof ReportParameter) {
                setApiParameterValue((ReportParameter) param,
                    jsonParamMap, localTimeZone);
            }
        }
        // Paging keys are added only for positive values; for page size 50 and page 2 the map
        // gains "limit":"50" and "page":"2".
        if (report.getPageSize() > 0) {
            jsonParamMap.put("limit", Integer.toString(report.getPageSize()));
        }
        if (report.getPage() > 0) {
            jsonParamMap.put("page", Integer.toString(report.getPage()));
        }
        ReportSortParameter[] sortParams = report.getSortParameters();
        if (sortParams != null) {
            // Exactly one sort parameter with a non-null order is translated: sort_order "1" for
            // ascending and "2" for anything else, plus its API column as "sort". Any other shape,
            // including an empty array or a missing order, only logs a warning and adds no sort
            // keys.
            if (sortParams.length == 1
                // Only one sort parameter right now
                && sortParams[0].getOrder() != null) {
                jsonParamMap.put("sort_order", Integer.toString(sortParams[0].getOrder() == ReportSortOrder.ASCENDING ? 1
                    : 2));
                String sortApiColumn = getReportFieldApiColumnBiMap().get(sortParams[0].getField());
                if (sortApiColumn != null) {
                    jsonParamMap.put("sort", sortApiColumn);
                } else {
                    getLog().warn("No API column found for sort field {}",
                        sortParams[0].getField());
                }
            } else {
                getLog().warn("Cannot handle > 1 sort parameter");
            }
        }
        if (getLog().isTraceEnabled()) {
            getLog().trace("Updated parameter map is: {}", jsonParamMap);
        }
        // Keys are written in the HashMap's iteration order, not the order they had in the
        // original JSON.
        return new BasicNameValuePair(jsonParams.getName(), gson.toJson(jsonParamMap));
    }

    private URI parameterizeApiUrl(final Report report,
                                   URI url,
                                   final TimeZone localTimeZone) throws MalformedURLException,
        URISyntaxException, ParseException {
        // Decodes the URL's query parameters as UTF-8; each parameter named "json" is rewritten
        // and every other one is passed through in its original position.
        List<NameValuePair> params = URLEncodedUtils.parse(url, "UTF-8");
        List<NameValuePair> updatedParams = new ArrayList<NameValuePair>();
        if (getLog().isTraceEnabled()) {
            getLog().trace("Initial params is: {}", params);
        }
        for (NameValuePair param : params) {
            if (param.getName().equals("json")) {
                updatedParams.add(adjustApiParameters(report, param,
                    localTimeZone));
            } else {
                updatedParams.add(param);
            }
        }
        // URIBuilder starts from the whole URI, so port and other parts are carried over;
        // setParameters replaces the query with the updated list.
        url =
            new URIBuilder(url).setScheme(url.getScheme()).setHost(url.getHost()).setPath(url.getPath()).setParameters(updatedParams)
                .build();
        if (getLog().isTraceEnabled()) {
            getLog().trace("Parameterized URL is: {}", url);
        }
        return url;
    }

    private synchronized SSLConnectionSocketFactory getSSLConnectionSocketFactory() throws KeyStoreException,
        NoSuchAlgorithmException,
        KeyManagementException {
        // Created once per instance under the instance lock and shared by every API request;
        // getSocketFactory builds on the default SSL context.
        if (this.sslCsf == null) {
            this.sslCsf = SSLConnectionSocketFactory.getSocketFactory();
        }
        return this.sslCsf;
    }

    private synchronized Gson getGson() {
        // Same lazy creation under the instance lock; the default Gson instance serves both
        // parameter rewriting and response decoding.
        if (this.gson == null) {
            this.gson = new GsonBuilder().create();
        }
        return gson;
    }

    /**
     * Shape of the API's JSON reply, filled by Gson through reflection, so field names must match
     * the JSON keys: table holds one column-to-string map per row, total_rows the total count as a
     * string, and columns a comma-separated list of column names.
     */
    private class ApiResponse {
        @SuppressWarnings("unused")
        private List<Map<String, String>> table;
        @SuppressWarnings("unused")
        private String total_rows;
        @SuppressWarnings("unused")
        private String columns;
    }

    private ReportResult runApiQuery(final Report report,
                                     final URI url) throws IOException,
        URISyntaxException, KeyStoreException, NoSuchAlgorithmException,
        KeyManagementException {
        String apiResponse = null;
        if (getLog().isTraceEnabled()) {
            getLog().trace("Querying API: {}", url);
        }
        // A new client is built for every query, all sharing the lazily created SSL socket
        // factory.
        CloseableHttpClient httpclient =
            HttpClients.custom().setSSLSocketFactory(getSSLConnectionSocketFactory()).build();
        HttpGet request = new HttpGet(url);
        CloseableHttpResponse response = httpclient.execute(request);

        // The response is closed in the finally block even when reading the body fails; with no
        // entity, apiResponse stays null and is handed to decodeApiResponse as is.
        try {
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                InputStream instream = entity.getContent();
                try {
                    // Reads the entire body into a string using the entity's charset, or the
                    // library default when none is declared.
                    apiResponse = EntityUtils.toString(entity);
                } finally {
                    instream.close();
                }
            }
        } finally {
            response.close();
        }

        if (getLog().isTraceEnabled()) {
            getLog().trace("Read response: {}", apiResponse);
        }
        return decodeApiResponse(report, apiResponse);
    }

    private synchronized BiMap<ReportField, String> getReportFieldApiColumnBiMap() {
        if (reportFieldApiColumnMap == null) {
            // Enum-keyed bidirectional map; a BiMap rejects a second key with an equal value, so
            // every API column name here must stay unique or the first call throws.
            reportFieldApiColumnMap = EnumHashBiMap.create(ReportField.class);
            reportFieldApiColumnMap.put(ReportField.SUMMARY_REPORT_MACHINE_ID, "node_id");
            reportFieldApiColumnMap.put(ReportField.SUMMARY_REPORT_MACHINE_GROUP_ID, "node_group_id");
            reportFieldApiColumnMap.put(ReportField.SUMMARY_REPORT_USER_ID, "user_id");
            reportFieldApiColumnMap.put(ReportField.SUMMARY_REPORT_USER_GROUP_ID, "user_group_id");
            reportFieldApiColumnMap.put(ReportField.SUMMARY_REPORT_MACHINE_NAME, "node_name");
            reportFieldApiColumnMap.put(ReportField.SUMMARY_REPORT_AVERAGE_LOGIN_DELAY, "login_delay_avg");
            reportFieldApiColumnMap.put(ReportField.SUMMARY_REPORT_AVERAGE_APP_LOAD_TIME, "application_load_time_avg");
            reportFieldApiColumnMap.put(ReportField.SUMMARY_REPORT_AVERAGE_AVERAGE_CPU, "cpu_used_percent");
            reportFieldApiColumnMap.put(ReportField.SUMMARY_REPORT_AVERAGE_AVERAGE_CPU_QUEUE_LENGTH, "cpu_queue_length_avg");
            reportFieldApiColumnMap.put(ReportField.SUMMARY_REPORT_AVERAGE_AVERAGE_MEMORY_USED_PERCENT, "memory_used_percent");
            reportFieldApiColumnMap.put(ReportField.SUMMARY_REPORT_AVERAGE_AVERAGE_SWAP_USED_PERCENT, "page_used_percent");
            reportFieldApiColumnMap.put(ReportField.SUMMARY_REPORT_AVERAGE_AVERAGE_PAGE_FAULT_COUNT, "swap_page_faults");
            reportFieldApiColumnMap.put(ReportField.SUMMARY_REPORT_TOTAL_AVERAGE_DISK_IOPS, "total_iops");
            reportFieldApiColumnMap.put(ReportField.SUMMARY_REPORT_AVERAGE_AVERAGE_DISK_QUEUE_LENGTH, "disk_queue_avg");
            reportFieldApiColumnMap.put(ReportField.SUMMARY_REPORT_AVERAGE_VDI_UX, "overall_ux_rating_avg");
            reportFieldApiColumnMap.put(ReportField.SUMMARY_REPORT_AVERAGE_AVERAGE_NETWORK_KB_SENT_AND_RECEIVED, "net_total_bps");
            reportFieldApiColumnMap.put(ReportField.SUMMARY_REPORT_AVERAGE_AVERAGE_CENTER_LATENCY, "network_latency_ms_avg");
            reportFieldApiColumnMap.put(ReportField.SUMMARY_REPORT_TOTAL_INCOMPLETE_CONNECTION_COUNT, "failed_connects");
            reportFieldApiColumnMap.put(ReportField.SUMMARY_REPORT_NON_RESPONDING_COUNT, "non_responding_apps");
            reportFieldApiColumnMap.put(ReportField.SUMMARY_REPORT_DESKTOP_APPLICATION_ID, "application_id");
        }
        return reportFieldApiColumnMap;
    }

    private LinkedHashMap<String, ReportField> getColumnMap(final ApiResponse apiResponse) {
        LinkedHashMap<String, ReportField> columnMap = new LinkedHashMap<String, ReportField>();
        ReportField field = null;
        // Keeps only columns with a known field, in the order the response lists them; for
        // "node_id,foo,user_id" the result maps node_id and user_id and drops foo. Names are
        // matched exactly, so a space after a comma prevents a match.
        for (String apiColumnName : apiResponse.columns.split(",")) {
            field = getReportFieldApiColumnBiMap().inverse().get(apiColumnName);
            if (field != null) {
                columnMap.put(apiColumnName, field);
            }
        }
        return columnMap;
    }

    /**
     * Generates column names and types for the result
     */
    private void initializeColumnFields(final LinkedHashMap<String, ReportField> columnMap,
                                        final ReportResult result) {
        // Column names are the lowercased toString of each field and types come from
        // ReportParameterUtil; both follow the column map's order, which also fixes the order of
        // values in each row.
        if (getLog().isTraceEnabled()) {
            getLog().trace("Initializing column fields");
        }
        List<String> columnNames = new ArrayList<String>();
        List<Class> columnTypes = new ArrayList<Class>();
        for (ReportField field : columnMap.values()) {
            columnNames.add(field.toString().toLowerCase());
            columnTypes.add(ReportParameterUtil.getNativeTypeForFieldType(field.getType()));
        }
        if (getLog().isTraceEnabled()) {
            getLog().trace("Initialized column names to {}, types {}",
                columnNames, columnTypes);
        }

        result.setColumnNames(columnNames);
        result.setColumnTypes(columnTypes);
    }

    private String getApiValue(final String returnValue) {
        String apiValue = returnValue;
        // A value with '|' after its first character is split: if the first part starts with a
        // letter and the last part with a digit, the last part is used, otherwise the first.
        // "Finance|42" gives "42", "42|Finance" gives "42" and "Finance|Sales" gives "Finance";
        // null and values starting with '|' pass through unchanged.
        if (apiValue != null && returnValue.indexOf('|') > 0) {
            String[] multiValue = returnValue.split("\\|");
            apiValue =
                Character.isLetter(multiValue[0].charAt(0))
                                                        && Character.isDigit(multiValue[multiValue.length - 1].charAt(0)) ? multiValue[multiValue.length - 1]
                    : multiValue[0];
        }
        if (getLog().isTraceEnabled()) {
            getLog().trace("API returned {}, adjusted to {}", returnValue, apiValue);
        }
        return apiValue;
    }

    private ReportResult decodeApiResponse(final Report report, final String strApiResponse) {
        if (getLog().isTraceEnabled()) {
            getLog().trace("Decoding API response: {}", strApiResponse);
        }
        // Turns the JSON reply into a ReportResult: total count, column names and types, then one
        // converted row per non-empty table entry.
        ApiResponse apiResponse = getGson().fromJson(strApiResponse, ApiResponse.class);

        if (getLog().isTraceEnabled()) {
            getLog().trace("API response, {} rows, columns {}, data {}",
                apiResponse.total_rows, apiResponse.columns, apiResponse.table);
        }
        ReportResult result = new ReportResult();
        // A null or empty total_rows gives 0; a non-numeric one makes Integer.parseInt throw
        // NumberFormatException.
        result.setTotalCount(StringUtils.isNotEmpty(apiResponse.total_rows)
            ? Integer.parseInt(apiResponse.total_rows)
            : 0);

        LinkedHashMap<String, ReportField> columnFieldMap = getColumnMap(apiResponse);
        initializeColumnFields(columnFieldMap, result);
        // Capacity comes from the table size, but empty row maps are skipped below, so the result
        // can hold fewer rows.
        result.setResult(new ArrayList<List>((apiResponse.table != null ? apiResponse.table.size() : 0)));

        ReportField field = null;
        List<Serializable> row = null;
        if (apiResponse.table != null && apiResponse.table.size() > 0) {
            for (Map<String, String> apiRow : apiResponse.table) {
                if (getLog().isTraceEnabled()) {
                    getLog().trace("Processing API row: {}", apiRow);
                }
                if (apiRow.size() > 0) {
                    row = new ArrayList<Serializable>(columnFieldMap.size());
                    // Values are read by column name in the column map's order; a column absent
                    // from a row yields null, which still goes through getApiValue and the native
                    // conversion.
                    for (String column : columnFieldMap.keySet()) {
                        if (getLog().isTraceEnabled()) {
                            getLog().trace("Processing column: {}", column);
                        }
                        field = columnFieldMap.get(column);
                        // Every entry in a map from getColumnMap has a non-null field, so each row
                        // gets one value per mapped column.
                        if (field != null) {
                            row.add(ReportParameterUtil.getNativeValueForField(getApiValue(apiRow.get(column)), field));
                        }
                    }
                    if (getLog().isTraceEnabled()) {
                        getLog().trace("Processed report row: {}", row);
                    }
                    result.getResult().add(row);
                }
            }
        }
        return result;
    }

    /**
     * Runs the provided report with the given API service URL.
     * Report parameters are filled in to the provided query,
     * i.e.:
     * 
     * http://api.example/path?a=b&json={"code":"name","name":"regex","regex":"EXAMPLE"}
     * 
     * Parameter named "json" will be JSON-parsed and any fields matching a ReportParameter
     * will be replaced with the given value
     */
    private ReportResult runReportApi(final Report report,
                                      final URL url) throws IOException, URISyntaxException,
        KeyManagementException, NoSuchAlgorithmException, KeyStoreException,
        ParseException {
        ReportResult result = null;
        if (getLog().isTraceEnabled()) {
            getLog().trace("Running API query for report {}, URL {}", report.getName(), url);
        }
        // The system configuration's time zone id selects the zone for date parameters;
        // TimeZone.getTimeZone falls back to GMT for an id it does not recognize.
        result =
            runApiQuery(report, parameterizeApiUrl(report, url.toURI(),
                TimeZone.getTimeZone(getSystemConfigurationDao().getTimeZone())));

        return result;
    }

    @Override
    public final ReportResult runReport(final Report report) throws DataAccessException {
        // Final so subclasses supply only runReportImpl; routing by external source stays here.
        ReportResult result = null;
        URL externalSource = null;
        try {
            if (report.getExternalSource() != null) {
                externalSource = new URL(report.getExternalSource());
            }
            if (externalSource != null) {
                // URL stores the protocol lowercased, so "FILE:" or "HTTPS:" select the same
                // branches; any other known protocol fails with IllegalArgumentException.
                switch (externalSource.getProtocol()) {
                case "file":
                    result = runReportImpl(report, getExternalReportQuery(report, externalSource.getPath()));
                    break;
                case "http":
                case "https":
                    result = runReportApi(report, externalSource);
                    break;
                default:
                    throw new IllegalArgumentException("Unhandled external source: " + externalSource);
                }
            } else {
                result = runReportImpl(report, null);
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalArgumentException("Invalid external source: "
                                               + report.getExternalSource(), e);
        } catch (KeyStoreException | NoSuchAlgorithmException | KeyManagementException e) {
            // Failures setting up SSL surface as IllegalStateException.
            throw new IllegalStateException("Error contacting API service: " + report.getExternalSource(), e);
        } catch (ParseException pe) {
            // Date conversion failures surface as IllegalArgumentException without the
            // ParseException attached as cause.
            throw new IllegalArgumentException("Failed to convert API query dates");
        }
        return result;
    }

    public ReportReader getReportReader() {
        return this.reportReader;
    }

    public void setReportReader(final ReportReader reportReader) {
        this.reportReader = reportReader;
    }

    public ReportWriter getReportWriter() {
        return this.reportWriter;
    }

    public void setReportWriter(final ReportWriter reportWriter) {
        this.reportWriter = reportWriter;
    }

    /**
     * Inner cache record pairing a report with its file's modification time at the moment it was
     * cached; getCachedReport compares that time with the current one.
     */
    private class ReportCacheEntry {
        Report report;
        long lastModificationTime;
    }

}
