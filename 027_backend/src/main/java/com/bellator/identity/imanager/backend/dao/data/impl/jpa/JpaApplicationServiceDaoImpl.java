package com.bellator.identity.imanager.backend.dao.data.impl.jpa;

import com.bellator.common.util.StringUtil;
import com.bellator.identity.common.data.ApplicationService;
import com.bellator.identity.imanager.backend.dao.data.ApplicationServiceDao;
import com.bellator.identity.imanager.backend.dao.data.impl.jpa.objects.JpaApplicationService;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceException;
import javax.persistence.Query;

import org.springframework.dao.DataAccessException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.orm.jpa.JpaCallback;

/**
 * Application services are looked up by exact name and searched by case-insensitive name
 * substring.
 */
public class JpaApplicationServiceDaoImpl 
extends AbstractSearchableMutableJpaDaoImpl<ApplicationService, JpaApplicationService>
implements ApplicationServiceDao {

	/////////////////////////////////////////////////////////////////////////////
	// Public methods required by ApplicationServiceDao
	/////////////////////////////////////////////////////////////////////////////        	  
	@Override
	public ApplicationService getByName(String name) throws DataAccessException {

		JpaApplicationService service = null;
		try {
			service = ((JpaApplicationService)getJpaTemplate().execute(
					new JpaCallback<JpaApplicationService>() {

						@Override
						public JpaApplicationService doInJpa(EntityManager entityManager) throws PersistenceException {
							// The name is bound as a parameter, not concatenated into the query
							// text.
							Query query = entityManager.createQuery(getSelectAllQuery() + " where " + JPA_OBJECT_ALIAS + ".name = :name");
							query.setParameter("name", name);
							return ((JpaApplicationService) query.getSingleResult());
						}
					}));  
		} catch (EmptyResultDataAccessException e) {} /* catch but ignore - null is returned */

		// A missing name surfaces from the template as EmptyResultDataAccessException, caught
		// above, leaving service null. More than one match is not caught here.
		return ((service != null) ? toNativeObject(service) : null);
	}  

	/**
	 * Saves the application service to the datastore, flushing eagerly if it is new. 
	 * @param obj The application service to save
	 * @return The saved application service.
	 * @throws RuntimeException If an unexpected problem occurs.
	 */
	@Override
	public ApplicationService save(ApplicationService obj) throws DataAccessException {
		// A null or zero id counts as new, and only then is the save flushed immediately. The id
		// must be an Integer or the cast throws. A null obj throws before saving.
		return (super.save(obj, ((obj.getId() == null) || (((Integer) obj.getId()).intValue() == 0))));
	}

	/**
	 * Returns the prefix query that selects all objects of the JPA object. The 
	 * query is always used with a {@link JPA_OBJECT_ALIAS} alias.
	 * @param getInstanceDetails Currently has no effect on the query.
	 * @return The prefix query.
	 */	
	protected String getSelectAllQuery(boolean getInstanceDetails) {

		// This produces the same text as the inherited getSelectAllQuery(), because
		// getJpaObjectType returns JpaApplicationService.
		return (new StringBuilder()
		.append("select ")
		.append(JPA_OBJECT_ALIAS)
		.append(" from ")
		.append(JpaApplicationService.class.getName())
		.append(" ")
		.append(JPA_OBJECT_ALIAS))
		.toString();
	}

	/**
	 * Returns the query that looks for application services whose name contains the
	 * match string (case-insensitive). On top of the name, additional constraints
	 * can be sent in. The full query will be returned. 
	 * @param matchString      The string that the name should contain.
	 * @param additonalCriteria Criteria that will be appended to the 'where' clause with
	 * an 'and'. Can be <code>null</code>.
	 * @param orderBy Order By Clause to append.
	 * @param isCount If true, then a count of matching rows should be returned.
	 * @param includeInstanceDetails Passed on to {@link #getSelectAllQuery(boolean)}.
	 * @return The full query. 
	 */
	private String getMatchQuerySql(final String matchString, String additonalCriteria, 
			final String orderBy, boolean isCount, boolean includeInstanceDetails) {

		/* Construct query */
		String queryString = (new StringBuilder())
		.append(
				(isCount ? getSelectCountQuery() : 
					(getSelectAllQuery(includeInstanceDetails))))
					.append(" where (UPPER(")
					.append(JPA_OBJECT_ALIAS)
					.append(".name) like '%'||UPPER(:name)||'%')")
					.toString();

		// additonalCriteria is appended as raw query text, after the name condition and before any
		// order by.
		if (StringUtil.defined(additonalCriteria)) {
			queryString += (" and " + additonalCriteria);
		}

		if (StringUtil.defined(orderBy)) {
			queryString += (" " + orderBy);
		}

		return (queryString);
	}

	/**
	 * "pay" matches a name such as "Payroll Service". '%' and '_' inside matchString act as LIKE
	 * wildcards, not literals.
	 */
	@Override
	protected Query createMatchQuery(EntityManager entityManager, String matchString, String orderBy) {

		Query query = entityManager.createQuery(getMatchQuerySql(matchString, null, orderBy, false, false));
		query.setParameter("name", matchString);

		return(query);
	}

	@Override
	protected Query createCountMatchQuery(EntityManager em, String matchString) {

		// The count query gets no order by clause, since ordering does not change a count.
		Query query = em.createQuery(getMatchQuerySql(matchString, null, null, true, false));
		query.setParameter("name", matchString);    

		return(query);
	}

	@Override
	protected Class getJpaObjectType() {
		return(JpaApplicationService.class);
	}

	@Override
	protected JpaApplicationService createJpaObject(
			ApplicationService nativeObject) {
		JpaApplicationService jAppSvc =  new JpaApplicationService();
		jAppSvc.copy(nativeObject, jAppSvc);
		return (jAppSvc);
	}
}
