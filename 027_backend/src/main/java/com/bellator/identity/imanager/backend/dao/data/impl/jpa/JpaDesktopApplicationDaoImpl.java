/*
 * Reads and writes desktop application records through JPA, building JPQL strings by hand for
 * listing, counting and name or process-name search. Optional filters cover a node's installed
 * applications and the patch flag held in the lowest bit of status. Node filtering first runs a
 * plain JDBC lookup for the node's application ids and turns them into an id-in clause; when a
 * node has no ids, the call returns zero or an empty list without querying. Each query picks
 * between the plain entity class and the instance-details entity class. Saves normalise process
 * names and creation time before delegating, then link a parent by direct SQL. refreshView runs
 * configured native SQL and evicts the cached entity class.
 */
package com.bellator.identity.imanager.backend.dao.data.impl.jpa;

import com.bellator.common.util.StringUtil;
import com.bellator.identity.common.data.DesktopApplication;
import com.bellator.identity.common.data.DesktopApplicationType;
import com.bellator.identity.common.data.SortDirection;
import com.bellator.identity.imanager.backend.dao.data.DesktopApplicationDao;
import com.bellator.identity.imanager.backend.dao.data.impl.jpa.objects.AbstractJpaDesktopApplication;
import com.bellator.identity.imanager.backend.dao.data.impl.jpa.objects.JpaDesktopApplication;
import com.bellator.identity.imanager.backend.dao.data.impl.jpa.objects.JpaDesktopApplicationInstanceDetails;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.LockModeType;
import javax.persistence.PersistenceContext;
import javax.persistence.PersistenceException;
import javax.persistence.Query;
import javax.sql.DataSource;

import org.hibernate.Session;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.orm.jpa.JpaCallback;
import org.springframework.transaction.annotation.Transactional;

