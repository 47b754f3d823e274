/*
 * Data access for domain members, queried as AbstractDomainMember through Hibernate criteria built
 * on the base DAO's createBasicCriteria and createOrderedCriteria. DN lookups double each
 * backslash before a case-insensitive comparison, and save normalizes the DN unless the portal has
 * user privacy enabled. Deletion is soft: a native update stamps delete_time on
 * tnt_config.policyidentity rows, and deleteRemovedObjects uses it to retire a domain's members
 * whose importTime predates a given import. The paged getByType overloads run inside a session
 * callback and pass one alias set to both ordering and match criteria, so the domain join is
 * created once.
 */
package com.bellator.identity.imanager.backend.dao.data.impl.hibernate;

import com.bellator.common.util.StringUtil;
import com.bellator.identity.common.data.AbstractDomainMember;
import com.bellator.identity.common.data.Domain;
import com.bellator.identity.common.data.DomainMember;
import com.bellator.identity.common.data.DomainMemberUtil;
import com.bellator.identity.common.data.SortDirection;
import com.bellator.identity.imanager.backend.dao.data.DomainMemberDao;
import com.bellator.identity.imanager.backend.dao.data.PortalDao;
import com.bellator.identity.imanager.backend.dao.data.impl.hibernate.expression.NoWildcardLikeExpression;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.dao.InvalidDataAccessApiUsageException;
import org.springframework.orm.hibernate3.HibernateCallback;
import org.springframework.transaction.annotation.Transactional;

public class HibernateDomainMemberDaoImpl<T extends DomainMember> extends AbstractDirtyDaoImpl<T> implements DomainMemberDao<T> {
    private PortalDao portalDao;

    public PortalDao getPortalDao() {
        return portalDao;
    }

    public void setPortalDao(PortalDao portalDao) {
        this.portalDao = portalDao;
    }

    @Override
    protected String getQuickSearchColumnName() {
        return "name";
    }
    @Override
    protected Class getDataObjectClass() {
        return AbstractDomainMember.class;
    }
    
    @Override
    public T getByDN(String DN) throws DataAccessException {
        return getByDN(true, DN);
    }
    
    @Override
    protected Criteria createMatchCriteriaImpl(String match, Criteria criteria, Collection<String> aliases) {
        if (aliases == null || !aliases.contains("domain")) { 
            criteria.createAlias("domain", "domain");
            if(null != aliases) {
                aliases.add("domain");
            }
        }

        Disjunction temp = Restrictions.disjunction();
        temp.add(Restrictions.ilike("name", "%" + match + "%"));
        temp.add(Restrictions.ilike("domain.name", "%" + match + "%"));
        criteria.add(temp);
        return criteria;
    }
    
    @Override
    @Transactional
    public List<T> getByIds(int[] ids, boolean checkDirtyDeleted) throws DataAccessException {
        // Null or empty input returns a new empty list without querying.
        if (ids == null || ids.length == 0) {
            return new ArrayList<>();
        }
        DetachedCriteria criteria = createBasicCriteria(true, checkDirtyDeleted);
        // The int[] is boxed into a List<Integer> for the in() restriction.
        criteria.add(Restrictions.in("id", Arrays.stream(ids).boxed().collect(Collectors.toList())));
        return (List<T>) getHibernateTemplate().findByCriteria(criteria);
    }
    
    @Override
    public List<T> getByName(String name) throws DataAccessException {
        // Defaults: dirty/deleted check on, case-insensitive name, members with or without a DN.
        return getByName(true, name, true, false);
    }
    
    @Deprecated
    @Override
    @Transactional
    public T getByDN(boolean checkDirtyDeleted, String DN) throws DataAccessException {
        DetachedCriteria criteria = createBasicCriteria(true, checkDirtyDeleted);
        // The DN passes through escapeDn first, so a value such as "CN=a\,b" is compared as
        // "CN=a\\,b" by the NoWildcardLikeExpression ilike.
        criteria.add(NoWildcardLikeExpression.ilike("DN", escapeDn(DN)));
        
        List<T> users = getHibernateTemplate().findByCriteria(criteria);
        // No row yields null; two or more rows mean duplicate DNs and raise
        // DataIntegrityViolationException rather than returning either one.
        if(users.size() > 1) {
            throw new DataIntegrityViolationException("More than one user returned for DN " + DN);
        }
        return users.size() == 1 ? users.get(0) : null;
    }

