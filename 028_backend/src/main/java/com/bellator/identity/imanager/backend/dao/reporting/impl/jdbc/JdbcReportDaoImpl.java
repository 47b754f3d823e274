package com.bellator.identity.imanager.backend.dao.reporting.impl.jdbc;

import com.bellator.identity.common.reporting.Report;
import com.bellator.identity.common.reporting.ReportFieldDataType;
import com.bellator.identity.common.reporting.ReportParameterUtil;
import com.bellator.identity.common.reporting.ReportResult;
import com.bellator.identity.imanager.backend.dao.reporting.CustomReportQueryInformation;
import com.bellator.identity.imanager.backend.dao.reporting.impl.AbstractReportDaoImpl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.dao.InvalidDataAccessApiUsageException;
import org.springframework.jdbc.core.support.JdbcDaoSupport;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.jdbc.support.SQLStateSQLExceptionTranslator;

/**
 * JDBC implementation of ReportDao. Keeps data in memory. May result in
 * out-of-memory exceptions if result set too large. Trying to keep such
 * occurrences at a minimum by using paging of query results. Were using regular
 * N-record paging, not offset tables.
 */
public class JdbcReportDaoImpl extends AbstractReportDaoImpl implements ApplicationContextAware {

	/** Default page size for paged queries. */
	private static final int DEFAULT_PAGE_SIZE = 100;

	/** Default JDBC fetch size for scrollable results. */
	private static final int DEFAULT_FETCH_SIZE = 1000;

	/** Data source for getting database connections. */
	private DataSource dataSource;

	/**
	 * Name of the bean defining the ReportQueryPreparedStatementCreator
	 * subclass to use for getting query statements.
	 */
	private String reportQueryPreparedStatementCreatorBeanName;

	/** Reference to the application context for obtaining prototype beans. */
	private ApplicationContext applicationContext;

	/**
	 * If set, specifies the precision to which to round float and double
	 * values.
	 */
	private Integer roundFloatDoubleDecimalPlaces;

	/**
	 * JDBC DAO object for report results.
	 */
	private ReportJdbcDao reportJdbcDao = new ReportJdbcDao();

	/**
	 * @return If set, specifies the precision to which to round float and
	 *         double values.
	 */
	public Integer getRoundFloatDoubleDecimalPlaces() {
		return roundFloatDoubleDecimalPlaces;
	}

	/**
	 * @param roundFloatDoubleDecimalPlaces
	 *            If set, specifies the precision to which to round float and
	 *            double values.
	 */
	public void setRoundFloatDoubleDecimalPlaces(Integer roundFloatDoubleDecimalPlaces) {
		this.roundFloatDoubleDecimalPlaces = roundFloatDoubleDecimalPlaces;
	}

	/**
	 * Set column types and names.
	 * 
	 * @param colTypeMap
	 *            Map containing column names and types.
	 * @param result
	 *            ReportResult object to update.
	 */
	private void setColumnNamesAndTypes(Map<String, ReportFieldDataType> colTypeMap, ReportResult result) {

		// Get column names and types from mapper
		List<String> columnNames = new ArrayList<String>(colTypeMap != null ? colTypeMap.size() : 0);
		List<Class> columnTypes = new ArrayList<Class>(colTypeMap != null ? colTypeMap.size() : 0);
		if (getLog().isTraceEnabled()) {
			getLog().trace("Setting column names and types");
		}
		if (colTypeMap != null) {
			// Names and types are added in pairs, so index i in both lists describes the same
			// column, in the map's iteration order.
			for (String column : colTypeMap.keySet()) {
				columnNames.add(column);
				columnTypes.add(ReportParameterUtil.getNativeTypeForFieldType(colTypeMap.get(column)));

				if (getLog().isTraceEnabled()) {
					getLog().trace("Column " + columnNames.get(columnNames.size() - 1) + " is type "
							+ columnTypes.get(columnTypes.size() - 1));
				}
			}
		}

		// Report result buffer uses only column indices,
		// so we only need names and types.
		// TODO use maps for column names and types?
		result.setColumnNames(columnNames);
		result.setColumnTypes(columnTypes);
	}