@PersistenceContext(unitName = "VMS")
public class JpaDesktopApplicationDaoImpl
		extends
		AbstractSearchableMutableJpaDaoImpl<DesktopApplication, AbstractJpaDesktopApplication>
		implements DesktopApplicationDao {
	/**
	 * Used for direct JDBC work: the node-to-application id lookup and the parent link update in
	 * save.
	 */
	private DataSource dataSource;
	/**
	 * Native statement run by refreshView; when null, hasView is false and refreshView defers to
	 * the superclass.
	 */
	private String refreshViewSql;

	public String getRefreshViewSql() {
		return refreshViewSql;
	}

	public void setRefreshViewSql(String refreshViewSql) {
		this.refreshViewSql = refreshViewSql;
	}

	public DataSource getDataSource() {
		return dataSource;
	}

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	/**
	 * Builds the search JPQL. The head is a count, an id select or a full select, with isCount
	 * taking precedence over selectIds. It is followed by a case-insensitive substring test on
	 * name or on processNamesString, and both parameters are bound later to the same value by
	 * setupMatchQueryCommon. Extra criteria are ANDed after the parenthesised OR. orderBy is
	 * appended as given, so it must be a complete clause.
	 */
	private String getMatchQuerySql(String matchString,
			String additonalCriteria, String orderBy, boolean isCount,
			boolean includeInstanceDetails, boolean selectIds) {
		String queryString = (isCount ? getSelectCountQuery()
				: selectIds ? getSelectIdQuery(includeInstanceDetails)
						: getSelectAllQuery(includeInstanceDetails))
				+ " where (UPPER("
				+ "jpaObj"
				+ ".name) like '%'||UPPER(:name)||'%' or UPPER("
				+ "jpaObj"
				+ ".processNamesString) like '%'||UPPER(:processNamesString)||'%')";
		if (StringUtil.defined(additonalCriteria))
			queryString += " and " + additonalCriteria;

		if (StringUtil.defined(orderBy))
			queryString += " " + orderBy;

		return queryString;
	}

	private void setupMatchQueryCommon(Query query, String matchString) {
		// Must be called on every query built from getMatchQuerySql, or the :name and
		// :processNamesString parameters are left unbound.
		query.setParameter("name", matchString);
		query.setParameter("processNamesString", matchString);
	}

	/**
	 * Plain search query: no node or patch filter, no instance details, full entity rows.
	 */
	@Override
	protected Query createMatchQuery(EntityManager entityManager,
			String matchString, String orderBy) {
		Query query = entityManager.createQuery(getMatchQuerySql(matchString,
				null, orderBy, false, false, false));
		setupMatchQueryCommon(query, matchString);

		return query;
	}

	/**
	 * Turns ids into an id-in clause by writing each value as a literal; for example, ids 3 and 7
	 * give "jpaObj.id in (3, 7)". Callers only reach this with a non-null collection after a node
	 * lookup, and the guards in getCount and getAll stop earlier when that collection is empty.
	 */
	private String generateIdMatchSql(Collection<Integer> ids) {
		StringBuffer strbf = new StringBuffer("jpaObj.id in (");
		int idCount = 0;
		for (Integer id : ids) {
			// The separator goes before every id except the first.
			if (idCount > 0)
				strbf.append(", ");

			strbf.append(Integer.toString(id));
			++idCount;
		}

		strbf.append(")");
		if (getLog().isTraceEnabled())
			getLog().trace("ID subset query is: " + strbf);

		return strbf.toString();
	}

	/**
	 * Search query with the optional node id subset and patch filter folded into the extra
	 * criteria. A null appIds or patchStatus leaves that filter out, and when there are no
	 * criteria at all, null is passed so no dangling AND is written.
	 */
	private Query createMatchQuery(EntityManager entityManager,
			Collection<Integer> appIds, String matchString, String orderBy,
			boolean isCount, Boolean patchStatus,
			boolean includeInstanceDetails, boolean selectIds) {
		StringBuffer criteria = new StringBuffer();
		if (appIds != null)
			criteria.append(generateIdMatchSql(appIds));

		// patchStatus true keeps odd status values such as 5; false keeps even ones such as 4.
		if (patchStatus != null) {
			if (criteria.length() > 0)
				criteria.append(" AND ");

			// Patch status is held in the lowest bit of the status field
			criteria.append("mod(jpaObj.status / 1, 2) = "
					+ (patchStatus ? "1" : "0"));
		}

		String strQuery = getMatchQuerySql(matchString, criteria.length() > 0 ? criteria
				.toString() : null, orderBy, isCount, includeInstanceDetails,
				selectIds);
		if (getLog().isTraceEnabled())
			getLog().trace("Query is: " + strQuery);

		Query query = entityManager.createQuery(strQuery);
		setupMatchQueryCommon(query, matchString);

		return query;
	}

	/**
	 * Counts rows of whichever entity class the instance-details flag selects.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	protected String getSelectCountQuery(boolean wantInstanceDetails) {
		return "select count(" + "jpaObj" + ") from "
				+ getJpaObjectType(wantInstanceDetails).getName() + " "
				+ "jpaObj";
	}

	/**
	 * Counts applications matching the optional node, search and patch filters. A defined search
	 * string routes through createMatchQuery in count mode. Otherwise the same id and patch
	 * criteria are built inline and appended after WHERE only when present. The single result is
	 * read as a Number and converted with intValue.
	 */
	@Override
	@Transactional
	public int getCount(final Integer nodeId, final String matchString,
			final Boolean patchStatus, final boolean wantInstanceDetails)
			throws DataAccessException {
		final Collection<Integer> desktopAppIds = nodeId != null ? getDesktopApplicationIdsForNodeId(nodeId)
				: null;

		// Don't run the query if a node was requested and there are no
		// installed apps for that node
		return nodeId != null && (desktopAppIds == null || desktopAppIds.size() <= 0) ? 0
				: ((Number) getJpaTemplate().execute(new JpaCallback() {
					public Object doInJpa(EntityManager entityManager)
							throws PersistenceException {
						Query query = null;
						if (StringUtil.defined(matchString))
							query = createMatchQuery(entityManager,
									desktopAppIds, matchString, null, true,
									patchStatus, wantInstanceDetails, false);
						else {
							StringBuffer criteria = new StringBuffer();
							if (desktopAppIds != null)
								criteria.append(generateIdMatchSql(desktopAppIds));

							if (patchStatus != null) {
								if (criteria.length() > 0)
									criteria.append(" AND ");

								criteria.append("mod(jpaObj.status / 1, 2) = "
										+ (patchStatus ? "1" : "0"));
							}

							if (getLog().isTraceEnabled())
								getLog().trace(
										"count() criteria; " + criteria);

							query = entityManager
									.createQuery(getSelectCountQuery(wantInstanceDetails)
											+ (criteria.length() > 0 ? " WHERE "
													+ criteria.toString() : ""));
						}

						return query.getSingleResult();
					}

				})).intValue();
	}

	/**
	 * Reads the node's installed application ids straight from the node_application table, using a
	 * new JdbcTemplate over dataSource with the node id bound as a parameter.
	 */
	@Transactional
	private Collection<Integer> getDesktopApplicationIdsForNodeId(Integer nodeId) {
		JdbcTemplate jdbcTemplate = new JdbcTemplate(getDataSource());
		return jdbcTemplate
				.queryForList(
						"select desktop_app_id from tnt_config.node_application where node_id = ?",
						new Object[] { nodeId }, Integer.class);
	}

	/**
	 * Names the four flags stored as bits of status rather than as columns. It must list the same
	 * names that getColumnCustomMapping accepts, since that method throws for any other name.
	 */
	@Override
	protected boolean columnHasCustomMapping(String columnName) {
		return columnName.equalsIgnoreCase("usesDcom")
				|| columnName.equalsIgnoreCase("installsShellExtensions")
				|| columnName.equalsIgnoreCase("includeForVirtualization")
				|| columnName.equalsIgnoreCase("systemApplication");
	}

	/**
	 * Returns an expression that extracts one flag bit: status is divided by 2 raised to the bit
	 * position, then taken mod 2. For usesDcom, bit 3 gives "mod(jpaObj.status / 8, 2)"; with a
	 * truncating division, a status of 13 (binary 1101) gives 13 / 8 = 1, then 1 mod 2 = 1.
	 */
	@Override
	protected String getColumnCustomMapping(String columnName) {
		// Bit positions of the flags within the status field
		int bitValue = 0;
		if (columnName.equalsIgnoreCase("usesDcom"))
			bitValue = 3;
		else if (columnName.equalsIgnoreCase("installsShellExtensions"))
			bitValue = 2;
		else if (columnName.equalsIgnoreCase("includeForVirtualization"))
			bitValue = 4;
		else if (columnName.equalsIgnoreCase("systemApplication"))
			bitValue = 1;
		else
			throw new IllegalArgumentException(
					"Invalid column name for custom mapping: " + columnName);

		return "mod(" + "jpaObj" + ".status / " + (1 << bitValue)
				+ ", 2)";
	}

	/**
	 * Lists applications with optional node, search, patch, ordering and paging. It follows the
	 * same routing as getCount, but selects entities and appends the generated order clause in
	 * both branches; the entity results are then converted by toNativeList.
	 */
	@SuppressWarnings("unchecked")
	@Override
	@Transactional
	public List<DesktopApplication> getAll(final Integer nodeId,
			final int startAt, final int maxResults,
			final String matchString,
			final String[] orderByColumnNames,
			final SortDirection[] orderByDirections,
			final Boolean patchStatus, final boolean includeInstanceDetails)
			throws DataAccessException {
		List<DesktopApplication> resList = null;

		if (getLog().isTraceEnabled())
			getLog().trace("Getting all apps for node " + nodeId + ", start "
					+ startAt + ", max results " + maxResults
					+ ", match string " + matchString + ", patch status "
					+ patchStatus);

		final Collection<Integer> desktopAppIds = nodeId != null ? getDesktopApplicationIdsForNodeId(nodeId)
				: null;
		List<AbstractJpaDesktopApplication> jpaList =
		// Don't run the query if a node was requested and there are no
		// installed apps for that node
				nodeId != null && (desktopAppIds == null || desktopAppIds.size() <= 0) ? new ArrayList<AbstractJpaDesktopApplication>(
						0)
						: (List<AbstractJpaDesktopApplication>) getJpaTemplate()
								.execute(new JpaCallback() {
									public Object doInJpa(EntityManager em)
											throws PersistenceException {
										Query query = null;

										String orderBy = generateOrderByClause(
												orderByColumnNames,
												orderByDirections);

										if (StringUtil.defined(matchString)) {
											query = createMatchQuery(em,
													desktopAppIds, matchString,
													orderBy, false, patchStatus,
													includeInstanceDetails,
													false);
										} else {
											StringBuffer criteria = new StringBuffer();
											if (desktopAppIds != null)
												criteria.append(generateIdMatchSql(desktopAppIds));

											if (patchStatus != null) {
												if (criteria.length() > 0)
													criteria.append(" AND ");

												criteria.append("mod(jpaObj.status / 1, 2) = "
														+ (patchStatus ? "1"
																: "0"));
											}

											String strQuery = getSelectAllQuery(includeInstanceDetails)
													+ (criteria.length() > 0 ? (" WHERE " + criteria
															.toString())
															: "") + " " + orderBy;
											if (getLog().isTraceEnabled())
												getLog().trace(
														"Query is: " + strQuery);

											query = em.createQuery(strQuery);
										}

										// Paging applies only when maxResults is positive, and
										// startAt only takes effect inside that case. For example,
										// maxResults 20 with startAt 40 returns rows 41 to 60,
										// while maxResults 0 returns every row and ignores
										// startAt.
										if (maxResults > 0) {
											query.setMaxResults(maxResults);
											if (startAt > 0)
												query.setFirstResult(startAt);
										}

										return query.getResultList();
									}

								});

		if (getLog().isTraceEnabled())
			getLog().trace("Found " + jpaList.size() + " apps for node "
					+ nodeId);

		return (List<DesktopApplication>) toNativeList(jpaList);
	}

	/**
	 * Count form of the plain search query, with no ordering.
	 */
	@Override
	protected Query createCountMatchQuery(EntityManager entityManager,
			String matchString) {
		Query query = entityManager.createQuery(getMatchQuerySql(matchString,
				null, null, true, false, false));
		setupMatchQueryCommon(query, matchString);

		return query;
	}

	/**
	 * Delegates to DesktopApplication so saved process names use the data class's own formatting.
	 */
	private String formatProcessName(String processName) {
		return DesktopApplication.formatProcessName(processName);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	protected String getSelectAllQuery(boolean getInstanceDetails) {
		return "select " + "jpaObj" + " from "
				+ getJpaObjectType(getInstanceDetails).getName() + " "
				+ "jpaObj";
	}

	/**
	 * Selects only ids; used when getMatchQuerySql gets selectIds without isCount.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private String getSelectIdQuery(boolean getInstanceDetails) {
		return "select " + "jpaObj" + ".id from "
				+ getJpaObjectType(getInstanceDetails).getName() + " "
				+ "jpaObj";
	}

	/**
	 * Reads without locking by passing forUpdate false.
	 */
	@SuppressWarnings("unchecked")
	@Override
	@Transactional
	public List<DesktopApplication> get(final String name,
			final String version, final DesktopApplicationType type,
			final boolean includeInstanceDetails) throws DataAccessException {
		return get(name, version, type, includeInstanceDetails, false);
	}

	/**
	 * Finds applications by exact name, appVersion and type, adding each filter only when its
	 * value is non-null and joining them with AND; if all three are null, every row of the chosen
	 * entity class is returned. With forUpdate, the query takes a pessimistic write lock, held
	 * until the surrounding transaction ends.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List<DesktopApplication> get(final String name,
			final String version, final DesktopApplicationType type,
			final boolean includeInstanceDetails, final boolean forUpdate)
			throws DataAccessException {

		if (logger.isDebugEnabled()) {
			logger.debug("Getting desktop apps.  Name = " + name
					+ ", version = " + version + ", type = " + type);
		}

		List<AbstractJpaDesktopApplication> apps = (List<AbstractJpaDesktopApplication>) getJpaTemplate()
				.execute(new JpaCallback() {
					public Object doInJpa(EntityManager entityManager)
							throws PersistenceException {
						StringBuffer params = new StringBuffer();
						if (name != null || version != null || type != null) {

							if (name != null) {
								params.append("jpaObj" + ".name = :name");
							}

							if (version != null) {
								if (params.length() > 0)
									params.append(" AND ");

								params.append("jpaObj" + ".appVersion = :appVersion");
							}

							if (type != null) {
								if (params.length() > 0)
									params.append(" AND ");

								params.append("jpaObj" + ".type = :type");
							}
						}

						Query query = entityManager
								.createQuery(getSelectAllQuery(includeInstanceDetails)
										+ (params.length() > 0 ? (" WHERE " + params
												.toString())
												: ""));
						// Parameters are bound under the same conditions that added them to the
						// WHERE text, so each named parameter in the query gets a value and none
						// is set on a query that lacks it.
						if (name != null)
							query.setParameter("name", name);

						if (version != null)
							query.setParameter("appVersion", version);

						if (type != null)
							query.setParameter("type", type);

						if (logger.isDebugEnabled()) {
							logger.debug("Query is: " + getSelectAllQuery()
									+ (params.length() > 0 ? " WHERE "
											+ params.toString() : ""));
						}

						if (forUpdate)
							query.setLockMode(LockModeType.PESSIMISTIC_WRITE);

						return query.getResultList();
					}

				});

		if (logger.isDebugEnabled()) {
			logger.debug("Read JPA list: " + apps);
		}

		return (List<DesktopApplication>) toNativeList(apps);
	}

	/**
	 * Loads each id with getById in list order; a null list returns null rather than an empty
	 * list.
	 */
	private List<DesktopApplication> getDesktopApplications(List<Integer> appIds) {
		List<DesktopApplication> deskApps = null;
		if (appIds != null) {
			deskApps = new ArrayList<DesktopApplication>(appIds.size());
			for (Integer appId : appIds) {
				deskApps.add(getById(appId));
			}
		}

		return deskApps;
	}

	/**
	 * The instance-details flag chooses JpaDesktopApplicationInstanceDetails; otherwise
	 * JpaDesktopApplication.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private Class getJpaObjectType(boolean getInstanceDetails) {
		return getInstanceDetails ? JpaDesktopApplicationInstanceDetails.class
				: JpaDesktopApplication.class;
	}

	/**
	 * The default entity class is the plain one, which refreshView also evicts from the cache.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	protected Class getJpaObjectType() {
		return getJpaObjectType(false);
	}

	/**
	 * Ensures the process name format is correct and sets the creation time if
	 * not defined.
	 */
	@Override
	@Transactional
	public DesktopApplication save(DesktopApplication app)
			throws DataAccessException {

		DesktopApplication savedApp = null;

		// Formatted names go into a set, so two names that format to the same value are stored
		// once; a null name set stays null.
		Set<String> formattedProcessNames = null;
		if (app.getProcessNames() != null) {
			formattedProcessNames = new HashSet<String>(app.getProcessNames()
					.size());
			for (String processName : app.getProcessNames())
				formattedProcessNames.add(formatProcessName(processName));
		}

		app.setProcessNames(formattedProcessNames);

		if (app.getCreationTime() == null)
			app.setCreationTime(new Date());

		savedApp = super.save(app, true);

		// The parent link is written after the main save by plain SQL, and only when the parent
		// has a positive id. A parent with a null or non-positive id is logged as a warning and
		// left unlinked.
		if (savedApp.getParent() != null) {
			if (savedApp.getParent().getId() != null
					&& ((Integer) savedApp.getParent().getId()) > 0) {
				JdbcTemplate jdbcTemplate = new JdbcTemplate(getDataSource());
				jdbcTemplate
						.update("update tnt_config.desktop_app set parent_app_id = ? where id = ?",
								new Object[] { savedApp.getParent().getId(),
										savedApp.getId() });
			} else {
				getLog().warn(
						"Not associating desktop app with parent as ID isn't defined: "
								+ savedApp);
			}
		}

		return savedApp;
	}

	/**
	 * Wraps the native object in a new JpaDesktopApplication.
	 */
	@Override
	protected JpaDesktopApplication createJpaObject(
			DesktopApplication nativeObject) {
		return new JpaDesktopApplication(nativeObject);
	}

	/**
	 * Whether an SQL statement for refreshing the view has been configured.
	 */
	@Override
	public boolean hasView() {
		return getRefreshViewSql() != null;
	}

	/**
	 * Without configured SQL, the superclass refresh runs instead. Otherwise pending changes are
	 * flushed first so the native refresh sees them, and the statement runs through
	 * getSingleResult, so it must yield exactly one row. When Hibernate backs the EntityManager,
	 * the cached JpaDesktopApplication entries are then evicted so later reads reload from the
	 * refreshed view.
	 */
	@Override
	public void refreshView() {
		if (getRefreshViewSql() == null) {
			super.refreshView();
			return;
		}

		getJpaTemplate().execute(new JpaCallback() {
			public Object doInJpa(EntityManager entityManager)
					throws PersistenceException {
				// Run the refresh statement, then clear stale entries from the
				// JPA 2LC
				entityManager.flush();
				entityManager.createNativeQuery(getRefreshViewSql())
						.getSingleResult();
				if (entityManager.getDelegate() instanceof Session) {
					((Session) entityManager.getDelegate()).getSessionFactory()
							.evict(getJpaObjectType());
				}

				return null;
			}

		}, true);
	}
}
