/*
 * Finds, counts and flags the policy rows that point to a data object through one or more named
 * policy properties. deleteCascade deletes matching policies and snapshot policies, then the
 * object itself. isInPolicy counts matching policies by dirty status. markPolicyDirty stamps a
 * status on matching policies and their trusted networks. Each method that changes rows gathers
 * the trusted network and direction pairs it touched and asks policyDao to fix their rule order,
 * so policyDao must be set before these methods run.
 */
package com.bellator.identity.imanager.backend.dao.data.impl.hibernate;

import com.bellator.identity.common.data.DataObject;
import com.bellator.identity.common.data.DefaultPolicy;
import com.bellator.identity.common.data.DefaultSnapshotedPolicy;
import com.bellator.identity.common.data.Groupable;
import com.bellator.identity.common.data.Policy;
import com.bellator.identity.common.data.TrustedNetwork;
import com.bellator.identity.imanager.backend.dao.data.PolicyDao;

import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.springframework.dao.DataAccessException;
import org.springframework.orm.hibernate3.HibernateCallback;
import org.springframework.transaction.annotation.Transactional;

public abstract class AbstractDirtyDaoImpl<T extends DataObject> extends AbstractHibernateDataObjectDaoImpl<T> {

    /**
     * Used for fixRuleOrder and for saving policies; if it is null, the first matching policy
     * causes a NullPointerException.
     */
    private PolicyDao policyDao;
    private boolean doDirtyStatus = false;


    protected void deleteCascade(String policyElement, T dataObject) throws DataAccessException {
        deleteCascade(new String[]{policyElement}, dataObject);
    }

    /**
     * Always deletes the data object after its policies.
     */
    protected void deleteCascade(String[] policyElements, T dataObject) throws DataAccessException {
        deleteCascade(policyElements, dataObject, true);
    }

    @Transactional
    protected void deleteCascade(String[] policyElements, T dataObject, boolean deleteDataObject) throws DataAccessException {
        if(log.isTraceEnabled()) {
            log.trace("Called deleteCascade for dataObject type "+dataObject.getClass()+" with elements "+ Arrays.toString(policyElements));
        }

        DetachedCriteria policyCriteria = DetachedCriteria.forClass(DefaultPolicy.class);
        // Several elements become an OR of equality tests, so a policy matches if any one of those
        // properties equals the object. An empty array fails with ArrayIndexOutOfBoundsException
        // at policyElements[0].
        if(policyElements.length > 1) {
            Disjunction elements = Restrictions.disjunction();
            for(String element: policyElements) {
                elements.add(Restrictions.eq(element, dataObject));
            }
            policyCriteria.add(elements);
        } else {
            policyCriteria.add(Restrictions.eq(policyElements[0], dataObject));
        }
        // Skips policies with dirtyStatusId 3. The isNull branch is needed because in SQL ne alone
        // does not match a NULL column, so unflagged policies would be missed.
        Disjunction temp = Restrictions.disjunction();
        temp.add(Restrictions.isNull("dirtyStatusId"));
        temp.add(Restrictions.ne("dirtyStatusId", 3));
        policyCriteria.add(temp);

        List results = (List)getHibernateTemplate().execute(new HibernateCallback() {
            @Override
            public Object doInHibernate(Session session) throws HibernateException, SQLException {
                Criteria executable = policyCriteria.getExecutableCriteria(session);
                return executable.list();
            }
        });

        // Keys are network id and direction, for example network 7 with direction 1 gives "7_1".
        // This way fixRuleOrder runs once per pair, however many policies in that pair are
        // deleted.
        Map<String, Object[]> tnDirections = new HashMap<String, Object[]>();
        Iterator resultIterator = results.iterator();
        while(resultIterator.hasNext()) {
            Policy policy = (Policy)resultIterator.next();
            getHibernateTemplate().delete(policy);
            String key = policy.getTrustedNetwork().getId()+"_"+policy.getDirection();
            if(!tnDirections.containsKey(key)) {
                tnDirections.put(key, new Object[]{policy.getTrustedNetwork(), policy.getDirection()});
            }
        }

        // Runs only after all deletions, so the remaining rules are renumbered without gaps.
        for(Object[] value: tnDirections.values()) {
            policyDao.fixRuleOrder((TrustedNetwork)value[0], ((Number)value[1]).intValue());
        }

        // Unlike the policy query, this one has no dirty status filter, so every matching snapshot
        // is deleted.
        DetachedCriteria snapshotCriteria = DetachedCriteria.forClass(DefaultSnapshotedPolicy.class);
        if(policyElements.length > 1) {
            Disjunction elements = Restrictions.disjunction();
            for(String element: policyElements) {
                elements.add(Restrictions.eq(element, dataObject));
            }
            snapshotCriteria.add(elements);
        } else {
            snapshotCriteria.add(Restrictions.eq(policyElements[0], dataObject));
        }
        results = (List)getHibernateTemplate().execute(new HibernateCallback() {
            @Override
            public Object doInHibernate(Session session) throws HibernateException, SQLException {
                Criteria executable = snapshotCriteria.getExecutableCriteria(session);
                return executable.list();
            }
        });
        Iterator snapshotIterator = results.iterator();
        while(snapshotIterator.hasNext()) {
            getHibernateTemplate().delete(snapshotIterator.next());
        }

        // Passing false removes only the referencing policies and snapshots and leaves the object
        // in place.
        if(deleteDataObject) {
            super.delete(dataObject);
        }
    }

    @Transactional
    protected boolean isInPolicy(String policyElements, T dataObject, boolean includeDirtyDeleted) {
        return isInPolicy(new String[]{policyElements}, dataObject, includeDirtyDeleted);
    }

