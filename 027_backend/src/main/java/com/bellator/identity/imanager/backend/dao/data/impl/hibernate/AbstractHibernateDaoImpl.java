package com.bellator.identity.imanager.backend.dao.data.impl.hibernate;

import com.bellator.common.util.StringUtil;
import com.bellator.common.util.ThreadProperties;
import com.bellator.identity.common.data.DataObjectFactory;
import com.bellator.identity.common.data.Dirty;
import com.bellator.identity.common.data.SoftDeletableDataObject;
import com.bellator.identity.common.data.SortDirection;
import com.bellator.identity.imanager.backend.dao.data.impl.hibernate.criterion.SqlFormulaOrder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.hibernate.Criteria;
import org.hibernate.Hibernate;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.engine.SessionFactoryImplementor;
import org.hibernate.engine.SessionImplementor;
import org.hibernate.impl.CriteriaImpl;
import org.hibernate.impl.SessionImpl;
import org.hibernate.loader.criteria.CriteriaQueryTranslator;
import org.hibernate.type.Type;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.InvalidDataAccessApiUsageException;
import org.springframework.orm.hibernate3.HibernateCallback;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;
import org.springframework.transaction.annotation.Transactional;

public abstract class AbstractHibernateDaoImpl<T> extends HibernateDaoSupport 
{
	/**
	 * Thread property which allows client code to tell the DAO to 
	 * flush/clear the session during any modify operation.
	 * 
	 * NB! Use as a last resort since it will cause significant performance
	 * implications.
	 * 
	 * @see #flushAndClearIfNecessary()
	 */
	public static final String FLUSH_AND_CLEAR_THREAD_PROPERTY_KEY = "enabledFlushAndClear";

	/** Pattern for matching order-by field/direction values from {@link CriteriaImpl} */
	public static final Pattern ORDER_BY_MATCH_PATTERN = Pattern.compile("^(.*)\\s+(asc|desc)",Pattern.CASE_INSENSITIVE);

	/** Maximum session size */
	private static final int MAX_SESSION_SIZE=50;
	
	/** Logger instance */
	protected Logger log;

	/** Data object factory */
	private DataObjectFactory dataObjectFactory = null;

	/**
	 * Default constructor which initializes the logger
	 */
	protected AbstractHibernateDaoImpl() 
	{
		log = LoggerFactory.getLogger(this.getClass());
	}
	
	protected Logger getLog() 
	{
		return log;
	}

	public void setDataObjectFactory(DataObjectFactory doFactory) 
	{
		this.dataObjectFactory = doFactory;
	}
	
	public DataObjectFactory getDataObjectFactory() 
	{
		return dataObjectFactory;
	}
	
	public void init() 
	{
		
	}

	
	/**
	 * <p>
	 * Within a transaction, Hibernate will maintain (cache) a reference
	 * to each DataObject created/saved in the hibernate session.  This
	 * flushes the current session and then evicts all entities held in its
	 * persistence context (or clears the session if it is not a
	 * {@link SessionImpl}).
	 * </p>
	 * 
	 * @param doFlushAndClear - true if flush/clear should be done, false if 
	 * 							the call should be ignored and nothing done.
	 */
	protected void flushAndClearIfNecessary(boolean doFlushAndClear) 
	{
		if (doFlushAndClear) 
		{
			final Session session = getHibernateTemplate().getSessionFactory().getCurrentSession();
			
			if (log.isDebugEnabled()) {
				log.debug("Flushing and clearing session at session size: "+
							session.getStatistics().getEntityCount());
			}

			session.flush(); 
					
			if (session instanceof SessionImpl) 
			{
				Collection toEvict = new ArrayList(((SessionImpl)session).getPersistenceContext().getEntitiesByKey().values());
				for (Object value : toEvict) 
				{
					session.evict(value);
				} 
			}
			else 
			{
				session.clear();
			}
		}
	}
	