	/**
	 * Runs the report and returns the data as a List of Lists. Each list within
	 * the outer list is a row.
	 * 
	 * @param report
	 *            The report requested.
	 * @param externalSql
	 *            External SQL in the case where a custom criteria list has been
	 *            defined.
	 * @return The report result.
	 * @throws DataAccessException
	 *             If something fails while accessing the underlying database or
	 *             datastore.
	 */
	@Override
	protected ReportResult runReportImpl(final Report report, final CustomReportQueryInformation externalSql)
			throws DataAccessException {

		ReportResult result = null;

		long reportStart = 0;
		if (getLog().isDebugEnabled()) {
			getLog().debug("Running report: " + report + ", external query used: " + (externalSql != null));
			reportStart = System.currentTimeMillis();
		}

		// Get query object from spring context and set runtime attributes.
		ReportQueryPreparedStatementCreator reportQueryPsc = getReportQueryPreparedStatementCreator();
		reportQueryPsc.setReport(report);
		reportQueryPsc.setSqlOverride(externalSql);

		// Initialize the result
		result = new ReportResult();

		// If report definition includes fields (as opposed to wildcard %)
		// use the column names and types defined in the object.
		ReportResultRowMapper rowMapper = new ReportResultRowMapper(getRoundFloatDoubleDecimalPlaces());
		// With no columns in the report, the mapper builds its map from the first result set
		// instead.
		if (report.getColumns() != null) {
			rowMapper.initColumnNameTypeMap(report.getColumns());
		}
		reportQueryPsc.setWantTotalCount(report.isWantTotalCount());
		// Total count mode needs the cursor moved past the page, which the template query does not
		// expose, so that mode uses direct JDBC.
		if (!report.isWantTotalCount()) {

			// Run the query using Spring Jdbc template
			result.setReportResults(reportJdbcDao.getJdbcTemplate().query(reportQueryPsc, rowMapper));

		}
		// Have to do direct JDBC because of scrollable cursor requirement for
		// "result count" mode
		else {
			runReportJdbc(report, result, reportQueryPsc, rowMapper);
		}

		// Runs after the query because the mapper's map may only be built while rows are read. If
		// it stays null, the names and types are empty lists.
		setColumnNamesAndTypes(rowMapper.getColumnNameTypeMap(), result);
		if (getLog().isDebugEnabled()) {
			getLog().debug("Report took " + (System.currentTimeMillis() - reportStart) + " ms");
		}
		return result;
	}

	/**
	 * Returns whether the result set was obtained with scrolling enabled.
	 * 
	 * @param rs
	 *            The JDBC ResultSet
	 * @return true if the result is scrollable
	 * @throws SQLException
	 *             If the JDBC driver doesn't support scrolling.
	 */
	private boolean isResultSetScrollable(ResultSet rs) throws SQLException {
		return (rs.getType() == ResultSet.TYPE_SCROLL_INSENSITIVE || rs.getType() == ResultSet.TYPE_SCROLL_SENSITIVE);
	}

	/**
	 * Runs the report using direct JDBC calls. This is done to support a
	 * scrollable cursor to support the report.setWantTotalCount() property.
	 * 
	 * @param report
	 *            The report requested.
	 * @param result
	 *            The report result.
	 * @param reportQueryPsc
	 *            PreparedStatementCreator for query.
	 * @param rowMapper
	 *            RowMapper for row-at-a-time processing.
	 * @throws DataAccessException
	 *             if anything goes wrong with database
	 */
	private void runReportJdbc(Report report, ReportResult result,
			ReportQueryPreparedStatementCreator reportQueryPsc, ReportResultRowMapper rowMapper)
			throws DataAccessException {

		if (getLog().isDebugEnabled()) {
			getLog().debug("Doing native JDBC to handle result count");
		}
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		List<List> reportData = new ArrayList<List>(report.getPageSize() > 0 ? report.getPageSize() : DEFAULT_PAGE_SIZE);
		// Attached before any reading, so the caller gets a list even when nothing is read or the
		// page lies past the end.
		result.setReportResults(reportData);
		int resultCount = 0;

		try {
			conn = DataSourceUtils.getConnection(getDataSource());
			ps = reportQueryPsc.createPreparedStatement(conn);
			ps.setFetchSize(DEFAULT_FETCH_SIZE);
			// When the first result is not a result set, nothing is read and the total count stays
			// unset.
			if (ps.execute()) {
				// Skip results that carry no columns
				do {
					// Skips results that have no columns, until one has columns or no more results
					// remain.
					rs = ps.getResultSet();
				}
				while (rs.getMetaData().getColumnCount() <= 0 && ps.getMoreResults());

				if (report.getColumns() == null) {
					// When the report lists its columns, the mapper was already set up from them.
					// Otherwise the types come from the result set metadata.
					rowMapper.initColumnNameTypeMap(rs);
				}

				// Navigate to first row
				if (report.getPage() > 1) {
					// Pages are 1-based, and page 1 needs no positioning. Example: page 3 with
					// page size 20 gives offset 40. The cursor rests on row 40, so the first
					// next() below reads row 41.
					int offset = ((report.getPage() - 1) * report.getPageSize());
					if (getLog().isDebugEnabled()) {
						getLog().debug("Offsetting to record " + offset);
					}
					if (isResultSetScrollable(rs)) {
						rs.absolute(offset);
					}
					else {

						// Forward-only cursors cannot jump, so rows are skipped one by one up to
						// the offset.
						while (rs.getRow() < offset && !rs.isAfterLast()) {
							rs.next();
						}
					}

					// We navigated past the end of the record set
					if (rs.isAfterLast()) {
						return;
					}
				}
				int lastRowNum = 0;
				// A page size of zero or less reads every remaining row into memory.
				for (int recordCount = 0; (report.getPageSize() <= 0 || recordCount < report.getPageSize()) && rs.next(); recordCount++) {
					lastRowNum = rs.getRow();
					if (getLog().isDebugEnabled()) {
						getLog().debug("Processing record " + recordCount + " at row " + lastRowNum);
					}
					reportData.add((List) rowMapper.mapRow(rs, lastRowNum));
				}
				// If the end was hit while filling the page, the last row read is the total.
				// Otherwise the page filled up, and the cursor must move to the final row to learn
				// the count.
				if (rs.isAfterLast()) {
					resultCount = lastRowNum;

				}
				else {
					if (isResultSetScrollable(rs)) {
						rs.last();
					}
					else {
						// Steps forward one row at a time until the driver reports the final row,
						// whose number is the total.
						while (!rs.isLast() && rs.next()) {
							lastRowNum = rs.getRow();
						}
					}
					resultCount = rs.getRow();
				}
				if (getLog().isDebugEnabled()) {
					getLog().debug("Total of " + resultCount + " rows found");
				}
				result.setTotalCount(resultCount);
			}
		}
		catch (SQLException e) {
			getLog().error("Error", e);
			DataAccessException translated = new SQLStateSQLExceptionTranslator().translate("report generation", null, e);
			if (translated != null) {
				throw translated;
			}
		}
		finally {
			if (rs != null) {
				JdbcUtils.closeResultSet(rs);
			}
			if (ps != null) {
				JdbcUtils.closeStatement(ps);
			}
			if (conn != null) {
				DataSourceUtils.releaseConnection(conn, getDataSource());
			}
		}
	}

