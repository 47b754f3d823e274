/*
 * Builds a JDBC PreparedStatement for a Report, either by generating SQL through a
 * SqlQueryComponentGenerator or by taking a custom SQL override whose placeholders are filled from
 * report parameters. Generated queries recurse into a report's data source, which is emitted as a
 * nested subquery. Ordering, paging and, when the date range allows, a rewrite onto rollup tables
 * are then applied. Bind values and their SQL types are gathered in three parallel list pairs
 * (columns, joins, where), which are joined in that order and bound by position. Collaborators and
 * the report are supplied through setters before createPreparedStatement is called.
 */
package com.bellator.identity.imanager.backend.dao.reporting.impl.jdbc;

import com.bellator.identity.common.ServiceException;
import com.bellator.identity.common.backend.dao.SystemConfigurationDao;
import com.bellator.identity.common.data.Portal;
import com.bellator.identity.common.reporting.Report;
import com.bellator.identity.common.reporting.ReportField;
import com.bellator.identity.common.reporting.ReportFieldDataType;
import com.bellator.identity.common.reporting.ReportParameterUtil;
import com.bellator.identity.imanager.backend.dao.data.PortalDao;
import com.bellator.identity.imanager.backend.dao.reporting.CustomReportQueryInformation;
import com.bellator.identity.imanager.backend.dao.reporting.CustomReportQueryParameterInformation;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.Transformer;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default report query prepared statement creator.
 */
public class DefaultReportQueryPreparedStatementCreator implements ReportQueryPreparedStatementCreator {

	private static final Logger LOG = LoggerFactory.getLogger(DefaultReportQueryPreparedStatementCreator.class);

	/**
	 * Suffixed with the nesting depth, so a data source at depth 0 is aliased innerQuery0 and each
	 * nested level gets a distinct alias.
	 */
	private static final String INNER_QUERY_ALIAS_PREFIX = "innerQuery";
	private static final String SELECT_QUERY_START = "select ";

	/**
	 * When true, no offset/limit clause is added and the statement is prepared forward-only and
	 * read-only.
	 */
	private boolean wantTotalCount;
	private Report report;
	private CustomReportQueryInformation sqlOverride;
	private SqlQueryComponentGenerator sqlQueryComponentGenerator;
	private SystemConfigurationDao systemConfigurationDao;
	/**
	 * Raw exclusion regexes; the compiled forms in rollupExcludesPatterns are rebuilt by the
	 * setter.
	 */
	private List<String> rollupExcludesPatternStrings;
	/**
	 * Maps a table name as it appears in the query to a rollup base name, to which an underscore
	 * and the period suffix are appended during the rollup rewrite.
	 */
	private Map<String, String> rollupTableMap;
	/**
	 * Compiled exclusion patterns; when any one matches the whole lower-cased query, the rollup
	 * rewrite is skipped.
	 */
	private Collection<Pattern> rollupExcludesPatterns;
	/**
	 * Master switch for rollup; the report must also allow rollup data before a rewrite is
	 * attempted.
	 */
	private boolean rollup;
	private PortalDao portalDao;
	/**
	 * Directory searched for a file named after the report id with a .sql extension, used as the
	 * rollup source in the SQL override path.
	 */
	private String rollupQueryOverrideDirectory;

	public String getRollupQueryOverrideDirectory() {
		return rollupQueryOverrideDirectory;
	}

	public void setRollupQueryOverrideDirectory(String rollupQueryOverrideDirectory) {
		this.rollupQueryOverrideDirectory = rollupQueryOverrideDirectory;
	}

	public SystemConfigurationDao getSystemConfigurationDao() {
		return systemConfigurationDao;
	}

	public void setSystemConfigurationDao(SystemConfigurationDao systemConfigurationDao) {
		this.systemConfigurationDao = systemConfigurationDao;
	}

	public List<String> getRollupExcludesPatternStrings() {
		return rollupExcludesPatternStrings;
	}

	public Map<String, String> getRollupTableMap() {
		return rollupTableMap;
	}

	public void setRollupTableMap(Map<String, String> rollupTableMap) {
		this.rollupTableMap = rollupTableMap;
	}

	public void setRollupExcludesPatternStrings(List<String> rollupExcludesPatternStrings) {
		this.rollupExcludesPatternStrings = rollupExcludesPatternStrings;
		// The list is replaced on every call, so passing null leaves an empty pattern list rather
		// than keeping earlier patterns.
		rollupExcludesPatterns = new ArrayList<Pattern>();
		if (this.rollupExcludesPatternStrings != null) {
			this.rollupExcludesPatternStrings.forEach(rollupExcludesPatternString -> {
				// The query is lower-cased before matching and matches() must cover the whole
				// query, so DOTALL lets a pattern such as .*foo.* span line breaks.
				rollupExcludesPatterns.add(Pattern.compile(rollupExcludesPatternString,
						Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.MULTILINE));
			});
		}
	}