	/**
	 * Persists the given object and flushes/clears the session if required.
	 */
	@Transactional
	public T save(final T obj) throws DataAccessException 
	{
		 return (T)getHibernateTemplate().execute(new HibernateCallback<T>() {

			public T doInHibernate(Session session) throws HibernateException,
					SQLException 
			{
				session.persist(obj);
				flushAndClearIfNecessary();
				return obj;
			}
		});		
	}

	protected abstract Class getDataObjectClass();
	
	/**
	 * 
	 * @return true if you want to flush and clear the session after EVERY
	 *          single save operation.  Should be rare as it severely hurts
	 *          performance.
	 */
	protected boolean doEagerFlush() { return false; }

	/**
	 * Shortcut to {@link #flushAndClearIfNecessary(boolean)} that looks up
	 * the eager-flush setting and the thread property.
	 * @see #flushAndClearIfNecessary(boolean)
	 */
	protected void flushAndClearIfNecessary() 
	{
		Boolean doFlushAndClear = (Boolean)ThreadProperties.getThreadProperty(FLUSH_AND_CLEAR_THREAD_PROPERTY_KEY);
		flushAndClearIfNecessary(doEagerFlush() || (doFlushAndClear!=null && doFlushAndClear));
	}
	
	public void delete(T dataObject) throws DataAccessException 
	{
		getHibernateTemplate().delete(dataObject);
		flushAndClearIfNecessary();
	}

	public void deleteAll() throws DataAccessException 
	{
		if (SoftDeletableDataObject.class.isAssignableFrom(getDataObjectClass())) {
			for (T obj : getAll()) {
				delete(obj);
			}
		}
		else {
			deleteWhere(null,(Object[])null, null);
		}
		
	}

	@Deprecated
	@Transactional
	public int deleteWhere(String whereClause, Object[] parameters, int[] sqlTypes) throws DataAccessException 
	{
		String query = "delete " + getDataObjectClass().getName();
		
		if (StringUtil.defined(whereClause)) 
		query += " where " + whereClause;
		
		int deleteCount = getHibernateTemplate().bulkUpdate(query, parameters);
		
		return deleteCount;
	}

	@Transactional
	public List<T> getAll() throws DataAccessException 
	{
		return getAll(true);
	}

	@Transactional
	public List<T> getAll(boolean checkDirtyDeleted) throws DataAccessException 
	{
		return getAll(checkDirtyDeleted, false);
	}
	
	@Transactional
	public List<T> getAll(boolean checkDirtyDeleted,final boolean excludeSpecialObjects) throws DataAccessException 
	{
		return getAll(checkDirtyDeleted,excludeSpecialObjects,null,null,-1,-1);
	}

	/**
	 * Creates an basic ordered criteria that does NOT do any special checks
	 * @param checkDirtyDeleted - if dirty deleted objects should be excluded
	 * @param orderByFieldNames - array of property names to order by
	 * @param orderByDirection - array of direction of ordering
	 * @param session - session to use when creating the criteria
	 * @return created criteria
	 */
	protected Criteria createOrderedCriteria(boolean checkDirtyDeleted, 
										   String[] orderByFieldNames,
										   SortDirection[] orderByDirection,
										   Session session) 
	{
		return createOrderedCriteria(checkDirtyDeleted, orderByFieldNames, orderByDirection, session, new HashSet<String>());
	}