    @Transactional
    protected boolean isInPolicy(String[] policyElements, T dataObject, boolean includeDirtyDeleted) {
        if(log.isTraceEnabled()) {
            log.trace("Called isInPolicy for dataObject type "+dataObject.getClass()+" with elements "+ Arrays.toString(policyElements));
        }
        DetachedCriteria criteria = DetachedCriteria.forClass(DefaultPolicy.class);
        Object groups = null;
        // Groupable objects are matched through their groups as well as directly. A missing
        // getGroups method is ignored, and any other failure is logged. In both cases the check
        // goes on with no group matching.
        if(dataObject instanceof Groupable) {
            try {
                Method getGroups = dataObject.getClass().getMethod("getGroups", (Class[])null);
                if(getGroups != null) {
                    groups = getGroups.invoke(dataObject, (Object[])null);
                }
            } catch (NoSuchMethodException e) {
                //It's ok we'll just skip group processing
            } catch (Exception e) {
                log.error("Failed to invoke getGroups in isInPolicy", e);
            }
        }
        if(policyElements.length > 1) {
            Disjunction elements = Restrictions.disjunction();
            for(String element: policyElements) {
                elements.add(Restrictions.eq(element, dataObject));
                // An empty or non-collection groups value adds no IN test, which keeps an empty IN
                // list out of the query.
                if(groups instanceof Collection && !((Collection)groups).isEmpty()) {
                    elements.add(Restrictions.in(element, (Collection)groups));
                }
            }
            criteria.add(elements);
        } else {
            if(groups instanceof Collection && !((Collection)groups).isEmpty()) {
                criteria.add(Restrictions.or(Restrictions.eq(policyElements[0], dataObject),
                        Restrictions.in(policyElements[0], (Collection)groups)));
            } else {
                criteria.add(Restrictions.eq(policyElements[0], dataObject));
            }
        }
        Disjunction temp = Restrictions.disjunction();
        temp.add(Restrictions.isNull("dirtyStatusId"));
        temp.add(Restrictions.eq("dirtyStatusId", 2));
        if(includeDirtyDeleted) {
            temp.add(Restrictions.eq("dirtyStatusId", 3));
        }
        criteria.add(temp);
        // The row-count projection makes the result a single number, so results.get(0) is the
        // match count.
        criteria.setProjection(Projections.rowCount());
        List results = getHibernateTemplate().findByCriteria(criteria);

        if(log.isTraceEnabled()) {
            log.trace("Result of isInPolicy: "+(((Number)results.get(0)).intValue() > 0));
        }
        return ((Number)results.get(0)).intValue() > 0;
    }

    protected void markPolicyDirty(String policyElement, T dataObject, int dirtyStatus) throws DataAccessException {
        markPolicyDirty(new String[]{policyElement}, dataObject, dirtyStatus);
    }

    @Transactional
    protected void markPolicyDirty(String[] policyElements, T dataObject, int dirtyStatus) throws DataAccessException {
        DetachedCriteria criteria = DetachedCriteria.forClass(DefaultPolicy.class);

        if(policyElements.length > 1) {
            Disjunction elements = Restrictions.disjunction();
            for(String element: policyElements) {
                elements.add(Restrictions.eq(element, dataObject));
            }
            criteria.add(elements);
        } else {
            criteria.add(Restrictions.eq(policyElements[0], dataObject));
        }

        Disjunction temp = Restrictions.disjunction();
        temp.add(Restrictions.isNull("dirtyStatusId"));
        temp.add(Restrictions.ne("dirtyStatusId", 3));
        criteria.add(temp);

        Map<String, Object[]> tnDirections = new HashMap<String, Object[]>();
        List<Policy> policies = getHibernateTemplate().findByCriteria(criteria);
        Iterator<Policy> policyIterator = policies.iterator();
        while(policyIterator.hasNext()) {
            Policy policy = policyIterator.next();
            if(policy != null) {
                // Only status 3 negates the rule order: 5 becomes -5, and a value already at 0 or
                // below stays the same. The pair is then queued for renumbering.
                if(dirtyStatus == 3) {
                    if(policy.getRuleOrder() > 0) policy.setRuleOrder(policy.getRuleOrder()*-1);
                    String key = policy.getTrustedNetwork().getId()+"_"+policy.getDirection();
                    if(!tnDirections.containsKey(key)) {
                        tnDirections.put(key, new Object[]{policy.getTrustedNetwork(), policy.getDirection()});
                    }
                }
                policy.setDirtyStatusId(dirtyStatus);
                policyDao.save(policy);

                // The owning trusted network is set to status 2 for every policy touched, whatever
                // dirtyStatus is.
                policy.getTrustedNetwork().setDirtyStatusId(2);
                getHibernateTemplate().saveOrUpdate(policy.getTrustedNetwork());
            }
        }

        // Renumbering runs once per network and direction pair. The map is filled only when
        // dirtyStatus is 3, so for other statuses this loop does nothing.
        for(Object[] value : tnDirections.values()) {
            policyDao.fixRuleOrder((TrustedNetwork)value[0], ((Number)value[1]).intValue());
        }
    }

    public PolicyDao getPolicyDao() {
        return policyDao;
    }

    public void setPolicyDao(PolicyDao policyDao) {
        this.policyDao = policyDao;
    }

    public boolean isDoDirtyStatus() {
        return doDirtyStatus;
    }

    public void setDoDirtyStatus(boolean doDirtyStatus) {
        this.doDirtyStatus = doDirtyStatus;
    }
}