	/**
	 * Gets the report query prepared statement creator. Needs to be prototype
	 * scope.
	 * 
	 * @return ReportQueryPreparedStatementCreator
	 */
	private ReportQueryPreparedStatementCreator getReportQueryPreparedStatementCreator()
			throws DataAccessException {

		ReportQueryPreparedStatementCreator reportPsc = null;
		try {
			// A new instance is fetched for every run because the creator holds per-run state: the
			// report, the SQL override and the total-count flag. A singleton would share that
			// state between concurrent reports, so it is rejected.
			reportPsc = (ReportQueryPreparedStatementCreator) applicationContext.getBean(getReportQueryPreparedStatementCreatorBeanName());
			if (applicationContext.isSingleton(getReportQueryPreparedStatementCreatorBeanName())) {
				throw new InvalidDataAccessApiUsageException(
					"ReportQueryPreparedStatementCreator cannot be a singelton");
			}
		}
		catch (NoSuchBeanDefinitionException e) {
			// An unknown bean name is raised as a resource failure rather than as a Spring bean
			// exception.
			throw new DataAccessResourceFailureException(
				"No instance of ReportQueryPreparedStatementCreator could be found with name " +
						getReportQueryPreparedStatementCreatorBeanName());
		}

		return reportPsc;
	}

	/**
	 * @param applicationContext
	 *            Reference to the application context.
	 */
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.applicationContext = applicationContext;
	}

	/**
	 * @return The name of the bean defining the ReportQueryPreparedStatementCreator
	 *         subclass to use for getting query statements.
	 */
	public String getReportQueryPreparedStatementCreatorBeanName() {
		return reportQueryPreparedStatementCreatorBeanName;
	}

	/**
	 * @param reportQueryPreparedStatementCreatorBeanName
	 *            The name of the bean defining the ReportQueryPreparedStatementCreator
	 *            subclass to use for getting query statements.
	 */
	public void setReportQueryPreparedStatementCreatorBeanName(
			String reportQueryPreparedStatementCreatorBeanName) {
		this.reportQueryPreparedStatementCreatorBeanName = reportQueryPreparedStatementCreatorBeanName;
	}
	
	/**
	 * @return Data source for getting database connections.
	 */
	public DataSource getDataSource() {
		return dataSource;
	}

	/**
	 * @param dataSource
	 *            Data source for getting database connections.
	 */
	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
		// Keeps the inner template on the same data source as the direct JDBC path.
		reportJdbcDao.setDataSource(getDataSource());
	}

	/**
	 * Inner class for internal DAO object to get JDBC Template.
	 */
	private class ReportJdbcDao extends JdbcDaoSupport {
	}
}