	/**
	 * Creates a basic detached criteria for the data object class
	 * @param checkSoftDeleted - if soft deleted objects should be excluded
	 * @param checkDirtyDeleted - if dirty deleted objects should be excluded
	 * @return created criteria
	 */
	protected DetachedCriteria createBasicCriteria(boolean checkSoftDeleted, boolean checkDirtyDeleted) 
	{
		DetachedCriteria criteria = DetachedCriteria.forClass(getDataObjectClass());
		if (SoftDeletableDataObject.class.isAssignableFrom(getDataObjectClass()) && checkSoftDeleted)  {
			criteria.add(Restrictions.isNull("deleteTime"));
		}
		if (Dirty.class.isAssignableFrom(getDataObjectClass()) && checkDirtyDeleted)
		{
			Disjunction temp = Restrictions.disjunction();
			temp.add(Restrictions.isNull("dirtyStatusId"));
			temp.add(Restrictions.ne("dirtyStatusId", 3));
			criteria.add(temp);
		}
		return criteria;
	}

	
	/**
	 * Creates an basic ordered criteria that does NOT do any special checks
	 * @param checkDirtyDeleted - if dirty deleted objects should be excluded
	 * @param orderByFieldNames - array of property names to order by
	 * @param orderByDirection - array of direction of ordering
	 * @param session - session to use when creating the criteria
	 * @param aliases - collection with aliases which are already used on the
	 * 					criteria.  It will be populated with any new aliases
	 * @return created criteria
	 */
	protected Criteria createOrderedCriteria(boolean checkDirtyDeleted, 
										   String[] orderByFieldNames,
										   SortDirection[] orderByDirection,
										   Session session,
										   Collection<String> aliases) 
	{
		Criteria criteria = createBasicCriteria(true, checkDirtyDeleted).getExecutableCriteria(session);
		return createOrderedCriteria(criteria, orderByFieldNames, orderByDirection, aliases);
	}

	protected Criteria createOrderedCriteria(Criteria criteria,
										   String[] orderByFieldNames,
										   SortDirection[] orderByDirection,
										   Collection<String> aliases) 
	{
		if (orderByFieldNames != null) {
			if (orderByDirection == null || orderByFieldNames.length != orderByDirection.length)
				throw new InvalidDataAccessApiUsageException("order-by direction count must equals field name count");
			
			for (int i=0;i<orderByFieldNames.length;i++) {

				
				// support for sub-property sorting
				String fieldName = orderByFieldNames[i];
				
				String[] temp = orderByFieldNames[i].split("\\.");
				if (temp.length==2 && !aliases.contains(temp[0])) {
					criteria.createAlias(temp[0], temp[0], CriteriaSpecification.LEFT_JOIN);
					aliases.add(temp[0]);
				}
				else if (temp.length==3 && !aliases.contains(temp[0] + "." + temp[1]))  
				{
					criteria.createAlias(temp[0] + "." + temp[1], temp[0] + "_" + temp[1], CriteriaSpecification.LEFT_JOIN);
					aliases.add(temp[0] + "." + temp[1]);
					fieldName = temp[0] + "_" + temp[1]  + "." + temp[2];
				}

				Order order = null;
				if (fieldName.indexOf((int)' ')>0) {
					// field names containing a space are treated as SQL formula expressions
					order = new SqlFormulaOrder(fieldName);
				}
				else 
				{
					order = orderByDirection[i]==SortDirection.ASCENDING ? Order.asc(fieldName) : Order.desc(fieldName);
				}
				
				if (getLog().isTraceEnabled()) {
					getLog().trace("Adding order-by: " + order);
				}
				criteria.addOrder(order.ignoreCase());
			}
		}
		return criteria;
	}
	
	/**
	 * Returns a criterion for descendant implementors to use to filter
	 * out special objects from the normal getAll view.  Clients must
	 * explicitly request this criterion to be applied.
	 * @return null (default is to not check for special objects)
	 */
	protected Criterion createSpecialObjectsCriterion() 
	{
		return null;
	}
	
	@Transactional
	public List<T> getAll(final boolean checkDirtyDeleted, 
						  String[] orderByFieldNames,
						  SortDirection[] orderByDirection,
						  int startAt, 
						  int maxResults) 
		throws DataAccessException 
	{
		return getAll(checkDirtyDeleted,false,orderByFieldNames,orderByDirection,startAt,maxResults);
	}


