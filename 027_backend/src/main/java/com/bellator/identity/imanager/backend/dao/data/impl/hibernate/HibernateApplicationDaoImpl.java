/*
 * Stores and queries application records through Hibernate with the dirty-status handling of its
 * base class. Protocol queries come in two styles. One is an HQL string from
 * createCombinedMatchQuery that matches text against the label built from the name and protocol
 * name. The other is criteria with ordering, a text match on names and numeric columns, and
 * paging. Both styles leave out the three system Any applications. Deleting an application still
 * referenced by a policy only marks it and those policies with dirty status 3, and
 * cleanupDirtyStatus later clears or removes applications that no dirty policy references any
 * more.
 */
package com.bellator.identity.imanager.backend.dao.data.impl.hibernate;

import com.bellator.common.util.StringUtil;
import com.bellator.identity.common.data.Application;
import com.bellator.identity.common.data.DefaultApplication;
import com.bellator.identity.common.data.DefaultPolicy;
import com.bellator.identity.common.data.Protocol;
import com.bellator.identity.common.data.SortDirection;
import com.bellator.identity.imanager.backend.dao.data.ApplicationDao;
import com.bellator.identity.imanager.backend.dao.data.HostedApplicationDao;

import java.sql.SQLException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.hibernate.Criteria;
import org.hibernate.Hibernate;
import org.hibernate.HibernateException;
import org.hibernate.LockMode;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Conjunction;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.InvalidDataAccessApiUsageException;
import org.springframework.orm.hibernate3.HibernateCallback;
import org.springframework.transaction.annotation.Transactional;

/**
 * Hibernate based implementation for application data objects.
 */
