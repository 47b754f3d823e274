/*
 * Exports custom reports by posting a JSON query to a configured HTTP endpoint instead of
 * rendering a template. The report's stored query JSON is parsed into a map, and its date keys are
 * replaced by an epoch-second range taken from the base class's filter setup. Fixed output options
 * are added, the map is posted, and a 200 response body is wrapped as a readable channel in the
 * result. Any failure is logged and recorded as the result's error instead of being thrown. Every
 * other template or export override throws UnsupportedOperationException, and cancelling delegates
 * to the Future.
 */
package com.bellator.identity.imanager.backend.dao.reporting.export.impl;

import com.google.gson.Gson;
import com.liquidwarelabs.common.json.impl.gson.GsonMapJsonProviderImpl;
import com.bellator.identity.common.data.CustomReport;
import com.bellator.identity.common.data.CustomReportParameterDefinition;
import com.bellator.identity.common.data.ReportFilter;
import com.bellator.identity.common.export.ExportFormat;
import com.bellator.identity.common.reporting.ExportableReport;
import com.bellator.identity.common.reporting.Report;
import com.bellator.identity.common.reporting.persistence.ReportReadException;
import com.bellator.identity.imanager.backend.dao.reporting.CustomReportInformation;
import com.bellator.identity.imanager.backend.dao.reporting.export.AbstractReportExportDaoImpl;
import com.bellator.identity.imanager.backend.dao.reporting.export.ReportExportResult;
import com.bellator.identity.imanager.backend.dao.reporting.export.ReportFilterInformation;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Future;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContexts;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataAccessResourceFailureException;

public class APIV1ReportExportDaoImpl extends AbstractReportExportDaoImpl<Future<?>> {

	/**
	 * Matches line-break tags such as <br>, <BR/>, <br /> and < br >, in any letter case.
	 */
	private static final Pattern BREAK_PATTERN = Pattern.compile("<\\s*br\\s*(/)?>", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);

	/**
	 * Gson serialises the outgoing query map, and the provider parses the stored query text into a
	 * map.
	 */
	private static final Gson TO_JSON = new Gson();
	private static final GsonMapJsonProviderImpl FROM_JSON = new GsonMapJsonProviderImpl();

	/**
	 * Created once, lazily, by getHttpClientBuilder and then shared; each request builds its own
	 * client from it.
	 */
	private HttpClientBuilder httpClientBuilder;
	private String apiEndpoint;
	
	public String getApiEndpoint() {
		return apiEndpoint;
	}

	public void setApiEndpoint(String apiEndpoint) {
		this.apiEndpoint = apiEndpoint;
	}