	@Transactional
	public List<T> getAll(final boolean checkDirtyDeleted,
						  final boolean excludeSpecialObjects,
						  final String[] orderByFieldNames,
						  final SortDirection[] orderByDirection,
						  final int startAt, 
						  final int maxResults) 
		throws DataAccessException 
	{
		return (List<T>)getHibernateTemplate().execute(new HibernateCallback() {

			public Object doInHibernate(Session session) throws HibernateException, SQLException 
			{
				Criteria criteria = createOrderedCriteria(checkDirtyDeleted,
													orderByFieldNames,
													orderByDirection,
													session);
				
				if (excludeSpecialObjects) {
					Criterion temp = createSpecialObjectsCriterion();
					if (temp!=null) criteria.add(Restrictions.not(temp));
				}
					
				if (startAt>=0) {
					if (maxResults<=0)
						throw new InvalidDataAccessApiUsageException("must return at least one record");
					criteria.setMaxResults(maxResults);
					criteria.setFirstResult(startAt);
				}
				else if (maxResults>0)
					criteria.setMaxResults(maxResults);
				
				return criteria.list();
			}
		});		
	}

	public List<T> getAll(boolean checkDirtyDeleted, 
							String match,
							String[] orderByFieldNames,
							SortDirection[] orderByDirection,
							int startAt,
							int maxRecords) 
		throws DataAccessException 
	{
		return getAll(checkDirtyDeleted,false,null,match,orderByFieldNames,orderByDirection,startAt,maxRecords);
	}

	@Transactional
	public List<T> getAll(final boolean checkDirtyDeleted,
						  final boolean excludeSpecialObjects,
						  final Map<String,Object> whereProperties, 
						  final String match,
						  final String[] orderByFieldNames,
						  final SortDirection[] orderByDirection,
						  final int startAt,
						  final int maxRecords) 
		throws DataAccessException 
	{
		return (List<T>)getHibernateTemplate().execute(new HibernateCallback() {

			public Object doInHibernate(Session session) throws HibernateException, SQLException 
			{
				Collection<String> aliases = new HashSet<String>();
				Criteria criteria = createOrderedCriteria(checkDirtyDeleted,
													orderByFieldNames,
													orderByDirection,
													session,
													aliases);
				
				Criteria matchCriteria = createMatchCriteria(match, criteria, aliases);
				
				if (whereProperties != null) {
					for (String propName : whereProperties.keySet()) {
						Object value = whereProperties.get(propName);
						matchCriteria.add(value!=null ? 
											(!value.getClass().isArray() ? Restrictions.eq(propName, value) :
												            			   Restrictions.in(propName, (Object[])value)) : 
											Expression.isNull(propName));
					}
				}
				if (excludeSpecialObjects) {
					Criterion temp = createSpecialObjectsCriterion();
					if (temp!=null) matchCriteria.add(Restrictions.not(temp));
				}
				if (startAt>=0) {
					if (maxRecords<=0)
						throw new InvalidDataAccessApiUsageException("must return at least one record");
					matchCriteria.setMaxResults(maxRecords);
					matchCriteria.setFirstResult(startAt);
					
					matchCriteria = adjustMatchForDoubleQuery(matchCriteria, orderByFieldNames, orderByDirection);
				}
				
				return matchCriteria.list();
			}
		});
		
	}

