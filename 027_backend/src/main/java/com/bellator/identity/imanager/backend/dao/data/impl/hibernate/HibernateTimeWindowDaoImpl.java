/*
 * Hibernate DAO for time windows that layers a dirty-status workflow over the inherited save and
 * delete. A window in use by a policy is kept with status 3 (logged as dirty deleted) instead of
 * being removed, and markPolicyDirty is called with the same status. cleanupDirtyStatus later
 * resets windows at status 1 or 2 to 0 and removes windows at status 3. Windows that a policy with
 * status 1, 2 or 3 still references are left out of that cleanup. Name lookup ignores soft-deleted
 * rows, and the match search covers name and time zone.
 */
package com.bellator.identity.imanager.backend.dao.data.impl.hibernate;

import com.bellator.common.util.StringUtil;
import com.bellator.identity.common.data.DefaultPolicy;
import com.bellator.identity.common.data.DefaultTimeWindow;
import com.bellator.identity.common.data.TimeWindow;
import com.bellator.identity.imanager.backend.dao.data.TimeWindowDao;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.LockMode;
import org.hibernate.Session;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.orm.hibernate3.HibernateCallback;
import org.springframework.transaction.annotation.Transactional;

public class HibernateTimeWindowDaoImpl extends AbstractDirtyDaoImpl<TimeWindow> implements
        TimeWindowDao {

    @Override
    @Transactional
    public TimeWindow getByName(String windowName) throws DataAccessException {
        // This lookup uses the same soft-delete filter and uniqueness rule as the job lookup:
        // several live matches throw, and none returns null.
        List<TimeWindow> windows = getHibernateTemplate().find(
                " from " + getDataObjectClass().getName()
                        + " where name = ? and delete_time is null",
                new Object[] { windowName });
        if (windows.size() > 1) {
            throw new IncorrectResultSizeDataAccessException(1, windows.size());
        }
        return windows.size() > 0 ? windows.get(0) : null;
    }

    @Override
    protected String getQuickSearchColumnName() {
        return "name";
    }

    @Override
    protected Class getDataObjectClass() {
        return DefaultTimeWindow.class;
    }

    @Override
    @Transactional
    public void cleanupDirtyStatus() throws DataAccessException {
        // With dirty tracking off, cleanup does nothing and every status stays as it is.
        if (!isDoDirtyStatus()) {
            return;
        }
        // ids of time windows still referenced by dirty policies
        final DetachedCriteria policyCriteria = DetachedCriteria.forClass(DefaultPolicy.class);
        Disjunction temp = Restrictions.disjunction();
        temp.add(Restrictions.eq("dirtyStatusId", 1));
        temp.add(Restrictions.eq("dirtyStatusId", 2));
        temp.add(Restrictions.eq("dirtyStatusId", 3));
        policyCriteria.add(temp);
        // Grouping by timeWindow.id yields each referenced id once. A policy without a time window
        // contributes a null id.
        policyCriteria.setProjection(Projections.groupProperty("timeWindow.id"));
        List windows = getHibernateTemplate().findByCriteria(policyCriteria);

        final DetachedCriteria updateCriteria = createBasicCriteria(true, false);
        // The NOT IN filter is added only when the list is non-empty and its first id is non-null,
        // which avoids an empty IN list. Example: ids [5, 9] keep windows 5 and 9 out of both the
        // update set and the delete set.
        if (!windows.isEmpty() && windows.get(0) != null) {
            updateCriteria.add(Restrictions.not(Restrictions.in("id", windows)));
        }
        // Statuses 1 and 2 are reset together here. Status 3 is handled in a second query below
        // because those windows are removed, not reset.
        updateCriteria.add(Restrictions.or(Restrictions.eq("dirtyStatusId", 2),
                Restrictions.eq("dirtyStatusId", 1)));
        List<TimeWindow> updates = ((List<TimeWindow>) getHibernateTemplate().execute(
                new HibernateCallback() {
                    @Override
                    public Object doInHibernate(Session session) throws HibernateException,
                            SQLException {
                        Criteria executable = updateCriteria.getExecutableCriteria(session);
                        // LockMode.UPGRADE locks the selected rows (SELECT ... FOR UPDATE), so a
                        // concurrent cleanup or edit of the same windows waits until this
                        // transaction ends.
                        executable.setLockMode(LockMode.UPGRADE);
                        return executable.list();
                    }
                }));
        Iterator<TimeWindow> i = updates.iterator();
        while (i.hasNext()) {
            TimeWindow window = i.next();
            if (window != null) {
                if (log.isDebugEnabled()) {
                    log.debug("Clearing dirty status for time window with id: " + window.getId());
                }
                // Resetting to 0 marks the window clean. super.save persists it inside the same
                // transaction.
                window.setDirtyStatusId(0);
                super.save(window);
            }
        }

        // This is built as a new criteria instead of reusing updateCriteria, because a
        // DetachedCriteria accumulates restrictions. Reusing it would AND the status-3 filter with
        // the 1-or-2 filter and match nothing.
        final DetachedCriteria deleteCriteria = createBasicCriteria(true, false);
        if (!windows.isEmpty() && windows.get(0) != null) {
            deleteCriteria.add(Restrictions.not(Restrictions.in("id", windows)));
        }
        deleteCriteria.add(Restrictions.eq("dirtyStatusId", 3));
        List<TimeWindow> deletes = ((List<TimeWindow>) getHibernateTemplate().execute(
                new HibernateCallback() {
                    @Override
                    public Object doInHibernate(Session session) throws HibernateException,
                            SQLException {
                        Criteria executable = deleteCriteria.getExecutableCriteria(session);
                        executable.setLockMode(LockMode.UPGRADE);
                        return executable.list();
                    }
                }));
        Iterator<TimeWindow> i1 = deletes.iterator();
        while (i1.hasNext()) {
            TimeWindow window = i1.next();
            if (window != null) {
                if (log.isDebugEnabled()) {
                    log.debug("Removing dirty deleted time window with id: " + window.getId());
                }
                // Removal goes through deleteCascade with the policy element name timeWindow
                // rather than a plain delete.
                deleteCascade("timeWindow", window);
            }
        }
    }

    @Override
    @Transactional
    public void delete(TimeWindow dataObject) throws DataAccessException {
        // The soft path needs three things: dirty tracking on, a current status of 0 or 2, and
        // isInPolicy reporting a use. A window already at 1 or 3, or not used by a policy, gets a
        // full cascade delete. Example: a window at status 2 that a policy uses becomes status 3
        // and stays stored.
        if (isDoDirtyStatus()
                && (dataObject.getDirtyStatusId() == 0 || dataObject
                        .getDirtyStatusId() == 2)
                && isInPolicy("timeWindow", dataObject, true)) {
            if (log.isDebugEnabled()) {
                log.debug("Marking time window dirty deleted");
            }
            markPolicyDirty("timeWindow", dataObject, 3);
            dataObject.setDirtyStatusId(3);
            super.save(dataObject);
        } else {
            if (log.isDebugEnabled()) {
                log.debug("Fully deleting time window object");
            }
            deleteCascade("timeWindow", dataObject);
        }
    }

    @Override
    protected Criteria createMatchCriteriaImpl(String match, Criteria criteria,
            Collection<String> aliases) {
        // An undefined match or a null criteria returns the criteria unchanged. Otherwise a
        // case-insensitive substring test on name or time zone is added; for example, match "lab"
        // finds a window named "Lab hours".
        if (StringUtil.defined(match) && criteria != null) {
            Disjunction temp = Restrictions.disjunction();
            temp.add(Restrictions.ilike("name", "%" + match + "%"));
            temp.add(Restrictions.ilike("timeZone", "%" + match + "%"));
            criteria.add(temp);
        }
        return criteria;
    }

}