    @Override
    @Transactional
    public List<T> getByDomain(Domain domain) throws DataAccessException {
        // Always filters dirty/deleted, unlike the overloads that take checkDirtyDeleted.
        DetachedCriteria criteria = createBasicCriteria(true, true);
        criteria.add(Restrictions.eq("domain", domain));

        return (List<T>) getHibernateTemplate().findByCriteria(criteria);
    }
    
    @Override
    @Transactional(readOnly=false)
    public T save(T dataObject) throws DataAccessException {
    	// The DN is replaced by its DomainMemberUtil.normalizeDn form only when StringUtil.defined
    	// accepts it and either no PortalDao is set or the portal has user privacy disabled; with
    	// privacy enabled the DN is stored as supplied.
    	if (StringUtil.defined(dataObject.getDN()) && ((getPortalDao() == null) || !getPortalDao().getPortal().isUserPrivacyEnabled())) {
    		dataObject.setDN(DomainMemberUtil.normalizeDn(dataObject.getDN()).toString());
        }
        return super.save(dataObject);
    }

    @Override
    public List<T> getByNameInDomain(String name, int domainId) throws DataAccessException {
        return getByNameInDomain(true, name, domainId, true);
    }
    
    @Override
    @Transactional
    public List<T> getByNameInDomain(boolean checkDirtyDeleted, String name, int domainId, boolean caseInsensative) throws DataAccessException {
        DetachedCriteria criteria = createBasicCriteria(true, checkDirtyDeleted);

        // caseInsensative selects a NoWildcardLikeExpression ilike; otherwise the name must be
        // equal exactly.
        if(caseInsensative) {
            criteria.add(NoWildcardLikeExpression.ilike("name", name));
        } else {
            criteria.add(Restrictions.eq("name", name));            
        }

        // The domain is filtered through the "domain.id" property path, so only its id is needed.
        criteria.add(Restrictions.eq("domain.id", domainId));
        return (List<T>) getHibernateTemplate().findByCriteria(criteria);
    }
    
    @Transactional
    @Override
    public List<T> getByName(boolean checkDirtyDeleted, String name, boolean caseInsensative, boolean wantNoDn) throws DataAccessException {
        DetachedCriteria criteria = createBasicCriteria(true, checkDirtyDeleted);
        if(caseInsensative) {
            criteria.add(NoWildcardLikeExpression.ilike("name", name));
        } else {
            criteria.add(Restrictions.eq("name", name));            
        }
        
        // wantNoDn keeps only members whose DN is null.
        if(wantNoDn) {
            criteria.add(Restrictions.isNull("DN"));
        }
        return (List<T>) getHibernateTemplate().findByCriteria(criteria);
    }

    @Override
    @Transactional
    public List<T> getRemovedObjects(Domain d, Date importTime) throws DataAccessException {
        DetachedCriteria criteria = createBasicCriteria(true, true);
        criteria.add(Restrictions.eq("domain", d));
        // Members of the domain whose importTime is strictly earlier than importTime count as
        // removed.
        criteria.add(Restrictions.lt("importTime", importTime));

        return (List<T>) getHibernateTemplate().findByCriteria(criteria);
    }
    
    @Override
    public void deleteAll(Collection<T> dataObjects) {
        // Null or empty input skips the update, but flushAndClearIfNecessary still runs. The
        // update is native SQL, so instances already loaded in the session keep their previous
        // state.
        if(dataObjects != null && !dataObjects.isEmpty()) {
            final Collection<Integer> ids = dataObjects.parallelStream().map( o -> o.getId()).collect(Collectors.toList());
            getHibernateTemplate().execute(new HibernateCallback<Integer>() {
                @Override
                public Integer doInHibernate(Session session) throws HibernateException, SQLException {
                    Query sqlQuery = session.createSQLQuery("update tnt_config.policyidentity set delete_time = now() where id in (:ids)");
                    sqlQuery.setParameterList("ids", ids);
                    return sqlQuery.executeUpdate();                    
                }
            });
        }
        flushAndClearIfNecessary();
    }
    
