package com.bellator.identity.imanager.backend.dao.reporting.impl.jdbc;

import com.bellator.identity.common.reporting.Report;
import com.bellator.identity.common.reporting.ReportField;
import com.bellator.identity.common.reporting.ReportParameterGroup;
import com.bellator.identity.common.reporting.ReportSortParameter;
import com.bellator.identity.common.reporting.ReportType;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Interface for generator objects for portions of the SQL query for reports.
 * These are necessary since the exact syntax is DBMS-specific. The methods in
 * this interface are to be implemented in order to return the SQL code for each
 * piece.
 * 
 * <BR> SqlQueryComponentGenerators are designed to be thread-safe and reusable.
 * They are stateless during operation, therefore, the same generator can be
 * used over and over. However they are not designed for singleton access.
 * Therefore, if used in a Spring context, declare the bean to be prototype
 * scope, and have any objects or application logic components that need them
 * inject the bean or an instance of the bean.
 */
public interface SqlQueryComponentGenerator {

	/**
	 * Generates the portion of the SQL query for limiting the result set to the
	 * requested record limits.
	 * 
	 * @param recordStart
	 *            Starting record offset, inclusive.
	 * @param recordEnd
	 *            Ending record offset, exclusive.
	 * @return The portion of the SQL query.
	 * @throws SQLException
	 *             If an error occurs.
	 */
	public String generateOffsetLimitClause(int recordStart, int recordEnd) throws SQLException;

	/**
	 * Generates the portion of the SQL query for the SELECT clause.
	 * 
	 * @param report
	 *            The report being run.
	 * @param fields
	 *            The set of fields used.
	 * @param columns
	 *            List object to store columns used in the report.
	 * @param columnParameters
	 *            List object to store parameters used in the report's columns.
	 * @param columnParameterTypes
	 *            List object to store SQL type constants (java.sql.Types) used
	 *            in the report's columns.
	 * @param parameters
	 *            List object to store parameters for all prepared statements.
	 * @param parameterTypes
	 *            List object to store SQL type constants (java.sql.Types) for
	 *            all prepared statements.
	 * @param primaryTableAlias
	 *            The alias for the main table.
	 * @param dependentFields
	 *            Map of fields and their dependent fields; this is used to
	 *            ensure that all fields whose data type requires additional SQL
	 *            query code (such as a JOIN) to be added will have that
	 *            additional code added.
	 * @param useParameters
	 *            True to use parameterized SQL query; false to use constant
	 *            values directly in query.
	 * @return The portion of the SQL query.
	 * @throws SQLException
	 *             If an error occurs.
	 */
	public String generateColumnClause(Report report, Set<String> fields,
			List<String> columns, List<Object> columnParameters,
			List<Integer> columnParameterTypes, List<Object> parameters,
			List<Integer> parameterTypes, String primaryTableAlias,
			Map<ReportField, Collection<ReportField>> dependentFields, boolean useParameters)
			throws SQLException;

	/**
	 * Generates the portion of the SQL query for the WHERE clause.
	 * 
	 * @param conn
	 *            Database connection to use for queries used to generate
	 *            parameters.
	 * @param report
	 *            The report being run.
	 * @param parameters
	 *            List object to store parameters for all prepared statements.
	 * @param fields
	 *            The set of fields used.
	 * @param columns
	 *            List containing columns used in the report; this object will
	 *            be modified to contain columns added via parameter groups.
	 * @param parameterTypes
	 *            List object to store SQL type constants (java.sql.Types) for
	 *            all prepared statements.
	 * @param columnParameters
	 *            List object to store parameters used in the report's columns.
	 * @param columnParameterTypes
	 *            List object to store SQL type constants (java.sql.Types) used
	 *            in the report's columns.
	 * @param useParameters
	 *            True to use parameterized SQL query; false to use constant
	 *            values directly in query.
	 * @param baseFields
	 *            Map of fields and their dependent fields.
	 * @return The portion of the SQL query.
	 * @throws SQLException
	 *             If an error occurs.
	 */
	public String generateWhereClause(Connection conn, Report report,
			List<Object> parameters, Set<String> fields,
			List<String> columns, List<Integer> parameterTypes,
			List<Object> columnParameters, List<Integer> columnParameterTypes,
			boolean useParameters,
			Map<ReportField, Collection<ReportField>> baseFields) throws SQLException;

