/*
 * Manages network records with deferred deletion. When dirty-status tracking is on, deleting a
 * network that a policy still uses as source or destination only marks it (and those policies)
 * with status 3. cleanupDirtyStatus later takes every network not referenced by a policy whose
 * status is 1, 2 or 3, resets status 1 or 2 to 0, and cascade-deletes those at 3. Search matching
 * covers name, any address space and description. The combined getAll instead matches one
 * composite name-plus-addresses string through native SQL.
 */
package com.bellator.identity.imanager.backend.dao.data.impl.hibernate;

import com.bellator.common.util.StringUtil;
import com.bellator.identity.common.data.DefaultNetwork;
import com.bellator.identity.common.data.DefaultPolicy;
import com.bellator.identity.common.data.Network;
import com.bellator.identity.imanager.backend.dao.data.HostedApplicationDao;
import com.bellator.identity.imanager.backend.dao.data.NetworkDao;

import java.sql.SQLException;
import java.util.Collection;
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
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.springframework.dao.DataAccessException;
import org.springframework.orm.hibernate3.HibernateCallback;
import org.springframework.transaction.annotation.Transactional;

/**
 * Hibernate-specific implementation of {@code NetworkDao} layer.
 */
public class HibernateNetworkDaoImpl extends AbstractHibernatePolicyNodeDaoImpl<Network> implements NetworkDao {
    private HostedApplicationDao hostedApplicationDao;

    @Override
    protected Class getDataObjectClass() {
        return DefaultNetwork.class;
    }

