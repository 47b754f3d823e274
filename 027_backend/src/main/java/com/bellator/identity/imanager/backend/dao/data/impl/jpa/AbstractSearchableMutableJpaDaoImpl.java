package com.bellator.identity.imanager.backend.dao.data.impl.jpa;

import com.bellator.common.util.StringUtil;
import com.bellator.identity.common.data.SortDirection;
import com.bellator.identity.imanager.backend.dao.data.SearchableDao;
import com.bellator.identity.imanager.backend.dao.data.impl.jpa.objects.JpaObject;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceException;
import javax.persistence.Query;

import org.springframework.dao.DataAccessException;
import org.springframework.orm.jpa.JpaCallback;

/**
 * A convenience class that implements some common functionality for JPA 
 * datastore engines, that support searchable functionality.
 * 
 * To avoid code duplication and a loss of bug fixes, modifications to any 
 * 'native' data objects introduced by {@link JpaObject} SHALL also done in its 
 * respective {@link JpaObject} subclass. The database schema should be updated 
 * appropriately. 
 * 
 * Child classes provide the match queries used when a match string is given.
 * 
 * @param <N> Data object type (eg. Server) of DAO implementation.
 * @param <J> Database object type that the DAO implementation aligns with.
 */
public abstract class AbstractSearchableMutableJpaDaoImpl<N, J extends JpaObject<N>>
extends AbstractMutableJpaDaoImpl<N,J> implements SearchableDao<N>{

	/**
	 * Creates a match query with the specified match String and order by clause.
	 * @param em The entity manager to use to create the query.
	 * @param matchString      The string to match against.
	 * @param orderByClause    Order by clause to append.
	 * @return The query selecting the matching entities.
	 */
	protected abstract Query createMatchQuery(EntityManager em, String matchString, String orderByClause);

	/**
	 * Returns a list of all objects starting at a specified entry (counting from 0) using order by and maxResults.
	 * A <code>0</code> maxResults value is ignored, as is startAt in that case. If no match
	 * string is defined, all objects are selected.
	 * @param startAt Where to start the list. Zero indexed.
	 * @param maxResults      Maximum results to return. Zero ignores this.
	 * @param matchString      The string to match against (<code>null</code> means all objects).
	 * @param orderByColumnNames fields to order by (&nbsp;<code>null</code> means
	 *                       ignore ordering).
	 * @param orderByDirections orders of ordering field list. If specified, must be same length
	 *                       as orderByColumnNames.
	 * @return List A list of objects. 
	 * @throws RuntimeException If an unexpected problem occurs.
	 */
	@Override
	public List<N> getAll(int startAt, int maxResults, final String matchString, 
			final String[] orderByColumnNames, final SortDirection[] orderByDirections) 
	throws DataAccessException {

		/* Return list */
		List<J> jpaList = (List<J>)getJpaTemplate().execute(new JpaCallback() {

			@Override
			public Object doInJpa(EntityManager arg0) throws PersistenceException {
				Query query = null;

				/* Construct orderBy sql */
				String orderBy = generateOrderByClause(orderByColumnNames, orderByDirections);

				// The subclass match query is used only when StringUtil.defined accepts
				// matchString. Otherwise every entity is selected, with the same order by clause
				// in both cases.
				if (StringUtil.defined(matchString)) {
					query = createMatchQuery(arg0, matchString, orderBy);	
				} else {
					query = arg0.createQuery(getSelectAllQuery() + orderBy); 
				}

				/* Set the maximum results (if required) */
				if (maxResults > 0) {
					// startAt applies only together with a positive maxResults. startAt 20 with
					// maxResults 10 returns rows 20 to 29 (zero-indexed). With maxResults 0,
					// startAt is ignored and all rows come back.
					query.setMaxResults(maxResults);
					if (startAt > 0) {
						query.setFirstResult(startAt);
					}
				} 

				/* Execute and get results */
				return (query.getResultList());
			}
		});

		return (toNativeList(jpaList));
	}

	/**
	 * Creates a count query with the specified match String.
	 * @param em The entity manager to use to create the query.
	 * @param matchString      The string to match against.
	 * @return The query counting the matching entities.
	 */
	protected abstract Query createCountMatchQuery(EntityManager em, String matchString);

	/**
	 * Returns the number of entities that would match the specified search
	 * criteria ({link #getAll} without the start and row count parameters).
	 * @param matchString      The string to match against (<code>null</code> means all objects).
	 * @return Count of entities that match the specified search criteria.
	 */
	@Override
	public int getCount(final String matchString) throws DataAccessException {
		// JPQL count yields a Long, and intValue narrows it. Counts above Integer.MAX_VALUE would
		// not fit.
		return(((Number)getJpaTemplate().execute(new JpaCallback() {

			@Override
			public Object doInJpa(EntityManager arg0) throws PersistenceException {
				Query query = null;

				// This uses the same matchString test as getAll, so the count agrees with the
				// unpaged list.
				if (StringUtil.defined(matchString)) {
					query = createCountMatchQuery(arg0, matchString);
				} else {
					query = arg0.createQuery(getSelectCountQuery());
				}

				return (query.getSingleResult());		
			}
		})).intValue());
	}  
}