	/**
	 * NB! Do not use transaction annotation, called by {@link #getAll(boolean, boolean, Map, String, String[], SortDirection[], int, int)}
	 * If the implementing child requires it, the IDs of the matching records
	 * are read in a first query and the list of IDs is used in the "real" query.
	 * @param criteria - criteria to adjust
	 * @param orderByFieldNames - ordered field names
	 * @param orderByDirection - order field directions
	 * @return criteria if no re-query is necessary or adjusted query with real
	 * 			IDs in order.
	 * @throws DataAccessException
	 */
	@SuppressWarnings("unchecked")
	protected Criteria adjustMatchForDoubleQuery(Criteria criteria, 
										 String[] orderByFieldNames,
										 SortDirection[] orderByDirection)
			throws DataAccessException 
	{
		if (doesMatchRequireDoubleQuery()) {
			getLog().debug("Match query requires intermediate list on column " + getMatchDoubleQueryIdColumn() + ", original criteria: " + criteria);
			ProjectionList projList = Projections.projectionList(); 
			projList.add(Projections.id()); 
			if (criteria instanceof CriteriaImpl) {

				CriteriaImpl criteriaImpl = (CriteriaImpl) criteria;
	            SessionImplementor session = criteriaImpl.getSession();
	            SessionFactoryImplementor factory = session.getFactory();
	            CriteriaQueryTranslator translator = new CriteriaQueryTranslator(factory, criteriaImpl, criteriaImpl.getEntityOrClassName(), CriteriaQueryTranslator.ROOT_SQL_ALIAS);

				Iterator<CriteriaImpl.OrderEntry> orderBys = ((CriteriaImpl)criteria).iterateOrderings();
				Matcher orderMatcher = null;
				Order orderBy = null;
				String orderString = null;
				String orderProperty = null;				
						
				String orderAlias = null;
				int orderIndex = 0;
				while(orderBys.hasNext()) {
					orderBy = orderBys.next().getOrder();
					orderString = orderBy.toSqlString(criteria,translator);				
					orderMatcher = ORDER_BY_MATCH_PATTERN.matcher(orderString);
					
					if (orderMatcher.matches()) 
					{
						orderProperty = orderMatcher.group(1);						
						orderAlias = "orderBy" + orderIndex;
						
						if (getLog().isTraceEnabled()) {
							getLog().trace("Processing order-by {}, alias {}",new Object[]{orderProperty,orderAlias});
						}
							
						projList.add(Projections.sqlProjection(orderProperty + " as " + orderAlias, new String[] { orderAlias}, new Type[]{Hibernate.STRING}));
					}
					else {
						getLog().warn("Order-by does not match pattern: " + orderString);
					}
					orderIndex++;
				}				
			}
			else {
				getLog().warn("Criteria not CriteriaImpl, order-by extraction not currently implemented.. things likely not to work...");
			}
			
 
			criteria.setProjection(Projections.distinct(projList)); 

			if (getLog().isTraceEnabled()) {
				getLog().trace("Adjusted ID criteria: " + criteria);
			}
			
			List results = criteria.list();
			getLog().debug("Read " + results.size() + " intermediate ids");
			
			List idlist = new ArrayList();
			Integer intValue = null;
			for (Iterator idIterator = results.iterator(); idIterator.hasNext();) {
				Object record = idIterator.next();
				if (record instanceof Number) 
				{
					intValue = ((Number)record).intValue();
				} 
				else if (record instanceof Object[]) 
				{
					intValue = ((Number)((Object[])record)[0]).intValue();
				}
				else {
					throw new IllegalArgumentException("Unexpected id type " + record.getClass());
				}

				idlist.add(intValue);
			}
			
			if (idlist.size()>0) {
				criteria = getSession().createCriteria(getDataObjectClass());
				if (orderByFieldNames != null && orderByFieldNames.length>0) 
				{
					criteria = createOrderedCriteria(criteria, orderByFieldNames, orderByDirection, new HashSet());
				}
				criteria.add(Expression.in(getMatchDoubleQueryIdColumn(), idlist));
				if (getLog().isTraceEnabled()) {
					getLog().trace("Get-by-ID criteria: " + criteria);
				}
			}
			
		}
		return criteria;
	}
	
	/**
	 * 
	 * @return column used which is compared against to perform a match query.
	 */
	protected String getMatchDoubleQueryIdColumn() {
		throw new UnsupportedOperationException("Child must implement");
	}