public class HibernateApplicationDaoImpl extends AbstractDirtyDaoImpl<Application> 
    implements ApplicationDao {
    private HostedApplicationDao hostedApplicationDao;
    
    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("rawtypes")
    @Override
    protected Class getDataObjectClass() {
        // Supplies the mapped entity class, so applications are queried as DefaultApplication.
        return DefaultApplication.class;
    }

    @Override
    protected String getQuickSearchColumnName() {
        return "name";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional
    public Collection<Application> getByProtocol(Protocol p) throws DataAccessException {
        DetachedCriteria criteria = createBasicCriteria(true, true);
        criteria.add(Restrictions.eq("protocol", p));
        // The special objects criterion is negated so the built-in Any TCP, Any UDP and Any ICMP
        // system applications are left out, as in the other protocol queries.
        Criterion temp = createSpecialObjectsCriterion();
        if (temp != null) {
            criteria.add(Restrictions.not(temp));
        }
        return getHibernateTemplate().findByCriteria(criteria);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<Application> getByProtocol(Protocol[] protocols) throws DataAccessException {
        // Passing -1 for startAt and maxRecords turns paging off, and the null match and ordering
        // arrays leave the criteria form unfiltered by text.
        return getByProtocol(protocols, null, null, -1, -1);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional
    public Collection<Application> getByProtocol(final Protocol[] protocols, final String match, 
            boolean combined, final int startAt, final int maxRecords) throws DataAccessException {
        // The combined form matches the text against the label name (protocol) through HQL;
        // otherwise the call falls through to the criteria form with no ordering.
        if (combined) {
            return (List) getHibernateTemplate().execute(new HibernateCallback() {
                @Override
                public Object doInHibernate(Session session) throws HibernateException, SQLException {
                    String tempQuery = createCombinedMatchQuery(true);
                    // The protocol condition is spliced in just before the order by clause, which
                    // relies on createCombinedMatchQuery ending with that clause; passing true
                    // makes the query skip applications marked dirty deleted.
                    tempQuery = tempQuery.replace("order by", 
                            "and application.protocol.id in (:protocols) order by");
                    Query q = session.createQuery(tempQuery);
                    // The match is wrapped in wildcards and compared lowercased with the label, so
                    // a match of web finds an application named Web on protocol TCP, whose label
                    // is Web (TCP).
                    q.setString("match", "%" + match + "%");
                    // Protocols are bound by id because the HQL compares application.protocol.id.
                    Integer[] ids = new Integer[protocols.length];
                    for (int i = 0; i < protocols.length; i++) {
                        ids[i] = protocols[i].getId();
                    }
                    q.setParameterList("protocols", ids);
                    // A negative startAt disables paging; otherwise maxRecords must be positive or
                    // the call throws.
                    if (startAt >= 0) {
                        if (maxRecords <= 0) {
                            throw new InvalidDataAccessApiUsageException("must return at least one record");
                        }
                        q.setMaxResults(maxRecords);
                        q.setFirstResult(startAt);
                    }
                    return q.list();
                }
            });
        } else {
            return getByProtocol(protocols, match, null, null, startAt, maxRecords);
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional
    public Collection<Application> getByProtocol(final Protocol[] protocols, final String[] orderByFieldNames, 
            final SortDirection[] orderByDirections, 
            final int startAt, final int maxRecords) throws DataAccessException {
        return (List) getHibernateTemplate().execute(new HibernateCallback() {
            @Override
            public Object doInHibernate(Session session) throws HibernateException, SQLException {
                // Ordering is set up first, then the protocol and special object filters, then
                // optional paging under the same startAt and maxRecords rule as the other queries.
                Criteria criteria = createOrderedCriteria(true, orderByFieldNames, orderByDirections, 
                        session);
                criteria.add(Restrictions.in("protocol", protocols));
                Criterion temp = createSpecialObjectsCriterion();
                if (temp != null) {
                    criteria.add(Restrictions.not(temp));
                }
                if (startAt >= 0) {
                    if (maxRecords <= 0) {
                        throw new InvalidDataAccessApiUsageException("must return at least one record");
                    }
                    criteria.setFirstResult(startAt);
                    criteria.setMaxResults(maxRecords);
                }
                return criteria.list();
            }
        });
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional
    public Collection<Application> getByProtocol(final Protocol[] protocols, final String match, 
            final String[] orderByFieldNames, final SortDirection[] orderByDirections, 
            final int startAt, final int maxRecords) throws DataAccessException {
        return (List) getHibernateTemplate().execute(new HibernateCallback() {
            @Override
            public Object doInHibernate(Session session) throws HibernateException, SQLException {
                Collection<String> aliases = new HashSet<String>();
                Criteria criteria = createOrderedCriteria(true, orderByFieldNames, orderByDirections, 
                        session, aliases);
                criteria.add(Restrictions.in("protocol", protocols));
                // The alias set lets the text match reuse a protocol join already made for
                // ordering, and the special objects filter is added to the criteria the match step
                // returns.
                Criteria matchCriteria = createMatchCriteria(match, criteria, aliases);
                Criterion temp = createSpecialObjectsCriterion();
                if (temp != null) {
                    matchCriteria.add(Restrictions.not(temp));
                }
                if (startAt >= 0) {
                    if (maxRecords <= 0) {
                        throw new InvalidDataAccessApiUsageException("must return at least one record");
                    }
                    matchCriteria.setMaxResults(maxRecords);
                    matchCriteria.setFirstResult(startAt);
                }
                return matchCriteria.list();
            }
        });
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional
    public void cleanupDirtyStatus() throws DataAccessException {
        // Does nothing when dirty status tracking is off.
        if (!isDoDirtyStatus()) {
            return;
        }
        
        if (log.isDebugEnabled()) {
            log.debug("Cleaning dirty status for policies");
        }
        
        // get the current dirty applications (policies dirty/dirty deleted)
        DetachedCriteria criteria = DetachedCriteria.forClass(DefaultPolicy.class);
        // Collects the ids of applications referenced through the application property by any
        // policy with dirty status 1, 2 or 3; the group by projection yields one id per
        // application.
        Disjunction temp = Restrictions.disjunction();
        temp.add(Restrictions.eq("dirtyStatusId", 1));
        temp.add(Restrictions.eq("dirtyStatusId", 2));
        temp.add(Restrictions.eq("dirtyStatusId", 3));
        criteria.add(temp);
        criteria.setProjection(Projections.groupProperty("application.id"));
        List applications = getHibernateTemplate().findByCriteria(criteria);
        
        criteria = DetachedCriteria.forClass(DefaultPolicy.class);
        temp = Restrictions.disjunction();
        temp.add(Restrictions.eq("dirtyStatusId", 1));
        temp.add(Restrictions.eq("dirtyStatusId", 2));
        temp.add(Restrictions.eq("dirtyStatusId", 3));
        criteria.add(temp);
        // Repeats the query for the sourceApplication property, since a policy can reference an
        // application either way.
        criteria.setProjection(Projections.groupProperty("sourceApplication.id"));
        List sourceApplications = getHibernateTemplate().findByCriteria(criteria);        
        
        // clear the dirty flag for any applications that are dirty but not in any dirty policy any more
        final DetachedCriteria updateCriteria = createBasicCriteria(true, false);
        // Ids still referenced by a dirty policy are kept out of the update. A list is only used
        // when it is non-empty and its first element is not null, so a result holding only a null
        // group adds no exclusion. With applications [4, 7] and source applications [7, 9], the
        // union excludes 4, 7 and 9.
        if (!applications.isEmpty() && applications.get(0) != null
                && !sourceApplications.isEmpty() && sourceApplications.get(0) != null) {
            updateCriteria.add(Restrictions.not(Restrictions.in("id", 
                    CollectionUtils.union(applications, sourceApplications))));
        } else if (!applications.isEmpty() && applications.get(0) != null) {
            updateCriteria.add(Restrictions.not(Restrictions.in("id", applications)));
        } else if (!sourceApplications.isEmpty() && sourceApplications.get(0) != null) {
            updateCriteria.add(Restrictions.not(Restrictions.in("id", sourceApplications)));
        } 
        // Only applications with dirty status 1 or 2 are cleared here; status 3 is handled by the
        // delete pass below.
        updateCriteria.add(Restrictions.or(
            Restrictions.eq("dirtyStatusId", 2), 
            Restrictions.eq("dirtyStatusId", 1)));
        List<Application> updates = (List) getHibernateTemplate().execute(new HibernateCallback() {
            @Override
            public Object doInHibernate(Session session) throws HibernateException, SQLException {
                Criteria executable = updateCriteria.getExecutableCriteria(session);
                // LockMode.UPGRADE locks the selected rows for the rest of the transaction, so
                // they cannot be changed by another transaction between this read and the save.
                executable.setLockMode(LockMode.UPGRADE);
                return executable.list();
            }
        });
        for (Iterator<Application> i = updates.iterator(); i.hasNext(); ) {
            Application app = i.next();
            if (app != null) {
                if (log.isDebugEnabled()) {
                    log.debug("Clearing dirty status for application with id: " + app.getId());
                }
                // Dirty status 0 marks the application clean again.
                app.setDirtyStatusId(0);
                super.save(app);
            }
        }
        
        // fully remove any applications that have been deleted but are not in any policies any more
        final DetachedCriteria deleteCriteria = createBasicCriteria(true, false);
        // The delete pass builds the same id exclusion on a fresh criteria, because the update
        // criteria already carries the status 1 or 2 restriction.
        if (!applications.isEmpty() && applications.get(0) != null
                && !sourceApplications.isEmpty() && sourceApplications.get(0) != null) {
            deleteCriteria.add(Restrictions.not(Restrictions.in("id", 
                    CollectionUtils.union(applications, sourceApplications))));
        } else if (!applications.isEmpty() && applications.get(0) != null) {
            deleteCriteria.add(Restrictions.not(Restrictions.in("id", applications)));
        } else if (!sourceApplications.isEmpty() && sourceApplications.get(0) != null) {
            deleteCriteria.add(Restrictions.not(Restrictions.in("id", sourceApplications)));
        }
        // Only applications that delete marked as dirty deleted (3) are removed.
        deleteCriteria.add(Restrictions.eq("dirtyStatusId", 3));
        List<Application> deletes = (List) getHibernateTemplate().execute(new HibernateCallback() {
            @Override
            public Object doInHibernate(Session session) throws HibernateException, SQLException {
                Criteria executable = deleteCriteria.getExecutableCriteria(session);
                executable.setLockMode(LockMode.UPGRADE);
                return executable.list();
            }
        });
        for (Iterator<Application> i = deletes.iterator(); i.hasNext(); ) {
            Application app = i.next();
            if (app != null) {
                if (log.isDebugEnabled()) {
                    log.debug("Removing dirty deleted application with id: " + app.getId());
                }
                // Both policy properties that can reference an application are passed, matching
                // the two id queries above.
                deleteCascade(new String[] { "sourceApplication", "application" }, app);
            }
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    @Override
    protected Criteria createMatchCriteriaImpl(String match, Criteria criteria, Collection<String> aliases) {
        if (StringUtil.defined(match) && criteria != null) {
            Disjunction temp = Restrictions.disjunction();
            // The protocol association is joined at most once. With no alias set it is always
            // created; otherwise it is created only when the set lacks it, and the set is updated
            // so later steps see the join.
            if (aliases == null || !aliases.contains("protocol")) {
                criteria.createAlias("protocol", "protocol");
                if (aliases != null) {
                    aliases.add("protocol");
                }
            }
            // Text matches are case-insensitive substrings of the protocol name or the application
            // name.
            temp.add(Restrictions.ilike("protocol.name", "%" + match + "%"));
            temp.add(Restrictions.ilike("name", "%" + match + "%"));
            // A match that parses as an integer also compares the root table's defaultportmin,
            // defaultportmax, type and code columns in SQL, so 443 matches a port range starting
            // or ending at 443 as well as names containing 443; a non-numeric match leaves only
            // the name tests.
            try {
                int port = Integer.parseInt(match);
                temp.add(Restrictions.sqlRestriction("{alias}.defaultportmin = ?", port, Hibernate.INTEGER));
                temp.add(Restrictions.sqlRestriction("{alias}.defaultportmax = ?", port, Hibernate.INTEGER));
                temp.add(Restrictions.sqlRestriction("{alias}.type = ?", port, Hibernate.INTEGER));
                temp.add(Restrictions.sqlRestriction("{alias}.code = ?", port, Hibernate.INTEGER));
            } catch (Exception ex) {
                // not a number, only match on names
            }            
            criteria.add(temp);
        }
        return criteria;
    }
    
    @Override
    @Transactional
    public void delete(Application dataObject) throws DataAccessException {
        if (log.isTraceEnabled()) {
            log.trace("Called delete for application object with id: " + dataObject.getId());
        }
        // The application is only marked dirty deleted when dirty tracking is on, its status is 0
        // or 2 and a policy still refers to it. In that case the referencing policies are marked
        // with status 3 too, and the application is saved instead of removed. Any other case, such
        // as status 1 or 3 or no policy use, removes it at once with deleteCascade.
        if (isDoDirtyStatus() && 
                (dataObject.getDirtyStatusId() == 0
                 || dataObject.getDirtyStatusId() == 2)
                 && isInPolicy(new String[] { "sourceApplication", "application" }, dataObject, true)) {
            if (log.isDebugEnabled()) {
                log.debug("Marking application dirty deleted");
            }
            markPolicyDirty(new String[] { "sourceApplication", "application" }, dataObject, 
                    3);
            dataObject.setDirtyStatusId(3);
            super.save(dataObject);
        } else {
            if (log.isDebugEnabled()) {
                log.debug("Fully deleting application object");
            }
            deleteCascade(new String[] { "sourceApplication", "application" }, dataObject);
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected String createCombinedMatchQuery(boolean checkDirtyDeleted) {
        // Rows with a deleteTime are left out. The three Any names are excluded only when
        // systemObject is true, so a user application named Any TCP still matches. The match is
        // compared lowercased against the label name (protocol name).
        String query = "from " + getDataObjectClass().getName() + " as application where deleteTime is null " 
                        + "and ((name != '" + "Any TCP" + "' " 
                        + "and name != '" + "Any UDP" + "' "
                        + "and name != '" + "Any ICMP" + "') " 
                        + "or systemObject = false) "
                        + "and lower(application.name || ' (' || application.protocol.name || ')') "
                        + "like lower(:match)";
        
        // With checkDirtyDeleted, applications marked dirty deleted (3) are dropped, while a null
        // status counts as not deleted.
        if (checkDirtyDeleted) {
            query += " and (dirtyStatusId is null or dirtyStatusId != 3)";
        }
        // The query must end with this single order by clause, because the combined getByProtocol
        // inserts its protocol filter by replacing the text order by.
        query += " order by application.name || ' (' || application.protocol.name ||  ')'";
        
        return query;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected Criterion createSpecialObjectsCriterion() {
        // Matches only system objects whose name is one of the three Any names; callers wrap it in
        // Restrictions.not to hide those applications.
        Conjunction criteria = Restrictions.conjunction();
        criteria.add(Restrictions.eq("systemObject", true));
        Disjunction temp = Restrictions.disjunction();
        temp.add(Restrictions.eq("name", "Any TCP"));
        temp.add(Restrictions.eq("name", "Any UDP"));
        temp.add(Restrictions.eq("name", "Any ICMP"));
        criteria.add(temp);
        return criteria;
    }

    /**
     * Getter for hostedApplicationDao.
     *
     * @return the hostedApplicationDao
     */
    public HostedApplicationDao getHostedApplicationDao() {
        return hostedApplicationDao;
    }

    /**
     * Setter for hostedApplicationDao.
     *
     * @param hostedApplicationDao the hostedApplicationDao to set
     */
    public void setHostedApplicationDao(HostedApplicationDao hostedApplicationDao) {
        this.hostedApplicationDao = hostedApplicationDao;
    }
}
