/*
 * Hibernate DAO for groups that adds dirty-status tracking on top of plain persistence. When
 * tracking is on, delete does not remove an in-policy group at once. It sets the group, its
 * memberships and its policy entries to status 3, and cleanupDirtyStatus later resolves every
 * group that no dirty policy row references. In that cleanup, groups at status 1 or 2 go back to 0
 * with their memberships cleaned, and groups at status 3 are cascade-deleted. deleteCascade
 * removes report approver rows that point at the group before it removes the group itself. save
 * refuses a new group that has no DN when its name already exists in its domain, and the match
 * helpers search on group name and domain name.
 */
package com.bellator.identity.imanager.backend.dao.data.impl.hibernate;

import com.bellator.common.util.StringUtil;
import com.bellator.identity.common.data.DefaultGroup;
import com.bellator.identity.common.data.DefaultPolicy;
import com.bellator.identity.common.data.DefaultReportApprover;
import com.bellator.identity.common.data.Group;
import com.bellator.identity.imanager.backend.dao.data.DirtyStatusDao;
import com.bellator.identity.imanager.backend.dao.data.GroupDao;
import com.bellator.identity.imanager.backend.dao.data.ObjectAlreadyExistsException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.LockMode;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.springframework.dao.DataAccessException;
import org.springframework.orm.hibernate3.HibernateCallback;
import org.springframework.transaction.annotation.Transactional;

public class HibernateGroupDaoImpl extends HibernateDomainMemberDaoImpl<Group> implements GroupDao, DirtyStatusDao {

    @Override
    protected Class getDataObjectClass() {
        return DefaultGroup.class;
    }

