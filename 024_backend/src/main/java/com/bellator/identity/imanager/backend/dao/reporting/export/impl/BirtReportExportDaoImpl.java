/*
 * Exports reports with the Eclipse BIRT engine: it opens a template design, may replace filter
 * tokens in data-set SQL with a generated WHERE clause and joins, binds parameters, runs the
 * report into a temporary document, probes result sets for rows and renders into a temporary file
 * returned as a channel. One lazily created engine is shared under engineLock; runningReportCount
 * keeps the scheduled inactivity check from destroying it mid-export. Each stage registers a task
 * under the report id, and a cancelled task becomes an EngineException reported as a cancelled
 * result. Template metadata is read through the same engine.
 */
package com.bellator.identity.imanager.backend.dao.reporting.export.impl;

import com.ibm.icu.util.ULocale;
import com.bellator.common.util.FileUtil;
import com.bellator.common.util.StringUtil;
import com.bellator.identity.common.ServiceException;
import com.bellator.identity.common.backend.util.FileDeleter;
import com.bellator.identity.common.data.CustomReport;
import com.bellator.identity.common.data.CustomReportParameter;
import com.bellator.identity.common.data.CustomReportParameterDefinition;
import com.bellator.identity.common.data.ReportFilter;
import com.bellator.identity.common.export.ExportFormat;
import com.bellator.identity.common.reporting.ExportableReport;
import com.bellator.identity.common.reporting.Report;
import com.bellator.identity.common.reporting.ReportField;
import com.bellator.identity.common.reporting.ReportType;
import com.bellator.identity.common.reporting.persistence.ReportReadException;
import com.bellator.identity.imanager.backend.dao.reporting.CustomReportInformation;
import com.bellator.identity.imanager.backend.dao.reporting.CustomReportQueryInformation;
import com.bellator.identity.imanager.backend.dao.reporting.CustomReportQueryParameterInformation;
import com.bellator.identity.imanager.backend.dao.reporting.CustomReportStorageDao;
import com.bellator.identity.imanager.backend.dao.reporting.export.AbstractReportExportDaoImpl;
import com.bellator.identity.imanager.backend.dao.reporting.export.ReportExportResult;
import com.bellator.identity.imanager.backend.dao.reporting.export.ReportFilterInformation;
import com.bellator.identity.imanager.backend.dao.reporting.export.impl.birt.RenderTask;
import com.bellator.identity.imanager.backend.dao.reporting.impl.jdbc.DefaultReportQueryPreparedStatementCreator;
import com.bellator.identity.imanager.backend.dao.reporting.impl.jdbc.ReportQueryPreparedStatementCreator;
import com.bellator.identity.imanager.backend.dao.reporting.impl.jdbc.SqlQueryComponentGenerator;
import com.bellator.identity.imanager.backend.i18n.Strings;
import com.bellator.identity.imanager.backend.util.DateUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.file.FileSystems;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Transformer;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.birt.core.archive.IDocArchiveReader;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.core.framework.Platform;
import org.eclipse.birt.report.engine.api.DocxRenderOption;
import org.eclipse.birt.report.engine.api.EXCELRenderOption;
import org.eclipse.birt.report.engine.api.EngineConfig;
import org.eclipse.birt.report.engine.api.EngineException;
import org.eclipse.birt.report.engine.api.HTMLRenderContext;
import org.eclipse.birt.report.engine.api.HTMLRenderOption;
import org.eclipse.birt.report.engine.api.IDataExtractionTask;
import org.eclipse.birt.report.engine.api.IDataIterator;
import org.eclipse.birt.report.engine.api.IEngineTask;
import org.eclipse.birt.report.engine.api.IExtractionResults;
import org.eclipse.birt.report.engine.api.IGetParameterDefinitionTask;
import org.eclipse.birt.report.engine.api.IParameterDefnBase;
import org.eclipse.birt.report.engine.api.IParameterGroupDefn;
import org.eclipse.birt.report.engine.api.IProgressMonitor;
import org.eclipse.birt.report.engine.api.IRenderTask;
import org.eclipse.birt.report.engine.api.IReportDocument;
import org.eclipse.birt.report.engine.api.IReportEngine;
import org.eclipse.birt.report.engine.api.IReportEngineFactory;
import org.eclipse.birt.report.engine.api.IReportRunnable;
import org.eclipse.birt.report.engine.api.IResultSetItem;
import org.eclipse.birt.report.engine.api.IRunTask;
import org.eclipse.birt.report.engine.api.IScalarParameterDefn;
import org.eclipse.birt.report.engine.api.IStatusHandler;
import org.eclipse.birt.report.engine.api.PDFRenderOption;
import org.eclipse.birt.report.engine.api.RenderOption;
import org.eclipse.birt.report.engine.api.impl.ReportEngine;
import org.eclipse.birt.report.model.api.CellHandle;
import org.eclipse.birt.report.model.api.DataSetHandle;
import org.eclipse.birt.report.model.api.DesignElementHandle;
import org.eclipse.birt.report.model.api.DesignFileException;
import org.eclipse.birt.report.model.api.ElementFactory;
import org.eclipse.birt.report.model.api.GridHandle;
import org.eclipse.birt.report.model.api.LabelHandle;
import org.eclipse.birt.report.model.api.MasterPageHandle;
import org.eclipse.birt.report.model.api.OdaDataSetHandle;
import org.eclipse.birt.report.model.api.OdaDataSetParameterHandle;
import org.eclipse.birt.report.model.api.ParameterHandle;
import org.eclipse.birt.report.model.api.PropertyHandle;
import org.eclipse.birt.report.model.api.ReportDesignHandle;
import org.eclipse.birt.report.model.api.RowHandle;
import org.eclipse.birt.report.model.api.ScalarParameterHandle;
import org.eclipse.birt.report.model.api.SimpleMasterPageHandle;
import org.eclipse.birt.report.model.api.SlotHandle;
import org.eclipse.birt.report.model.api.activity.SemanticException;
import org.eclipse.birt.report.model.api.command.NameException;
import org.eclipse.birt.report.model.api.elements.structures.HideRule;
import org.eclipse.birt.report.model.api.elements.structures.OdaDataSetParameter;
import org.eclipse.birt.report.model.elements.ScalarParameter;
import org.eclipse.birt.report.model.metadata.StructureDefn;
import org.eclipse.birt.report.model.metadata.SystemPropertyDefn;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.dao.InvalidDataAccessResourceUsageException;
import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.datasource.DataSourceUtils;

/**
 * Uses the Eclipse BIRT API to generate report exports.
 *
 */
public class BirtReportExportDaoImpl extends AbstractReportExportDaoImpl<IEngineTask> implements ApplicationContextAware
{

    /**
     * Key in the report properties file; when it has a value, modifyMasterPageHeaderFooter inserts
     * that text as a new centered row at the top of the header grid of each simple master page.
     */
    private static final String                                               REPORT_HEADER_PROPERTY_NAME     = "CUSTOM_HEADER"; //$NON-NLS-1$
    /**
     * Key in the report properties file; when it has a value, the text is appended as a new
     * centered row at the bottom of the footer grid of each simple master page.
     */
    private static final String                                               REPORT_FOOTER_PROPERTY_NAME     = "CUSTOM_FOOTER"; //$NON-NLS-1$
    /**
     * Design property that holds an element's hide rules; ensureVisible clears it when its
     * definition is the HideRule structure.
     */
    private static final String                                               VISIBILITY_PROPERTY_NAME        = "visibility"; //$NON-NLS-1$
    /**
     * Error code carried by the EngineException that checkTaskForErrors throws for a cancelled
     * task; exportRenderableReport compares error codes against it to tell a cancellation apart
     * from a real engine failure.
     */
    private static final String                                               CANCELLED_TASK_CODE             = "LWL-CANCELLED"; //$NON-NLS-1$
    /**
     * Emitter id set on the default render option for CSV exports, so the HTML option object
     * drives a CSV emitter.
     */
    private static final String                                               CSV_EMITTER_ID                  = "org.eclipse.birt.report.engine.emitter.csv";
    /**
     * Value put into a group parameter when no group name is known, so the template's query
     * receives the SQL wildcard instead of an empty string.
     */
    private static final String                                               SQL_WILDCARD                    = "%";
    /**
     * Name of a scalar report parameter whose default value names the ReportType; getReportType
     * consults it only when the design has no report type property.
     */
    private static final String                                               REPORT_TYPE_PARAMETER_NAME      = "VmsightReportType";
    /**
     * Marker in data-set SQL that setupFilter replaces with " WHERE " once a filter applies;
     * because it starts with --, an unsubstituted marker is an SQL line comment and the query
     * still runs.
     */
    private static final String                                               FILTER_WHERE_STRING_TOKEN       = "--VMSIGHT_FILTER_WHERE";
    /**
     * Marker that setupFilter replaces with the generated join statements, leaving out any join
     * whose text already appears in the query.
     */
    private static final String                                               FILTER_JOIN_STRING_TOKEN        = "--VMSIGHT_FILTER_JOIN";
    /**
     * Marker that setupFilter replaces with the body of the generated WHERE clause; each
     * occurrence adds another copy of the filter parameter values, since every copy of the clause
     * has its own placeholders.
     */
    private static final String                                               FILTER_WHERE_VALUE_STRING_TOKEN = "--VMSIGHT_FILTER_WHERE_VALUE";
    /**
     * Marker that setupFilter replaces with " AND ", so a generated clause can follow a query's
     * own WHERE conditions.
     */
    private static final String                                               FILTER_AND_WHERE_STRING_TOKEN   = "--VMSIGHT_FILTER_AND_WHERE";
    /**
     * Names of report parameters set during parameter initialization; setReportParameter only sets
     * names that the design actually declares, so templates may use any subset of them.
     */
    private static final String                                               TIME_ZONE_STRING_PARAMETER_NAME         = "TimeZoneString";
    private static final String                                               TIME_ZONE_DISPLAY_STRING_PARAMETER_NAME = "TimeZoneDisplayString";
    private static final String                                               REPORT_END_TIME_MS_PARAMETER_NAME = "EndTimeMs";
    private static final String                                               REPORT_START_TIME_MS_PARAMETER_NAME = "StartTimeMs";
    /**
     * Output format names passed to RenderOption.setOutputFormat by getRenderFormat; the XLS
     * export format is rendered with the xlsx value.
     */
    private static final String                                               OUTPUT_FORMAT_CSV               = "csv";
	public  static final String                                               OUTPUT_FORMAT_XLSX              = "xlsx";
	private static final String                                               OUTPUT_FORMAT_PPTX              = "pptx";
	private static final String                                               OUTPUT_FORMAT_DOCX              = "docx";
    private static final String                                               REPORT_TITLE_PARAMETER_NAME     = "ReportTitle";
    private static final String                                               GMT_OFFSET_PARAMETER_NAME       = "GmtOffset";
    private static final String                                               REPORT_RUN_EPOCH_TIME_MS_PARAMETER_NAME = "ReportRunEpochTimeMs";
    private static final String                                               FILTER_STRING_PARAMETER_NAME    = "FilterString";
    private static final String                                               LEGACY_TN_NAME_PARAMETER_NAME   = "SgName";
    @SuppressWarnings("nls")
    private static final String                                               DATE_TIME_FORMAT                = "{0} {1}";
    @SuppressWarnings("nls")
    private static final Pattern                                              LIMIT_PATTERN                   = Pattern.compile("(.*) [LIMIT|limit] \\d(.*)");
    @SuppressWarnings("nls")
    private static final String                                               SUPPORTS_TIME_FILTER_PROPERTY_NAME = "vmsight_supports_time_filter";
    @SuppressWarnings("nls")
    private static final String                                               SUPPORTS_TN_FILTER_PROPERTY_NAME = "vmsight_supports_sg_filter";
    @SuppressWarnings("nls")
    private static final String                                               SUPPORTS_NET_FILTER_PROPERTY_NAME = "vmsight_supports_net_filter";
    @SuppressWarnings("nls")
    private static final String                                               REPORT_TYPE_PROPERTY_NAME = "vmsight_report_type";
    @SuppressWarnings("nls")
    private static final String[]                                             FILTER_PROPERTY_NAMES =
    {
        SUPPORTS_TIME_FILTER_PROPERTY_NAME, SUPPORTS_TN_FILTER_PROPERTY_NAME, SUPPORTS_NET_FILTER_PROPERTY_NAME
    };
    @SuppressWarnings("nls")
    private static final String                                               HUB_VERSION_PROPERTY_NAME = "hub_version";

    private              String                                               engineHome;
    /**
     * Directory handed to EngineConfig.setLogConfig for engine log files when the configuration is
     * first built.
     */
    private              String                                               logDirectory;
    /**
     * Directory searched by openReport(ExportableReport) for templates named after the report id
     * with the .rptdesign extension.
     */
    private              String                                               reportDirectory;
    /**
     * Resource folder set on the engine configuration and passed as an option when reopening run
     * documents; empty or null leaves both unset.
     */
    private              String                                               resourceDirectory;
    /**
     * Directory for temporary export files; when null, createFileChannel uses the default
     * temporary directory.
     */
    private              String                                               workDirectory;
    /**
     * Engine configuration built on first initialization and reset to null by destroyEngine, so a
     * restart picks up the current settings; cleanupBirtTemporaryFiles reads its temporary
     * directory.
     */
    private              EngineConfig                                         config;
    /**
     * Shared report engine; null before first use and after destroyEngine, and created or
     * destroyed only while engineLock is held.
     */
    private              IReportEngine                                        engine;
    /**
     * Pool used both for the connection that generates filter clauses and as the data source
     * placed in each run task's app context.
     */
    private              DataSource                                           dataSource;
    /**
     * Spring context, used to fetch the prepared statement creator bean by name on every
     * ExportableReport export.
     */
    private              ApplicationContext                                   applicationContext;
    /**
     * Bean name looked up on each call, so the bean's scope decides whether concurrent exports
     * share one creator instance.
     */
    private              String                                               reportQueryPreparedStatementCreatorBeanName;
    /**
     * Receives each export's temporary file after a successful export, since the returned channel
     * still reads from that file.
     */
    private              FileDeleter                                          fileDeleter;
    private              DateUtil                                             dateUtil;
    /**
     * Regular expression matched against whole names of entries in the engine's temporary
     * directory; matching entries are deleted when a failure reports that the disk is full.
     */
    private              String                                               birtTemporaryDirectoryPattern;
    /**
     * Produces the WHERE clause, join statements and parameter lists from a Report filter inside
     * setupFilter.
     */
    private              SqlQueryComponentGenerator                            sqlQueryComponentGenerator;
    /**
     * Rewrites data-set queries for rollup tables in modifyReport when the filter report has a
     * start and end time.
     */
    private              DefaultReportQueryPreparedStatementCreator             defaultReportQueryPreparedStatementCreator;
    /**
     * Passed to EngineConfig as the number of backup log files and the rolling log size.
     */
    private              int                                                  maxLogFiles;
    private              int                                                  maxLogSize;
    /**
     * Idle time after which the engine is destroyed; zero or less means no inactivity check is
     * ever scheduled.
     */
    private              long                                                 engineMaxInactivityTimeMs;
    /**
     * Delay between unforced inactivity checks, each check scheduling the next.
     */
    private              long                                                 engineInactivityCheckPeriodMs;
    /**
     * Runs the inactivity checks; it must be set whenever engineMaxInactivityTimeMs is positive,
     * or initialization fails when scheduling.
     */
    private              ScheduledExecutorService                             scheduledExecutorService;
    /**
     * Time of the latest initEngineIfNecessary call; the inactivity check measures idleness from
     * it, so callers that skip that method do not count as activity.
     */
    private              Date                                                 lastEngineCheckTime;
	
    
    public DefaultReportQueryPreparedStatementCreator getDefaultReportQueryPreparedStatementCreator() {
		return defaultReportQueryPreparedStatementCreator;
	}

