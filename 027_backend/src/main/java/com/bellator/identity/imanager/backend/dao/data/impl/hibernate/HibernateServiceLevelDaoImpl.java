/*
 * Stores service levels and manages their dirty status, a numeric marker that is also kept on
 * policies. When dirty tracking is on and isInPolicy returns true, delete only marks the level and
 * its policies with status 3 and saves it. cleanupDirtyStatus later resets statuses 1 and 2 to 0
 * and removes status-3 levels. It skips any level still referenced by a policy whose own status is
 * 1, 2 or 3. With tracking off, delete removes the level at once and cleanup returns immediately.
 * Free-text match covers the name, the two time values and their units.
 */
package com.bellator.identity.imanager.backend.dao.data.impl.hibernate;

import com.bellator.common.util.StringUtil;
import com.bellator.identity.common.data.DefaultPolicy;
import com.bellator.identity.common.data.DefaultServiceLevel;
import com.bellator.identity.common.data.ServiceLevel;
import com.bellator.identity.common.data.Strings;
import com.bellator.identity.common.data.TimeUnit;
import com.bellator.identity.imanager.backend.dao.data.ServiceLevelDao;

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

/**
 * Persist service level configuration in the database and implement CRUD operations
 * on persisted service level configurations.
 *
 */
public class HibernateServiceLevelDaoImpl
        extends AbstractDirtyDaoImpl<ServiceLevel>
        implements ServiceLevelDao
{
    @Override
    public ServiceLevel getByName(final String name)
            throws DataAccessException
    {
        // HQL with one positional parameter bound to name. Rows whose delete_time is set are
        // skipped.
        final List<ServiceLevel> levels = getHibernateTemplate().find(
            " from "+getDataObjectClass().getName()+" where name = ? and "+
            "delete_time is null", new Object[] { name });
        // More than one live level with the name throws IncorrectResultSizeDataAccessException
        // (expected 1, actual count). No hit gives null.
        if (levels.size() > 1)
            throw new IncorrectResultSizeDataAccessException(1, levels.size());

        return (levels.size() > 0) ? levels.get(0) : null;
    }

    @Override
    protected String getQuickSearchColumnName()
    {
        return "name";
    }

    @Override
    protected Class getDataObjectClass()
    {
        return DefaultServiceLevel.class;
    }

    @SuppressWarnings("unchecked")
    @Override
    @Transactional
    public void cleanupDirtyStatus()
            throws DataAccessException
    {
        // With dirty tracking off there is nothing to clean.
        if (!isDoDirtyStatus())
            return;

        // Step one finds the service-level ids used by policies whose status is 1, 2 or 3.
        // groupProperty yields each id once, so dirty policies on levels 7, 7 and 9 give [7, 9].
        final DetachedCriteria criteria = DetachedCriteria.forClass(DefaultPolicy.class);
        final Disjunction temp = Restrictions.disjunction();
        temp.add(Restrictions.eq("dirtyStatusId", 1));
        temp.add(Restrictions.eq("dirtyStatusId", 2));
        temp.add(Restrictions.eq("dirtyStatusId", 3));
        criteria.add(temp);
        criteria.setProjection(Projections.groupProperty("serviceLevel.id"));

        final List<Long> levels = getHibernateTemplate().findByCriteria(criteria);

        final DetachedCriteria updateCriteria = createBasicCriteria(true, false);
        // Those levels are left alone while their policies are still dirty. The NOT IN is added
        // only when the list is non-empty and its first id is non-null, so no empty IN list is
        // built.
        if (!levels.isEmpty() && (levels.get(0) != null))
            updateCriteria.add(Restrictions.not(Restrictions.in("id", levels)));

        // Step two selects levels in status 1 or 2 that no dirty policy references.
        updateCriteria.add(Restrictions.or(Restrictions.eq("dirtyStatusId",
            2), Restrictions.eq("dirtyStatusId", 1)));

        // The detached criteria is bound to the session inside a callback so a lock mode can be
        // set. UPGRADE locks the selected rows for update until the transaction ends, so another
        // transaction cannot change them between this read and the save below.
        final List<ServiceLevel> updates = (List<ServiceLevel>) getHibernateTemplate().execute
                (new HibernateCallback()
                {
                    public Object doInHibernate(final Session session)
                        throws HibernateException, SQLException
                    {
                        final Criteria executable = updateCriteria.getExecutableCriteria(session);
                        executable.setLockMode(LockMode.UPGRADE);
                        return executable.list();
                    }
                });

        final Iterator<ServiceLevel> updateIterator = updates.iterator();
        while (updateIterator.hasNext()) {
            final ServiceLevel level = updateIterator.next();
            if (level != null) {
                if ( log.isDebugEnabled() )
                    log.debug("Clearing dirty status for service level with id: "+ level.getId());
                // Resets the level to 0, the status this method clears to, and persists it.
                level.setDirtyStatusId(0);
                super.save(level);
            }
        }

        // Step three runs after the resets and uses the same exclusion, but selects status 3, the
        // value delete sets when it only marks a level.
        final DetachedCriteria deleteCriteria = createBasicCriteria(true, false);
        if (!levels.isEmpty() && (levels.get(0) != null))
            deleteCriteria.add(Restrictions.not(Restrictions.in("id", levels)));

        deleteCriteria.add(Restrictions.eq("dirtyStatusId", 3));

        final List<ServiceLevel> deletes = (List<ServiceLevel>) getHibernateTemplate().execute
                (new HibernateCallback()
                {
                    public Object doInHibernate(final Session session)
                        throws HibernateException, SQLException
                    {
                        final Criteria executable = deleteCriteria.getExecutableCriteria(session);
                        executable.setLockMode(LockMode.UPGRADE);
                        return executable.list();
                    }
                });

        final Iterator<ServiceLevel> deleteIterator = deletes.iterator();
        while (deleteIterator.hasNext()) {
            final ServiceLevel level = deleteIterator.next();
            if (level != null) {
                if ( log.isDebugEnabled() )
                    log.debug("Removing dirty deleted service level with id: "+ level.getId());
                // Passes the "serviceLevel" property name with the level, the same pair that
                // delete uses on its immediate path.
                deleteCascade("serviceLevel", level);
            }
        }
    }

    @Override
    @Transactional
    public void delete(final ServiceLevel dataObject)
            throws DataAccessException
    {
        // The marking path needs three things: tracking on, a current status of 0 or 2, and
        // isInPolicy returning true. A level at 1 or 3, or one for which isInPolicy is false, is
        // removed at once.
        if (isDoDirtyStatus() &&
                ((dataObject.getDirtyStatusId() == 0) || (dataObject.getDirtyStatusId()
                        == 2)) && isInPolicy("serviceLevel", dataObject, true))
        {
            if ( log.isDebugEnabled() )
                log.debug("Marking service level dirty deleted");
            // Policies are marked first. Then the level itself is set to 3 and saved rather than
            // deleted, and cleanupDirtyStatus removes it once no policy with status 1, 2 or 3
            // references it.
            markPolicyDirty("serviceLevel", dataObject, 3);
            dataObject.setDirtyStatusId(3);
            super.save(dataObject);
        } else {
            if (log.isDebugEnabled())
                log.debug("Fully deleting service level object");
            deleteCascade("serviceLevel", dataObject);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected Criteria createMatchCriteriaImpl(final String match, final Criteria result, final Collection<String> activeAliases) {
        // Builds one OR over the name substring, the numeric time values and the unit labels. An
        // undefined match or a null criteria leaves the criteria as it is.
        if (StringUtil.defined(match) && (result != null)) {
            final Disjunction temp = Restrictions.disjunction();
            temp.add(Restrictions.ilike("name", "%"+match+"%"));
            try {
                // A numeric match also compares both time values: "15" adds roundtripTransitTime =
                // 15 and applicationResponseTime = 15. Non-numeric text throws
                // NumberFormatException, which is swallowed, so only the text checks apply.
                final int value = Integer.parseInt(match);
                temp.add(Restrictions.eq("roundtripTransitTime", value));
                temp.add(Restrictions.eq("applicationResponseTime", value));
            } catch (Exception e) {
                /* Ignore */
            }
            // Each unit label comes from Strings and is compared in lowercase against the
            // lowercased match. If the label contains the typed text, levels using that unit for
            // either time qualify. A short match can hit several labels and so add several units.
            if (Strings.getString("TimeUnit.nanoseconds").toLowerCase().contains(match.toLowerCase())) {
                temp.add(Restrictions.eq("roundtripTransitUnit", TimeUnit.NANOSECONDS));
                temp.add(Restrictions.eq("applicationResponseUnit", TimeUnit.NANOSECONDS));
            }
            if (Strings.getString("TimeUnit.microseconds").toLowerCase().contains(match.toLowerCase())) {
                temp.add(Restrictions.eq("roundtripTransitUnit", TimeUnit.MICROSECONDS));
                temp.add(Restrictions.eq("applicationResponseUnit", TimeUnit.MICROSECONDS));
            }
            if (Strings.getString("TimeUnit.milliseconds").toLowerCase().contains(match.toLowerCase())) {
                temp.add(Restrictions.eq("roundtripTransitUnit", TimeUnit.MILLISECONDS));
                temp.add(Restrictions.eq("applicationResponseUnit", TimeUnit.MILLISECONDS));
            }
            if (Strings.getString("TimeUnit.seconds").toLowerCase().contains(match.toLowerCase())) {
                temp.add(Restrictions.eq("roundtripTransitUnit", TimeUnit.SECONDS));
                temp.add(Restrictions.eq("applicationResponseUnit", TimeUnit.SECONDS));
            }
            if (Strings.getString("TimeUnit.minutes").toLowerCase().contains(match.toLowerCase())) {
                temp.add(Restrictions.eq("roundtripTransitUnit", TimeUnit.MINUTES));
                temp.add(Restrictions.eq("applicationResponseUnit", TimeUnit.MINUTES));
            }
            if (Strings.getString("TimeUnit.hours").toLowerCase().contains(match.toLowerCase())) {
                temp.add(Restrictions.eq("roundtripTransitUnit", TimeUnit.HOURS));
                temp.add(Restrictions.eq("applicationResponseUnit", TimeUnit.HOURS));
            }
            if (Strings.getString("TimeUnit.days").toLowerCase().contains(match.toLowerCase())) {
                temp.add(Restrictions.eq("roundtripTransitUnit", TimeUnit.DAYS));
                temp.add(Restrictions.eq("applicationResponseUnit", TimeUnit.DAYS));
            }
            result.add(temp);
        }

        return result;
    }
}