    @Override
    @Transactional
    public void cleanupDirtyStatus() throws DataAccessException {

        // When tracking is off the method returns at once, so no query runs and no rows are
        // locked.
        if (!isDoDirtyStatus()) {

            return;
        }

        Collection updateIds = new ArrayList();

        // Collects the distinct user.id values of policy rows whose dirtyStatusId is 1, 2 or 3.
        // Groups whose id is in this list are left alone by both passes below, so their dirty
        // state stays until the policy itself is resolved.
        DetachedCriteria criteria = DetachedCriteria.forClass(DefaultPolicy.class);

        Disjunction temp = Restrictions.disjunction();
        temp.add(Restrictions.eq("dirtyStatusId", 1));
        temp.add(Restrictions.eq("dirtyStatusId", 2));
        temp.add(Restrictions.eq("dirtyStatusId", 3));
        criteria.add(temp);

        criteria.setProjection(Projections.groupProperty("user.id"));

        List users = getHibernateTemplate().findByCriteria(criteria);

        final DetachedCriteria updateCriteria = this.createBasicCriteria(true, false);

        // The exclusion is added only when at least one id came back and the first one is not
        // null, so no empty list goes into the in restriction. With no dirty policy rows, every
        // group at the chosen statuses qualifies.
        if (!users.isEmpty() && users.get(0) != null) {

            updateCriteria.add(Restrictions.not(Restrictions.in("id", users)));
        }

        // Status 3 is left out here because those groups are removed by the delete pass further
        // down.
        updateCriteria.add(Restrictions.or(Restrictions.eq("dirtyStatusId", 2),
                Restrictions.eq("dirtyStatusId", 1)));

        // The work runs inside a callback so the detached criteria can be bound to the session and
        // given a lock mode before listing.
        List updates = (List) getHibernateTemplate().execute(new HibernateCallback() {

            public Object doInHibernate(Session session) throws HibernateException, SQLException {

                Criteria executable = updateCriteria.getExecutableCriteria(session);

                // Locks returned rows
                executable.setLockMode(LockMode.UPGRADE);

                return executable.list();
            }
        });

        Iterator i = updates.iterator();

        while (i.hasNext()) {

            Object node = i.next();

            // Each group found is reset to status 0 and saved through the superclass save, which
            // bypasses the duplicate-name check in this class's save. Its id is kept for the
            // membership updates that follow.
            if (node instanceof Group) {
                if (log.isDebugEnabled()) {
                    log.debug("Clearing dirty status for group with id: " + ((Group) node).getId());
                }

                updateIds.add(((Group) node).getId());

                ((Group) node).setDirtyStatusId(0);
                super.save((Group) node);
            }
        }

        // Make all group memberships also clean since parent is clean

        if (!updateIds.isEmpty()) {

            // Memberships of the cleaned groups get two named queries in turn,
            // cleanDirtyGroupMemberships and then setDeletedGroupMemberships, both bound to the
            // same id list. They run only after the groups are saved, and only when at least one
            // group was cleaned.
            getHibernateTemplate().execute(new HibernateCallback() {

                public Object doInHibernate(Session session) throws HibernateException, SQLException {

                    Query query = session.getNamedQuery("cleanDirtyGroupMemberships");
                    query.setParameterList("groupid_list", updateIds);

                    return query.executeUpdate();
                }
            });

            getHibernateTemplate().execute(new HibernateCallback() {

                public Object doInHibernate(Session session) throws HibernateException, SQLException {

                    Query query = session.getNamedQuery("setDeletedGroupMemberships");
                    query.setParameterList("groupid_list", updateIds);

                    return query.executeUpdate();
                }
            });
        }

        // Delete any groups that are dirty deleted and not in policy

        Collection deleteIds = new ArrayList();

        // Second pass: the same policy exclusion as above, now selecting groups at status 3 and
        // locking them before removal.
        final DetachedCriteria deleteCriteria = this.createBasicCriteria(true, false);

        if (!users.isEmpty() && users.get(0) != null) {

            deleteCriteria.add(Restrictions.not(Restrictions.in("id", users)));
        }

        deleteCriteria.add(Restrictions.eq("dirtyStatusId", 3));

        List deletes = (List) getHibernateTemplate().execute(new HibernateCallback() {

            public Object doInHibernate(Session session) throws HibernateException, SQLException {

                Criteria executable = deleteCriteria.getExecutableCriteria(session);

                // Locks returned rows
                executable.setLockMode(LockMode.UPGRADE);

                return executable.list();
            }
        });

        i = deletes.iterator();

        while (i.hasNext()) {

            Object node = i.next();

            if (node instanceof Group) {
                if (log.isDebugEnabled()) {
                    log.debug("Removing dirty deleted group with id: " + ((Group) node).getId());
                }

                deleteIds.add(((Group) node).getId());

                // deleteCascade removes the group's policy entries under the user element, then
                // its report approver rows, and finally the group.
                deleteCascade(new String[]{"user"}, (Group) node);
            }
        }

        // Orphan any memberships outside policy for any deleted groups

        if (!deleteIds.isEmpty()) {

            // Binds the ids gathered before each group was removed. It is skipped when nothing was
            // deleted, so an empty id list is never bound.
            getHibernateTemplate().execute(new HibernateCallback() {

                public Object doInHibernate(Session session) throws HibernateException, SQLException {

                    Query query = session.getNamedQuery("setDeletedGroupMemberships");
                    query.setParameterList("groupid_list", deleteIds);

                    return query.executeUpdate();
                }
            });
        }
    }

    /**
     * With tracking on, a group at status 0 or 2 that isInPolicy reports as in policy is only
     * marked. Its memberships, its policy entries and the group itself go to status 3, and the
     * group is saved, leaving removal to cleanupDirtyStatus. Every other case deletes the group at
     * once through deleteCascade: tracking off, status 1 or 3, or a group outside policy. For
     * example, a status 3 group passed in again is removed outright.
     */
    @Override
    @Transactional
    public void delete(Group dataObject) throws DataAccessException {

        // On dirty data set, set status as deleted if within policy

        if (isDoDirtyStatus() && (dataObject.getDirtyStatusId() == 0
                || dataObject.getDirtyStatusId() == 2)
                && isInPolicy(new String[]{"user"}, dataObject, true)) {
            if (log.isDebugEnabled()) {
                log.debug("Marking group dirty deleted");
            }

            // Mark group memberships dirty deleted

            markMembershipsDirty(dataObject, 3);

            // Memberships are marked first, then the policy entries, then the group, all in the
            // same transaction.
            markPolicyDirty(new String[]{"user"}, dataObject, 3);

            // Update the dirty status

            dataObject.setDirtyStatusId(3);
            super.save(dataObject);
        } else {

            if (log.isDebugEnabled()) {
                log.debug("Fully deleting group object");
            }

            // Completely cascade delete all policy relationships

            deleteCascade(new String[]{"user"}, dataObject);
        }
    }