	public void setDefaultReportQueryPreparedStatementCreator(
			DefaultReportQueryPreparedStatementCreator defaultReportQueryPreparedStatementCreator) {
		this.defaultReportQueryPreparedStatementCreator = defaultReportQueryPreparedStatementCreator;
	}

	public int getMaxLogFiles() {
		return maxLogFiles;
	}

	public void setMaxLogFiles(int maxLogFiles) {
		this.maxLogFiles = maxLogFiles;
	}

	public int getMaxLogSize() {
		return maxLogSize;
	}

	public void setMaxLogSize(int maxLogSize) {
		this.maxLogSize = maxLogSize;
	}

	/**
	 * Monitor that serializes engine creation, destruction and updates of lastEngineCheckTime; a
	 * zero-length array serves only as the lock object.
	 */
	private              byte[]                                               engineLock = new byte[0];
    /**
     * Number of exports and tests in progress: raised at the start of each and lowered in its
     * finally block, and the inactivity check will not destroy the engine while it is above zero.
     */
    private              AtomicInteger                                        runningReportCount = new AtomicInteger(0); 
    /**
     * Supplies template channels for testCustomReport and updateSupportedFilters.
     */
    private              CustomReportStorageDao                                reportStorageDao = null;
	/**
	 * Path of a font configuration file, turned into a file URL for the engine configuration; a
	 * path that cannot become a URL is logged and ignored.
	 */
	private              String                                               fontsConfigXmlPath;
	/**
	 * Properties file read afresh on every modifyReport call, so header and footer text changes
	 * take effect on the next export without a restart.
	 */
	private 			 String 											  reportPropertiesFile;

	public String getReportPropertiesFile() {
		return reportPropertiesFile;
	}

	public void setReportPropertiesFile(String reportPropertiesFile) {
		this.reportPropertiesFile = reportPropertiesFile;
	}

	public String getFontsConfigXmlPath() {
		return fontsConfigXmlPath;
	}

	public void setFontsConfigXmlPath(String fontsConfigXmlPath) {
		this.fontsConfigXmlPath = fontsConfigXmlPath;
	}

	public CustomReportStorageDao getReportStorageDao() {
		return reportStorageDao;
	}

	public void setReportStorageDao(CustomReportStorageDao reportStorageDao) {
		this.reportStorageDao = reportStorageDao;
	}

	public String getWorkDirectory() {
		return workDirectory;
	}

	public void setWorkDirectory(String workDirectory) {
		this.workDirectory = workDirectory;
	}

	/**
     * @return the engineMaxInactivityTimeMs
     */
    public long getEngineMaxInactivityTimeMs()
    {
        return engineMaxInactivityTimeMs;
    }


    /**
     * @param engineMaxInactivityTimeMs the engineMaxInactivityTimeMs to set
     */
    public void setEngineMaxInactivityTimeMs(long engineMaxInactivityTimeMs)
    {
        this.engineMaxInactivityTimeMs = engineMaxInactivityTimeMs;
    }


    /**
     * @return the scheduledExecutorService
     */
    public ScheduledExecutorService getScheduledExecutorService()
    {
        return scheduledExecutorService;
    }


    /**
     * @param scheduledExecutorService the scheduledExecutorService to set
     */
    public void setScheduledExecutorService(ScheduledExecutorService scheduledExecutorService)
    {
        this.scheduledExecutorService = scheduledExecutorService;
    }


    /**
     * @return the sqlQueryComponentGenerator
     */
    public SqlQueryComponentGenerator getSqlQueryComponentGenerator()
    {
        return sqlQueryComponentGenerator;
    }


    /**
     * @param sqlQueryComponentGenerator the sqlQueryComponentGenerator to set
     */
    public void setSqlQueryComponentGenerator(SqlQueryComponentGenerator sqlQueryComponentGenerator)
    {
        this.sqlQueryComponentGenerator = sqlQueryComponentGenerator;
    }


    /**
     * @return the birtTemporaryDirectoryPattern
     */
    public String getBirtTemporaryDirectoryPattern()
    {
        return birtTemporaryDirectoryPattern;
    }



    /**
     * @param birtTemporaryDirectoryPattern the birtTemporaryDirectoryPattern to set
     */
    public void setBirtTemporaryDirectoryPattern(String birtTemporaryDirectoryPattern)
    {
        this.birtTemporaryDirectoryPattern = birtTemporaryDirectoryPattern;
    }


    /**
     * @return the dateUtil
     */
    public DateUtil getDateUtil()
    {
        return dateUtil;
    }



    /**
     * @param dateUtil the dateUtil to set
     */
    public void setDateUtil(DateUtil dateUtil)
    {
        this.dateUtil = dateUtil;
    }



    /**
     * Merges the provided join statements with the original query, checking to make sure
     * they can be added.
     * @param query the original query
     * @param joinStatements the join statements
     * @return the merged join statements
     */
    private String mergeJoinStatements(String query, List<String> joinStatements)
    {
        // Collects, space separated, each join whose text is not already in the query, compared
        // case-insensitively; for example a query already containing "JOIN hosts h" keeps only the
        // other joins, and an empty list yields an empty string.
        StringBuffer strbf = new StringBuffer();
        for (String joinStatement : joinStatements)
        {
            if (query.toUpperCase().indexOf(joinStatement.toUpperCase()) == -1)
            {
                if (strbf.length() > 0)
                {
                    strbf.append(" ");
                }
                strbf.append(joinStatement);
            }
            else
            {
                if (getLog().isDebugEnabled())
                {
                    getLog().debug("Join statement (" + joinStatement + ") already exists in query - ignoring");
                }
            }
        }
        return strbf.toString();
    }



    /**
     * @param str the string to count tokens in 
     * @param token the token to count
     * @return the number of token occurrences
     */
    private int countTokens(String str, String token)
    {
        // Counts non-overlapping occurrences by removing the first one until none remain;
        // replaceFirst reads the token as a regular expression, so only tokens without regex
        // special characters, like the filter markers, count correctly.
        int count = 0;
        String temp = new String(str);
        while (temp.indexOf(token) != -1)
        {
            temp = temp.replaceFirst(token, "");
            count++;
        }
        return count;
    }



    /**
     * Perform replacements one by one, using a new String object each time
     * @param str the String to replace items in
     * @param token the token to replace
     * @param value the value to replace the token with
     * @return the String with all tokens replaced
     */
    private String replaceAll(String str, String token, String value)
    {
        // The count is taken once up front, so exactly that many replacements happen and a value
        // that itself contains the token cannot cause an endless loop; replaceFirst treats $ and \
        // in the value as replacement syntax.
        int tokenCount = countTokens(str, token);
        for (int i = 0; i < tokenCount; i++)
        {
            str = str.replaceFirst(token, value);
        }
        return str;
    }



    /**
     * Rewrites one query for the given filter and returns {Report, new query, parameter values,
     * parameter types}, or null when no marker changed the text; the parameter lists are in
     * placeholder order across all substituted clause copies.
     */
    private Object[] setupFilter(String query, ReportFilter filter, String additionalFilters, Date altSmartDateStartTime,
            TimeZone tz, ReportFilterInformation reportFilterInfo, boolean supportsTimeFilter, boolean supportsTnFilter, boolean supportsNetFilter,
            boolean hasRequiredParameters, String reportId) throws ReportReadException, SQLException, ParseException,
            IllegalAccessException, InvocationTargetException, EngineException
    {
        Connection conn = null;
        // Registered under the report id so a cancel request for that report sets this task's
        // flag, which the finally block turns into an exception.
        SimpleCanceleableIEngineTask setupFilterTask = new SimpleCanceleableIEngineTask();
        try
        {
            if (getLog().isTraceEnabled())
            {
                getLog().trace("Setting up filter.  Query = " + query + ", filter = " + filter + ", add fitlers = " +
                        additionalFilters + ", tz = " + tz);
            }
            associateRunningReport( reportId, setupFilterTask );
            Report report                                                   = null;
            List<Object>          paramValues                               = new ArrayList<Object>();
            List<Integer>         paramTypes                                = new ArrayList<Integer>();
            Set<String>           joinTables                                = new HashSet<String>();
            List<String>          joinStatements                            = new ArrayList<String>();
            Map<ReportField, Collection<ReportField>> joinHints                        = new HashMap<ReportField, Collection<ReportField>>();
            
            
            // Builds the filter Report from the filter, additional filters and time zone;
            // reportFilterInfo is filled in on the way and later feeds parameter initialization.
            report = setupFilters(report, filter, additionalFilters, reportFilterInfo, altSmartDateStartTime, tz, supportsTimeFilter,
            		supportsTnFilter, supportsNetFilter, hasRequiredParameters, reportId);
            
            // No columns are set, so the Report is used only to derive the filter clause, and its
            // type comes from the type chosen earlier by getReportType.
            report.setColumns(new ReportField[0]);
            report.setType(reportFilterInfo.getReportType());

            // The connection comes from DataSourceUtils so it joins any transaction bound to the
            // thread, and is assigned to conn so the finally block releases it; a leading WHERE is
            // stripped because the query's own marker supplies the keyword.
            String whereClause =
                          report != null ?
                            getSqlQueryComponentGenerator().
                                generateWhereClause(
                                    conn = DataSourceUtils.getConnection(getDataSource()),
                                    report,
                                    paramValues,
                                    joinTables,
                                    joinStatements,
                                    paramTypes,
                                    null, // params,
                                    null, // scratch,
                                    false,
                                    joinHints)
                            .replaceAll("^\\s*WHERE", "") :
                            null;
            
            // If multiple filter tokens, need to duplicate parameters
            int whereTokenCount = countTokens(query, FILTER_WHERE_VALUE_STRING_TOKEN);
            // Example: two value markers and generated values [a, b] give [a, b, a, b], matching
            // the placeholders of both clause copies in query order.
            if (whereTokenCount > 1)
            {   // Need to duplicate parameter values and types
                if (getLog().isDebugEnabled())
                {
                    getLog().debug("More than one where-clause token found.  Need to duplicate parameter values and types");
                }
                List<Object> newParamValues = new ArrayList<Object>(paramValues);
                List<Integer> newParamTypes = new ArrayList<Integer>(paramTypes);
                for(int i = 1; i < whereTokenCount; i++)
                {
                    newParamValues.addAll(paramValues);
                    newParamTypes.addAll(paramTypes);
                }
                paramValues = newParamValues;
                paramTypes = newParamTypes;
            }
            
            if (getLog().isDebugEnabled())
            {
                getLog().debug("Created where clause " + whereClause);
            }
            // Joins are merged against the original query; the value marker is replaced before the
            // plain WHERE marker because the plain marker is a prefix of it, and replacing it
            // first would leave _VALUE fragments behind.
            String newQuery = replaceAll(query, FILTER_JOIN_STRING_TOKEN, mergeJoinStatements(query, joinStatements));
            newQuery        = replaceAll(newQuery, FILTER_WHERE_VALUE_STRING_TOKEN, report != null ? whereClause : "");
            newQuery        = replaceAll(newQuery, FILTER_AND_WHERE_STRING_TOKEN, report != null ? " AND " : "");
            newQuery        = replaceAll(newQuery, FILTER_WHERE_STRING_TOKEN, report != null ? " WHERE " : "");
            
            // Returning null tells openReportAndSetupFilter that the data set needs no change.
            return !query.equals(newQuery) ? new Object[] {report, newQuery, paramValues, paramTypes} : null;
        }
        finally
        {
            if (conn != null)
            {
                // Released through DataSourceUtils so a transaction-bound connection is only
                // released, not closed early.
                DataSourceUtils.releaseConnection(conn, getDataSource());
            }
            // Runs after the connection is released, so a cancel during filtering surfaces as the
            // cancellation EngineException even when the try block succeeded.
            checkTaskForErrors(setupFilterTask);
        }
    }



    /**
     * Maps a java.sql.Types code to a BIRT data type name; BIGINT, DECIMAL and NUMERIC all become
     * "decimal", and every unlisted code, such as VARCHAR or DOUBLE, becomes "string".
     */
    private String sqlTypeToBirtType(int sqlType)
    {
        String birtType = "string";
        switch (sqlType)
        {
            case Types.FLOAT:
                birtType = "float";
                break;
            case Types.DECIMAL:
            case Types.NUMERIC:
            case Types.BIGINT:
                birtType = "decimal";
                break;
            case Types.INTEGER:
                birtType = "integer";
                break;
            case Types.DATE:
                birtType = "date";
                break;
            case Types.TIME:
                birtType = "time";
                break;
            case Types.TIMESTAMP:
                birtType = "dateTime";
                break;
            case Types.BOOLEAN:
                birtType = "boolean";
                break;
            default:
                break;
        }
        return birtType;
    }



    /**
     * The same index gives a report parameter and a data-set parameter the same name, so the
     * data-set default expression params["name"] picks up the report value; index 2 yields a name
     * with 2 embedded.
     */
    private String getFilterValueParameterName(int index)
    {
        return "TNT_FILTER_" + index + "_VALUE";
    }
    


    

    /**
     * With required parameters the result is always CONNECTION_RECORDS; otherwise the report type
     * property wins, then the default of the scalar type parameter. A name that is not a
     * ReportType constant makes valueOf throw IllegalArgumentException, and a null default throws
     * NullPointerException.
     */
    private ReportType getReportType(ReportDesignHandle designHandle, boolean hasRequiredParameters)
    {//Look at the handle properties and tell me which report type this is
        if (getLog().isDebugEnabled())
        {
            getLog().debug("Determining report type");
        }
        
        ReportType type = ReportType.CONNECTION_RECORDS;
        Object typePropValue = designHandle.getProperty(REPORT_TYPE_PROPERTY_NAME);
        if (getLog().isTraceEnabled())
        {
            getLog().trace(REPORT_TYPE_PROPERTY_NAME + " property value: " + typePropValue);
        }
        if (!hasRequiredParameters)
        {
            if (typePropValue != null && StringUtil.defined(typePropValue.toString()))
            {
                type = ReportType.valueOf(typePropValue.toString().toUpperCase());
            }
            else
            {
                SlotHandle params = designHandle.getParameters();
                ParameterHandle paramHandle = null;
                if (params != null && params.getCount() > 0)
                {
                    for(int i = 0; i < params.getCount(); i++)
                    {
                        paramHandle = (ParameterHandle) params.get(i);
                        if (getLog().isTraceEnabled())
                        {
                            getLog().trace("Checking parameter: " + paramHandle.getName());
                        }
                        if (REPORT_TYPE_PARAMETER_NAME.equals(paramHandle.getName()))
                        {
                            if (paramHandle instanceof ScalarParameterHandle)
                            {
                                String typeString = ((ScalarParameterHandle) paramHandle).getDefaultValue();
                                if (getLog().isDebugEnabled())
                                {
                                    getLog().debug("Found " + REPORT_TYPE_PARAMETER_NAME + " string:" + typeString );
                                }
                                type = ReportType.valueOf(typeString.toUpperCase());
                                break;
                            }
                            else
                            {
                                getLog().warn("Parameter " + REPORT_TYPE_PARAMETER_NAME + " is not a scalar type");
                            }
                        }
                    }
                }
            }
        }
        if (getLog().isDebugEnabled())
        {
            getLog().debug("Report type is: " + type);
        }
        return type;
    }