	/**
	 * Does the implementing child require an auto-adjusted double query
	 * for a paged match? The default is NO!
	 * @return yes or no
	 */
	protected boolean doesMatchRequireDoubleQuery() {
		return false;
	}

	/**
	 * Returns a list of all non-deleted objects that match the given string. 
	 * Matching is done using LIKE operator.
	 * @param checkDirtyDeleted - if dirty-deleted objects should be excluded
	 * @param excludeSpecialObjects - if special objects should be excluded
	 * @param match - match string
	 * @param combined - if the combined match query should be used
	 * @param startAt - return results starting at
	 * @param maxRecords - maximum records to return
	 * @return list of objects which match
	 */
	@Transactional
	public List<T> getAll(final boolean checkDirtyDeleted,
						  final boolean excludeSpecialObjects,
						  final String match,
						  final boolean combined,
						  final int startAt,
						  final int maxRecords) 
		throws DataAccessException 
	{
		if (combined) {
			return (List<T>)getHibernateTemplate().execute(

				new HibernateCallback() {
		
					public Object doInHibernate(Session session) throws HibernateException, SQLException 
					{					
						Query q = session.createQuery(createCombinedMatchQuery(checkDirtyDeleted));
						q.setString("match", "%" + match + "%");
						if (excludeSpecialObjects) {
							// TODO Add support for excluding special objects?
						}
						if (startAt>=0) {
							if (maxRecords<=0)
								throw new InvalidDataAccessApiUsageException("must return at least one record");
							q.setMaxResults(maxRecords);
							q.setFirstResult(startAt);
						}
		
					return q.list();
					}
				}
			);	
		}
		return getAll(checkDirtyDeleted, excludeSpecialObjects, null, match, null, null, startAt, maxRecords);
	}

	/**
	 * Returns a list of all non-deleted objects matching the given string. 
	 * Matching is done using LIKE operator.
	 * @param checkDirtyDeleted - if should ignore dirty objects
	 * @param match - match string
	 * @param combined - if the combined match query should be used
	 * @param startAt - return results starting at
	 * @param maxRecords - maximum records to return
	 * @return list of objects which match
	 */
	public List<T> getAll(boolean checkDirtyDeleted, 
							String match,
							boolean combined,
							int startAt,
							int maxRecords) 
		throws DataAccessException 
	{
		return getAll(checkDirtyDeleted,false,match,combined,startAt,maxRecords);
	}

	/**
	 * Create a criteria which will be used when a match is desired.  
	 * Default implementation returns the given criteria unchanged.
	 * @param match - string to match on the view.
	 * @param criteria - criteria to add match expressions too
	 * @param aliases - criteria which have already been applied (don't create
	 * 					extra aliases on the same property)
	 * @return criteria with match expressions applied
	 */
	protected Criteria createMatchCriteriaImpl(String match, Criteria criteria, Collection<String> aliases) 
	{ 
		return criteria;
	}
	
	/**
	 * Create a criteria which will be used when a match is desired, returning
	 * distinct root entities.
	 * @param match - string to match on the view.
	 * @param criteria - criteria to add match expressions too
	 * @param aliases - criteria which have already been applied (don't create
	 * 					extra aliases on the same property)
	 * @return criteria with match expressions applied
	 */
	protected final Criteria createMatchCriteria(String match, Criteria criteria, Collection<String> aliases)
	{
		return createMatchCriteriaImpl(match, criteria, aliases)
				.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
	}

	/**
	 * 
	 * @param checkDirtyDeleted - if dirty deleted objects should be excluded
	 * @return combined match query string
	 */
	protected String createCombinedMatchQuery(boolean checkDirtyDeleted)
	{
		String query = "from " + this.getDataObjectClass() + " where deleteTime is null";
		if (checkDirtyDeleted) 
		{
			query += " and (dirtyStatusId is null or dirtyStatusId != 3)"; 
		}
		return query;
	}

}