    /**
     * Removes the policy relationships through the superclass cascade. It then locks and deletes
     * every report approver whose domainMember id equals the group id, and only after that deletes
     * the group. Calling super.delete instead of delete keeps this from re-entering the
     * dirty-status branch above.
     */
    @Override
    @Transactional
    protected void deleteCascade(String[] policyElements, Group dataObject) throws DataAccessException {

        super.deleteCascade(policyElements, dataObject, false);

        DetachedCriteria approverCriteria = DetachedCriteria.forClass(DefaultReportApprover.class);
        approverCriteria.add(Restrictions.eq("domainMember.id", dataObject.getId()));

        List results = (List) getHibernateTemplate().execute(new HibernateCallback() {

            public Object doInHibernate(Session session) throws HibernateException, SQLException {

                Criteria executable = approverCriteria.getExecutableCriteria(session);

                // Locks returned rows
                executable.setLockMode(LockMode.UPGRADE);

                return executable.list();
            }
        });

        Iterator i = results.iterator();

        while (i.hasNext()) {

            getHibernateTemplate().delete(i.next());
        }

        super.delete(dataObject);
    }

    /**
     * Runs setDirtyGroupMemberships with positional parameters: index 0 takes the status and index
     * 1 the group id, so their order must match the named query's placeholders.
     */
    private void markMembershipsDirty(final Group dataObject, final int dirtyStatus) throws DataAccessException {

        // Set the given dirty status on all memberships of the group

        getHibernateTemplate().execute(new HibernateCallback() {

            public Object doInHibernate(Session session) throws HibernateException, SQLException {

                Query query = session.getNamedQuery("setDirtyGroupMemberships");
                query.setInteger(0, dirtyStatus);
                query.setInteger(1, dataObject.getId());

                return query.executeUpdate();
            }
        });
    }

    /**
     * Returns the criteria unchanged when match is undefined or criteria is null. Otherwise it
     * joins domain under the alias domain only once: a non-null aliases collection records the
     * join so a repeated call does not add it again, while a null collection always creates it.
     * The result matches case-insensitively when match is a substring of the group name or the
     * domain name, so eng finds Engineering or eng.local.
     */
    @Override
    protected Criteria createMatchCriteriaImpl(String match, Criteria criteria, Collection<String> aliases) {

        if (!StringUtil.defined(match) || (criteria == null)) {

            return criteria;
        }

        if (aliases == null || !aliases.contains("domain")) {

            criteria.createAlias("domain", "domain");
            if (aliases != null) {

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
    public void rebuildAutoGroups() throws DataAccessException {
        throw new UnsupportedOperationException("Not implemented");
    }

    /**
     * Builds HQL that compares the lowercased name@domain string with the lowercased :match
     * parameter, so group admins in domain corp is compared as admins@corp. No wildcards are added
     * here, so any must come with the parameter. Groups with a deleteTime are always excluded, and
     * checkDirtyDeleted also drops status 3 while keeping a null status.
     */
    @Override
    protected String createCombinedMatchQuery(boolean checkDirtyDeleted) {

        String query = "from " + getDataObjectClass().getName()
                + " as g where deleteTime is null and lower(g.name || '@' || g.domain.name) like lower(:match)";

        if (checkDirtyDeleted) {

            query = query + " and (dirtyStatusId is null or dirtyStatusId != 3)";
        }

        query = query + " order by g.name || '@' || g.domain.name";

        return query;
    }

    /**
     * Prevent group duplication.
     */
    @Override
    @Transactional
    public Group save(Group dataObject) throws DataAccessException {
        // Only new groups (id 0) without a DN are checked; existing groups and groups with a DN go
        // straight to the superclass save. In the checked case, a name already used in the same
        // domain raises ObjectAlreadyExistsException, and the group's domain must be set.
        if (dataObject.getId() == 0 && !StringUtil.defined(dataObject.getDN())
                && this.getByNameInDomain(dataObject.getName(), dataObject.getDomain().getId()).size() > 0) {
            throw new ObjectAlreadyExistsException("Group " + dataObject.getName() + " already exists in domain "
                    + dataObject.getDomain().getName());
        }

        return super.save(dataObject);
    }
}