    /**
     * Adds one scalar parameter per filter value at the end of the design's parameter slot, not
     * blank and not null, and records name to value in filterNameValueMap, which legacy
     * initialization later applies; both lists are indexed together and must have equal length.
     */
    private void addReportParametersForFilterValues(ReportDesignHandle designHandle,
        List<Integer> filterParamTypes, List<Serializable> filterParamValues,
        Map<String, Serializable> filterNameValueMap)
            throws NameException, SemanticException
    {
        if (getLog().isTraceEnabled())
        {
            getLog().trace("Added report parameters for filter");
        }
        
        SlotHandle params = designHandle.getParameters();
        if (getLog().isTraceEnabled())
        {
            getLog().trace("There are currently " + params.getCount() + " parameters");
        }
        String paramName = null;
        String paramType = null;
        ScalarParameterHandle paramHandle = null;
        ScalarParameter param = null;
        for (int i = 0; i < filterParamTypes.size(); i++)
        {
            paramName = getFilterValueParameterName(i);
            paramType = sqlTypeToBirtType(filterParamTypes.get(i));
            if (getLog().isTraceEnabled())
            {
                getLog().trace("Adding report parameter " + paramName + ", type = " + paramType + ", default value: " + filterParamValues.get(i));
            }
            
            // The element is wrapped in a handle bound to the design's module before it can be
            // named, typed and added to the slot.
            param = new ScalarParameter();
            paramHandle = new ScalarParameterHandle(
                    designHandle.getModule(),
                    param);
            paramHandle.setName(paramName);
            paramHandle.setAllowBlank(false);
            paramHandle.setAllowNull(false);
            paramHandle.setDataType(paramType);
            filterNameValueMap.put(paramName, filterParamValues.get(i));
            params.add(paramHandle);
        }
    }



    /**
     * Appends one input parameter per filter value after any existing data-set parameters, each
     * defaulting to the report parameter of the same name; with two existing parameters and three
     * values the new positions are 3, 4 and 5.
     */
    private void addDataSetParameters(OdaDataSetHandle dsHandle,
        List<Integer> filterParamTypes, List<Serializable> filterParamValues)
            throws SemanticException
    {
        if (getLog().isTraceEnabled())
        {
            getLog().trace("Adding dataset parameters for filters.");
        }
        
        PropertyHandle dspHandle = dsHandle.getPropertyHandle("parameters");
        @SuppressWarnings("unchecked")
        List<OdaDataSetParameter> params = (List<OdaDataSetParameter>) dspHandle.getValue();
        // A data set without parameters reports null, so an empty list is installed before filter
        // parameters are appended.
        if (params == null)
        {
            params = new ArrayList<OdaDataSetParameter>();
            dspHandle.setValue(params);
        }
        OdaDataSetParameter param = null;
        for (int i = 0; i < filterParamTypes.size(); i++)
        {
            param = new OdaDataSetParameter();
            param.setName(getFilterValueParameterName(i));
            param.setAllowNull(false);
            param.setDataType(sqlTypeToBirtType(filterParamTypes.get(i)));
            param.setIsInput(true);
            param.setIsOutput(false);
            param.setIsOptional(false);
            param.setPosition(params.size()+1);
            param.setDefaultValue("params[\"" + param.getName() + "\"]");
            if (getLog().isTraceEnabled())
            {
                getLog().trace("Mapping param " + param.getName() + " to " + param.getDefaultValue());
            }
            params.add(param);
        }
    }



    private boolean multipleQueries(String queryText)
    {
        String[] comps = queryText.split(";");
        boolean multipleQueries = false;
        if (comps.length > 0)
        {
            for(int i = 1; i < comps.length & !multipleQueries; i++)
            {
                multipleQueries &= comps[i].equals("") || StringUtil.trimHead(comps[i]).trim().length() == 0;
            }
        }
        return multipleQueries;
    }
    
    /**
     * A marker found at index 0 is not counted, since the test is greater than zero; the AND
     * marker alone does not qualify a query.
     */
    private boolean queryContainsFilterTokens(String queryText)
    {
        return (queryText.indexOf(FILTER_WHERE_STRING_TOKEN) > 0 ||
                queryText.indexOf(FILTER_JOIN_STRING_TOKEN)  > 0 ||
                queryText.indexOf(FILTER_WHERE_VALUE_STRING_TOKEN) > 0);
    }

	/**
	 * Opens the design through modifyReport, rewrites each ODA data set whose SQL holds filter
	 * markers, adds report parameters once and data-set parameters per rewritten set, then reopens
	 * the edited design so the engine runs the rewritten queries.
	 */
	private IReportRunnable openReportAndSetupFilter(ReadableByteChannel template, ReportFilter reportFilter, String additionalFilters,
			Date altSmartDateStartTime, TimeZone tz, Map<String, Serializable> filterNameValueMap, boolean addLimit, ReportFilterInformation reportFilterInfo,
			boolean supportsTimeFilter, boolean supportsTnFilter, boolean supportsNetFilter, boolean hasRequiredParameters, String reportId)
					throws DesignFileException, EngineException, ReportReadException, SQLException, SemanticException,
					ParseException, IOException, IllegalAccessException, InvocationTargetException {
        if (getLog().isDebugEnabled())
        {
            getLog().debug("Opening report " + template + " and apply filters: " + reportFilter + ", additional filters: " +
                additionalFilters);
        }
        ReportDesignHandle design = null;
        Report report = null;
        // Registered under the report id so a cancel during opening or filtering raises the
        // cancellation exception from the finally block.
        SimpleCanceleableIEngineTask openSetupTask = new SimpleCanceleableIEngineTask();
        try
        {
            associateRunningReport(reportId, openSetupTask);
            // No filter report is passed, so modifyReport only applies header and footer text here
            // and skips the rollup rewrite.
            design = (ReportDesignHandle) modifyReport( engine.openReportDesign( Channels.newInputStream(template) ), reportId, null ).getDesignHandle();
            if (getLog().isDebugEnabled())
            {
                getLog().debug("Opened design handle: " + design);
            }
            // Without any filter the data sets are left untouched and the design is simply
            // reopened.
            if (reportFilter != null || additionalFilters != null)
            {
                Iterator dataSets = design.getDataSets().iterator();
                DataSetHandle dsHandle = null;
                String queryText = null;
                boolean reportParamsAdded = false;
                // Decided once before the loop because setupFilter reads the type from
                // reportFilterInfo for every data set.
                reportFilterInfo.setReportType(getReportType(design, hasRequiredParameters));
                while (dataSets.hasNext())
                {
                    dsHandle = (DataSetHandle) dataSets.next();
                    if (dsHandle instanceof OdaDataSetHandle)
                    {
                        queryText = ((OdaDataSetHandle) dsHandle).getQueryText();
                        if (getLog().isTraceEnabled())
                        {
                            getLog().trace("Found query: " + queryText);
                        }
                        if (queryContainsFilterTokens(queryText))
                        {
                            if (multipleQueries(queryText))
                            {
                                throw new IllegalStateException("Filters cannot be applied to datasets that contain multiple queries");
                            }
                            // Requested by testCustomReport so the query is checked by the
                            // database without returning rows; a query matching no pattern, such
                            // as "select a from t", becomes "select a from t limit 0".
                            if (addLimit)
                            {
                                if (getLog().isDebugEnabled())
                                {
                                    getLog().debug("Setting limit to 1");
                                }
                                Matcher limitMatcher = LIMIT_PATTERN.matcher(queryText);
                                if (limitMatcher.matches())
                                {
                                    queryText = limitMatcher.group(1) + " limit 0 " + limitMatcher.group(2);
                                }
                                else
                                {
                                    queryText += " limit 0";
                                }
                            }
                            Object[] queryParamValuesTypes = setupFilter(queryText,
                                            reportFilter,
                                            additionalFilters,
                                            altSmartDateStartTime,
                                            tz, 
                                            reportFilterInfo, supportsTimeFilter, supportsTnFilter, supportsNetFilter, hasRequiredParameters, reportId);
                            // Null means the markers produced no change, so this data set keeps
                            // its query and parameters.
                            if (queryParamValuesTypes != null)
                            {
                                report = (Report) queryParamValuesTypes[0];
                                queryText = (String) queryParamValuesTypes[1]; // Fix up query!
                                if (getLog().isTraceEnabled())
                                {
                                    getLog().trace("Query w/ filters is: " + queryText);
                                }
                                ((OdaDataSetHandle) dsHandle).setQueryText(queryText);
                                // Report parameters belong to the whole design, so they are added
                                // only for the first rewritten data set; each data set still needs
                                // its own parameter bindings below.
                                if (!reportParamsAdded && queryParamValuesTypes[1] != null)
                                {
                                    addReportParametersForFilterValues(
                                        design,
                                        (List<Integer>) queryParamValuesTypes[3],
                                        (List<Serializable>) queryParamValuesTypes[2],
                                        filterNameValueMap);
                                    reportParamsAdded = true;
                                }
                                if (queryParamValuesTypes[1] != null)
                                {
                                    addDataSetParameters((OdaDataSetHandle) dsHandle,
                                        (List<Integer>) queryParamValuesTypes[3],
                                        (List<Serializable>) queryParamValuesTypes[2]);
                                }
                            }
                        }
                    }
                    else
                    {
                        // Only ODA data sets expose query text, so other data set kinds are logged
                        // and left unfiltered.
                        getLog().warn("Cannot perform filter substitution with handle type: " +
                            dsHandle.getClass());
                    }
                }
            }
            // The edited handle is turned into a new runnable; the handle itself is closed in the
            // finally block afterwards.
            return engine.openReportDesign(design);
        }
        finally
        {
            if (design != null)
            {
                // Closing the design handle releases it whether or not reopening succeeded.
                design.close();
            }
            checkTaskForErrors(openSetupTask);
        }
    }



    /**
     * Chooses one of three paths: templates with required parameters get a filter Report for the
     * rollup rewrite with no marker substitution; templates supporting no filter only get header
     * and footer changes; all others get marker substitution.
     */
    private IReportRunnable openReport(ReadableByteChannel reportTemplate, ReportFilter reportFilter, String additionalFilters,
			boolean supportsTimeFilter, boolean supportsTnFilter, boolean supportsNetFilter, boolean hasRequiredParameters, Date altSmartDateStartTime, 
			TimeZone tz, Map<String, Serializable> filterNameValueMap, boolean addLimit, ReportFilterInformation reportFilterInfo, String reportId)
					throws EngineException, SemanticException, DesignFileException, ReportReadException, SQLException,
					ParseException, IOException, InvocationTargetException, IllegalAccessException
    {
        IReportRunnable report = null;
        if (hasRequiredParameters)
        {
            // The filter Report is built only to drive the rollup query rewrite in modifyReport;
            // parameter values for these templates come later from createRequiredParameterMap.
            Report lwlReport = setupFilters(null, reportFilter,
                    additionalFilters, reportFilterInfo, altSmartDateStartTime,
                    tz, supportsTimeFilter, supportsTnFilter, supportsNetFilter, true, reportId);
            report = modifyReport(
                    engine.openReportDesign(Channels.newInputStream(reportTemplate)), reportId, lwlReport);
        }
        else if (!supportsTimeFilter && !supportsTnFilter && !supportsNetFilter)
        {
            report = modifyReport(engine.openReportDesign(Channels.newInputStream(reportTemplate)), reportId, null);
        }
        else
        {
            report = openReportAndSetupFilter(reportTemplate,
                reportFilter,
                additionalFilters,
                altSmartDateStartTime,
                tz,
                filterNameValueMap,
                addLimit, reportFilterInfo, supportsTimeFilter, supportsTnFilter, supportsNetFilter, false, reportId);
        }
        return report;
    }
    
    /**
     * Prefers, when charts are excluded, "<id>_nocharts_csv.rptdesign" for CSV and then
     * "<id>_nocharts.rptdesign", falling back to "<id>.rptdesign"; for id r7 exported as CSV
     * without charts, r7_nocharts_csv.rptdesign is tried first.
     */
    private IReportRunnable openReport(ExportableReport expReport, Date altSmartDateStartTime, TimeZone tz, String reportId) throws EngineException, SemanticException, DesignFileException, ReportReadException, SQLException, ParseException, FileNotFoundException, IOException, IllegalAccessException, InvocationTargetException
    {
        File reportFile = null;

        if ( ! expReport.isIncludeCharts() )
        {
            if ( expReport.getExportFormat().equals( ExportFormat.CSV ) )
            {
                reportFile = new File(getReportDirectory(), expReport.getReport().getId() + "_nocharts_csv.rptdesign");
            }
            if (reportFile == null || !reportFile.exists())
            {
                reportFile = new File(getReportDirectory(), expReport.getReport().getId() + "_nocharts.rptdesign");
            }
        }
        if (reportFile == null || !reportFile.exists())
        {
            reportFile = new File(getReportDirectory(), expReport.getReport().getId() + ".rptdesign");
        }
        getLog().debug("Exporting file in template: " + reportFile);
        // Every filter flag is false, so the template is opened on the no-filter path; filtering
        // for these reports is carried by the prepared statement creator in the context map.
        return openReport(new FileInputStream(reportFile).getChannel(), null, null, false, false, false, false, altSmartDateStartTime, tz, null, false, null, reportId);
    }



    /**
     * @return the fileDeleter
     */
    public FileDeleter getFileDeleter()
    {
        return fileDeleter;
    }



    /**
     * @param fileDeleter the fileDeleter to set
     */
    public void setFileDeleter(FileDeleter fileDeleter)
    {
        this.fileDeleter = fileDeleter;
    }



    /**
     * Hands a clone of the report with total counting turned off to the creator, so the export's
     * query does not compute a total and the caller's Report is not changed; the public
     * setReport(Report) is found on the runtime class, and NoSuchMethodException is thrown if it
     * lacks one.
     */
    private void putReportIntoPreparedStatementCreator(Report report, PreparedStatementCreator psc) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException
    {
        Report toExportReport = report.clone();
        toExportReport.setWantTotalCount(false);
        Method setReportMethod = psc.getClass().getMethod("setReport", new Class[] { Report.class });
        setReportMethod.invoke(psc, toExportReport);
    }



    /**
     * Fetched from the Spring context on every call; a bean of another type causes a
     * ClassCastException.
     */
    private ReportQueryPreparedStatementCreator getReportPreparedStatementCreator()
    {
        return (ReportQueryPreparedStatementCreator)applicationContext.getBean(getReportQueryPreparedStatementCreatorBeanName());
    }