    @Override
    @Transactional
    public void cleanupDirtyStatus() throws DataAccessException {
        // With tracking off nothing is ever marked, so there is nothing to clean up.
        if (!isDoDirtyStatus()) {
            return;
        }

        // pick up all destination that are dirty
        DetachedCriteria criteria = DetachedCriteria.forClass(DefaultPolicy.class);
        // A policy counts as dirty when its status is 1, 2 or 3.
        Disjunction temp = Restrictions.disjunction();
        temp.add(Restrictions.eq("dirtyStatusId", 1));
        temp.add(Restrictions.eq("dirtyStatusId", 2));
        temp.add(Restrictions.eq("dirtyStatusId", 3));
        criteria.add(temp);

        // Grouping on the destination id yields one entry per distinct destination, so the list
        // carries no repeats; the branches below treat a list whose first entry is null as holding
        // no ids.
        criteria.setProjection(Projections.groupProperty("destination.id"));
        final List destinations = getHibernateTemplate().findByCriteria(criteria);

        // pick up all sources that are dirty
        criteria = DetachedCriteria.forClass(DefaultPolicy.class);
        temp = Restrictions.disjunction();
        temp.add(Restrictions.eq("dirtyStatusId", 1));
        temp.add(Restrictions.eq("dirtyStatusId", 2));
        temp.add(Restrictions.eq("dirtyStatusId", 3));
        criteria.add(temp);

        criteria.setProjection(Projections.groupProperty("source.id"));
        final List sources = getHibernateTemplate().findByCriteria(criteria);

        // any non-dirty networks that have dirty status should have their dirty status set to 0 (i.e. not dirty)

        final DetachedCriteria updateCriteria = createBasicCriteria(true, false);
        // Networks still referenced by a dirty policy are excluded, so they keep their status
        // until those policies are settled; if neither list has ids, no id filter is added and
        // every network with status 1 or 2 qualifies.
        if (!destinations.isEmpty() &&
                destinations.get(0) != null &&
                !sources.isEmpty() &&
                sources.get(0) != null) {
            // Example: destinations [5, 7] and sources [7, 9] give the union {5, 7, 9}, so only
            // networks outside those three ids are reset.
            updateCriteria.add(Restrictions.not(Restrictions.in("id", CollectionUtils.union(destinations, sources))));
        } else if (!destinations.isEmpty() &&
                destinations.get(0) != null) {
            updateCriteria.add(Restrictions.not(Restrictions.in("id", destinations)));
        } else if (!sources.isEmpty() &&
                sources.get(0) != null) {
            updateCriteria.add(Restrictions.not(Restrictions.in("id", sources)));
        }
        // Only statuses 1 and 2 are reset here; status 3 rows are handled by the delete pass
        // below.
        updateCriteria.add(Restrictions.or(Restrictions.eq("dirtyStatusId", 2),
                Restrictions.eq("dirtyStatusId", 1)));

        // The detached criteria is bound to the live session inside the callback, and the UPGRADE
        // lock reads rows for update so another transaction cannot change them before they are
        // saved.
        List updates = (List) getHibernateTemplate().execute(new HibernateCallback() {
            public Object doInHibernate(Session session) throws HibernateException, SQLException {
                Criteria executable = updateCriteria.getExecutableCriteria(session);
                executable.setLockMode(LockMode.UPGRADE);
                return executable.list();
            }
        });

        for (Iterator i = updates.iterator(); i.hasNext(); ) {
            Object node = i.next();

            // Only Network results are changed; any other object in the list is skipped.
            if (node instanceof Network) {
                if (log.isDebugEnabled()) {
                    log.debug("Clearing dirty status for network with id: " + ((Network) node).getId());
                }
                ((Network) node).setDirtyStatusId(0);
                super.save((Network) node);
            }
        }

        // any non-dirty networks that have dirty status of delete should be
        // removed from the DB as well as removed from the policies

        final DetachedCriteria deleteCriteria = createBasicCriteria(true, false);
        // A separate criteria is built because updateCriteria already carries the status 1-or-2
        // restriction; the id lists from the two earlier queries are reused, not fetched again.
        if (!destinations.isEmpty() &&
                destinations.get(0) != null &&
                !sources.isEmpty() &&
                sources.get(0) != null) {
            deleteCriteria.add(Restrictions.not(Restrictions.in("id", CollectionUtils.union(destinations, sources))));
        } else if (!destinations.isEmpty() &&
                destinations.get(0) != null) {
            deleteCriteria.add(Restrictions.not(Restrictions.in("id", destinations)));
        } else if (!sources.isEmpty() &&
                sources.get(0) != null) {
            deleteCriteria.add(Restrictions.not(Restrictions.in("id", sources)));
        }
        deleteCriteria.add(Restrictions.eq("dirtyStatusId", 3));

        List deletes = (List) getHibernateTemplate().execute(new HibernateCallback() {
            public Object doInHibernate(Session session) throws HibernateException, SQLException {
                Criteria executable = deleteCriteria.getExecutableCriteria(session);
                executable.setLockMode(LockMode.UPGRADE);
                return executable.list();
            }
        });

        for (Iterator i = deletes.iterator(); i.hasNext(); ) {
            Object node = i.next();

            if (node instanceof Network) {
                if (log.isDebugEnabled()) {
                    log.debug("Removing dirty deleted network with id: " + ((Network) node).getId());
                }
                // The same source and destination property names as in delete() are passed, so the
                // cascade covers both policy ends.
                deleteCascade(new String[]{"source", "destination"}, (Network) node);
            }
        }
    }

    @Override
    @Transactional
    public void delete(Network dataObject) throws DataAccessException {
        // Deferral applies only with tracking on, status 0 or 2, and a policy using the network as
        // source or destination. Example: a status-2 network used as a destination is marked 3 and
        // kept; a status-1 or status-3 network, or one in no policy, is deleted at once.
        if (isDoDirtyStatus() &&
                (dataObject.getDirtyStatusId() == 0 ||
                        dataObject.getDirtyStatusId() == 2) &&
                isInPolicy(new String[]{"source", "destination"}, dataObject, true)) {
            // mark that this is being deleted and we'll clean it up later
            if (log.isDebugEnabled()) {
                log.debug("Marking network dirty deleted");
            }
            // The policies are marked first so cleanupDirtyStatus sees them as dirty and keeps
            // excluding this network until they are cleared.
            markPolicyDirty(new String[]{"source", "destination"}, dataObject, 3);
            dataObject.setDirtyStatusId(3);
            // The row is saved rather than removed, so it stays in the database until cleanup
            // deletes it.
            super.save(dataObject);
        } else {
            if (log.isDebugEnabled()) {
                log.debug("Fully deleting network object");
            }
            deleteCascade(new String[]{"source", "destination"}, dataObject);
        }
    }

