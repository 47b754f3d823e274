/*
 * Stores point-in-time copies of policies, each stamped with a snapshotTime and tied to a trusted
 * network, and answers queries over them. A snapshot is not stored as a row of its own:
 * getSnapshots and countAll derive snapshots from the distinct snapshotTime values of the stored
 * rows. The getByTrustedNetwork overloads chain down to one ordered, paged query. In that query,
 * -1 means no filter for snapshot and direction, and a negative startAt means no paging. Deletes
 * first load the matching rows, then pass them to deleteAll. Quick search is refused, while
 * free-text match joins related objects and searches their names.
 */
package com.bellator.identity.imanager.backend.dao.data.impl.hibernate;

import com.bellator.common.util.StringUtil;
import com.bellator.identity.common.data.DefaultSnapshotedPolicy;
import com.bellator.identity.common.data.PolicySnapshot;
import com.bellator.identity.common.data.SnapshotedPolicy;
import com.bellator.identity.common.data.SortDirection;
import com.bellator.identity.common.data.TrustedNetwork;
import com.bellator.identity.imanager.backend.dao.data.SnapshotedPolicyDao;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.InvalidDataAccessApiUsageException;
import org.springframework.orm.hibernate3.HibernateCallback;
import org.springframework.transaction.annotation.Transactional;