    /**
     * Walks the cause chain looking for a message containing the disk-full text; only then are
     * entries of the engine temporary directory whose names fully match the configured pattern
     * deleted, since a full disk can stop every later export.
     */
    private void cleanupBirtTemporaryFiles(Exception e)
    {
        if (getLog().isDebugEnabled())
        {
            getLog().debug("Determining of we need to cleanup after BIRT after exception", e);
        }
        Throwable curExc = e;
        boolean outOfSpace = false;
        while (curExc != null && !outOfSpace)
        {
            if (getLog().isTraceEnabled())
            {
                getLog().trace("Checking exception: " + curExc.getLocalizedMessage());
            }
            // Causes without a message are skipped and the walk moves on to their own cause.
            if (curExc.getLocalizedMessage() != null &&
                curExc.getLocalizedMessage().indexOf("No space left on device") > -1)
            {
                outOfSpace = true;
            }
            else
            {
                curExc = curExc.getCause();
            }
        }
        if (outOfSpace)
        {
            Pattern tempDirPattern = Pattern.compile(getBirtTemporaryDirectoryPattern());
            if (getLog().isWarnEnabled())
            {
                getLog().warn("Ran out of space.  Cleaning up any BIRT-related directories in " + config.getTempDir());
            }
            File       tempDir     = new File(config.getTempDir());
            // A missing or non-directory temporary path is logged and nothing is deleted.
            if (!tempDir.exists() || !tempDir.isDirectory())
            {
                getLog().warn("BIRT temporary directory " + config.getTempDir() + " does not exist or is not a directory!");
                return;
            }
            for(File children : tempDir.listFiles())
            {
                if (getLog().isTraceEnabled())
                {
                    getLog().trace("Checking " + children + " against pattern " + tempDirPattern);
                }
                if (tempDirPattern.matcher(children.getName()).matches())
                {
                    if (getLog().isDebugEnabled())
                    {
                        getLog().debug(children + " matches pattern.  Removing.  Hope for the best.");
                    }
                    FileUtil.deleteDirectory(children);
                }
            }
        }
    }

    /**
     * Logs the failure, closes the export channel and deletes its temporary file, then tries the
     * disk-full cleanup; the file is deleted only when a channel exists, since both are created
     * together.
     */
    private void cleanupAfterReportException( File tmpFile, FileChannel channel, Exception e )
    {
        getLog().error("Error encountered running report", e);
        try
        {
            if (channel != null)
            {
                channel.close();
                tmpFile.delete();
            }
        }
        catch(IOException ioE)
        {
            getLog().error("Exception closing datasource streams on error", ioE);
        }
        cleanupBirtTemporaryFiles(e);        
    }

    
    
    /**
     * Cancels one registered task; for SimpleCanceleableIEngineTask this only sets a flag that
     * checkTaskForErrors later turns into the cancellation EngineException.
     */
    @Override
    protected void cancelReport( IEngineTask task )
    {
        if (getLog().isDebugEnabled())
        {
            getLog().debug( "Attempting to cancel task: " + task );
        }
        task.cancel();
    }	


    /**
     * {@inheritDoc}
     */
    @Override
    protected ReportExportResult exportReportImpl(ReadableByteChannel template, Map<String, Serializable> parameters, ExportFormat format, String reportId)
            throws DataAccessException
    {
        // Exports a template with caller-supplied parameters and no filters; on success the
        // channel is rewound to 0 and its file handed to the file deleter, and any failure closes
        // the channel, deletes the file and throws DataAccessResourceFailureException.
        FileChannel          fileChannel = null;
        File                 tmpFile = null;
        ReportExportResult   result = new ReportExportResult();
        try
        {
            // Counted before the engine is initialized, so an inactivity check that runs in
            // between sees a running export and keeps the engine.
            runningReportCount.incrementAndGet();
            initEngineIfNecessary();
            Object[] fileAndChannel = createFileChannel(template.toString());
            tmpFile = (File)fileAndChannel[0];
            fileChannel = (FileChannel) fileAndChannel[1];
            
            TimeZone tz = getLocalTimeZone();
            IReportRunnable report = openReport(template, null, null, false, false, false, false, null, tz, null, false, null, reportId);
            // The caller's map gains the GmtOffset and time zone entries, so it must be
            // modifiable.
            Map reportParameters = initializeReportParameters(report, parameters, tz);
            boolean[] results;
            switch (format)
            {
                case HTML:
                case PDF:
                case XLS:
                case CSV:
                case DOC:
                case PPT:
                    // Rendering is forced even when no result set has rows, so every export
                    // produces output.
                    results = exportRenderableReport(createContextMap(), format, report, reportParameters, fileChannel, true, reportId);
                    result.setHadResults(results[0]);
                    result.setCancelled(results[1]);
                    // If the emitter closed the stream over the channel, the channel is closed
                    // too, so the file is reopened read-only for the caller.
                    if (!fileChannel.isOpen() )
                    {
                    	getLog().warn("FileChannel closed by emitter.  Re-opening");
                    	fileChannel = new RandomAccessFile(tmpFile, "r").getChannel();
                    }
                    // Rewound so the caller reads the export from its first byte.
                    fileChannel.position(0);
                    break;
                default:
                   throw new InvalidDataAccessResourceUsageException(Strings.getString("BirtReportExportDaoImpl.ExportFormatNotImplemented.Format", new Object[] {format.toString()}));
            }
        }
        catch(Exception e)
        {
            cleanupAfterReportException(tmpFile, fileChannel, e);
            fileChannel = null;
            throw new DataAccessResourceFailureException(Strings.getString("BirtReportExportDaoImpl.ExportFailed.Format"), e);
        }
        finally
        {
            // Lowered in finally so a failed export never leaves the count raised and blocks
            // engine shutdown forever.
            runningReportCount.decrementAndGet();
        }
        // Reached only on success; the failure path has already deleted the file.
        if( tmpFile != null )
        {
            getFileDeleter().addFile(tmpFile);
        }
        result.setResult(fileChannel);
        return result;
    }