    @Override
    protected Criteria createMatchCriteriaImpl(String match, Criteria criteria, Collection<String> aliases) {
        // A null or undefined match, or a null criteria, returns the criteria unchanged.
        if (StringUtil.defined(match) &&
                criteria != null) {
            Disjunction temp = Restrictions.disjunction();
            temp.add(Restrictions.ilike("name", match, MatchMode.ANYWHERE));
            // Hibernate replaces {alias} with the root table alias, so a network also matches when
            // any of its address spaces contains the text case-insensitively; the text is wrapped
            // in % to match anywhere.
            temp.add(Restrictions.sqlRestriction("{alias}.id in (select n.id from tnt_config.network n, tnt_config.network_addresses na where n.id = na.network_id and na.address_space ilike ?)", "%" + match + "%", Hibernate.STRING));
            temp.add(Restrictions.ilike("description", match, MatchMode.ANYWHERE));
            criteria.add(temp);
        }
        return criteria;
    }

    @Override
    @Transactional
    public List<Network> getAll(final boolean checkDirtyDeleted, final boolean excludeSpecialObjects, final String match, boolean combined, int startAt, int maxRecords) throws DataAccessException {
        // Only the non-combined path passes startAt, maxRecords and excludeSpecialObjects to the
        // base class; the native query below does not use them.
        if (combined) {
            return (List<Network>) getHibernateTemplate().execute(new HibernateCallback() {
                public Object doInHibernate(Session session) throws HibernateException, SQLException {
                    StringBuffer baseQuery = new StringBuffer(" select pn.id from tnt_config.policynode pn, tnt_config.network nw where nw.id = pn.id");
                    if (checkDirtyDeleted) {
                        // A null status is treated as not deleted, so such networks stay in the
                        // results.
                        baseQuery.append(" and (pn.dirtystatusid is null or pn.dirtystatusid != 3)");
                    }
                    // The compared string is the name followed by the comma-joined addresses in
                    // parentheses. Example: name "Office" with addresses A and B becomes "office
                    // (a,b)", so a search for "office (a" matches.
                    baseQuery.append(" and lower(pn.name || ' (' || array_to_string(array(select address_space from tnt_config.network_addresses nwa where nwa.network_id = nw.id), ',') || ')') like lower(?)");

                    Query query = session.createSQLQuery(baseQuery.toString());
                    query.setString(0, "%" + match + "%");
                    // The native query only finds the ids; the HQL query below loads them as
                    // mapped entities.
                    List<Integer> netIds = (List<Integer>) query.list();

                    query = session.createQuery("from " + getDataObjectClass().getName() + " as network where network.id in (:netIds)");
                    query.setParameterList("netIds", netIds);

                    return query.list();
                }
            });
        } else {
            return super.getAll(checkDirtyDeleted, excludeSpecialObjects, match, combined, startAt, maxRecords);
        }
    }

    @Override
    protected Criterion createSpecialObjectsCriterion() {
        // The base class result is cast to a Conjunction, so adding name = "Any" means a network
        // counts as special only when it meets that condition as well as the inherited ones.
        Conjunction criteria = (Conjunction) super.createSpecialObjectsCriterion();
        criteria.add(Restrictions.eq("name", "Any"));
        return criteria;
    }

    public HostedApplicationDao getHostedApplicationDao() {
        return hostedApplicationDao;
    }

    public void setHostedApplicationDao(HostedApplicationDao hostedApplicationDao) {
        this.hostedApplicationDao = hostedApplicationDao;
    }
}