	/**
	 * Template inspection, validation and testing do not apply to this API-backed export, so
	 * callers get UnsupportedOperationException.
	 */
	@Override
	public void testCustomReport(CustomReport customReport) throws DataAccessException{
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public void updateSupportedFilters(CustomReport cr) throws DataAccessException  {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public Properties getTemplateProperties(String templateFilename) throws DataAccessException  {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public Properties getTemplateProperties(ReadableByteChannel template) throws DataAccessException  {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public boolean isValidReportTemplate(String templateFilename) throws DataAccessException  {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public Collection<CustomReportParameterDefinition> getTemplateParameters(ReadableByteChannel template) throws DataAccessException {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public CustomReportInformation getReportInformation(ReadableByteChannel template) {
		throw new UnsupportedOperationException("Not implemented");
	}

	/**
	 * Cancels a report that is still running
	 * 
	 */
	@Override
	protected void cancelReport(Future<?> report) {
		// Passing false lets a task that is already running finish instead of interrupting its
		// thread; only tasks that have not started are stopped.
		report.cancel(false);
	}

	/**
	 * Only the CustomReport overload below does any work; both other export forms are rejected.
	 */
	@Override
	protected ReportExportResult exportReportImpl(ExportableReport report, String reportId) throws DataAccessException {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	protected ReportExportResult exportReportImpl(ReadableByteChannel templateChannel, Map<String, Serializable> parameterMap, ExportFormat exportFormatOverride, String reportId) throws DataAccessException {
		throw new UnsupportedOperationException("Not implemented");
	}

	/**
	 * Synchronized so that concurrent first calls create just one builder; its TLS uses the JVM's
	 * default SSL context.
	 */
	private synchronized HttpClientBuilder getHttpClientBuilder() throws KeyStoreException, NoSuchAlgorithmException, KeyManagementException { 
		if (httpClientBuilder == null) {
			httpClientBuilder = HttpClients.custom().setSSLSocketFactory(new SSLConnectionSocketFactory(
					SSLContexts.createDefault())); 
		}
		return httpClientBuilder;
	}

	/**
	 * Changes queryMap in place. If the filter setup returns no report, or no start and end time
	 * is found, the map is left as it was.
	 */
	private void adjustParameters(String reportId, Map<String, Object> queryMap, ReportFilter filter, String additionalFilters, Date startTimeOverride) throws ReportReadException, IllegalAccessException, InvocationTargetException {
		if (getLog().isTraceEnabled()) {
			getLog().trace("Adjusting API parameters, filter {}, additionl filters {}, start date {}", filter, additionalFilters, startTimeOverride);
		}
		ReportFilterInformation fi = new ReportFilterInformation();
		Report rep = setupFilters(null, filter, additionalFilters, fi, startTimeOverride, getLocalTimeZone(), true, false, false, true, reportId);
		if (rep != null) { 
			Serializable[] startTimeEndTime = getReportStartEndTime(rep, rep.getType(), null);
			if (startTimeEndTime != null) { 
				if (getLog().isTraceEnabled()) {
					getLog().trace("Time range is {} - {}", startTimeEndTime[0], startTimeEndTime[1]);
				}
				// Clears every other form of date selection, so only the explicit start_date_time
				// and end_date_time range below is sent.
				for (String key: new String[] {"date", "custom_start_date", "custom_end_date", "start_time", "end_time"}) { 
					queryMap.remove(key);
				}
				// Sends whole epoch seconds as strings; for example, a Date of 1700000000123 ms
				// gives "1700000000" once the milliseconds are cut off.
				queryMap.put("start_date_time", Integer.toString((int)(((Date)startTimeEndTime[0]).getTime()/1000))); 
				queryMap.put("end_date_time", Integer.toString((int)(((Date)startTimeEndTime[1]).getTime()/1000)));
			}
		}
	}

	/**
	 * Exports a report using a custom report definition object.
	 * 
	 * @param customReport The custom report data access object.
	 * @return The export result holding the report output or the error.
	 */
	@Override
	protected ReportExportResult exportReportImpl(CustomReport customReport, ReadableByteChannel template, ReportFilter filterOverride, 
			ExportFormat formatOverride, Boolean discardIfEmptyOverride, String reportId, Date altSmartDateStartTime) throws DataAccessException {
		if (getLog().isTraceEnabled()) { 
			getLog().trace("Exporting API report, query {}, filter override {}', format override {}, alt-start-time {}", 
					customReport.getApiQuery(), filterOverride, formatOverride, altSmartDateStartTime);
		}
		ReportExportResult result = new ReportExportResult();
		try {
			// Parses the stored query first, because the date adjustment and the fixed options
			// below change this same map.
			Map<String, Object> queryMap = FROM_JSON.toMap(customReport.getApiQuery());
			// An override filter, when given, replaces the report's own filter in working out the
			// time range.
			adjustParameters(reportId, queryMap, filterOverride != null ? filterOverride : customReport.getReportFilter(), customReport.getAdditionalFilters(), altSmartDateStartTime);
			// These fixed options overwrite any keys with the same names in the stored query, so
			// each export gets the same output layout.
			queryMap.put("output", "1"); 
			queryMap.put("delimiter", "0");
			queryMap.put("header", "1"); 
			queryMap.put("header_format", "1");
			queryMap.put("col_line_break", "0");
			queryMap.put("escape_dbq", "2");
			// The name comes from the override format or the report's own format, lower-cased; for
			// example, reportId "42" with a format whose toString is "CSV" gives "report-42.csv".
			queryMap.put("output_name", "report-"+reportId+"."+(formatOverride != null ? formatOverride : customReport.getExportFormat()).toString().toLowerCase());
			CloseableHttpClient httpClient = null;
			CloseableHttpResponse response = null;
			try { 
				HttpPost apiPost = new HttpPost(getApiEndpoint());
				String apiRequest = TO_JSON.toJson(queryMap);
				if (getLog().isTraceEnabled()) {
					getLog().trace("API request is {}", apiRequest);
				}
				StringEntity entity = new StringEntity(apiRequest, ContentType.APPLICATION_JSON);
				if (getLog().isTraceEnabled()) {
					getLog().trace("POST content is {}", entity);
				}
				apiPost.setEntity(entity); 
				if (getLog().isTraceEnabled()) {
					getLog().trace("Making API POST: {}", apiPost);
				}
				// Builds a new client for each export, which the finally block closes along with
				// the response.
				httpClient = getHttpClientBuilder().build();
				response = httpClient.execute(apiPost);
				if (getLog().isTraceEnabled()) {
					getLog().trace("Proxy connection status: " + response.getStatusLine());	
				}
				// Any status other than 200 becomes an exception, which the outer catch stores as
				// the result's error.
				if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) { 
					throw new DataAccessResourceFailureException("API request failed: "+response.getStatusLine());
				}
				// An empty or whitespace-only body becomes null, so the result records no rows and
				// gets no result channel.
				String apiResponse = StringUtils.trimToNull(IOUtils.toString(response.getEntity().getContent()));
				if (getLog().isTraceEnabled()) {
					getLog().trace("Response is: {}", apiResponse);
				}
				result.setHadResults(apiResponse != null);
				if (apiResponse != null) { 
					// Replace the <BR/> elements in the middle of the CSV data with spaces
					ByteArrayInputStream responseStream = new ByteArrayInputStream(BREAK_PATTERN.matcher(apiResponse).replaceAll(" ").getBytes());
					// available() on a byte-array stream returns the full remaining byte count, so
					// the size is in encoded bytes, not characters.
					result.setResultSize(responseStream.available());
					result.setResult(Channels.newChannel(responseStream));
				}
				
			} finally {
				// The response is closed before the client; both closes run even when the status
				// check or body read throws.
				if (response != null) {
					response.close();
				}
				if (httpClient != null) {
					httpClient.close();
				}
			}
		} catch (Exception e) { 
			// Any exception, checked or not, including the status failure, ends up here. The
			// caller gets a result with the error set instead of an exception.
			getLog().error("Unexpected error on API call", e);
			result.setError(e);
		}
		return result;
	}
}