	/**
	 * Determines whether the specified group of criteria, or any subgroups
	 * below it, contain at least one aggregate (or aggregate column)
	 * criterion.
	 * 
	 * @param group
	 *            The criterion group to check
	 * @param checkChildGroups
	 *            If true, subgroups will also be checked; if false, only this
	 *            group's criteria will be considered.
	 * 
	 * @return true if an aggregate criterion is found; false otherwise.
	 * 
	 * @throws SQLException
	 *             if an error occurs
	 */
	public boolean containsAtLeastOneAggregateParameter(ReportParameterGroup group, boolean checkChildGroups)
			throws SQLException;

	/**
	 * Determines whether at least one of the specified fields is an aggregate
	 * (or aggregate column) criterion.
	 * 
	 * @param fields
	 *            The report fields to check.
	 * 
	 * @return true if an aggregate criterion is found; false otherwise.
	 * 
	 * @throws SQLException
	 *             if an error occurs
	 */
	public boolean containsAggregateColumns(ReportField[] fields)
			throws SQLException;
	
	/**
	 * Generates the portion of the SQL query for the GROUP BY clause.
	 * 
	 * @param fields
	 *            All report fields, used to determine whether to add any of the
	 *            columns.
	 * @return The portion of the SQL query.
	 * @throws SQLException
	 *             If an error occurs.
	 */
	public String generateGroupByClause(ReportField[] fields)
			throws SQLException;

	/**
	 * Generates the portion of the SQL query for the ORDER BY clause.
	 * 
	 * @param report
	 *            The report being run.
	 * @param groupedFields
	 *            The fields where GROUP BY was applied in the SQL
	 *            query. This is needed since SQL requires the ORDER BY fields to
	 *            either be referenced in a aggregate function, i.e.
	 *            MAX(testcol), or be used in a GROUP BY.
	 * @param sortParameters
	 *            The sort parameters.
	 * @param fields
	 *            The set of fields used.
	 * @param columns
	 *            List object to store columns used in the sort parameters.
	 * @param columnParameters
	 *            List object to store parameters used in the sort parameters'
	 *            columns.
	 * @param columnParameterTypes
	 *            List object to store SQL type constants (java.sql.Types) used
	 *            in the sort parameter' columns.
	 * @param parameters
	 *            List object to store parameters for all prepared statements.
	 * @param parameterTypes
	 *            List object to store SQL type constants (java.sql.Types) for
	 *            all prepared statements.
	 * @param baseCriterionGroup
	 *            The report's base criterion group.
	 * @param baseFields
	 *            Map of fields and their dependent fields.
	 * @param aggregated
	 *            Whether the query is aggregated and therefore requires GROUP BY clause.
	 * @return The portion of the SQL query.
	 * @throws SQLException
	 *             If an error occurs.
	 */
	public String generateOrderByClause(Report report,
			ReportField[] groupedFields, ReportSortParameter[] sortParameters,
			Set<String> fields, List<String> columns,
			List<Object> columnParameters, List<Integer> columnParameterTypes,
			List<Object> parameters, List<Integer> parameterTypes,
			ReportParameterGroup baseCriterionGroup,
			Map<ReportField, Collection<ReportField>> baseFields,
			AtomicBoolean aggregated) throws SQLException;
	
	/**
	 * @param reportType Type of report
	 * @param parameterGroup Report parameter criteria group
	 * @param conn Database connection
	 * @return The name of the main reporting table to use for this report.
	 * @throws SQLException If any database errors occur
	 */
	public String getReportTableName(ReportType reportType,
			ReportParameterGroup parameterGroup, Connection conn) throws SQLException;
}