/**
* Persist historic snapshots of policies in the database and implement CRUD operations
* on persisted historic snapshots.
*
*/
public class HibernateSnapshotedPolicyDaoImpl
    extends AbstractHibernateDataObjectDaoImpl<SnapshotedPolicy>
    implements SnapshotedPolicyDao
{
    
    @Override
    protected Class getDataObjectClass() {
        return DefaultSnapshotedPolicy.class;
    }

    /**
     * Quick search is not supported, so any caller reaching this hook gets
     * UnsupportedOperationException. Searching must go through the match criteria instead.
     */
    @Override
    protected String getQuickSearchColumnName() {
        throw new UnsupportedOperationException("Quick-search not available");
    }

    @SuppressWarnings("unchecked")
    @Override
    protected Criteria createMatchCriteriaImpl(String match,
        Criteria result, Collection<String> activeAliases)
    {
        if (StringUtil.defined(match) && (result != null)) {
            // Each association is joined only once per criteria. activeAliases records association
            // names already joined, because Hibernate rejects a second alias on the same path.
            // With a null set the joins are always created and nothing is recorded.
            if ((activeAliases == null) || !activeAliases.contains("trustedNetwork")) {
                // The first four associations use the default inner join, so a snapshot row
                // missing any of them drops out of match results.
                result.createAlias("trustedNetwork", "trustedNetwork");
                if (activeAliases != null)
                    activeAliases.add("trustedNetwork");
            }
            if ((activeAliases == null) || !activeAliases.contains("source")) {
                result.createAlias("source", "source");
                if (activeAliases != null)
                    activeAliases.add("source");
            }
            if ((activeAliases == null) || !activeAliases.contains("destination")) {
                result.createAlias("destination", "destination");
                if (activeAliases != null)
                    activeAliases.add("destination");
            }
            if ((activeAliases == null) || !activeAliases.contains("application")) {
                result.createAlias("application", "application");
                if (activeAliases != null)
                    activeAliases.add("application");
            }
            if ((activeAliases == null) || !activeAliases.contains("sourceApplication")) {
                // Source application, user and time window use left joins. Rows where these are
                // null still appear and can match on the other names.
                result.createAlias("sourceApplication", "sourceapplication",
                    Criteria.LEFT_JOIN);
                if (activeAliases != null)
                    activeAliases.add("sourceApplication");
            }
            if ((activeAliases == null) || !activeAliases.contains("user")) {
                result.createAlias("user", "user",
                    Criteria.LEFT_JOIN);
                if (activeAliases != null)
                    activeAliases.add("user");
            }
            if ((activeAliases == null) || !activeAliases.contains("timeWindow")) {
                result.createAlias("timeWindow", "timeWindow",
                    Criteria.LEFT_JOIN);
                if (activeAliases != null)
                    activeAliases.add("timeWindow");
            }
            // A row matches when any joined name contains the text, case-insensitively.
            final Disjunction temp = Restrictions.disjunction();
            temp.add(Restrictions.ilike("trustednetwork.name", "%"+match+"%"));
            temp.add(Restrictions.ilike("source.name", "%"+match+"%"));
            temp.add(Restrictions.ilike("destination.name", "%"+match+"%"));
            temp.add(Restrictions.ilike("application.name", "%"+match+"%"));
            temp.add(Restrictions.ilike("sourceapplication.name", "%"+match+"%"));            
            temp.add(Restrictions.ilike("user.name", "%"+match+"%"));
            temp.add(Restrictions.ilike("timewindow.name", "%"+match+"%"));
            result.add(temp);
        }
        
        return result;
    }
    
    
    @Transactional
    @Override
    public void deleteBySnapshot(final long snapshotTime) 
        throws DataAccessException 
    {
        // Rows are loaded by getBySnapshot, then deleted through the template as entities. An
        // empty result deletes nothing.
        getHibernateTemplate().deleteAll(getBySnapshot(snapshotTime));
    }
    
    @Transactional
    @Override
    public void deleteByTrustedNetwork(final TrustedNetwork trustedNetwork) 
        throws DataAccessException 
    {
        // Removes every snapshot row of the network, across all snapshot times.
        getHibernateTemplate().deleteAll(getByTrustedNetwork(trustedNetwork));
    }
    
    @SuppressWarnings("unchecked")
    @Override
    @Transactional
    public List<SnapshotedPolicy> getBySnapshot(final long snapshot) 
        throws DataAccessException
    {
        final DetachedCriteria criteria = createBasicCriteria(true, false);
        // The long is read as milliseconds since the epoch and matched exactly against
        // snapshotTime. It must equal the stored instant to the millisecond.
        criteria.add(Restrictions.eq("snapshotTime", new Date(snapshot)));
        return (List<SnapshotedPolicy>)getHibernateTemplate().findByCriteria(criteria);
    }
    
    @SuppressWarnings("unchecked")
    @Override
    @Transactional
    public List<SnapshotedPolicy> getByTrustedNetwork(
        final TrustedNetwork trustedNetwork, final long snapshot) 
    throws DataAccessException 
    {
        // Narrows to one network at one snapshot time, and both conditions must hold.
        final DetachedCriteria criteria = createBasicCriteria(true, false);
        criteria.add(Restrictions.eq("trustedNetwork", trustedNetwork));
        criteria.add(Restrictions.eq("snapshotTime", new Date(snapshot)));
        return (List<SnapshotedPolicy>)getHibernateTemplate().findByCriteria(criteria);
    }
    
    @SuppressWarnings("unchecked")
    @Override
    @Transactional
    public List<SnapshotedPolicy> getByTrustedNetwork(
            final TrustedNetwork trustedNetwork) throws DataAccessException 
    {
        final DetachedCriteria criteria = createBasicCriteria(true, false);
        criteria.add(Restrictions.eq("trustedNetwork", trustedNetwork));
        return (List<SnapshotedPolicy>)getHibernateTemplate().findByCriteria(criteria);
    }
    
    /*
     * (non-Javadoc)
     * @see com.bellator.identity.imanager.backend.dao.data.SnapshotedPolicyDao#getByTrustedNetwork(com.bellator.identity.common.data.TrustedNetwork, java.lang.String[], com.bellator.identity.common.data.SortDirection[], int, int)
     */
    @Override
    public List<SnapshotedPolicy> getByTrustedNetwork(TrustedNetwork trustedNetwork, String[] orderByFieldNames, SortDirection[] orderByDirection, int startAt, int maxResults) throws DataAccessException {
        // Passes -1 as the snapshot, which the full overload treats as any snapshot time.
        return getByTrustedNetwork(trustedNetwork, -1L, orderByFieldNames, orderByDirection, startAt, maxResults);
    }
    
    /*
     * (non-Javadoc)
     * @see com.bellator.identity.imanager.backend.dao.data.SnapshotedPolicyDao#getByTrustedNetwork(com.bellator.identity.common.data.TrustedNetwork, long, java.lang.String[], com.bellator.identity.common.data.SortDirection[], int, int)
     */
    @Override
    public List<SnapshotedPolicy> getByTrustedNetwork(TrustedNetwork trustedNetwork, long snapshot, String[] orderByFieldNames, SortDirection[] orderByDirection, int startAt, int maxResults) throws DataAccessException {
        // Passes -1 as direction, which the full overload treats as any direction.
        return getByTrustedNetwork(trustedNetwork, snapshot, -1, orderByFieldNames, orderByDirection, startAt, maxResults);
    }
    
    /*
     * (non-Javadoc)
     * @see com.bellator.identity.imanager.backend.dao.data.SnapshotedPolicyDao#getByTrustedNetwork(com.bellator.identity.common.data.TrustedNetwork, long, int, java.lang.String[], com.bellator.identity.common.data.SortDirection[], int, int)
     */
    @SuppressWarnings("unchecked")
    @Override
    @Transactional
    public List<SnapshotedPolicy> getByTrustedNetwork(final TrustedNetwork trustedNetwork, final long snapshot, final int direction, 
            final String[] orderByFieldNames, final SortDirection[] orderByDirection, final int startAt, final int maxResults) throws DataAccessException {
        return (List<SnapshotedPolicy>)getHibernateTemplate().execute(new HibernateCallback() {
            
            @Override
            public Object doInHibernate(Session session) throws HibernateException, SQLException {
                // Runs inside a session callback because createOrderedCriteria takes the live
                // session to build an executable, ordered criteria.
                final Criteria criteria = createOrderedCriteria(false, orderByFieldNames, orderByDirection, session);
                criteria.add(Restrictions.eq("trustedNetwork", trustedNetwork));
                // Only a positive snapshot filters, so 0 or -1 returns all times. Likewise,
                // direction filters only when it is 0 or more.
                if (snapshot > 0)
                    criteria.add(Restrictions.eq("snapshotTime", new Date(snapshot)));
                if (direction >= 0)
                    criteria.add(Restrictions.eq("direction", direction));
                // A negative startAt returns every matching row and ignores maxResults. Otherwise
                // maxResults must be positive. For example, startAt 20 with maxResults 10 returns
                // at most rows 21 to 30 of the ordered result, while maxResults 0 throws
                // InvalidDataAccessApiUsageException.
                if (startAt >= 0) {
                    if (maxResults <= 0)
                        throw new InvalidDataAccessApiUsageException("must return at least one record");
                    criteria.setMaxResults(maxResults);
                    criteria.setFirstResult(startAt);
                }
                return criteria.list();
            }
        });
    }
    
    @SuppressWarnings("unchecked")
    @Override
    @Transactional
    public List<PolicySnapshot> getSnapshots(final TrustedNetwork trustedNetwork) 
        throws DataAccessException
    {
        final List<PolicySnapshot> snapshots = new ArrayList<PolicySnapshot>();
        final DetachedCriteria criteria = createBasicCriteria(true, false);
        // A null network lists snapshot times across all networks, and each returned
        // PolicySnapshot then carries a null network.
        if (trustedNetwork != null)
            criteria.add(Restrictions.eq("trustedNetwork", trustedNetwork));
        // Projects to distinct snapshotTime values, so 50 rows taken at two times yield two
        // PolicySnapshot objects.
        criteria.setProjection(Projections.distinct(Projections.property("snapshotTime")));
        final List results = getHibernateTemplate().findByCriteria(criteria);
        final Iterator i = results.iterator();
        while (i.hasNext()) {
            // Projected values are read as java.sql.Timestamp and copied into a plain Date holding
            // the same millisecond value.
            final Timestamp time = (Timestamp)i.next();
            final PolicySnapshot snapshot = new PolicySnapshot();
            snapshot.setSnapshotTime(new Date(time.getTime()));
            snapshot.setTrustedNetwork(trustedNetwork);
            snapshots.add(snapshot);
        }
        
        return snapshots;
    }
    
    /*
     * (non-Javadoc)
     * @see com.bellator.identity.imanager.backend.dao.data.SnapshotedPolicyDao#getSnapshots(com.bellator.identity.common.data.TrustedNetwork, java.lang.String[], com.bellator.identity.common.data.SortDirection[], int, int)
     */
    @SuppressWarnings("unchecked")
    @Override
    @Transactional
    public List<PolicySnapshot> getSnapshots(final TrustedNetwork trustedNetwork, 
            final String[] orderByFieldNames, final SortDirection[] orderByDirection, 
            final int startAt, final int maxResults) throws DataAccessException 
    {
        return (List<PolicySnapshot>)getHibernateTemplate().execute(new HibernateCallback() {
            
            @Override
            public Object doInHibernate(Session session) throws HibernateException, SQLException {
                final List<PolicySnapshot> snapshots = new ArrayList<PolicySnapshot>();
                // Uses the same projection as the unpaged getSnapshots, with ordering and paging
                // applied to the distinct times. Paging follows the same startAt and maxResults
                // rules as getByTrustedNetwork.
                final Criteria criteria = createOrderedCriteria(false, orderByFieldNames, orderByDirection, session);
                if (trustedNetwork != null)
                    criteria.add(Restrictions.eq("trustedNetwork", trustedNetwork));
                criteria.setProjection(Projections.distinct(Projections.property("snapshotTime")));
                if (startAt >= 0) {
                    if (maxResults <= 0)
                        throw new InvalidDataAccessApiUsageException("must return at least one record");
                    criteria.setMaxResults(maxResults);
                    criteria.setFirstResult(startAt);
                }
                final List results = criteria.list();
                final Iterator i = results.iterator();
                while (i.hasNext()) {
                    final Timestamp time = (Timestamp)i.next();
                    final PolicySnapshot snapshot = new PolicySnapshot();
                    snapshot.setSnapshotTime(new Date(time.getTime()));
                    snapshot.setTrustedNetwork(trustedNetwork);
                    snapshots.add(snapshot);
                }
                
                return snapshots;
            }
        });
    }
    
    @Override
    @Transactional
    public int countAll(final TrustedNetwork trustedNetwork) 
        throws DataAccessException
    {
        final DetachedCriteria criteria = createBasicCriteria(true, false);
        if (trustedNetwork != null)
            criteria.add(Restrictions.eq("trustedNetwork", trustedNetwork));
        // Counts distinct snapshot times, not rows. For example, 50 rows over two times give 2,
        // the same number of entries the unpaged getSnapshots returns for that network.
        criteria.setProjection(Projections.countDistinct("snapshotTime"));
        
        final List results = getHibernateTemplate().findByCriteria(criteria);
        // The count projection yields a single row holding a Number, which is converted to int.
        return ((Number)results.get(0)).intValue();
    }
}