	/**
	 * Get the object used to look up portal information to determine retention
	 * periods
	 * 
	 * @return the object
	 */
	public PortalDao getPortalDao() {
		return portalDao;
	}

	/**
	 * Set the object used to look up portal information to determine retention
	 * periods
	 * 
	 * @param portalDao the object
	 */
	public void setPortalDao(PortalDao portalDao) {
		this.portalDao = portalDao;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public CustomReportQueryInformation getSqlOverride() {
		return sqlOverride;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setSqlOverride(CustomReportQueryInformation sqlOverride) {
		this.sqlOverride = sqlOverride;
	}

	public void init() {
	}

	/**
	 * Get whether report is acceptable for rollup
	 * 
	 * @return the flag
	 */
	public boolean isRollup() {
		return rollup;
	}

	/**
	 * Set whether report is acceptable for rollup
	 * 
	 * @param rollup the flag
	 */
	public void setRollup(boolean rollup) {
		this.rollup = rollup;
	}

	/**
	 * Get SQL query component generator
	 * 
	 * @return the generator
	 */
	public SqlQueryComponentGenerator getSqlQueryComponentGenerator() {
		return sqlQueryComponentGenerator;
	}

	/**
	 * Set SQL query component generator
	 * 
	 * @param sqlQueryComponentGenerator the generator
	 */
	public void setSqlQueryComponentGenerator(SqlQueryComponentGenerator sqlQueryComponentGenerator) {
		this.sqlQueryComponentGenerator = sqlQueryComponentGenerator;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Report getReport() {
		return report;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setReport(Report report) {
		this.report = report;
	}

	/**
	 * Hook for adjusting the custom sql statement; currently returns it unchanged.
	 * 
	 * @param sql the custom sql
	 * 
	 * @return the sql to use
	 */
	private String fixSqlOverride(String sql) {
		String fixedSql = sql;
		return fixedSql;
	}

	/**
	 * Get the value to use for an extension, often an SQL Parameter, from the
	 * report.
	 */
	private Object getSqlOverrideParameter(String extSqlParamName) {
		if (LOG.isTraceEnabled()) {
			LOG.trace("Get value for sql override parameter: " + extSqlParamName);
		}
		Serializable value = null;
		ReportField field = null;
		ReportFieldDataType newDataType = null;
		Transformer valueTransformer = null;
		// Position taken from an array-valued parameter; range parameters hold a start and an end,
		// so 0 selects the start and 1 the end.
		int index = 0;
		// StartTime and EndTime both read the summary end-time parameter, which carries a
		// two-element range; StartTime keeps index 0 and EndTime takes index 1.
		if (extSqlParamName.equals("StartTime")) {
			field = ReportField.SUMMARY_REPORT_END_TIME;
		} else if (extSqlParamName.equals("EndTime")) {
			field = ReportField.SUMMARY_REPORT_END_TIME;
			index = 1;
		} else if (extSqlParamName.equals("MachineId")) {
			field = ReportField.SUMMARY_REPORT_MACHINE_ID;
		} else if (extSqlParamName.equals("MachineGroupId")) {
			field = ReportField.SUMMARY_REPORT_MACHINE_GROUP_ID;
		} else if (extSqlParamName.equals("UserId")) {
			field = ReportField.SUMMARY_REPORT_USER_ID;
		} else if (extSqlParamName.equals("UserGroupId")) {
			field = ReportField.SUMMARY_REPORT_USER_GROUP_ID;
		} else if (extSqlParamName.equals("DesktopAppId")) {
			field = ReportField.SUMMARY_REPORT_DESKTOP_APPLICATION_ID;
		} else if (extSqlParamName.equals("UserLoggedIn")) {
			// The Boolean parameter is bound as an integer: true becomes 1 and false becomes 0,
			// and null stays null.
			field = ReportField.SUMMARY_REPORT_USER_LOGGED_IN;
			newDataType = ReportFieldDataType.INTEGER;
			valueTransformer = new Transformer() {

				@Override
				public Object transform(Object input) {
					return input != null ? Integer.valueOf(((Boolean) input).booleanValue() ? 1 : 0) : null;
				}
			};
		}
		if (LOG.isTraceEnabled()) {
			LOG.trace("Will see if field " + field + " has parameter");
		}
		value = ReportParameterUtil.getParameterValue(getReport(), field);
		if (value != null) {
			// Array values are reduced to one element; for a range parameter bound as EndTime the
			// second element is used.
			if (value.getClass().isArray()) {
				value = ((Serializable[]) value)[index];
			}
		}
		if (valueTransformer != null) {
			value = (Serializable) valueTransformer.transform(value);
		}
		// Converts the transformed value to the native Java type for INTEGER; the conversion is
		// skipped for null, so an unset flag binds as SQL NULL.
		if (value != null && newDataType != null) {
			value = ReportParameterUtil.getNativeValueForFieldType(value, newDataType);
		}
		if (LOG.isTraceEnabled()) {
			LOG.trace("Found value: " + value);
		}

		return value;
	}

	/**
	 * Appends the full SQL for one report level to query and adds its bind values to the shared
	 * lists, calling itself for a data source at depth + 1. The argument lists are shared by all
	 * levels, so inner values are added before the outer column clause adds its own.
	 */
	private void prepareReport(Connection connection, Report report, List<Object> columnArguments,
			List<Integer> columnSqlTypes, List<Object> whereArguments, List<Integer> whereSqlTypes, StringBuffer query,
			List<Object> joinArguments, List<Integer> joinSqlTypes, boolean wantTotalCount, int depth)
			throws SQLException {
		// Shared by the column, where, having and order-by generators so that joins requested by
		// any clause are collected in one place.
		Set<String> joinTables = new HashSet<String>();
		List<String> joinStatements = new ArrayList<String>();
		Map<ReportField, Collection<ReportField>> joinHints = new HashMap<ReportField, Collection<ReportField>>();

		// Check if we should do rollup or not
		boolean doRollup = isRollup() && report.isRollupDataAllowed();
		if (doRollup) {
			Date[] rollupPeriod = getReportDateFilterPeriod(report);
			Long rollupPeriodMs = rollupPeriod != null
					? Long.valueOf(rollupPeriod[1].getTime() - rollupPeriod[0].getTime())
					: null;
			// Rollup needs a known date range longer than one hour; exactly 3,600,000 ms or less,
			// or no range at all, keeps the raw tables.
			if (rollupPeriodMs == null || rollupPeriodMs.longValue() <= 3600000l) {
				// If we don't know how much data we're getting or it's less than an hour,
				// definitely don't do a rollup
				doRollup = false;
			}
		}

		// Keep track of rollup query override
		StringBuffer rollupOverrideQuery = new StringBuffer();
		// Without an override the statement is assembled piece by piece; with one the override
		// text is used as given.
		if (getSqlOverride() == null) {
			query.append(SELECT_QUERY_START);

			// If there is a data source, build the inner query
			StringBuffer innerQuery = null;
			String innerQueryAlias = null;
			if (report.getDataSource() != null) {
				innerQuery = new StringBuffer();
				// This changes the data source report itself, so only the outermost query is ever
				// rewritten onto rollup tables.
				report.getDataSource().setRollupDataAllowed(false);
				prepareReport(connection, report.getDataSource(), columnArguments, columnSqlTypes, whereArguments,
						whereSqlTypes, innerQuery, joinArguments, joinSqlTypes, report.getDataSource().isWantTotalCount(),
						depth + 1);
				innerQueryAlias = INNER_QUERY_ALIAS_PREFIX + depth;
			}

			// Add columns
			query.append(getSqlQueryComponentGenerator().generateColumnClause(report, joinTables, joinStatements,
					columnArguments, columnSqlTypes, joinArguments, joinSqlTypes, innerQueryAlias, joinHints, false));
			// Selects either from the aliased subquery built above or from the table the generator
			// picks for the report type and parameters.
			query.append(
					" FROM " + (innerQuery != null ? "(" + innerQuery.toString() + ") as " + innerQueryAlias
							: getSqlQueryComponentGenerator().getReportTableName(report.getType(),
									report.getParameters(), connection)));

			// Add parameters
			String whereByClause = getSqlQueryComponentGenerator().generateWhereClause(connection, report,
					whereArguments, joinTables, joinStatements, whereSqlTypes, joinArguments, joinSqlTypes, false,
					joinHints);

			// If report includes aggregate functions, add group by and having clauses
			// needed
			boolean containsAggregateFilters = getSqlQueryComponentGenerator()
					.containsAtLeastOneAggregateParameter(report.getParameters(), false);

			String groupByClause = null;
			// A group by is needed whenever aggregate columns are selected or aggregate filters
			// exist, because those filters go into a having clause.
			if (getSqlQueryComponentGenerator().containsAggregateColumns(report.getColumns())
					|| containsAggregateFilters) {
				groupByClause = getSqlQueryComponentGenerator().generateGroupByClause(report.getColumns());
			}

			String havingClause = null;
			if (containsAggregateFilters) {
				// The same generator runs again with the aggregate flag set, producing only the
				// aggregate conditions as the having clause.
				havingClause = getSqlQueryComponentGenerator().generateWhereClause(connection, report, whereArguments,
						joinTables, joinStatements, whereSqlTypes, joinArguments, joinSqlTypes, true, joinHints);
			}

			// Tack on joins
			if (joinStatements.size() > 0) {
				for (String joinStatement : joinStatements) {
					query.append(" " + joinStatement);
				}
			}

			// Add where clause
			query.append(whereByClause);

			// Add group by clause
			if (groupByClause != null) {
				query.append(groupByClause);
			}

			// Add having clause
			if (havingClause != null) {
				query.append(havingClause);
			}
		} else {
			// Look for a rollup query override file for this report
			if (StringUtils.isNotEmpty(getRollupQueryOverrideDirectory())) {
				// The file name is taken from getReport(), the report held by this creator, not
				// from the report argument of the current level.
				File rollupSqlFile = new File(getRollupQueryOverrideDirectory(), getReport().getId() + ".sql");
				if (LOG.isDebugEnabled()) {
					LOG.debug("Checking for rollup override file: " + rollupSqlFile);
				}
				// The file is optional; when it is absent, rollupOverrideQuery stays empty and the
				// rewrite later works on the main query.
				if (rollupSqlFile.exists()) {
					LOG.debug("Overriding rollup query from file: " + rollupSqlFile);
					try {
						rollupOverrideQuery.append(FileUtils.readFileToString(rollupSqlFile));
					} catch (IOException e) {
						throw new SQLException("Error reading rollup override file", e);
					}
				}
			}

			// This prepared statement is set when custom sql needs to be used
			query.append(getSqlOverride() != null && !getSqlOverride().isReplaceExistingOrderBy()
					? getSqlOverride().getQuery()
					: fixSqlOverride(getSqlOverride().getQuery()));

			// If there are extension args, set them with their value from the report.
			if (getSqlOverride().getParameters() != null) {
				if (LOG.isTraceEnabled()) {
					LOG.trace("Assigning " + getSqlOverride().getParameters().size() + " query parameters");
				}
				for (CustomReportQueryParameterInformation qpi : getSqlOverride().getParameters()) {
					if (LOG.isTraceEnabled()) {
						LOG.trace("Processing parameter, name = " + qpi.getName() + ", type " + qpi.getSqlType()
								+ ", bound to " + (qpi.getBoundTo() != null ? qpi.getBoundTo().getName() : null));
					}
					// Every override placeholder must name a report parameter and carry a SQL
					// type, or preparation fails before any SQL runs.
					if (qpi.getBoundTo() == null) {
						throw new IllegalArgumentException(
								"Query parameter " + qpi.getName() + " must be bound to a report parameter");
					}
					if (qpi.getSqlType() == null) {
						throw new IllegalArgumentException("Parameter " + qpi.getName() + " missing native type");
					}
					Object value = getSqlOverrideParameter(qpi.getBoundTo().getName());
					// Value comes from the report first, then from the bound parameter's non-empty
					// default value, and otherwise binds as null; one value and one type are added
					// together so the lists stay aligned.
					whereArguments.add(value != null ? value
							: StringUtils.isNotEmpty(qpi.getBoundTo().getDefaultValue()) ? qpi.getBoundTo().getDefaultValue()
									: null);
					whereSqlTypes.add(qpi.getSqlType());
				}

			}
		}

		// Add post-sort
		AtomicBoolean nonAliasesUsed = new AtomicBoolean();
		// The generator sets nonAliasesUsed when the sort refers to anything other than
		// select-list aliases, which decides below whether the query must be wrapped.
		String orderBy = getSqlQueryComponentGenerator().generateOrderByClause(report, report.getColumns(),
				report.getSortParameters(), joinTables, joinStatements, whereArguments, whereSqlTypes, joinArguments,
				joinSqlTypes, report.getParameters(), joinHints, nonAliasesUsed);

		if (StringUtils.isNotEmpty(orderBy)) {
			// When only aliases are used, the query is wrapped as select rq0.* from (...) as rq0
			// order by ..., with the depth in the alias, so the aliases can be resolved as columns
			// of the derived table.
			if (nonAliasesUsed.get() == false) {
				// Only aliases are sorted on, so wrap the query and sort the collected rows
				String sortQuery = SELECT_QUERY_START + "rq" + depth + ".* from (" + query.toString() + ") as " + "rq"
						+ depth + " " + orderBy;
				String rollupSortQuery = rollupOverrideQuery.length() > 0
						? SELECT_QUERY_START + "rq" + depth + ".* from (" + rollupOverrideQuery.toString() + ") as "
								+ "rq" + depth + " " + orderBy
						: null;
				if (LOG.isTraceEnabled()) {
					LOG.trace("Post-sort query is: " + sortQuery + ", rollup override: " + rollupSortQuery);
				}
				query.delete(0, query.length());
				query.append(sortQuery);
				// The rollup override file gets the same wrapping or order by, so it stays
				// equivalent to the generated query when it replaces it.
				if (rollupOverrideQuery.length() > 0) {
					rollupOverrideQuery.delete(0, rollupOverrideQuery.length());
					rollupOverrideQuery.append(rollupSortQuery);
				}
			} else {
				// Otherwise, just add order by to original query
				query.append(orderBy);
				if (rollupOverrideQuery.length() > 0) {
					rollupOverrideQuery.append(orderBy);
				}
			}
		}

		// Pages are 1-based: page 3 with page size 25 gives offset (3 - 1) * 25 = 50 and limit 25;
		// a page size of 0 or less gives offset 0.
		if (!wantTotalCount) {
			// Limit results if we have to
			String totalCount = getSqlQueryComponentGenerator()
					.generateOffsetLimitClause(report.getPageSize() > 0 ? (report.getPage() - 1) * report.getPageSize() : 0,
							report.getPageSize());
			query.append(totalCount);
			if (rollupOverrideQuery.length() > 0) {
				rollupOverrideQuery.append(totalCount);
			}
		}

		// If we can, try to use an aggregate table
		if (doRollup) {
			try {
				// A null result means no rewrite applies, so the query built above is kept as is.
				String updatedQuery = adjustQueryForRollup(report, query, rollupOverrideQuery);
				if (updatedQuery != null) {
					// Replace old query with this one
					query.delete(0, query.length());
					query.append(updatedQuery);
				}
			} catch (IOException e) {
				throw new SQLException("Error generating rollup query", e);
			}
		}
	}

	/**
	 * Returns the start and end of the report's time-range parameter, picked by report type; types
	 * not listed, or a value that is not an array, give null.
	 */
	private Date[] getReportDateFilterPeriod(Report report) {
		Date[] reportFilterPeriod = null;

		ReportField filterField = null;
		switch (report.getType()) {
		case SUMMARY_REPORTS:
			filterField = ReportField.SUMMARY_REPORT_END_TIME;
			break;
		case PROCESS_STATISTICS:
			filterField = ReportField.PROCESS_STATS_END_TIME;
			break;
		case PARTITION_STATISTICS:
			filterField = ReportField.PARTITION_STATS_END_TIME;
			break;
		case LOGIN_STATISTICS:
			filterField = ReportField.LOGIN_STATS_END_TIME;
			break;
		case CONNECTION_RECORDS:
			filterField = ReportField.TIME;
			break;
		case HOST_STATISTICS:
			filterField = ReportField.HOST_STATS_END_TIME;
			break;
		default:
			break;
		}
		if (filterField != null) {
			Serializable dateValues = ReportParameterUtil.getParameterValue(report, filterField);
			if (LOG.isDebugEnabled()) {
				LOG.debug("Found value " + dateValues + " for parameter " + filterField);
			}
			if (dateValues != null && dateValues instanceof Serializable[]) {
				Date startDate = (Date) ((Serializable[]) dateValues)[0];
				Date endDate = (Date) ((Serializable[]) dateValues)[1];
				reportFilterPeriod = new Date[] { startDate, endDate };
			}
		}
		return reportFilterPeriod;
	}

	/**
	 * Returns the table suffix for the preferred period, or null when no matching period is
	 * enabled. A period counts as enabled when the portal's retention days for it are greater than
	 * zero.
	 */
	private String getTargetRollupSuffix(ChronoUnit preferredUnit, boolean allowFallback) {
		Portal portal = getPortalDao().getPortal();
		List<ChronoUnit> configuredPeriods = new ArrayList<>();
		if (portal.getHourlyRollupDataRetentionPeriodDays() > 0) {
			configuredPeriods.add(ChronoUnit.HOURS);
		}
		if (portal.getDailyRollupDataRetentionPeriodDays() > 0) {
			configuredPeriods.add(ChronoUnit.DAYS);
		}
		if (portal.getWeeklyRollupDataRetentionPeriodDays() > 0) {
			configuredPeriods.add(ChronoUnit.WEEKS);
		}
		if (portal.getMonthlyRollupDataRetentionPeriodDays() > 0) {
			configuredPeriods.add(ChronoUnit.MONTHS);
		}
		if (portal.getYearlyRollupDataRetentionPeriodDays() > 0) {
			configuredPeriods.add(ChronoUnit.YEARS);
		}

		// The list is built from hours up to years, so with fallback the loop ends on the largest
		// enabled unit shorter than the preferred one; for example, preferred WEEKS with only
		// HOURS and DAYS enabled yields DAYS, and then the suffix da.
		ChronoUnit targetUnit = configuredPeriods.indexOf(preferredUnit) >= 0 ? preferredUnit : null;
		if (targetUnit == null && allowFallback) {
			// If unit is not in configured collection of units, fall back to the largest
			// configured unit smaller than the preferred one.
			for (ChronoUnit unit : configuredPeriods) {
				if (unit.getDuration().compareTo(preferredUnit.getDuration()) < 0) {
					targetUnit = unit;
				}
			}

		}
		if (LOG.isTraceEnabled()) {
			LOG.trace("Preferred rollup unit {}, using configured unit {}", preferredUnit, targetUnit);
		}

		String rollupSuffix = null;
		if (targetUnit != null) {
			switch (targetUnit) {
			case HOURS:
				rollupSuffix = "ho";
				break;
			case DAYS:
				rollupSuffix = "da";
				break;
			case WEEKS:
				rollupSuffix = "we";
				break;
			case MONTHS:
				rollupSuffix = "mo";
				break;
			case YEARS:
				rollupSuffix = "ye";
				break;
			default:
				break;
			}
		}
		return rollupSuffix;

	}

	/**
	 * Attempt to change query to use rollup tables.
	 * 
	 * @param report              the report being queried
	 * @param query               the query to rewrite
	 * @param rollupOverrideQuery !null If a query has been provided that should be
	 *                            used for query instead of the one otherwise
	 *                            derived
	 * @return the rewritten query, or null if can't be (or shouldn't be) rewritten
	 * @throws IOException any I/O error
	 */
	public String adjustQueryForRollup(Report report, StringBuffer query, StringBuffer rollupOverrideQuery)
			throws IOException {
		String updatedQuery = null;

		if (LOG.isDebugEnabled()) {
			LOG.debug("Query {} is candidate for rollup.  Determining rollup period", query);
		}

		// All text checks below run on this lower-cased copy, so the date_trunc searches and
		// exclusion patterns see lower-case SQL.
		String lcQuery = query.toString().toLowerCase();
		// The negated noneMatch is true as soon as one exclusion pattern matches the whole query.
		if (rollupExcludesPatterns != null && !rollupExcludesPatterns.stream().noneMatch(new Predicate<Pattern>() {

			@Override
			public boolean test(Pattern pattern) {
				if (LOG.isTraceEnabled()) {
					LOG.trace("Checking {} against {}", query, pattern);
				}
				boolean matches = pattern.matcher(lcQuery).matches();
				if (LOG.isTraceEnabled()) {
					LOG.trace("Match: {}", matches);
				}
				return matches;
			}

		})) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Query contains exclusion pattern, not using rollup tables");
			}
		} else {
			Date[] reportFilterPeriod = getReportDateFilterPeriod(report);
			// Float is used so the ratio checks below divide without integer truncation.
			Float reportFilterPeriodMs = reportFilterPeriod != null
					? new Float(reportFilterPeriod[1].getTime() - reportFilterPeriod[0].getTime())
					: null;
			if (reportFilterPeriodMs != null) {
				if (LOG.isDebugEnabled()) {
					LOG.debug("Date filter for report is "
							+ (reportFilterPeriodMs != null ? reportFilterPeriodMs + " ms" : "n/a"));
				}

				ChronoUnit preferredRollupUnit = null;
				boolean isDateTrunc = false;
				// If query is trying date_trunc, use that
				if (lcQuery.indexOf("date_trunc('hour'") > 0) {
					preferredRollupUnit = ChronoUnit.HOURS;
					isDateTrunc = true;
				}
				if (preferredRollupUnit == null && lcQuery.indexOf("date_trunc('day'") > 0) {
					preferredRollupUnit = ChronoUnit.DAYS;
					isDateTrunc = true;
				}
				if (preferredRollupUnit == null && lcQuery.indexOf("date_trunc('week'") > 0) {
					preferredRollupUnit = ChronoUnit.WEEKS;
					isDateTrunc = true;
				}
				if (preferredRollupUnit == null && lcQuery.indexOf("date_trunc('month'") > 0) {
					preferredRollupUnit = ChronoUnit.MONTHS;
					isDateTrunc = true;
				}
				if (preferredRollupUnit == null && lcQuery.indexOf("date_trunc('year'") > 0) {
					preferredRollupUnit = ChronoUnit.YEARS;
					isDateTrunc = true;
				}
				if (preferredRollupUnit == null) {
					// Calculate if report is a calendar month, or just about.
					try {
						if (LOG.isTraceEnabled()) {
							LOG.trace("Report is for data between {} and {}", reportFilterPeriod[0], reportFilterPeriod[1]);
						}
						// The calendar checks use the appliance time zone, so month and day
						// boundaries follow local time, not the JVM default.
						TimeZone currentTz = TimeZone
								.getTimeZone(getSystemConfigurationDao().getApplianceConfiguration().getTimeZone());
						Calendar startCal = Calendar.getInstance(currentTz);
						startCal.setTimeInMillis(reportFilterPeriod[0].getTime());
						Calendar endCal = Calendar.getInstance(currentTz);
						endCal.setTimeInMillis(reportFilterPeriod[1].getTime());
						Calendar todayCal = Calendar.getInstance(currentTz);
						todayCal.setTimeInMillis(System.currentTimeMillis());
						if (LOG.isTraceEnabled()) {
							LOG.trace(
									"Start hour {}, end hour {}, start day {}, end day {}, start month {}, end month {}",
									startCal.get(Calendar.HOUR_OF_DAY), endCal.get(Calendar.HOUR_OF_DAY),
									startCal.get(Calendar.DAY_OF_YEAR), endCal.get(Calendar.DAY_OF_YEAR),
									startCal.get(Calendar.MONTH), endCal.get(Calendar.MONTH));
						}
						// Same month field and at least 95% of 28 days, which is 26.6 days; for
						// example, the 1st at 00:00 to the 28th at 23:59 of one month is about
						// 27.99 days, so the ratio is about 1.0 and MONTHS is chosen.
						if (startCal.get(Calendar.MONTH) == endCal.get(Calendar.MONTH)
								&& reportFilterPeriodMs / (28f * 86400f * 1000f) >= 0.95) {
							// Report date range is in one month
							if (LOG.isTraceEnabled()) {
								LOG.trace(
										"Report period {} to {} encompasses one local month, switching to monthly rollup if enabled",
										reportFilterPeriod[0], reportFilterPeriod[1]);
							}
							// Switch to monthly rollup if it's possible.
							preferredRollupUnit = ChronoUnit.MONTHS;
						} else if (todayCal.get(Calendar.DAY_OF_YEAR) == startCal.get(Calendar.DAY_OF_YEAR)
								&& startCal.get(Calendar.DAY_OF_YEAR) == endCal.get(Calendar.DAY_OF_YEAR)
								&& reportFilterPeriodMs / (1f * 86400f * 1000f) >= 0.95) {
							// Report is for current date
							if (LOG.isTraceEnabled()) {
								LOG.trace(
										"Report period {} to {} encompasses most of local current day, switching to daily rollup if enabled",
										reportFilterPeriod[0], reportFilterPeriod[1]);
							}
							// Switch to daily rollup if it's possible.
							preferredRollupUnit = ChronoUnit.DAYS;
						} else if (startCal.get(Calendar.DAY_OF_YEAR) == endCal.get(Calendar.DAY_OF_YEAR)
								&& 1f * 86400f * 1000f == reportFilterPeriodMs) {
							// Report is across one full day, but not current day
							if (LOG.isTraceEnabled()) {
								LOG.trace(
										"Report period {} to {} encompasses one complete local day, switching to daily rollup if enabled",
										reportFilterPeriod[0], reportFilterPeriod[1]);
							}
							// Switch to daily rollup if it's possible.
							preferredRollupUnit = ChronoUnit.DAYS;
						}
					} catch (ServiceException e) {
						// If the time zone cannot be read, the calendar checks are skipped and the
						// duration thresholds below still apply.
						LOG.warn("Failed to determine if auto-day rollup could be enabled.", e);
					}
				}
				// Verify report is within appropriate period
				if (preferredRollupUnit == null && !(reportFilterPeriodMs <= (86_400_000f / 24f))) {
					if (reportFilterPeriodMs <= (2f * 86_400_000f)) {
						preferredRollupUnit = ChronoUnit.HOURS;
					} else if (reportFilterPeriodMs <= (14f * 86_400_000f)) {
						preferredRollupUnit = ChronoUnit.DAYS;
					} else if (reportFilterPeriodMs <= (56f * 86_400_000f)) {
						preferredRollupUnit = ChronoUnit.WEEKS;
					} else if (reportFilterPeriodMs <= (336f * 86_400_000f)) {
						preferredRollupUnit = ChronoUnit.MONTHS;
					} else if (reportFilterPeriodMs > (336f * 86_400_000f)) {
						preferredRollupUnit = ChronoUnit.YEARS;
					}
				}

				if (preferredRollupUnit != null) {
					if (LOG.isDebugEnabled()) {
						LOG.debug("Preferred rollup unit is {}, determining what's available", preferredRollupUnit);
					}
					// Find a configured rollup unit for the preferred one
					String rollupSuffix = getTargetRollupSuffix(preferredRollupUnit, !isDateTrunc);
					// The rollup override file, when one was loaded, replaces the generated query
					// as the text to rewrite.
					String preQuery = (rollupOverrideQuery != null && rollupOverrideQuery.length() > 0)
							? rollupOverrideQuery.toString()
							: query.toString();
					if (rollupSuffix != null) {
						// Replace tables if necessary
						if (getRollupTableMap() != null) {
							String targetTable = null;
							for (String sourceTable : getRollupTableMap().keySet()) {
								targetTable = getRollupTableMap().get(sourceTable) + "_" + rollupSuffix;
								if (LOG.isTraceEnabled()) {
									LOG.trace("Replacing source table {} with target table {}", sourceTable, targetTable);
								}
								// Each key is used as a regular expression by replaceAll; a key
								// mapped to a base name b with suffix da turns every match into
								// b_da.
								preQuery = preQuery.replaceAll(sourceTable, targetTable);
							}
						}

						// Replace summaryreport table names with the matching rollup table names.
						StringBuffer buf = new StringBuffer();
						// Finds names beginning with the schema-qualified summaryreport prefix
						// plus trailing letters or underscores, and swaps the qualified prefix for
						// lwl_rollup.sr while keeping the tail and adding the suffix; a name like
						// tnt_audit.summaryreportusers with suffix da becomes
						// lwl_rollup.srusers_da.
						Pattern r = Pattern.compile(".*?(tnt_audit.summaryreport)([a-zA-Z_])+.*?",
								Pattern.MULTILINE);
						Matcher m = r.matcher(preQuery);
						while (m.find()) {
							String match = m.group();
							int start = m.start();
							// The offsets inside the match are relative to its start, so the text
							// before the prefix is kept and only the prefix is replaced.
							m.appendReplacement(buf, match.substring(0,
									// Beginning of replacement range
									m.start(1) - start) + "lwl_rollup.sr"
									+ match.substring(m.end(1) - start, // minus qualified part
											m.end() - start)
									+ "_" + rollupSuffix);
						}
						updatedQuery = m.appendTail(buf).toString();
					} else {
						if (LOG.isDebugEnabled()) {
							LOG.debug("No configured rollup period could be found for preferred");
						}
					}

				}

			} else {
				// reportFilterPeriod is null, could not find any time period for report. Not
				// processing any rollup data.
				if (LOG.isDebugEnabled()) {
					LOG.debug("Time period of report could not be determined.  Skipping rollup data");
				}
			}
		}
		if (updatedQuery != null) {
			LOG.warn("Rollup query is {}", updatedQuery);
		}
		return updatedQuery;
	}

	/**
	 * Builds the query from the top-level report at depth 0, then binds every collected value in
	 * order.
	 */
	@Override
	public PreparedStatement createPreparedStatement(final Connection connection) throws SQLException {
		if (LOG.isDebugEnabled()) {
			LOG.debug("Creating prepared statement for report");
		}

		// Maintain params with columns
		List<Object> columnArguments = new ArrayList<Object>();
		List<Integer> columnSqlTypes = new ArrayList<Integer>();

		// Maintain params with joins
		List<Object> joinArguments = new ArrayList<Object>();
		List<Integer> joinSqlTypes = new ArrayList<Integer>();

		// Maintain params with where clause
		List<Object> whereArguments = new ArrayList<Object>();
		List<Integer> whereSqlTypes = new ArrayList<Integer>();

		StringBuffer query = new StringBuffer();

		// Build out query
		prepareReport(connection, report, columnArguments, columnSqlTypes, whereArguments, whereSqlTypes, query,
				joinArguments, joinSqlTypes, getWantTotalCount(), 0);
		if (LOG.isDebugEnabled()) {
			LOG.debug("Report query is: " + query);
		}
		// All parameters need to be in sync
		columnArguments.addAll(joinArguments);
		columnSqlTypes.addAll(joinSqlTypes);
		columnArguments.addAll(whereArguments);
		columnSqlTypes.addAll(whereSqlTypes);
		return createPreparedStatement(connection, query.toString(), columnArguments, columnSqlTypes);
	}

	private PreparedStatement createPreparedStatement(final Connection conn, String query,
			List<Object> statementArguments, List<Integer> argumentSqlTypes) throws SQLException {
		if (LOG.isDebugEnabled()) {
			LOG.debug("Preparing statement for report");
		}

		// Both branches yield a forward-only, read-only statement; the count mode only spells
		// those options out.
		final PreparedStatement ps = getWantTotalCount() ? conn.prepareStatement(query, ResultSet.TYPE_FORWARD_ONLY,
				ResultSet.CONCUR_READ_ONLY)
				: conn.prepareStatement(query);
		for (int i = 0; i < statementArguments.size(); i++) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Setting parameter " + (i + 1) + ", value = " + statementArguments.get(i) + ", type = "
						+ argumentSqlTypes.get(i));
			}
			// JDBC parameters are 1-based, and each value is bound with the SQL type recorded at
			// the same list position.
			ps.setObject(i + 1, statementArguments.get(i), argumentSqlTypes.get(i));
		}
		return ps;
	}

	@Override
	public boolean getWantTotalCount() {
		return wantTotalCount;
	}

	@Override
	public void setWantTotalCount(boolean wantTotalCount) {
		this.wantTotalCount = wantTotalCount;
	}

}