    /**
     * {@inheritDoc}
     */
    @Override
    protected ReportExportResult exportReportImpl(CustomReport customReport, ReadableByteChannel templateFile, ReportFilter filterOverride, ExportFormat formatOverride,
            Boolean overrideDiscardIfEmpty, String reportId, Date altSmartDateStartTime)
            throws DataAccessException
    {
        // Exports a stored custom report with optional overrides for filter, format and
        // discard-if-empty; overrideDiscardIfEmpty TRUE makes renderIfEmpty false, so an empty
        // report yields an empty file and hadResults false.
        FileChannel          fileChannel = null;
        File                 tmpFile = null;
        ReportExportResult   result = new ReportExportResult();
        try
        {
            runningReportCount.incrementAndGet();
        	// Override the report filter only when a valid filter is provided
            initEngineIfNecessary();
            // An override whose filter text is undefined is discarded, so the custom report's own
            // filter is passed to openReport instead.
            if (filterOverride != null && !StringUtil.defined(filterOverride.getFilter()))
            {
                getLog().warn("Override filter defined but doesn't have a filter definition");
            	filterOverride = null;
            }
            if (getLog().isDebugEnabled()) {
                getLog().debug("Exporting report: " + customReport.getName() + ", filter: " + customReport.getReportFilter() + ", additional filters: " + 
                    customReport.getAdditionalFilters() + ", filter override: " + filterOverride + ", required parameters: " +
                    customReport.getRequiredParameters() + ", format override: " + formatOverride + ", discard override: " +
                    overrideDiscardIfEmpty + ", alt start time: " + altSmartDateStartTime);
            }
            // The id goes through String.valueOf, so a null id gives a file prefix containing
            // "null" rather than failing.
            Object[] fileAndChannel = createFileChannel(String.valueOf(customReport.getId()));
            tmpFile = (File)fileAndChannel[0];
            fileChannel = (FileChannel) fileAndChannel[1];
            TimeZone tz = getLocalTimeZone();         
            Map<String, Serializable> filterNameValueMap = new HashMap<String, Serializable>();
            ReportFilterInformation reportFilterInfo = new ReportFilterInformation();
            // A non-null required parameter set, even an empty one, selects the required-parameter
            // path in openReport; additional filters always come from the custom report.
            IReportRunnable report = openReport(templateFile, filterOverride != null ? filterOverride : customReport.getReportFilter(),
                customReport.getAdditionalFilters(), customReport.isTimeFilterSupported(), customReport.isTrustedNetworkFilterSupported(),
                customReport.isReportFilterSupported(), customReport.getRequiredParameters() != null, altSmartDateStartTime, tz,
                filterNameValueMap, false, reportFilterInfo, reportId);
            // filterNameValueMap was filled while opening the report and supplies the filter value
            // parameters on the legacy path.
            Map reportParameters = initializeReportParameters(customReport.getName(), reportFilterInfo, report, tz, filterNameValueMap, customReport.getRequiredParameters());
            boolean[] results = exportRenderableReport(createContextMap(),
                    formatOverride != null ? formatOverride : customReport.getExportFormat(),
                    report, reportParameters, fileChannel, overrideDiscardIfEmpty != null ? !overrideDiscardIfEmpty : !customReport.isDiscardIfEmpty(), reportId);
            result.setHadResults(results[0]);
            result.setCancelled(results[1]);
            // A cancelled export leaves the channel where rendering stopped; it is still returned
            // so the result carries the cancelled flag.
            if (!result.isCancelled())
            {
                if (!fileChannel.isOpen())
                {
                    getLog().warn("FileChannel closed by emitter.  Re-opening");
                    fileChannel = new RandomAccessFile(tmpFile, "r").getChannel();
                }
                fileChannel.position(0);
            }
        }
        catch(Exception e)
        {
            cleanupAfterReportException(tmpFile, fileChannel, e);
            fileChannel = null;
            throw new DataAccessResourceFailureException(Strings.getString("BirtReportExportDaoImpl.ExportFailed.Format"), e);
        }
        finally
        {
            runningReportCount.decrementAndGet();
        }
        if( tmpFile != null )
        {
            getFileDeleter().addFile(tmpFile);
        }
        result.setResult(fileChannel);
        return result;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected ReportExportResult exportReportImpl(ExportableReport expReport, String reportId) throws DataAccessException
    {

        // Exports an in-memory ExportableReport whose data is fetched through the prepared
        // statement creator placed in the context map, with the template chosen by report id and
        // chart setting.
        FileChannel          fileChannel = null;
        File                 tmpFile = null;
        ReportExportResult   result = new ReportExportResult();
        try
        {
            runningReportCount.incrementAndGet();
            initEngineIfNecessary();
            if (getLog().isDebugEnabled())
            {
                getLog().debug( "Exporting report: " + expReport.getReport().getName() );
            }
            Object[] fileAndChannel = createFileChannel(expReport.getReport().getId());
            tmpFile = (File)fileAndChannel[0];
            fileChannel = (FileChannel) fileAndChannel[1];
            TimeZone tz = getLocalTimeZone();
            // No alternate start time is passed, so the time range comes from the report itself.
            IReportRunnable report = openReport(expReport, null, tz, reportId);
            // The start and end times are derived from the report and its own type.
            Map reportParameters = initializeReportParameters(expReport, report, tz, expReport.getReport().getType());
            boolean[] results;
            switch (expReport.getExportFormat())
            {
                case HTML:
                case PDF:
                case XLS:
                case CSV:
                case DOC:
                case PPT:
                    results = exportRenderableReport(createContextMap(expReport), expReport.getExportFormat(), report, reportParameters, fileChannel, true, reportId);
                    result.setHadResults(results[0]);
                    result.setCancelled(results[1]);
                    if (!fileChannel.isOpen() )
                    {
                    	getLog().warn("FileChannel closed by emitter.  Re-opening");
                    	fileChannel = new RandomAccessFile(tmpFile, "r").getChannel();
                    }
                    fileChannel.position(0);
                    break;
                default:
                   throw new InvalidDataAccessResourceUsageException(Strings.getString("BirtReportExportDaoImpl.ExportFormatNotImplemented.Format", new Object[] {expReport.getExportFormat().toString()}));
            }
        }
        catch(Exception e)
        {
            cleanupAfterReportException(tmpFile, fileChannel, e);
            fileChannel = null;
            throw new DataAccessResourceFailureException(Strings.getString("BirtReportExportDaoImpl.ExportFailed.Format"), e);
        }
        finally
        {
            runningReportCount.decrementAndGet();
        }
        if( tmpFile != null )
        {
            getFileDeleter().addFile(tmpFile);
        }
        if (getLog().isDebugEnabled())
        {
            getLog().debug("Report complete.  DataSource = " + fileChannel);
        }
        result.setResult(fileChannel);
        return result;
        
    }



    /**
     * Creates the export's temporary file in the work directory or the default temporary
     * directory, named "export_", the id and the current milliseconds plus a unique part with the
     * default ".tmp" suffix, and opens it read-write; deleteOnExit only covers files left at JVM
     * exit.
     */
    private Object[] createFileChannel(String reportId) throws IOException
    {
        String tempFilePrefix = "export_" + reportId + "_" + System.currentTimeMillis();
        File tmpReportFile = ( getWorkDirectory() != null ) ? File.createTempFile( tempFilePrefix, null, new File( getWorkDirectory() ) ) : File.createTempFile( tempFilePrefix, null );
        tmpReportFile.deleteOnExit();
        return new Object[]{ tmpReportFile, new RandomAccessFile( tmpReportFile, "rw" ).getChannel() };
    }



    /**
     * Names the design does not declare are skipped quietly, so templates may use any subset of
     * the offered parameters.
     */
    private void setReportParameter(IGetParameterDefinitionTask paramTask, String name, Object value)
    {
        if (paramTask.getParameterDefn(name) != null)
        {
            if (getLog().isDebugEnabled())
            {
                getLog().debug("Setting parameter name " + name + " to " + value);
            }
            paramTask.setParameterValue(name, value);
        }
    }



    /**
     * Sets title, start and end as Date and milliseconds, filter text or a localized no-filter
     * message, network name or "Any", time zone data, run time and filter values; a start date
     * requires an end date, whose getTime is called too.
     */
    private void initializeReportParametersLegacy(IGetParameterDefinitionTask paramTask, String title,
        ReportFilterInformation reportFilterInfo, TimeZone tz, Map<String, Serializable> filterNameValueMap)
    {
        if (getLog().isDebugEnabled())
        {
            getLog().debug("Configuring report parameters through legacy behavior");
        }
        if (StringUtil.defined(title))
        {
            setReportParameter(paramTask, REPORT_TITLE_PARAMETER_NAME, title);
        }
        if (reportFilterInfo.getStartDate() != null)
        {
            DateFormat.getDateInstance(DateFormat.LONG);
            DateFormat.getTimeInstance(DateFormat.LONG);
            setReportParameter(paramTask, "StartTime", reportFilterInfo.getStartDate());
            setReportParameter(paramTask, REPORT_START_TIME_MS_PARAMETER_NAME, reportFilterInfo.getStartDate().getTime());
            setReportParameter(paramTask, "EndTime", reportFilterInfo.getEndDate());
            setReportParameter(paramTask, REPORT_END_TIME_MS_PARAMETER_NAME, reportFilterInfo.getEndDate().getTime());
        }
        if (StringUtil.defined(reportFilterInfo.getAdditionalFilterString()))
        {
            setReportParameter(paramTask, FILTER_STRING_PARAMETER_NAME, reportFilterInfo.getAdditionalFilterString());
        }
        else
        {
            setReportParameter(paramTask, FILTER_STRING_PARAMETER_NAME, Strings.getString("BirtReportExportDaoImpl.NoFilterMessage"));
        }
        if (StringUtil.defined(reportFilterInfo.getTrustedNetworkName()))
        {
            setReportParameter(paramTask, LEGACY_TN_NAME_PARAMETER_NAME, reportFilterInfo.getTrustedNetworkName());
        }
        else
        {
            setReportParameter(paramTask, LEGACY_TN_NAME_PARAMETER_NAME, "Any");
        }
        if (tz != null)
        {
            setReportParameter(paramTask, TIME_ZONE_STRING_PARAMETER_NAME, tz.getID());
            // The short display name follows whether daylight time applies now, not at the
            // report's start.
            setReportParameter(paramTask, TIME_ZONE_DISPLAY_STRING_PARAMETER_NAME, tz.getDisplayName(tz.inDaylightTime(new Date()), TimeZone.SHORT));
            // Offset in milliseconds at the current instant; a zone five hours behind UTC without
            // daylight time gives -18000000.
            setReportParameter(paramTask, GMT_OFFSET_PARAMETER_NAME, tz.getOffset(System.currentTimeMillis()));
        }
        setReportParameter(paramTask, REPORT_RUN_EPOCH_TIME_MS_PARAMETER_NAME, new Date().getTime());
        // Filter value parameters come last and reach only the names added by
        // addReportParametersForFilterValues.
        if (filterNameValueMap != null)
        {
            for(String paramName : filterNameValueMap.keySet())
            {
                setReportParameter(paramTask, paramName, filterNameValueMap.get(paramName));
            }
        }
    }



    /**
     * Builds name to value for each required parameter; time zone and GMT offset are skipped
     * because initializeReportParameters always adds them, unset group names become the SQL
     * wildcard, and unset numbers become 0.
     */
    private Map<String, Serializable> createRequiredParameterMap(Set<CustomReportParameter> requiredParameters,
            ReportFilterInformation reportFilterInfo)
    {
        Map<String, Serializable> paramMap = new HashMap<String, Serializable>();
        for(CustomReportParameter param : requiredParameters)
        {
            switch (param)
            {
                case TIME_ZONE:
                case GMT_OFFSET_MS:
                    break;
                case START_TIME:
                    // The date comes straight from the filter information and may be null if
                    // setupFilters left it unset.
                    paramMap.put("StartTime", reportFilterInfo.getStartDate());
                    break;
                case END_TIME:
                    paramMap.put("EndTime", reportFilterInfo.getEndDate());
                    break;
                case COMPARE_START_TIME:
                    paramMap.put("CompStartTime", reportFilterInfo.getCompareStartDate());
                    break;
                case COMPARE_END_TIME:
                    paramMap.put("CompEndTime", reportFilterInfo.getCompareEndDate());
                    break;
                case REPORT_RUN_EPOCH_TIME_MS:
                    paramMap.put("ReportRunEpochTimeMs", System.currentTimeMillis());
                    break;
                case STATION_GROUP:
                    paramMap.put("StationGroup",
                        StringUtil.defined(reportFilterInfo.getTrustedNetworkName()) ? reportFilterInfo.getTrustedNetworkName() : SQL_WILDCARD);
                    break;
                case MACHINE_GROUP:
                    paramMap.put("MachineGroup",
                        StringUtil.defined(reportFilterInfo.getMachineGroupName()) ? reportFilterInfo.getMachineGroupName() : SQL_WILDCARD);
                    break;
                case USER_GROUP:
                    paramMap.put("UserGroup",
                            StringUtil.defined(reportFilterInfo.getUserGroupName()) ? reportFilterInfo.getUserGroupName() : SQL_WILDCARD);
                    break;
                case THRESHOLD_VALUE:
                    paramMap.put("ThresholdValue",
                            (reportFilterInfo.getThresholdValue() != null ? reportFilterInfo.getThresholdValue().intValue() : 0));
                    break;
                case APPLICATION_STATUS_ON_BITS:
                    paramMap.put("AppStatusMask",
                            (reportFilterInfo.getApplicationOnBits() != null ? reportFilterInfo.getApplicationOnBits().intValue() : 0));
                    // falls through: the compare mask is set along with the on-bits mask
                case APPLICATION_STATUS_OFF_BITS:
                    paramMap.put("AppStatusCompareMask",
                            (reportFilterInfo.getApplicationOffBits() != null ? reportFilterInfo.getApplicationOffBits().intValue() : 0));
                    break;
                default:
                    getLog().warn("Unhandled report parameter: " + param);
                    break;
            }
        }
        return paramMap;
    }



    /**
     * Adds GMT offset, zone id and short display name to the given map, then sets every entry the
     * design declares; tz must not be null here.
     */
    private void initializeReportParameters(IGetParameterDefinitionTask paramTask,
                Map<String, Serializable> parameters, TimeZone tz)
    {
        if (getLog().isDebugEnabled())
        {
            getLog().debug("Configuring required report parameters");
        }
        parameters.put("GmtOffset", tz.getOffset(System.currentTimeMillis()));
        parameters.put(TIME_ZONE_STRING_PARAMETER_NAME, tz.getID());
        parameters.put(TIME_ZONE_DISPLAY_STRING_PARAMETER_NAME, tz.getDisplayName(tz.inDaylightTime(new Date()), TimeZone.SHORT));
        for (String paramName : parameters.keySet())
        {
            setReportParameter(paramTask, paramName, parameters.get(paramName));
        }
    }


    /**
     * The required-parameter path is used when the set is non-empty, otherwise the legacy path;
     * the values collected by the definition task are returned for exportRenderableReport to apply
     * to the run task.
     */
    private Map initializeReportParameters(String title, ReportFilterInformation reportFilterInfo, IReportRunnable report, TimeZone tz,
        Map<String, Serializable> filterNameValueMap, Set<CustomReportParameter> requiredParameters) throws EngineException, ServiceException
    {
        if (getLog().isTraceEnabled())
        {
            getLog().trace("Initializing report parameters.  Title: " + title + ", report filter info: " + reportFilterInfo);
        }
        IGetParameterDefinitionTask paramTask = engine.createGetParameterDefinitionTask(report);
        if (requiredParameters != null && requiredParameters.size() > 0)
        {
            initializeReportParameters(paramTask, createRequiredParameterMap(requiredParameters, reportFilterInfo), tz);
        }
        else
        {
            initializeReportParametersLegacy(paramTask, title, reportFilterInfo, tz, filterNameValueMap);
        }
        final Map parameterValues = paramTask.getParameterValues();
        return parameterValues;
    }
    
    /**
     * Applies caller-supplied parameters plus time zone data through a fresh definition task and
     * returns the collected values.
     */
    private Map initializeReportParameters( IReportRunnable report, Map<String, Serializable> providedParameters, TimeZone tz )
                    throws EngineException, ServiceException
    {
        if (getLog().isTraceEnabled())
        {
            getLog().trace("Initializing report parameters.  Provided parameters: " + providedParameters);
        }
        IGetParameterDefinitionTask paramTask = engine.createGetParameterDefinitionTask( report );
        initializeReportParameters(paramTask, providedParameters, tz);
        final Map parameterValues = paramTask.getParameterValues();
        return parameterValues;
    }
    
    /**
     * Builds filter information from the report's filter string, network name and start and end
     * time, then uses the legacy path with no filter value parameters, since none were added to
     * the design.
     */
    private Map initializeReportParameters( ExportableReport expReport, IReportRunnable report, TimeZone tz, ReportType reportType ) 
                    throws EngineException, ServiceException
    {
        final ReportFilterInformation reportFilterInfo = new ReportFilterInformation();
        reportFilterInfo.setAdditionalFilterString( expReport.getFilterString() );
        reportFilterInfo.setTrustedNetworkName( expReport.getTrustedNetworkName() );
        // A null result leaves the dates unset, so the legacy path sets no start and end
        // parameters.
        final Serializable[] startEndTime = getReportStartEndTime(  expReport.getReport(), reportType, null );
        if ( startEndTime != null )
        {
            reportFilterInfo.setStartDate( (Date) startEndTime[ 0 ] );           
            reportFilterInfo.setEndDate( (Date) startEndTime[ 1 ] );
        }        
        return initializeReportParameters(  expReport.getReportTitle(), reportFilterInfo, report, tz, null, null );
    }
    


    /**
     * Builds the app context set on the run task: an HTML render context and this DAO's data
     * source under fixed string keys.
     */
    private Map createContextMap()
    {
        HTMLRenderContext renderContext = new HTMLRenderContext();

        HashMap contextMap = new HashMap();
        contextMap.put("HTML_RENDER_CONTEXT", renderContext);
        contextMap.put("org.eclipse.birt.report.data.tntjdbc.TntJdbcDriver.dataSource", this.getDataSource());

        return contextMap;

    }

    /**
     * Accepts only file: URLs and takes the URL path as is, so percent-encoded characters are not
     * decoded; "file:/opt/r/x.rptdesign" gives /opt/r/x.rptdesign, and any other protocol or a
     * malformed URL throws IllegalArgumentException.
     */
    private File getExternalSourceFile( Report report )
    {
        File reportFile = null;
        try
        {
            // The external source must be a local file.
            final URL extSourceUrl = new URL( report.getExternalSource() );
            if ( !extSourceUrl.getProtocol().equals( "file" ) )
            {
                throw new IllegalArgumentException( "External source is not a file: " + extSourceUrl );
            }
            reportFile = new File( extSourceUrl.getPath() );
        }
        catch (MalformedURLException e)
        {
            throw new IllegalArgumentException( "Invalid external source URL: " + report.getExternalSource() );
        }

        return reportFile;
    }

    /**
     *
     * @param expReport the exportable report.
     * @return the map required by the BIRT engine.
     */
    private Map createContextMap(ExportableReport expReport) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, FileNotFoundException
    {
        // Adds the report and a prepared statement creator to the base context; an external source
        // must be a template with exactly one query, which becomes the creator's SQL override
        // before the cloned report is installed.
        Map contextMap = createContextMap();
        contextMap.put("org.eclipse.birt.report.data.tntjdbc.TntJdbcDriver.report", expReport.getReport() );

        final ReportQueryPreparedStatementCreator psc = getReportPreparedStatementCreator();
        psc.setReport(expReport.getReport());

        if ( expReport.getReport().getExternalSource() != null )
        {
            final CustomReportInformation reportInfo = getReportInformation( new FileInputStream( getExternalSourceFile( expReport.getReport() )).getChannel() );

            // Zero or several queries cannot be mapped to a single override, so the export fails
            // with the count in the message.
            if ( reportInfo.getQueryInformation() == null || reportInfo.getQueryInformation().size() != 1 )
            {
                throw new DataAccessResourceFailureException( "Invalid number of queries in external source: " + (reportInfo.getQueryInformation() != null ? reportInfo.getQueryInformation().size() : 0 ) );
            }
            psc.setSqlOverride( (CustomReportQueryInformation) reportInfo.getQueryInformation().get( 0 ) );
        }

        // Runs after setReport above and replaces its report with a clone that has total counting
        // off.
        putReportIntoPreparedStatementCreator( expReport.getReport(), psc );
        contextMap.put("org.eclipse.birt.report.data.tntjdbc.TntJdbcDriver.preparedStatementCreator", psc);
        return contextMap;
    }
    
    /**
     * The cancel flag is checked first, so a cancelled task always reports cancellation even if it
     * also has errors; otherwise any error list turns into an EngineException, for example "Errors
     * running report: [a, b]".
     */
    private void checkTaskForErrors(IEngineTask task) throws InvocationTargetException, IllegalAccessException, EngineException
    {
        if (task.getCancelFlag())
        {
            throw new EngineException( CANCELLED_TASK_CODE );
        }
        if (task.getErrors() != null && task.getErrors().size() > 0 )
        {
            String errorString = Arrays.toString(task.getErrors().toArray());
            getLog().error("Errors encountered running report: " + errorString);
            throw new EngineException("Errors running report: " + errorString);
        }
    }


    /**
     *
     * @param format
     *            An export format.
     * @return The <code>RenderOption</code> for that format.
     */
    private RenderOption getRenderOption(ExportFormat format, IEngineTask task)
    {
        // Starts from an HTML option; PDF, XLS and DOC get their own option types, CSV swaps the
        // emitter on the HTML option, and HTML and PPT keep the HTML option, with the output
        // format set later by getRenderFormat.
        RenderOption renderOption = new HTMLRenderOption();
        switch (format)
        {
            case PDF:
                renderOption = new PDFRenderOption();
                break;
            case XLS:
                renderOption = new EXCELRenderOption();
                // Enable multiple sheet
                ((EXCELRenderOption) renderOption ).setEnableMultipleSheet( true );
                // Use the Spudsoft XLSX emitter
                ((RenderOption)renderOption).setEmitterID( "uk.co.spudsoft.birt.emitters.excel.XlsxEmitter" );
                (( RenderOption )renderOption ).setOption( "htmlPagination",
                        Boolean.TRUE );
                ((RenderOption)renderOption).setOption( "ExcelEmitter.ExtractMode", "TRUE" );
                // Written into the task's app context, so the task must return a real map;
                // SimpleCanceleableIEngineTask returns null and must never be passed here.
                task.getAppContext().put( "MAX_PAGE_BREAK_INTERVAL", Integer.MAX_VALUE );
                break;                
            case CSV:
                ((RenderOption)renderOption).setEmitterID(CSV_EMITTER_ID);
                break;
            case DOC:
                renderOption = new DocxRenderOption();
                break;
            default:
                // defaults to HTMLRenderOption
        }
        return renderOption;
    }

    
    /**
     * Removes every hide rule from the element, but only when its visibility property is defined
     * by the HideRule structure, so an inserted header or footer shows in every output format.
     */
    private void ensureVisible(DesignElementHandle element) throws SemanticException
    {
        PropertyHandle propHandle = element.getPropertyHandle(VISIBILITY_PROPERTY_NAME);
        if (propHandle != null && propHandle.getDefn() instanceof SystemPropertyDefn)
        {
            SystemPropertyDefn propDefn = (SystemPropertyDefn) propHandle.getDefn();
            Object propDetails = propDefn.getDetails();
            if (propDetails instanceof StructureDefn &&
                ((StructureDefn) propDetails).getName().equals("HideRule"))
            {
                element.clearProperty(VISIBILITY_PROPERTY_NAME);
            }
        }        
    }
    
    
    /**
     * Does nothing for null text; for a grid with at least one column it adds a one-cell row
     * spanning all columns holding a label named CUSTOMHEADER or CUSTOMFOOTER, so a three-column
     * grid gets a cell spanning three.
     */
    private void modifyMasterPageHeaderFooter(ElementFactory elementFactory, DesignElementHandle handle, boolean isHeader, String text) throws SemanticException
    {
        if (text != null)
        {
            if (getLog().isDebugEnabled())
            {
                getLog().debug("Modifying master page header/footer element: " + handle);
            }
            if (handle instanceof GridHandle)
            {
                GridHandle gridHandle = (GridHandle) handle;
                ensureVisible(gridHandle);
                int columnCount = gridHandle.getColumnCount();
                if (columnCount > 0)
                {   // Create a new row for the label
                    RowHandle newRow = elementFactory.newTableRow(1);
                    newRow.setProperty("textAlign", "center");
                    LabelHandle label = elementFactory.newLabel("CUSTOM" + (isHeader ? "HEADER" : "FOOTER"));
                    label.setText(text);
                    CellHandle cell = (CellHandle) newRow.getCells().get(0);
                    cell.getContent().add(label);
                    cell.setColumnSpan(columnCount);
                    if (isHeader)
                    {   // Header, so insert in first position
                        gridHandle.getRows().add(newRow, 0);
                    }
                    else
                    {
                        gridHandle.getRows().add(newRow);
                    }
                }
                else
                {
                    if (getLog().isWarnEnabled())
                    {
                        getLog().warn("Could not determine column count for footer/header");
                    }
                }
            }
            else
            {                
                if (getLog().isWarnEnabled())
                {
                    getLog().warn("Unable to handle non-grid header/footers");
                }
            }
        }
    }
    
    
    /**
     * Only simple master pages are handled, and only the first element of their header and footer
     * slots is changed.
     */
    private void modifyMasterPage(Properties reportProps, ElementFactory elementFactory, MasterPageHandle masterPageHandle) throws SemanticException
    {
        if (getLog().isDebugEnabled())
        {
            getLog().debug("Modifying master page handle: " + masterPageHandle);
        }
        if (masterPageHandle instanceof SimpleMasterPageHandle)
        {
            modifyMasterPageHeaderFooter(elementFactory,
                ((SimpleMasterPageHandle) masterPageHandle).getPageHeader().get(0),
                true,
                reportProps.getProperty(REPORT_HEADER_PROPERTY_NAME));
            modifyMasterPageHeaderFooter(elementFactory,
                ((SimpleMasterPageHandle) masterPageHandle).getPageFooter().get(0),
                false,
                reportProps.getProperty(REPORT_FOOTER_PROPERTY_NAME));
        }
        else
        {
            if (getLog().isWarnEnabled())
            {
                getLog().warn("Only handle SimpleMasterPage currently");
            }
        }
    }
    
    
    /**
     * Returns null when no file is configured or it cannot be read, which makes doModifyReports
     * false and skips all header and footer changes.
     */
    private Properties getReportProperties() throws IOException
    {
        Properties props = null;
        if (getReportPropertiesFile() != null)
        {
            File propFile = new File(getReportPropertiesFile());
            if (propFile.exists() && propFile.isFile() && propFile.canRead())
            {
                props = new Properties();
                props.load(new BufferedInputStream(new FileInputStream(propFile)));
            }
            else
            {
                getLog().warn("Properties file " + getReportPropertiesFile() + " either doesn't exist or isn't readable");
            }
        }
        return props;
    }
    
    
    /**
     * True only when the properties hold a header or footer value, so a file with neither leaves
     * designs unchanged and avoids the save and reopen.
     */
    private boolean doModifyReports(Properties reportProps)
    {
        return (reportProps != null && (reportProps.getProperty(REPORT_FOOTER_PROPERTY_NAME) != null ||
                reportProps.getProperty(REPORT_HEADER_PROPERTY_NAME) != null));
    }
    
    private boolean isFormatHidden( String formatName, HideRule hRule )
    {
        return hRule.getFormat().equals( formatName ) && hRule.getExpression().equals( "true" );
    }
    
    private List modifyVisibilityProperties(List visibilityProperties)
    {
        if (getLog().isTraceEnabled())
        {
            getLog().trace("Visibility properties:" + CollectionUtils.transformedCollection(visibilityProperties, new Transformer()
            {
                @Override
                public Object transform(Object input)
                {
                    String value = null;
                    if (input instanceof HideRule)
                    {
                        HideRule hr = (HideRule) input;
                        value = "HideRule:  Format = " + hr.getFormat() + ", hidden = " + hr.getExpression();
                    }
                    else
                    {
                        value = input.toString();
                    }
                    return value;
                }
            }));
        }
        boolean hideXls  = false;
        boolean hideXlsx = false;
        HideRule hRule   = null;
        for (Object obj : visibilityProperties)
        {
            if (obj instanceof HideRule)
            {
                hRule = (HideRule) obj;
                hideXls |= isFormatHidden( "xls", hRule);
                hideXls |= isFormatHidden( OUTPUT_FORMAT_XLSX, hRule );
            }
        }
        if (hideXls && !hideXlsx)
        {   // Need to hide xlsx
            if (getLog().isDebugEnabled())
            {
                getLog().debug("XLS found hidden but not XLSX, adjusting");
            }
            for(String format : new String[] { OUTPUT_FORMAT_XLSX, "xls_spudsoft" })
            {
                visibilityProperties.add(new HideRule(format, "true"));
            }
        }
        return visibilityProperties;
    }
    
    
    private void modifyVisibility(String parentName, SlotHandle slotHandle)
    {
        if (slotHandle != null)
        {
            if (getLog().isDebugEnabled())
            {
                getLog().debug( slotHandle.getCount() + " components found in " + parentName );
            }
            DesignElementHandle designHandle = null;
            for(int i = 0; i < slotHandle.getCount(); i++)
            {
                designHandle = (DesignElementHandle) slotHandle.get(i);
                if (getLog().isTraceEnabled())
                {
                    getLog().trace("Found body design element handle: " + designHandle);
                }
                List visProps = designHandle.getListProperty(VISIBILITY_PROPERTY_NAME);
                if (visProps != null && visProps.size() > 0)
                {
                    if (getLog().isTraceEnabled())
                    {
                        getLog().trace("Found " + visProps.size() + " visibility properties in " + designHandle);
                    }
                    modifyVisibilityProperties(visProps);
                }
                Iterator<SlotHandle> itSl = designHandle.slotsIterator();
                int slotIndex = 0;
                while( itSl.hasNext() )
                {
                    modifyVisibility(parentName + "_sl" + i + "_" +
                        designHandle.getClass().getSimpleName() + "_sl" + (slotIndex++), itSl.next() );
                }
            }
        }
        
    }
    
    private void modifyVisibility(ElementFactory elementFactory, ReportDesignHandle designHandle)
    {
        modifyVisibility(designHandle.getBody().getClass().getSimpleName(), designHandle.getBody());
    }
    

    
    
    /**
     * Applies two independent edits: header and footer text, saved to a temporary design file and
     * reopened, and a rollup rewrite of ODA queries when a filter report with a time range is
     * given; otherwise the runnable is returned as is.
     */
    private IReportRunnable modifyReport( IReportRunnable report, String reportId, Report lwlReport ) throws IOException, EngineException, IllegalAccessException, InvocationTargetException, SemanticException 
    {
        File               temporaryReport = null;
        IReportRunnable    modifiedReport  = null;
        Properties         reportProps     = getReportProperties();
        
        if (getLog().isDebugEnabled())
        {
            getLog().debug("Modifying report if needed");
        }
        if (doModifyReports(reportProps))
        {
            SimpleCanceleableIEngineTask modifyTask = new SimpleCanceleableIEngineTask();
            // Registered under the report id so a cancel during modification raises the
            // cancellation exception in the finally block.
            associateRunningReport( reportId, modifyTask );
            try 
            {
                temporaryReport = File.createTempFile("exported_report_", ".rptdesign");
                ReportDesignHandle designHandle = (ReportDesignHandle) report.getDesignHandle();
                ElementFactory     elementFactory = designHandle.getElementFactory();
                SlotHandle         mpSlotHandle   = designHandle.getMasterPages();
                if (getLog().isDebugEnabled())
                {
                    getLog().debug(mpSlotHandle.getCount() + " master pages found");
                }
                for(int i = 0; i < mpSlotHandle.getCount(); i++)
                {
                    try
                    {
                        modifyMasterPage(
                                reportProps,
                                elementFactory,
                                (MasterPageHandle) mpSlotHandle.get(i));
                    }
                    catch(SemanticException e)
                    {
                        // A failure on one master page is logged and the remaining pages are still
                        // modified.
                        getLog().warn("Failed to modify report", e);
                    }
                }
                // Saving and reopening turns the edited handle into a new runnable; the temporary
                // file is deleted in finally once the engine has read it.
                designHandle.saveAs(temporaryReport.getAbsolutePath());
                modifiedReport = engine.openReportDesign( temporaryReport.getAbsolutePath() );   
            }
            finally
            {
                if (temporaryReport != null)
                {
                    temporaryReport.delete();
                }
                checkTaskForErrors( modifyTask );
            }
        }
        else
        {
            modifiedReport = report;
        }
        
        // The rewrite needs a time range, so a filter report without start and end time leaves the
        // queries alone.
        if (lwlReport != null && getReportStartEndTime(lwlReport, lwlReport.getType(), null) != null)
        {
            getLog().trace("Modifying report to use rollup tables if possible");
            ReportDesignHandle rdh = (ReportDesignHandle) modifiedReport.getDesignHandle();
            Iterator dataSets = rdh.getDataSets().iterator();
            DataSetHandle dsHandle = null;
            String queryText = null;
            while (dataSets.hasNext())
            {
                dsHandle = (DataSetHandle) dataSets.next();
                if (dsHandle instanceof OdaDataSetHandle)
                {
                    queryText = ((OdaDataSetHandle) dsHandle).getQueryText();
                    // A null result means the query cannot use rollup tables and is kept
                    // unchanged.
                    String rollupQuery = getDefaultReportQueryPreparedStatementCreator().adjustQueryForRollup(lwlReport, new StringBuffer(queryText), null);
                    if (rollupQuery != null)
                    {
                        getLog().trace("Report query changed to rollup query: {}", new Object[]{rollupQuery});
                        ((OdaDataSetHandle) dsHandle).setQueryText(rollupQuery);
                    }
                }
            }
        }
        
        return modifiedReport;
    }



    /**
     * @param contextMap Context map.
     * @param format Export file format.
     * @param design BIRT design.
     * @param reportParameters Report parameters.
     * @param channel Receives the exported report.
     * @param renderIfEmpty Whether to render an export if the report itself is empty.
     * @return whether the data extraction found results, and whether the export was cancelled
     * @throws EngineException If something goes wrong.
     * @throws IllegalAccessException 
     * @throws NoSuchMethodException 
     * @throws InvocationTargetException 
     */
    @SuppressWarnings("unchecked")
    private boolean[] exportRenderableReport(Map contextMap, ExportFormat format, IReportRunnable design, Map reportParameters, FileChannel channel, boolean renderIfEmpty, String reportId) throws EngineException, NoSuchMethodException, IllegalAccessException, InvocationTargetException
    {
        // Runs the report into a temporary document, probes result sets for a row (only the one
        // named by the template property when set) and renders into the channel when a row exists
        // or renderIfEmpty is true; returns {resultsAvailable, cancelled}.
        Object       task = null;
        boolean      resultsAvailable = false;
        boolean      cancelled = false;
        File temporaryReport = null;

        try
        {
            // Output always starts at the beginning of the channel, whatever its position on
            // entry.
            channel.position(0);
            temporaryReport = File.createTempFile("exported_report_", ".rptdocument");
            Properties reportProps = getTemplateProperties( design );
            // When the template names one result set here, only that set decides whether the
            // report counts as empty; when absent, any result set with a row counts.
            String emptyDatasourceName = reportProps.getProperty( "lwlDiscardIfEmptyName" );

            if (getLog().isDebugEnabled())
            {
                getLog().debug("Checking if results are available before rendering report, limiting to query: " + emptyDatasourceName);
            }

            IReportDocument reportDoc = null;
            try
            {
                // The same variable holds the run, extraction and render tasks in turn, each
                // registered under the report id so a cancel reaches whichever stage is running.
                task = engine.createRunTask(design);
                ((IEngineTask)task).setAppContext( contextMap );
                if ( reportParameters != null )
                {
                     ((IEngineTask)task).setParameterValues(reportParameters);
                }
                associateRunningReport( reportId, (IEngineTask) task );
                ((IRunTask)task).run(temporaryReport.getAbsolutePath());
                checkTaskForErrors((IEngineTask)task);
                ((IEngineTask)task).close();
                
                Map moptions = null;
                // Reopening with the resource folder and semantic checks turned off; without a
                // resource directory the plain open is used.
                if (getResourceDirectory() != null)
                {
                    moptions = new HashMap();
                    moptions.put( "resourceFolder", getResourceDirectory() );
                    moptions.put( "semanticCheck", Boolean.FALSE ) ;
                }
                if ( getLog().isTraceEnabled() )
                {
                    getLog().trace("Using report options: " + moptions);
                }
                reportDoc = ( moptions != null ) ? engine.openReportDocument( null, temporaryReport.getAbsolutePath(), moptions ) : engine.openReportDocument(temporaryReport.getAbsolutePath());

                task = engine.createDataExtractionTask(reportDoc);
                associateRunningReport( reportId, (IEngineTask) task );
                ArrayList resultSetList = (ArrayList)((IDataExtractionTask)task).getResultSetList();
                if (resultSetList != null)
                {
                     Iterator resultSetIterator = resultSetList.iterator();
                     while (resultSetIterator.hasNext() && !resultsAvailable )
                     {
                         IResultSetItem resultSetItem = (IResultSetItem)resultSetIterator.next();
                         if (getLog().isTraceEnabled())
                         {
                            getLog().trace("Checking datasource " + resultSetItem.getResultSetName() + " for results, considering only report: " + emptyDatasourceName);
                         }
                         // A null target name lets every result set be probed until one has a row.
                         if (emptyDatasourceName == null || emptyDatasourceName.equals(resultSetItem.getResultSetName()))
                         {
                             String dispName = resultSetItem.getResultSetName();
                             ((IDataExtractionTask)task).selectResultSet(dispName);
                             IExtractionResults results = ((IDataExtractionTask)task).extract();
                             if ( results != null )
                             {
                                 if (getLog().isTraceEnabled())
                                 {
                                     getLog().trace("Checking extraction results: " + results);
                                 }
                                 try 
                                 {
                                     // Each result iterator is probed with next(); true means at
                                     // least one row, and the loop stops at the first such row or
                                     // at an empty or missing iterator.
                                     for ( IDataIterator iData = results.nextResultIterator(); ( !resultsAvailable && ( iData != null ) && !iData.isEmpty() ); iData = results.nextResultIterator() )
                                     {
                                         resultsAvailable = iData.next();
                                         iData.close();
                                     }
                                 } catch( Exception e ) {
                                    if ( getLog().isDebugEnabled() )
                                    {
                                        getLog().debug("Failed to iterate over extracted results", e);
                                    }
                                 }
                                 results.close();
                             }
                             else   
                             {
                                 if ( getLog().isDebugEnabled() )
                                 {
                                    getLog().debug("No results from data extraction");
                                 }
                             }
                         }
                     }
                }
                
                checkTaskForErrors((IEngineTask)task);
                ((IEngineTask)task).close();
                
                if (resultsAvailable || renderIfEmpty)
                {
                    if ( getLog().isDebugEnabled() )
                    {
                        getLog().debug("Rendering report after check for available results");
                    }
                    // Built directly on the engine implementation class, so the engine must be a
                    // ReportEngine for this cast to work.
                    task = new RenderTask( ( ReportEngine ) engine, null, reportDoc );
                    associateRunningReport( reportId, (IEngineTask) task );
                    RenderOption options = getRenderOption(format, ( IEngineTask ) task );
                    options.setOutputFormat( getRenderFormat(format) );
                    // The stream wraps the channel and is not closed on exit, so the channel stays
                    // open for the caller to read.
                    options.setOutputStream(Channels.newOutputStream(channel));
                    options.closeOutputStreamOnExit(false);
                    ((IRenderTask)task).setRenderOption(options);
                    ((IRenderTask)task).render();
                    checkTaskForErrors((IEngineTask)task);
                    ((IEngineTask)task).close();                    
                }
                else
                {
                    if (getLog().isDebugEnabled())
                    {
                        getLog().debug("Results not available so not rendering birt report");
                    }
                }
            }
            finally
            {
                // Closed before the outer finally deletes the temporary document it reads.
                if (reportDoc != null)
                {
                    reportDoc.close();
                }
            }
        }
        catch( EngineException e )
        {   // A cancelled task is reported as cancelled rather than as an error
            // A cancellation at any stage returns normally with cancelled true and whatever result
            // flag was found so far; any other engine error is rethrown.
            if ( e.getErrorCode().equals( CANCELLED_TASK_CODE ) )
            {
                cancelled = true;
            }
            else
            {
                throw e;
            }
        }
        catch( IOException e )
        {
            throw new DataAccessResourceFailureException( "Failed to rewind channel", e );
        }
        finally
        {
            // The temporary run document is always removed, whether rendering succeeded, was
            // skipped or failed.
            if (temporaryReport != null && temporaryReport.exists())
            {
                temporaryReport.delete();
            }
            // Closes whichever task ran last, so a failure mid-stage still releases it.
            if (task != null)
            {
                ((IEngineTask)task).close();
            }
        }
        return new boolean[] { resultsAvailable, cancelled };
    }
    
    
    /**
     * Maps each export format to the output format name set on the render option; any format
     * outside the listed cases throws IllegalArgumentException.
     */
    private String getRenderFormat( ExportFormat format )
    {
        String formatString = null;
        switch (format)
        {
            case HTML:
                formatString = "html";
                break;
            case PDF:
                formatString = "pdf";
                break;
            case XLS:
                // XLS exports are rendered as XLSX
                formatString = OUTPUT_FORMAT_XLSX;
                break;
            case CSV:
                formatString = OUTPUT_FORMAT_CSV;
                break;
            case DOC:
            	formatString = OUTPUT_FORMAT_DOCX;
                break;
            case PPT:
            	formatString = OUTPUT_FORMAT_PPTX;
            	break;
            default:
               throw new IllegalArgumentException("Unknown export format: " + format);
        }
        return formatString;
    }


    /**
     * Starts the engine eagerly so the first export does not pay the startup cost.
     */
    public void init()
    {
        if (getLog().isTraceEnabled())
        {
            getLog().trace("Creating");
        }
        initEngineIfNecessary();
    }

    /**
     * Each call refreshes lastEngineCheckTime, marking activity; the engine, and the configuration
     * when missing, are built only when no engine exists, all under engineLock.
     */
    private void initEngineIfNecessary()
    {
        synchronized (engineLock)
        {
            lastEngineCheckTime = new Date();
            if (engine == null)
            {
                if (getLog().isDebugEnabled())
                {
                    getLog().debug("Initializing BIRT engine");
                }
                if (config == null)
                {
                    config = new EngineConfig();
                    // FINEST logging when this class's log has debug enabled, otherwise WARNING.
                    config.setLogConfig( getLogDirectory(), ( getLog().isDebugEnabled() ? Level.FINEST : Level.WARNING ) );
                    config.setLogMaxBackupIndex( getMaxLogFiles() );
                    config.setLogRollingSize( getMaxLogSize() );
                    // Use local resource directory
                    if (StringUtils.isNotEmpty(getResourceDirectory()))
                    {
                        config.setResourcePath(getResourceDirectory());
                    }
                    if (getFontsConfigXmlPath() != null)
                    {	// Custom font config, if configured
						try {
							// The path is converted to a file URL because the engine configuration
							// takes the font configuration as a URL.
							config.setFontConfig(FileSystems.getDefault().getPath(getFontsConfigXmlPath()).toUri().toURL());
						} catch (MalformedURLException e) {
							getLog().warn("Failed to set custom font config", e);
						}
                    }
                }
                try
                {
                    // A startup failure is rethrown and engine stays null, so the next call tries
                    // again.
                    Platform.startup(config);
                }
                catch (BirtException e)
                {
                    throw new DataAccessResourceFailureException("BIRT engine failed to init", e);
                }
                IReportEngineFactory factory = (IReportEngineFactory) Platform.createFactoryObject("org.eclipse.birt.report.engine.ReportEngineFactory");
                // Each engine creation registers another shutdown hook; destroyEngine checks for a
                // null engine, so several hooks can run in turn.
                engine = factory.createReportEngine(config);
                Runtime.getRuntime().addShutdownHook(new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        destroyEngine();
                    }
                }));
                if (getEngineMaxInactivityTimeMs() > 0)
                {   // Schedule a check for engine inactivity
                    scheduleEngineInactivityCheck(false, false);
                }
            }
        }
    }


    /**
     * @param shutdownNow if true then the engine is to be shut down "now".
     * @param restart if true then the engine will be restarted if necessary
     */
    private void scheduleEngineInactivityCheck(final boolean shutdownNow, final boolean restart)
    {
        // Schedules a one-shot check that reschedules itself; if the engine is gone when it runs,
        // the chain ends, and the next engine creation starts a new one.
        Runnable engineCheckRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                if (engine != null)
                {
                    synchronized(engineLock)
                    {
                        if (getLog().isTraceEnabled())
                        {
                            getLog().trace("Checking for engine inactivity.  Force: " + shutdownNow + ", time now: " + new Date() + ", last used: " + lastEngineCheckTime);
                        }
                        // Example: max inactivity 600000 ms and last use 660000 ms ago gives
                        // 660000 > 600000, so the engine is destroyed if no report is running;
                        // forced checks skip the timing test.
                        if (shutdownNow || lastEngineCheckTime == null || (System.currentTimeMillis() - lastEngineCheckTime.getTime()) > getEngineMaxInactivityTimeMs())
                        {   // Forced, or the engine has gone unused too long, so close it down to preserve memory
                            final int runningReports    = runningReportCount.get();
                            if (runningReports == 0)
                            {
                                destroyEngine();
                                if (restart)
                                {
                                    initEngineIfNecessary();
                                }
                            }
                            else
                            {
                                getLog().warn("Engine inactivity period passed but running report count is: " + runningReports + ", not destroying engine");
                                if (shutdownNow)
                                {
                                    try
                                    {
                                        // In a forced check this waits five seconds while still
                                        // holding engineLock, so calls to initEngineIfNecessary
                                        // block until it ends.
                                        Thread.currentThread().sleep( 5*1000L );
                                    }
                                    catch ( InterruptedException e )
                                    {}
                                }
                                scheduleEngineInactivityCheck(shutdownNow, restart);
                            }
                        }
                        else
                        {
                            scheduleEngineInactivityCheck(shutdownNow, restart);
                        }
                    }
                }
            }
        };
        // Forced checks run after 100 ms; ordinary ones after the configured check period.
        getScheduledExecutorService().schedule(engineCheckRunnable, shutdownNow ? 100 : getEngineInactivityCheckPeriodMs(), TimeUnit.MILLISECONDS);
    }
    
    /**
     * Clears the configuration so a restart rebuilds it from current settings, then shuts the
     * platform down even when no engine existed.
     */
    private void destroyEngine()
    {
        synchronized(engineLock)
        {
            if (engine != null)
            {
                if (config != null)
                {
                    config = null;
                }
                if (getLog().isDebugEnabled())
                {
                    getLog().debug("Destroying BIRT engine");
                }
                engine.destroy();
                engine = null;
            }
            org.eclipse.birt.core.framework.Platform.shutdown();
        }
    }
    

    /**
     * @return the engineHome
     */
    public String getEngineHome()
    {
        return engineHome;
    }


    /**
     * @param engineHome the engineHome to set
     */
    public void setEngineHome(String engineHome)
    {
        this.engineHome = engineHome;
    }


    /**
     * @return the logDirectory
     */
    public String getLogDirectory()
    {
        return logDirectory;
    }


    /**
     * @param logDirectory the logDirectory to set
     */
    public void setLogDirectory(String logDirectory)
    {
        this.logDirectory = logDirectory;
    }


    /**
     * @return the reportDirectory
     */
    public String getReportDirectory()
    {
        return reportDirectory;
    }


    /**
     * @param reportDirectory the reportDirectory to set
     */
    public void setReportDirectory(String reportDirectory)
    {
        this.reportDirectory = reportDirectory;
    }


    /**
     * @return the resourceDirectory
     */
    public String getResourceDirectory()
    {
        return resourceDirectory;
    }


    /**
     * @param resourceDirectory the resourceDirectory to set
     */
    public void setResourceDirectory(String resourceDirectory)
    {
        this.resourceDirectory = resourceDirectory;
    }


    /**
     * @return the dataSource
     */
    public DataSource getDataSource()
    {
        return dataSource;
    }


    /**
     * @param dataSource the dataSource to set
     */
    public void setDataSource(DataSource dataSource)
    {
        this.dataSource = dataSource;
    }

    /**
     * Set by Spring
     * @param context the application context
     * @throws BeansException if something goes wrong
     */
    public void setApplicationContext(ApplicationContext context) throws BeansException
    {
        applicationContext = context;
    }


    /**
     * @return the reportQueryPreparedStatementCreatorBeanName
     */
    public String getReportQueryPreparedStatementCreatorBeanName()
    {
        return reportQueryPreparedStatementCreatorBeanName;
    }

    /**
     * @param reportQueryPreparedStatementCreatorBeanName the reportQueryPreparedStatementCreatorBeanName to set
     */
    public void setReportQueryPreparedStatementCreatorBeanName(String reportQueryPreparedStatementCreatorBeanName)
    {
        this.reportQueryPreparedStatementCreatorBeanName = reportQueryPreparedStatementCreatorBeanName;
    }


    /**
     * @return the parameter definition or null
     */
    private CustomReportParameterDefinition getNamedReportParameterDefinition( Collection<CustomReportParameterDefinition> params, String name )
    {
        CustomReportParameterDefinition def = null;
        if ( params != null )
        {
            Iterator i = params.iterator();
            while (i.hasNext())
            {
                CustomReportParameterDefinition param = (CustomReportParameterDefinition)i.next();
                if (param.getName().equals(name))
                {
                    def = param;
                    break;
                }
            }
        }
        return def;
    }
    
    /**
     * @param channel The BIRT report as a channel.
     * @return The details about a report template.
     */
    @Override
    public CustomReportInformation getReportInformation(ReadableByteChannel channel)
    {
        // Opens the template on the no-filter path, records its parameter definitions, then each
        // data set's query and parameters, binding each data-set parameter to the report parameter
        // it names; every data set must be an ODA data set or the cast fails.
        CustomReportInformation reportInfo = null;
        if (getLog().isDebugEnabled())
        {
            getLog().debug("Getting report information for channel: " + channel);
        }
        try
        {
            // When the engine already exists, initEngineIfNecessary is not called, so this read
            // does not count as engine activity.
            if (engine == null)
            {
                initEngineIfNecessary();
            }
            IReportRunnable report = openReport(channel, null, null, false, false, false, false, null, null, null, false, null, null);
            ReportDesignHandle design = (ReportDesignHandle) report.getDesignHandle();
            reportInfo = new CustomReportInformation();
            reportInfo.setParameters( getTemplateParameters( report ));            
            SlotHandle dataSetHandles = design.getDataSets();
            if (getLog().isDebugEnabled())
            {
                getLog().debug("Report has " + dataSetHandles.getCount() + " queries");
            }
            reportInfo.setQueryInformation(new ArrayList<CustomReportQueryInformation>(dataSetHandles.getCount()));
            OdaDataSetHandle dataSetHandle = null;
            CustomReportQueryInformation queryInfo = null;
            for(int i = 0; i < dataSetHandles.getCount(); i++)
            {
                queryInfo = new CustomReportQueryInformation();
                dataSetHandle = (OdaDataSetHandle) dataSetHandles.get(i);
                if (getLog().isTraceEnabled())
                {
                    getLog().trace("Adding query: " +
                        dataSetHandle.getQueryText());
                }
                queryInfo.setQuery(dataSetHandle.getQueryText());
                Iterator paramIt = dataSetHandle.parametersIterator();
                OdaDataSetParameterHandle paramHandle = null;
                CustomReportQueryParameterInformation paramInfo = null;
                while( paramIt.hasNext() )
                {
                    // A data set without parameters keeps a null parameter list rather than an
                    // empty one.
                    if (queryInfo.getParameters() == null) 
                    {
                        queryInfo.setParameters(new ArrayList<CustomReportQueryParameterInformation>());
                    }
                    paramHandle = (OdaDataSetParameterHandle) paramIt.next();
                    if (getLog().isTraceEnabled())
                    {
                        getLog().trace("Processing parameter: " + paramHandle.getName() + ", SQL type " + paramHandle.getNativeDataType());
                    }
                    paramInfo = new CustomReportQueryParameterInformation();
                    paramInfo.setName(paramHandle.getName());
                    // The native SQL type code is copied only when the design records one.
                    if (paramHandle.getNativeDataType() != null)
                    {
                        paramInfo.setSqlType(paramHandle.getNativeDataType());
                    }
                    // Bound only when the data-set parameter names a report parameter; a missing
                    // definition leaves the binding null.
                    if (StringUtils.isNotEmpty(paramHandle.getParamName())) {
                        paramInfo.setBoundTo(getNamedReportParameterDefinition(reportInfo.getParameters(), paramHandle.getParamName()));
                    }
                    queryInfo.getParameters().add(paramInfo);
                }
                reportInfo.getQueryInformation().add(queryInfo);
            }
        }
        catch(Exception e)
        {
            cleanupBirtTemporaryFiles(e);
            throw new DataAccessResourceFailureException(
                Strings.getString("BirtReportExportDaoImpl.ExportFailed.Format"), e);
        }
        return reportInfo;
    }



    @Override
    public void testCustomReport(CustomReport customReport) throws DataAccessException
    {
        // Runs a custom report's template with limit 0 added to filtered queries, forced rendering
        // and no report id, only to surface errors; the output file is always deleted afterwards.
        FileChannel fileChannel = null;
        File        tmpFile = null;
        
        try
        {
            runningReportCount.incrementAndGet();
            if (engine == null)
            {
                initEngineIfNecessary();
            }
            if (getLog().isDebugEnabled()) {
                getLog().debug("Exporting report: " + customReport.getName());
            }
            Object[] fileAndChannel = createFileChannel(String.valueOf(customReport.getId()));
            tmpFile = (File)fileAndChannel[0];
            fileChannel = (FileChannel) fileAndChannel[1];
            Map<String, Serializable> filterNameValueMap = new HashMap<String, Serializable>();
            ReportFilterInformation reportFilterInfo = new ReportFilterInformation();
            // Time zone and report id are null, and addLimit is true so filtered queries return no
            // rows.
            IReportRunnable report = openReport(getReportStorageDao().getTemplate(customReport), customReport.getReportFilter(), customReport.getAdditionalFilters(),
                customReport.isTimeFilterSupported(), customReport.isTrustedNetworkFilterSupported(), customReport.isReportFilterSupported(), customReport.getRequiredParameters() != null,
                null, null, filterNameValueMap, true, reportFilterInfo, null);
            Map reportParameters = initializeReportParameters(customReport.getName(), reportFilterInfo, report, null, filterNameValueMap, customReport.getRequiredParameters());
            exportRenderableReport(createContextMap(), customReport.getExportFormat(),
                report, reportParameters, fileChannel, true, null);
        }
        catch(Exception e)
        {
            // Failures are wrapped in DataAccessResourceFailureException after the disk-full
            // cleanup, so callers see one exception type for a broken template.
            cleanupBirtTemporaryFiles(e);
            throw new DataAccessResourceFailureException(Strings.getString("BirtReportExportDaoImpl.ExportFailed.Format"), e);
        }
        finally
        {
            runningReportCount.decrementAndGet();
            if (tmpFile != null)
            {
                tmpFile.delete();
            }
        }
    }


    /**
     * @return the engineInactivityCheckPeriodMs
     */
    public long getEngineInactivityCheckPeriodMs()
    {
        return engineInactivityCheckPeriodMs;
    }


    /**
     * @param engineInactivityCheckPeriodMs the engineInactivityCheckPeriodMs to set
     */
    public void setEngineInactivityCheckPeriodMs(long engineInactivityCheckPeriodMs)
    {
        this.engineInactivityCheckPeriodMs = engineInactivityCheckPeriodMs;
    }



    /**
     * Copies a Boolean onto the matching support flag; null is ignored, and a value of any other
     * type, or an unknown property name, is only logged.
     */
    private void updateFilterValue(CustomReport report, String filterPropName, Object value)
    {
        if (value != null)
        {
            if (value instanceof Boolean)
            {
                if (filterPropName.equals(SUPPORTS_TIME_FILTER_PROPERTY_NAME))
                {
                    report.setTimeFilterSupported(((Boolean) value).booleanValue());
                }
                else if (filterPropName.equals(SUPPORTS_TN_FILTER_PROPERTY_NAME))
                {
                    report.setTrustedNetworkFilterSupported(((Boolean) value).booleanValue());
                }
                else if (filterPropName.equals(SUPPORTS_NET_FILTER_PROPERTY_NAME))
                {
                    report.setReportFilterSupported(((Boolean) value).booleanValue());
                }
                else
                {
                    getLog().warn("Unhandled filter property: " + filterPropName);
                }
            }
            else
            {
                getLog().warn("Invalid value for filter property " + filterPropName + ": " + value);
            }
        }
    }



    /**
     * Falls back to the default when the design does not define the property.
     */
    private Object getReportDesignProperty(ReportDesignHandle design, String name, Object defaultValue)
    {
        Object value = design.getProperty(name);
        return value != null ? value : defaultValue;
    }



    /**
     * Newer templates, marked by the version property, get a minimum hub version and required
     * parameters taken from their required template parameters; legacy templates get their three
     * filter flags, each TRUE when absent.
     */
    @Override
    public void updateSupportedFilters(CustomReport customReport)
            throws DataAccessException
    {
        try
        {
            initEngineIfNecessary();
            IReportRunnable report = engine.openReportDesign(Channels.newInputStream(getReportStorageDao().getTemplate(customReport)));
            ReportDesignHandle design = (ReportDesignHandle) report.getDesignHandle();
            final Object hubVersionProp = getReportDesignProperty(design, HUB_VERSION_PROPERTY_NAME, null );
             if ( hubVersionProp != null )
             {
                 // A value such as "2.5" gives 2.5f; a non-numeric value throws
                 // NumberFormatException, which is wrapped below.
                 customReport.setMinimumHubVersion( Float.parseFloat( hubVersionProp.toString() ) );
                 customReport.setRequiredParameters( getParameters(report, true ));
             }
             else
            {    // Legacy templates declare their supported filters as design properties
                for(String filterPropName : FILTER_PROPERTY_NAMES)
                {
                    updateFilterValue(customReport,
                            filterPropName,
                            getReportDesignProperty(design, filterPropName, Boolean.TRUE));
                }
            }
        }
        catch(Exception e)
        {
            cleanupBirtTemporaryFiles(e);
            throw new DataAccessResourceFailureException(
                Strings.getString("BirtReportExportDaoImpl.OpenFailed.Format", new Object[] { customReport.getTemplateFilename() }), e );
        }     
    }



    @Override
    public Collection<CustomReportParameterDefinition> getTemplateParameters( ReadableByteChannel channel ) throws DataAccessException
    {
        try
        {
            initEngineIfNecessary();
            // The design is opened directly, without header, footer or filter changes.
            return getTemplateParameters(engine.openReportDesign(Channels.newInputStream(channel)));
        }
        catch( Exception e )
        {
            cleanupBirtTemporaryFiles(e);
            throw new DataAccessResourceFailureException(
                Strings.getString("BirtReportExportDaoImpl.OpenFailed.Format", new Object[] { channel.toString() }), e );
        }
    }

    /**
     * Copies a scalar parameter's descriptive fields and maps its data type code to a lower-case
     * Java type name; float and decimal both become "float", the date and time codes "date", the
     * any type leaves the type null, and an unknown code throws.
     */
    private CustomReportParameterDefinition createParameterDefinition( IScalarParameterDefn param )
    {
        final CustomReportParameterDefinition paramDef = new CustomReportParameterDefinition();
        paramDef.setName( param.getName() );
        paramDef.setDisplayName( param.getDisplayName() );
        paramDef.setDefaultValue( param.getDefaultValue() );
        paramDef.setHelpText( param.getHelpText() );
        paramDef.setPromptText( param.getPromptText() );
        paramDef.setRequired( param.isRequired() );
        paramDef.setHidden( param.isHidden() );

        final int dataType = param.getDataType();
        String dataTypeString = null;
        switch ( dataType )
        {
            case 0: // any type
                break;
            case 1: // string
                dataTypeString = String.class.getSimpleName().toLowerCase();
                break;
            case 2: // float
            case 3: // decimal
                dataTypeString = Float.class.getSimpleName().toLowerCase();
                break;
            case 4: // date and time types
            case 7:
            case 8:
               dataTypeString = Date.class.getSimpleName().toLowerCase();
               break;
            case 5: // boolean
                dataTypeString = Boolean.class.getSimpleName().toLowerCase();
                break;
            case 6: // integer
                dataTypeString = Integer.class.getSimpleName().toLowerCase();
                break;
            default:
                throw new IllegalArgumentException( "Unexpected data type: " + dataType );
        }
        paramDef.setType( dataTypeString );
        return paramDef;
    }

    /**
     * Flattens parameter groups one level deep and keeps only scalar parameters; returns null, not
     * an empty collection, when the template declares no parameters.
     */
    private Collection< CustomReportParameterDefinition> getTemplateParameters(IReportRunnable report)
    {
        Collection< CustomReportParameterDefinition> paramDefs = null;
        final IGetParameterDefinitionTask paramTask = engine.createGetParameterDefinitionTask(report);
        final Collection<IParameterDefnBase> params = paramTask.getParameterDefns(true);
        if (params != null && params.size() > 0)
        {
            paramDefs = new ArrayList< CustomReportParameterDefinition>( params.size() );
            CustomReportParameterDefinition paramDef = null;
            for (IParameterDefnBase param : params)
            {
                if (param instanceof IScalarParameterDefn)
                {
                    paramDef = createParameterDefinition( ( IScalarParameterDefn ) param );
                    paramDefs.add(paramDef);
                }
                else if (param instanceof IParameterGroupDefn)
                {
                    for (Object groupParam : ((IParameterGroupDefn )param).getContents())
                    {
                        if (groupParam instanceof IScalarParameterDefn)
                        {
                            paramDef = createParameterDefinition((IScalarParameterDefn) groupParam );
                            paramDefs.add(paramDef);
                        }
                    }
                }
            }
        }
        return paramDefs;
    }


    /*
     * Maps the template's parameters to the known report parameters, optionally only the required ones.
     */
    private Set<CustomReportParameter> getParameters(IReportRunnable report, boolean requiredOnly) throws DataAccessException
    {
        Collection<CustomReportParameterDefinition> paramDefs = getTemplateParameters(report);
        Set<CustomReportParameter> requiredParameterNameSet = paramDefs != null ? new HashSet<CustomReportParameter>( paramDefs.size() ) : null;
        if (paramDefs != null)
        {
            requiredParameterNameSet = new HashSet<CustomReportParameter>( paramDefs.size() );
            Iterator<CustomReportParameterDefinition> paramDefIter = paramDefs.iterator();
            CustomReportParameter reportParam = null;
            while (paramDefIter.hasNext())
            {
                CustomReportParameterDefinition param = paramDefIter.next();
                if (requiredOnly && !param.isRequired())
                {
                    continue;
                }
                reportParam = getParameterForParameterName(param.getName());
                if (reportParam != null)
                {
                    requiredParameterNameSet.add(reportParam);
                }
            }
        }
        return requiredParameterNameSet;
    }



    /**
     * Exact, case-sensitive match on the parameter names used by createRequiredParameterMap and
     * the legacy path; an unknown name, such as the time zone display parameter, is logged and
     * returns null.
     */
    private CustomReportParameter getParameterForParameterName(String name)
    {
        CustomReportParameter param = null;
        if (name.equals(GMT_OFFSET_PARAMETER_NAME))
        {
            param = CustomReportParameter.GMT_OFFSET_MS;
        }
        else if (name.equals(REPORT_RUN_EPOCH_TIME_MS_PARAMETER_NAME))
        {
            param = CustomReportParameter.REPORT_RUN_EPOCH_TIME_MS;
        }
        else if (name.equals(TIME_ZONE_STRING_PARAMETER_NAME))
        {
            param = CustomReportParameter.TIME_ZONE;
        }
        else if (name.equals("StartTime"))
        {
            param = CustomReportParameter.START_TIME;
        }
        else if (name.equals("EndTime"))
        {
            param = CustomReportParameter.END_TIME;
        }
        else if (name.equals("CompStartTime"))
        {
            param = CustomReportParameter.COMPARE_START_TIME;
        }
        else if (name.equals("CompEndTime"))
        {
            param = CustomReportParameter.COMPARE_END_TIME;
        }
        else if (name.equals("StationGroup"))
        {
            param = CustomReportParameter.STATION_GROUP;
        }
        else if (name.equals("UserGroup"))
        {
            param = CustomReportParameter.USER_GROUP;
        }
        else if (name.equals("MachineGroup"))
        {
            param = CustomReportParameter.MACHINE_GROUP;
        }
        else if (name.equals("AppStatusMask"))
        {
            param = CustomReportParameter.APPLICATION_STATUS_ON_BITS;
        }
        else if (name.equals("AppStatusCompareMask"))
        {
            param = CustomReportParameter.APPLICATION_STATUS_OFF_BITS;
        }
        else if (name.equals("ThresholdValue"))
        {
            param = CustomReportParameter.THRESHOLD_VALUE;
        }
        else
        {
            getLog().warn("No parameter enum found with name: " + name);
        }
        return param;
    }


    /**
     * @return The key-value properties of this template.
     */
    @Override
    public Properties getTemplateProperties(String templateFile) throws DataAccessException
    {
        // Opens the file as a channel; any failure, including a missing file, is wrapped with the
        // file name in the message.
        if (getLog().isDebugEnabled()) {
            getLog().debug("Getting properties for file: " + templateFile);
        }
        Properties props = null;
        try
        {
            props = getTemplateProperties(new FileInputStream(templateFile).getChannel());
        }
        catch(Exception e)
        {
            cleanupBirtTemporaryFiles(e);
            throw new DataAccessResourceFailureException(
                Strings.getString("BirtReportExportDaoImpl.OpenFailed.Format", new Object[] { templateFile }),
                e);
        }
        return props;
    }
    
    /**
     * @param templateFile The BIRT report as a channel.
     * @return The key-value properties of this template.
     */
    @Override
    public Properties getTemplateProperties(ReadableByteChannel templateFile) throws DataAccessException
    {
        // Called outside the try, so an engine startup failure propagates as its own exception
        // instead of the open-failed message.
        initEngineIfNecessary();
        
        try
        {
            return getTemplateProperties( engine.openReportDesign( Channels.newInputStream( templateFile )));
        }
        catch(Exception e)
        {
            cleanupBirtTemporaryFiles(e);
            throw new DataAccessResourceFailureException(
                Strings.getString("BirtReportExportDaoImpl.OpenFailed.Format", new Object[] { templateFile })
                , e);
        }
    }


    /**
     * Copies every design property with a non-null value as a string; exportRenderableReport reads
     * the discard-if-empty name from these properties.
     */
    private Properties getTemplateProperties( IReportRunnable report ) throws DataAccessException
    {
        Properties props = null;
        try
        {
            ReportDesignHandle design = (ReportDesignHandle) report.getDesignHandle();
            Iterator<PropertyHandle> birtProperties = design.getPropertyIterator();
            if ( birtProperties != null )
            {
                props = new Properties();
                PropertyHandle propHandle = null;
                String propName = null;
                Object propValue = null;
                while(birtProperties.hasNext())
                {
                    propHandle = birtProperties.next();
                    if (propHandle != null)
                    {
                        propName = propHandle.getPropertyDefn().getName();
                        propValue = propHandle.getValue();
                        if (getLog().isDebugEnabled())
                        {
                            getLog().debug("Found property: " + propName + " value: " + propValue);
                        }
                        if (propValue != null)
                        {
                            props.put(propName, propValue.toString());
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            cleanupBirtTemporaryFiles(e);
            throw new DataAccessResourceFailureException(
                Strings.getString("BirtReportExportDaoImpl.OpenFailed.Format", new Object[] { report }), e);
        }
        return props;
    }

    /**
     * @param templateFile The report template filename,
     * @return true if the filename has the report design extension.
     */
    @Override
    public boolean isValidReportTemplate(String templateFile) throws DataAccessException
    {
        // Checks only the file name suffix, case-sensitively; the content is not opened.
        return (templateFile.endsWith(".rptdesign"));
    }


    /**
     * No-op cancellabe IEngineTask
     */
    private class SimpleCanceleableIEngineTask implements IEngineTask
    {
        /**
         * Set by whichever thread cancels and read by the thread running the export, so an atomic
         * flag is used.
         */
        private AtomicBoolean cancelled = new AtomicBoolean();
        
        public void addScriptableJavaObject(String arg0, Object arg1)
        {
        }

        @Override
        public void cancel()
        {
            cancelled.set(true);
        }

		/**
		 * Both cancel overloads set the same flag.
		 */
		public void cancel(Object arg0) {
        	cancelled.set(true);
		}
        
        @Override
        public void close()
        {
        }

        @Override
        public Map getAppContext()
        {
            // Returns null, so this task must not be passed to code that writes into the app
            // context.
            return null;
        }

        @Override
        public boolean getCancelFlag()
        {
            return cancelled.get();
        }

        public IReportEngine getEngine()
        {
            return null;
        }

        @Override
        public List getErrors()
        {
            // No errors are ever reported, so checkTaskForErrors reacts to this task only through
            // its cancel flag.
            return null;
        }

        public int getID()
        {
            return 0;
        }

        public Locale getLocale()
        {
            return null;
        }

        public Logger getLogger()
        {
            return null;
        }

        public Object getParameterDisplayText(String arg0)
        {
            return null;
        }

        public Object getParameterValue(String arg0)
        {
            return null;
        }

        public HashMap getParameterValues()
        {
            return null;
        }

        public IReportRunnable getReportRunnable()
        {
            return null;
        }

        public int getStatus()
        {
            return 0;
        }

        public int getTaskType()
        {
            return 0;
        }

        public ULocale getULocale()
        {
            return null;
        }

        @Override
        public void setAppContext(Map arg0)
        {
        }

        public void setDataSource(IDocArchiveReader arg0, String arg1)
        {
        }

        public void setDataSource(IDocArchiveReader arg0)
        {
        }

        public void setErrorHandlingOption(int arg0)
        {
        }

        public void setLocale(Locale arg0)
        {
        }

        public void setLocale(ULocale arg0)
        {
        }

        public void setLogger(Logger arg0)
        {
        }

        public void setParameter(String arg0, Object arg1, String arg2)
        {
        }

        public void setParameter(String arg0, Object[] arg1, String[] arg2)
        {
        }

        public void setParameterDisplayText(String arg0, String arg1)
        {
        }

        public void setParameterDisplayText(String arg0, String[] arg1)
        {
        }

        public void setParameterValue(String arg0, Object arg1)
        {
        }

        public void setParameterValue(String arg0, Object[] arg1)
        {
        }

        @Override
        public void setParameterValues(Map arg0)
        {
        }

        public void setProgressMonitor(IProgressMonitor arg0)
        {
        }

        public void setStatusHandler(IStatusHandler arg0)
        {
        }

        public void setTimeZone(com.ibm.icu.util.TimeZone arg0)
        {
        }

        public void setUserACL(String[] arg0)
        {
        }

        public boolean validateParameters()
        {
            return false;
        }
        
    }
    
}