    @Override
    @Transactional(readOnly=false)
    public List<T> deleteRemovedObjects(Domain d, Date importTime) throws DataAccessException {
        // The same list is returned after deletion, empty when nothing predates importTime.
        List<T> removedObjects = getRemovedObjects(d, importTime);
        if (removedObjects != null && !removedObjects.isEmpty()) {
            deleteAll(removedObjects);
        }
        return removedObjects;
    }
    
    public static String escapeDn(String dn) {
        // The possessive {1}+ matches one backslash at a time and the replacement writes two, so
        // every backslash is doubled: "a\b" becomes "a\\b" and "a\\b" becomes "a\\\\b".
        return dn.replaceAll("(\\\\{1}+)","\\\\\\\\");
    }

    @Override
    @Transactional
    public int getCountForDomain(Domain domain) throws DataAccessException {
        DetachedCriteria criteria = createBasicCriteria(true, true);
        criteria.add(Restrictions.eq("domain", domain));
        // The rowCount projection returns a single Number row, read as an int.
        criteria.setProjection(Projections.rowCount());
        return ((Number)getHibernateTemplate().findByCriteria(criteria).get(0)).intValue();
    }

	@Override
	@Transactional
	public List<T> getByType(final Integer[] type, final Domain domain, final String[] orderByFieldNames,
			final SortDirection[] orderByDirection, final int startAt, final int maxRecords) throws DataAccessException {
		return (List<T>) getHibernateTemplate().execute(new HibernateCallback() {

			@Override
			public Object doInHibernate(Session session) throws HibernateException, SQLException {

				Criteria criteria = createOrderedCriteria(true, orderByFieldNames, orderByDirection, session);

				// A null type or domain drops that filter.
				if (type != null) {
					criteria.add(Restrictions.in("domainObjectType", type));
				}

				if (domain != null) {
					criteria.add(Restrictions.eq("domain", domain));
				}

				// A negative startAt disables paging; otherwise maxRecords must be positive. E.g.
				// startAt 20, maxRecords 10 returns the 21st to 30th rows in the requested order.
				if (startAt >= 0) {
					if (maxRecords <= 0) {
						throw new InvalidDataAccessApiUsageException("must return at least one record");
					}
					criteria.setMaxResults(maxRecords);
					criteria.setFirstResult(startAt);
				}

				@SuppressWarnings("unchecked")
				List<T> ret = criteria.list();
				return ret;
			}
		});
	}

	@Override
	@Transactional
	public List<T> getByType(final Integer[] type, final Domain domain, final String match,
			final String[] orderByFieldNames, final SortDirection[] orderByDirection, final int startAt,
			final int maxRecords) throws DataAccessException {

		return (List<T>) getHibernateTemplate().execute(new HibernateCallback() {
			@Override
			public Object doInHibernate(Session session) throws HibernateException, SQLException {

				// Shared with createOrderedCriteria and createMatchCriteria, so a "domain" alias
				// made for ordering is reused by createMatchCriteriaImpl instead of being added
				// again.
				Collection<String> aliases = new HashSet<String>();
				Criteria criteria = createOrderedCriteria(true, orderByFieldNames, orderByDirection, session, aliases);

				if (type != null) {
					criteria.add(Restrictions.in("domainObjectType", type));
				}

				if (domain != null) {
					criteria.add(Restrictions.eq("domain", domain));
				}

				// The match applies only when StringUtil.defined(match); paging is then set on
				// whichever criteria is returned.
				Criteria matchCriteria = StringUtil.defined(match) ? createMatchCriteria(match, criteria, aliases) : criteria;

				if (startAt >= 0) {
					if (maxRecords <= 0) {
						throw new InvalidDataAccessApiUsageException("must return at least one record");
					}
					matchCriteria.setMaxResults(maxRecords);
					matchCriteria.setFirstResult(startAt);
				}

				@SuppressWarnings("unchecked")
				List<T> ret = matchCriteria.list();
				return ret;
			}
		});
	}
    
    @Override
    @Transactional
    public List<T> getByType(Integer[] type, Domain domain) throws DataAccessException {
        // Unpaged, unordered variant; with both arguments null it returns every member passing the
        // basic criteria.
        DetachedCriteria criteria = createBasicCriteria(true, true);

        if (type != null) {
            criteria.add(Restrictions.in("domainObjectType", type));
        }

        if (domain != null) {
            criteria.add(Restrictions.eq("domain", domain));
        }

        return (List<T>) getHibernateTemplate().findByCriteria(criteria);
    }
}
