/*
 * Stores, finds and removes Policy rows through Hibernate while keeping each trusted network's
 * rule orders, counted per direction, in an unbroken sequence. Reads build Criteria filtered by
 * trusted network, direction, time window, domain, service level or charge plan, optionally sorted
 * and paged. The free-text search first turns matching users and groups into ids. Writes go
 * through save, delete, insertAtRuleOrder, switchRuleOrder and fixRuleOrder. These shift
 * neighbouring rule orders with bulk HQL updates that first negate the affected values, which tags
 * those rows for a second statement. When doDirtyStatus is on, delete only marks a row and its
 * trusted network, and cleanupDirtyStatus later resets or removes the marked rows. Saving a policy
 * also creates a HostedApplication through the injected HostedApplicationDao when none exists for
 * its pair.
 */
package com.bellator.identity.imanager.backend.dao.data.impl.hibernate;

import com.bellator.common.util.StringUtil;
import com.bellator.identity.common.data.ChargePlan;
import com.bellator.identity.common.data.DataObject;
import com.bellator.identity.common.data.DefaultGroup;
import com.bellator.identity.common.data.DefaultPolicy;
import com.bellator.identity.common.data.DefaultSnapshotedPolicy;
import com.bellator.identity.common.data.DefaultTrustedNetwork;
import com.bellator.identity.common.data.DefaultUser;
import com.bellator.identity.common.data.Domain;
import com.bellator.identity.common.data.HostedApplication;
import com.bellator.identity.common.data.Policy;
import com.bellator.identity.common.data.ServiceLevel;
import com.bellator.identity.common.data.SortDirection;
import com.bellator.identity.common.data.TimeWindow;
import com.bellator.identity.common.data.TrustedNetwork;
import com.bellator.identity.imanager.backend.dao.data.HostedApplicationDao;
import com.bellator.identity.imanager.backend.dao.data.PolicyDao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.LockMode;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.dao.InvalidDataAccessApiUsageException;
import org.springframework.orm.hibernate3.HibernateCallback;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Policy DAO on top of the generic Hibernate data-object base class. Its save and delete override
 * the inherited ones and add rule ordering, hosted application upkeep and dirty-status marking.
 * Code that must skip those extras calls super.save, super.delete or the HibernateTemplate
 * directly, as cleanupDirtyStatus and cleanupRules do.
 */
public class HibernatePolicyDaoImpl extends AbstractHibernateDataObjectDaoImpl<Policy> implements PolicyDao {


    /**
     * Injected collaborator. save uses it to find or create a HostedApplication for the policy's
     * destination and application, and delete uses it to remove one; both calls fail with a
     * NullPointerException if it is not set.
     */
    private HostedApplicationDao hostedApplicationDao;
    /**
     * Needed only by getExistingPolicyIds, which opens a separate REQUIRES_NEW transaction with
     * it; save fails on any policy that already has a creation time if this is unset.
     */
    private PlatformTransactionManager transactionManager;
    /**
     * Defaults to false. While false, cleanupDirtyStatus returns at once and delete always removes
     * rows outright instead of marking them with dirty status 3.
     */
    private boolean doDirtyStatus = false;

    public PlatformTransactionManager getTransactionManager() {
        return transactionManager;
    }

    public void setTransactionManager(PlatformTransactionManager transactionManager) {
        this.transactionManager = transactionManager;
    }




    /**
     * Entity class that the inherited generic queries and deletes run against, so they read
     * DefaultPolicy rows.
     */
    @Override
    protected Class getDataObjectClass() {
        return DefaultPolicy.class;
    }

    /**
     * Policies have no single quick-search column; free-text matching is done by
     * createMatchCriteriaImpl and createMatchCriteria across several joined names instead.
     */
    @Override
    protected String getQuickSearchColumnName() {
        throw new UnsupportedOperationException("Quick-search not supported");
    }


    
    /**
    * This function iterates through the list of user configured rules and references the relevant
    * network resources and checks whether any of those resources has been marked deleted.
    * 
    * If any of the resources is deleted from the specific traffic rule, the entire rule is also deleted.
    * 
    */
    @Override
    @Transactional
    public void cleanupRules() throws DataAccessException {
        
        // fetch policies referencing deleted objects in bulk
        final DetachedCriteria policyCriteria = DetachedCriteria.forClass(DefaultPolicy.class);
        // createAlias without a join type is an inner join, so this query only returns policies
        // that have all six associations set.
        policyCriteria.createAlias("user", "user");
        policyCriteria.createAlias("destination", "destination");
        policyCriteria.createAlias("source", "source");
        policyCriteria.createAlias("application", "application");
        policyCriteria.createAlias("sourceApplication", "sourceApplication");
        policyCriteria.createAlias("timeWindow", "timeWindow");
        
        // A policy qualifies if any one of its six referenced objects has a non-null deleteTime,
        // which is how soft-deleted objects show here.
        Disjunction deletedObjects = Restrictions.disjunction();
        deletedObjects.add(Restrictions.isNotNull("user.deleteTime"));
        deletedObjects.add(Restrictions.isNotNull("destination.deleteTime"));
        deletedObjects.add(Restrictions.isNotNull("source.deleteTime"));
        deletedObjects.add(Restrictions.isNotNull("application.deleteTime"));
        deletedObjects.add(Restrictions.isNotNull("sourceApplication.deleteTime"));
        deletedObjects.add(Restrictions.isNotNull("timeWindow.deleteTime"));
        policyCriteria.add(deletedObjects);

        // DetachedCriteria cannot run by itself, so it is bound to the template's Session inside
        // the callback and listed there.
        List<Policy> results = (List<Policy>) getHibernateTemplate().execute(new HibernateCallback() {
            @Override
            public Object doInHibernate(Session session) throws HibernateException, SQLException {
                final Criteria executable = policyCriteria.getExecutableCriteria(session);
                return executable.list();
            }
            });

        // delete them (one by one)
        // at the same time, collect the trusted networks and directions whose rule ordering is fixed afterwards
        Map<String, Object[]> trustedNetworkDirections = new HashMap<String, Object[]>();
        // Rows are removed through the template, not this class's delete. That skips hosted
        // application removal, rule shifting and dirty marking, and it leaves gaps in the rule
        // order that are closed below.
        Iterator it = results.iterator();
        while (it.hasNext()) {
            Policy policy = (Policy) it.next();
            getHibernateTemplate().delete(policy);

            // The key removes duplicates, so a trusted network and direction are renumbered once
            // however many of their rules were removed. For example, trusted network 7 with
            // direction 0 gives the key "7_0".
            final String key = policy.getTrustedNetwork().getId() + "_" + policy.getDirection();
            if (!trustedNetworkDirections.containsKey(key)) {
                trustedNetworkDirections.put(key, new Object[]{policy.getTrustedNetwork(), policy.getDirection()});
            }
        }

        // Runs after every deletion of this pass, so each renumbering already sees the final set
        // of rows for its pair.
        for (Object[] value : trustedNetworkDirections.values()) {
            this.fixRuleOrder((TrustedNetwork) value[0], ((Number) value[1]).intValue());
        }

        // Snapshot copies referencing deleted objects are removed as well, with the same six
        // inner-joined aliases. No renumbering follows for them.
        final DetachedCriteria snapshotCriteria = DetachedCriteria.forClass(DefaultSnapshotedPolicy.class);
        snapshotCriteria.createAlias("user", "user");
        snapshotCriteria.createAlias("destination", "destination");
        snapshotCriteria.createAlias("source", "source");
        snapshotCriteria.createAlias("application", "application");
        snapshotCriteria.createAlias("sourceApplication", "sourceApplication");
        snapshotCriteria.createAlias("timeWindow", "timeWindow");
        // The same Disjunction object is added again; it works because the alias names here match
        // the ones used above.
        snapshotCriteria.add(deletedObjects);

        results = (List<Policy>) getHibernateTemplate().execute(new HibernateCallback() {
            @Override
            public Object doInHibernate(Session session) throws HibernateException, SQLException {
                final Criteria executable = snapshotCriteria.getExecutableCriteria(session);
                return executable.list();
            }
            });

        // Snapshots are deleted straight through the template, with no rule ordering or dirty
        // handling.
        it = results.iterator();
        while (it.hasNext()) {
            getHibernateTemplate().delete(it.next());
        }

    }


    /**
    * Resets the dirty status of the policies of a trusted network and removes the policies marked deleted.
    */
    @Override
    @Transactional
    public void cleanupDirtyStatus(TrustedNetwork trustedNetwork) throws DataAccessException {
        // skip unless dirty status tracking is enabled
        if (!doDirtyStatus) {
            // With tracking off, no policy carries dirty status 1, 2 or 3 set by this class, so
            // there is nothing to reset or remove.
            return;
        }

        if (log.isDebugEnabled())
            log.debug("Cleaning dirty status for policies");

        // reset all added/modified one-by-one
        final DetachedCriteria updateCriteria = createBasicCriteria(true, false);
        // Only rows of the given trusted network are handled; rows of other networks keep their
        // dirty status.
        updateCriteria.add(Restrictions.eq("trustedNetwork", trustedNetwork));
        // Statuses 1 and 2 are the added and modified ones named in the comment above; both are
        // reset to 0 below.
        Disjunction temp = Restrictions.disjunction();
        temp.add(Restrictions.eq("dirtyStatusId", 2));
        temp.add(Restrictions.eq("dirtyStatusId", 1));
        updateCriteria.add(temp);

        List<Policy> updates = (List<Policy>) getHibernateTemplate().execute(new HibernateCallback() {
            @Override
            public Object doInHibernate(Session session) throws HibernateException, SQLException {
                final Criteria executable = updateCriteria.getExecutableCriteria(session);
                // LockMode.UPGRADE asks for row locks (SELECT ... FOR UPDATE where the database
                // supports it), held until the surrounding transaction ends.
                executable.setLockMode(LockMode.UPGRADE);
                return executable.list();
            }
            });
        if (log.isDebugEnabled())
            log.debug("Added or modified policies to clean: " + updates.size());

        Iterator<Policy> it = updates.iterator();
        while (it.hasNext()) {
            Policy policy = it.next();
            policy.setDirtyStatusId(0);
            // super.save is used so the reset does not pass through this class's save, which would
            // compare the rule with the stored row and could replace the policy or create hosted
            // applications.
            super.save(policy);
        }

        // delete all marked deleted
        final DetachedCriteria deleteCriteria = createBasicCriteria(true, false);
        deleteCriteria.add(Restrictions.eq("trustedNetwork", trustedNetwork));
        // Status 3 marks rows that delete flagged instead of removing.
        deleteCriteria.add(Restrictions.eq("dirtyStatusId", 3));

        List<Policy> deletes = (List<Policy>) getHibernateTemplate().execute(new HibernateCallback() {
            @Override
            public Object doInHibernate(Session session) throws HibernateException, SQLException {
                final Criteria executable = deleteCriteria.getExecutableCriteria(session);
                executable.setLockMode(LockMode.UPGRADE);
                return executable.list();
            }
            });
        if (log.isDebugEnabled())
            log.debug("Deleted policies to clean: " + deletes.size());

        it = deletes.iterator();
        while (it.hasNext()) {
            Policy policy = it.next();
            // Goes through this class's delete. A row flagged through delete already has dirty
            // status 3, and its rule order was negated during that shift. So the shift is skipped,
            // the mark branch is not taken, and super.delete removes the row.
            delete(policy);
        }
    }


    /**
     * Adds a case-insensitive "contains match" test over the names of the trusted network, source,
     * destination, application, user and time window. Joins already recorded in aliases are
     * reused, because creating the same association path twice on one Criteria makes Hibernate
     * fail. A null aliases collection means every join is created and nothing is recorded.
     */
    @Override
    protected Criteria createMatchCriteriaImpl(final String match, Criteria criteria, Collection<String> aliases) {
        if (!StringUtil.defined(match) || criteria == null) {
            return criteria;
        }

        // The alias names are lowercase ("trustednetwork", "timewindow"), while aliases records
        // property names; the ilike paths below use the lowercase forms.
        if (aliases == null || !aliases.contains("trustedNetwork")) {
            criteria.createAlias("trustedNetwork", "trustednetwork");
            if (aliases != null) {
                aliases.add("trustedNetwork");
            }
        }
        if (aliases == null || !aliases.contains("source")) {
            criteria.createAlias("source", "source");
            if (aliases != null) {
                aliases.add("source");
            }
        }
        if (aliases == null || !aliases.contains("destination")) {
            criteria.createAlias("destination", "destination");
            if (aliases != null) {
                aliases.add("destination");
            }
        }
        if (aliases == null || !aliases.contains("application")) {
            criteria.createAlias("application", "application");
            if (aliases != null) {
                aliases.add("application");
            }
        }
        if (aliases == null || !aliases.contains("user")) {
            // User and time window are left joins, so a policy without them can still match on its
            // other names; the other four are inner joins and require the association.
            criteria.createAlias("user", "user", Criteria.LEFT_JOIN);
            if (aliases != null) {
                aliases.add("user");
            }
        }
        if (aliases == null || !aliases.contains("timeWindow")) {
            criteria.createAlias("timeWindow", "timewindow", Criteria.LEFT_JOIN);
            if (aliases != null) {
                aliases.add("timeWindow");
            }
        }
        // Any single name containing match is enough, because the tests are joined by OR.
        Disjunction temp = Restrictions.disjunction();
        temp.add(Restrictions.ilike("trustednetwork.name", "%" + match + "%"));
        temp.add(Restrictions.ilike("source.name", "%" + match + "%"));
        temp.add(Restrictions.ilike("destination.name", "%" + match + "%"));
        temp.add(Restrictions.ilike("application.name", "%" + match + "%"));
        temp.add(Restrictions.ilike("user.name", "%" + match + "%"));
        temp.add(Restrictions.ilike("timewindow.name", "%" + match + "%"));
        criteria.add(temp);
        return criteria;
    }

    /**
     * Same joins and name tests as createMatchCriteriaImpl, except the user is matched by id.
     * identityIds holds the users and groups already resolved from match by name or domain name,
     * and the policy matches if its user id is in that list. An empty or null list adds no user
     * test at all.
     */
    private Criteria createMatchCriteria(final String match, Criteria criteria, final Collection identityIds, Collection<String> aliases) {
        if (!StringUtil.defined(match) || criteria == null) {
            return criteria;
        }

        if (aliases == null || !aliases.contains("trustedNetwork")) {
            criteria.createAlias("trustedNetwork", "trustednetwork");
            if (aliases != null) {
                aliases.add("trustedNetwork");
            }
        }
        if (aliases == null || !aliases.contains("source")) {
            criteria.createAlias("source", "source");
            if (aliases != null) {
                aliases.add("source");
            }
        }
        if (aliases == null || !aliases.contains("destination")) {
            criteria.createAlias("destination", "destination");
            if (aliases != null) {
                aliases.add("destination");
            }
        }
        if (aliases == null || !aliases.contains("application")) {
            criteria.createAlias("application", "application");
            if (aliases != null) {
                aliases.add("application");
            }
        }
        if (aliases == null || !aliases.contains("user")) {
            criteria.createAlias("user", "user", Criteria.LEFT_JOIN);
            if (aliases != null) {
                aliases.add("user");
            }
        }
        if (aliases == null || !aliases.contains("timeWindow")) {
            criteria.createAlias("timeWindow", "timewindow", Criteria.LEFT_JOIN);
            if (aliases != null) {
                aliases.add("timeWindow");
            }
        }
        Disjunction temp = Restrictions.disjunction();
        temp.add(Restrictions.ilike("trustednetwork.name", "%" + match + "%"));
        temp.add(Restrictions.ilike("source.name", "%" + match + "%"));
        temp.add(Restrictions.ilike("destination.name", "%" + match + "%"));
        temp.add(Restrictions.ilike("application.name", "%" + match + "%"));
        // Restrictions.in with an empty collection would produce an invalid IN clause, so the test
        // is added only when ids exist.
        if (identityIds != null && !identityIds.isEmpty()) {
            temp.add(Restrictions.in("user.id", identityIds));
        }
        temp.add(Restrictions.ilike("timewindow.name", "%" + match + "%"));
        criteria.add(temp);
        return criteria;
    }




    //
    // Get Policy by txnet
    @Override
    @Transactional
    public List<Policy> getByTrustedNetwork(TrustedNetwork trustedNetwork, int direction, boolean checkDirtyDeleted) throws DataAccessException {
        // Unpaged lookup. A null trustedNetwork spans every network and a negative direction spans
        // every direction, so (null, -1) returns all rows that pass the basic criteria.
        DetachedCriteria criteria = createBasicCriteria(true, checkDirtyDeleted);

        // trusted network ID set?
        if (trustedNetwork != null) {
            criteria.add(Restrictions.eq("trustedNetwork", trustedNetwork));
        }
        // direction set?
        if (direction >= 0) {
            criteria.add(Restrictions.eq("direction", direction));
        }
        return getHibernateTemplate().findByCriteria(criteria);
    }


    /**
    * Retrieves all the policies associated with a specific trustednetwork.
    */
    @Override
    public List<Policy> getByTrustedNetwork(TrustedNetwork trustedNetwork)
            throws DataAccessException {
        // -1 selects every direction.
        return getByTrustedNetwork(trustedNetwork, -1);
    }


    /**
    * Retrieves all the policies associated with a specific trustednetwork and having a specific traffic direction.
    */
    @Override
    public List<Policy> getByTrustedNetwork(TrustedNetwork trustedNetwork, int direction)
            throws DataAccessException {
        // Passes true as checkDirtyDeleted; callers who need the other filtering use the
        // three-argument overload directly.
        return getByTrustedNetwork(trustedNetwork, direction, true);
    }


    /**
    * A more advanced method to retrieve policies using pagination. Retrieves sorted policies associated with a specific trustednetwork.
    */
    @Override
    @Transactional
    public List<Policy> getByTrustedNetwork(final TrustedNetwork trustedNetwork, final boolean checkDirtyDeleted,
            final int direction, final String[] orderByFieldNames, final SortDirection[] orderByDirection,
            final int startAt, final int maxResults) throws DataAccessException {
        if (log.isTraceEnabled())
            log.trace("Called getByTrustedNetwork");

        return (List<Policy>) getHibernateTemplate().execute(new HibernateCallback() {
            @Override
            public Object doInHibernate(Session session) throws HibernateException, SQLException {
                // Sorting comes from createOrderedCriteria, built on the live Session because
                // ordering and paging need an executable Criteria.
                Criteria criteria = createOrderedCriteria(checkDirtyDeleted, orderByFieldNames, orderByDirection, session);
                // trusted network ID set?
                if (trustedNetwork != null) {
                    criteria.add(Restrictions.eq("trustedNetwork", trustedNetwork));
                }
                // direction set?
                if (direction >= 0) {
                    criteria.add(Restrictions.eq("direction", direction));
                }

                // handle max records and offset
                if (startAt >= 0) {
                    // A negative startAt turns paging off and returns every match. A startAt of 0
                    // or more needs a positive maxResults, otherwise an
                    // InvalidDataAccessApiUsageException is thrown.
                    if (maxResults <= 0) {
                        throw new InvalidDataAccessApiUsageException("must return at least one record");
                    }

                    // For example, startAt 20 and maxResults 10 return the 21st to 30th row of the
                    // sorted result.
                    criteria.setMaxResults(maxResults);
                    criteria.setFirstResult(startAt);
                }

                List<Policy> results = (List<Policy>) criteria.list();

                // The per-row trace of rule orders runs only at trace level, so normal calls pay
                // nothing for it.
                if (log.isTraceEnabled())
                    for (final Policy policy : results) {
                        log.trace("Returned policy id: " + policy.getId() + " has rule order: " + policy.getRuleOrder());
                    }

                return results;
            }
            });
    }


    /**
    * Wrapper function for getByTrustedNetwork
    */
    @Override
    public List<Policy> getByTrustedNetwork(TrustedNetwork trustedNetwork, boolean checkDirtyDeleted,
            String[] orderByFieldNames, SortDirection[] orderByDirection, int startAt, int maxResults)
            throws DataAccessException {
        // -1 selects every direction.
        return getByTrustedNetwork(trustedNetwork, checkDirtyDeleted, -1, orderByFieldNames, orderByDirection, startAt, maxResults);
    }


    /*
     * Get by trusted network, direction, and search match, order by alias field names
     */
    @Override
    @Transactional
    public List<Policy> getByTrustedNetwork(final TrustedNetwork trustedNetwork, final boolean checkDirtyDeleted,
            final int direction, final String match, final String[] orderByFieldNames,
            final SortDirection[] orderByDirection, final int startAt, final int maxRecords) throws DataAccessException {
        // Runs three queries in one Session. The first two collect ids of users and of groups
        // whose name or domain name contains match, case-insensitively. The third lists policies
        // filtered, sorted and paged like the other overloads, matching on names of the related
        // objects or on those ids. Paging rules are the same: a negative startAt means no paging.
        return (List<Policy>) getHibernateTemplate().execute(new HibernateCallback() {
            @Override
            public Object doInHibernate(Session session) throws HibernateException, SQLException {
                /*
                 * First determine the list of identity IDs (users or groups) whose name or
                 * domain name partially matches the search string.
                 */
                final List<Integer> identityIds = new ArrayList<Integer>();

                /*
                        * First find identity IDs of users that match
                        */
                Criteria initialUserMatch = session.createCriteria(DefaultUser.class);
                // Only identities without a deleteTime count, so policies of soft-deleted users
                // are not found through the user name.
                initialUserMatch.add(Restrictions.isNull("deleteTime"));

                /* note: only identities without dirty status or not marked deleted */
                Disjunction temp = Restrictions.disjunction();
                // A null dirty status must be allowed explicitly, because a SQL "<> 3" test is
                // never true for NULL.
                temp.add(Restrictions.isNull("dirtyStatusId"));
                temp.add(Restrictions.ne("dirtyStatusId", 3));
                initialUserMatch.add(temp);

                temp = Restrictions.disjunction();
                temp.add(Restrictions.ilike("name", "%" + match + "%"));
                // Inner join: a user without a domain cannot match here, even by its own name.
                initialUserMatch.createAlias("domain", "domain");
                temp.add(Restrictions.ilike("domain.name", "%" + match + "%"));
                initialUserMatch.add(temp);

                List<DefaultUser> userMatches = (List<DefaultUser>) initialUserMatch.list();
                for (DefaultUser user : userMatches) {
                    identityIds.add(user.getId());
                }

                /*
                        * Now find identity IDs of groups that match
                        */
                Criteria initialGroupMatch = session.createCriteria(DefaultGroup.class);
                initialGroupMatch.add(Restrictions.isNull("deleteTime"));

                /* note: see above user identity note */
                temp = Restrictions.disjunction();
                temp.add(Restrictions.isNull("dirtyStatusId"));
                temp.add(Restrictions.ne("dirtyStatusId", 3));
                initialGroupMatch.add(temp);

                temp = Restrictions.disjunction();
                temp.add(Restrictions.ilike("name", "%" + match + "%"));
                initialGroupMatch.createAlias("domain", "domain");
                temp.add(Restrictions.ilike("domain.name", "%" + match + "%"));
                initialGroupMatch.add(temp);

                List<DefaultGroup> groupMatches = (List<DefaultGroup>) initialGroupMatch.list();
                for (DefaultGroup group : groupMatches) {
                    // Group ids go into the same list as user ids and are later compared against
                    // the policy's user id.
                    identityIds.add(group.getId());
                }

                /*
                * Now perform the main Criteria query to retrieve the list of DefaultPolicy objects
                * that match the filter/match parameters and the matched identityIds above.
                */
                Collection<String> aliases = new HashSet<String>();
                // The shared aliases set lets createOrderedCriteria record the joins it makes for
                // sorting, so createMatchCriteria does not create the same association path again.
                Criteria orderedCriteria = createOrderedCriteria(checkDirtyDeleted, orderByFieldNames, orderByDirection, session, aliases);
                if (trustedNetwork != null) {
                    orderedCriteria.add(Restrictions.eq("trustedNetwork", trustedNetwork));
                }

                if (direction >= 0) {
                    orderedCriteria.add(Restrictions.eq("direction", direction));
                }

                // Adds the match conditions to the same Criteria object and returns it, so
                // matchCriteria and orderedCriteria refer to one query.
                Criteria matchCriteria = createMatchCriteria(match, orderedCriteria, identityIds, aliases);


                // Same paging rule: a negative startAt means no paging, otherwise maxRecords must
                // be positive.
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


    /*
      * Wrapper function for getByTrustedNetwork
      */
    @Override
    public List<Policy> getByTrustedNetwork(TrustedNetwork trustedNetwork, boolean checkDirtyDeleted,
            String match, String[] orderByFieldNames, SortDirection[] orderByDirection, int startAt,
            int maxRecords) throws DataAccessException {
        // -1 selects every direction.
        return getByTrustedNetwork(trustedNetwork, checkDirtyDeleted, -1, match, orderByFieldNames, orderByDirection, startAt, maxRecords);
    }


    /*
              * Get all policies by direction, order by alias field names
              */
    @Override
    public List<Policy> getAll(int direction, boolean checkDirtyDeleted, String[] orderByFieldNames, SortDirection[] orderByDirection, int startAt, int maxResults) throws DataAccessException {
        // A null trusted network removes the network filter, so this pages across all networks for
        // the given direction.
        return getByTrustedNetwork(null, checkDirtyDeleted, direction, orderByFieldNames, orderByDirection, startAt, maxResults);
    }


    @Override
    public List<Policy> getAll(int direction, boolean checkDirtyDeleted, String match, String[] orderByFieldNames, SortDirection[] orderByDirection, int startAt, int maxRecords) throws DataAccessException {
        // All networks, filtered by direction and the free-text match.
        return getByTrustedNetwork(null, checkDirtyDeleted, direction, match, orderByFieldNames, orderByDirection, startAt, maxRecords);
    }


    /*
              * Get all policies by direction
              */
    @Override
    public List<Policy> getAll(int direction) throws DataAccessException {
        // Delegates with a null network, so the three-argument lookup runs with checkDirtyDeleted
        // true.
        return getByTrustedNetwork(null, direction);
    }


    @Override
    @Transactional
    public List<Policy> getByTimeWindow(TimeWindow timewindow) throws DataAccessException {
        // Unlike most lookups, this passes true as the second basic-criteria flag without letting
        // the caller choose.
        DetachedCriteria criteria = createBasicCriteria(true, true);
        criteria.add(Restrictions.eq("timeWindow", timewindow));
        return getHibernateTemplate().findByCriteria(criteria);
    }


    @Override
    @Transactional
    public List<Policy> getByTimeWindow(final TimeWindow timewindow, final boolean checkDirtyDeleted,
            final String[] orderByFieldNames, final SortDirection[] orderByDirection, final int startAt, final int maxResults)
            throws DataAccessException {
        // The time window is required here: a null value is passed into Restrictions.eq as is
        // rather than being skipped like a null trusted network.
        return (List<Policy>) getHibernateTemplate().execute(new HibernateCallback() {
            @Override
            public Object doInHibernate(Session session) throws HibernateException, SQLException {
                Criteria criteria = createOrderedCriteria(checkDirtyDeleted, orderByFieldNames, orderByDirection, session);

                criteria.add(Restrictions.eq("timeWindow", timewindow));

                // handle max records and offset
                if (startAt >= 0) {
                    // A negative startAt turns paging off; otherwise maxResults must be positive.
                    if (maxResults <= 0) {
                        throw new InvalidDataAccessApiUsageException("must return at least one record");
                    }

                    criteria.setMaxResults(maxResults);
                    criteria.setFirstResult(startAt);
                }
                return criteria.list();
            }
            });
    }


    @Override
    public List<Policy> getByDomain(Domain domain) throws DataAccessException {
        // A dirtyStatusId of 0 adds no status filter, so every policy of the domain is returned.
        return getByDomain(domain, 0);
    }


    @Override
    @Transactional
    public List<Policy> getByDomain(Domain domain, int dirtyStatusId) throws DataAccessException {
        DetachedCriteria criteria = createBasicCriteria(true, false);
        // Inner join on user, so policies without a user never belong to any domain here.
        criteria.createAlias("user", "user");
        criteria.add(Restrictions.eq("user.domain", domain));
        // Only positive values filter; 0 or a negative value returns every dirty status.
        if (dirtyStatusId > 0) {
            criteria.add(Restrictions.eq("dirtyStatusId", dirtyStatusId));
        }
        return getHibernateTemplate().findByCriteria(criteria);
    }


    @Override
    @Transactional
    public List<Policy> getByServiceLevel(ServiceLevel level) throws DataAccessException {
        // Exact match on the ServiceLevel association.
        DetachedCriteria criteria = createBasicCriteria(true, true);
        criteria.add(Restrictions.eq("serviceLevel", level));
        return getHibernateTemplate().findByCriteria(criteria);
    }


    @Override
    @Transactional
    public List<Policy> getByChargePlan(ChargePlan plan) throws DataAccessException {
        // Exact match on the ChargePlan association.
        DetachedCriteria criteria = createBasicCriteria(true, true);
        criteria.add(Restrictions.eq("chargePlan", plan));
        return getHibernateTemplate().findByCriteria(criteria);
    }


    @Override
    @Transactional
    public Policy getByRuleOrder(TrustedNetwork trustedNetwork, int direction, int ruleOrder) throws DataAccessException {
        // Looks up the single rule at one position. A null network or a negative direction removes
        // that filter, which widens the search and makes the more-than-one error below likelier.
        DetachedCriteria criteria = createBasicCriteria(true, true);

        // trusted network ID set?
        if (trustedNetwork != null) {
            criteria.add(Restrictions.eq("trustedNetwork", trustedNetwork));
        }

        // direction set?
        if (direction >= 0) {
            criteria.add(Restrictions.eq("direction", direction));
        }

        criteria.add(Restrictions.eq("ruleOrder", ruleOrder));

        final List objects = getHibernateTemplate().findByCriteria(criteria);
        // More than one row at one position breaks the ordering rule, so it is reported as an
        // error rather than returning one of them.
        if (objects.size() > 1) {
            throw new IncorrectResultSizeDataAccessException("More than one object found for ruleOrder = " + ruleOrder,
                    1, objects.size());
        }

        // No row gives null; exactly one row is returned.
        return (Policy) ((objects.size() == 1) ? objects.get(0) : null);
    }


    /**
    * Used for rule ordering.
    */
    @Override
    @Transactional
    public List<Policy> getAboveRuleOrder(final TrustedNetwork trustedNetwork, final int direction, final int ruleOrder) throws DataAccessException {
        // retrieve all policies with rule order higher than or equal to the input ruleOrder
        return (List<Policy>) getHibernateTemplate().execute(new HibernateCallback() {
            @Override
            public Object doInHibernate(Session session) throws HibernateException, SQLException {
                // Results are sorted by ruleOrder ascending, so the policy at ruleOrder itself, if
                // present, comes first.
                Criteria criteria = createOrderedCriteria(true, new String[]{"ruleOrder"}, new SortDirection[]{SortDirection.ASCENDING}, session);

                // trusted network ID set?
                if (trustedNetwork != null) {
                    criteria.add(Restrictions.eq("trustedNetwork", trustedNetwork));
                }

                // direction set?
                if (direction >= 0) {
                    criteria.add(Restrictions.eq("direction", direction));
                }
                // ge includes the given position. For example, ruleOrder 3 returns the rules at 3,
                // 4, 5 and so on.
                criteria.add(Restrictions.ge("ruleOrder", ruleOrder));
                return criteria.list();
            }
            });
    }


    @Override
    @Transactional
    public int countAll(boolean checkDirtyDeleted, TrustedNetwork trustedNetwork, int direction)
            throws DataAccessException {
        // A null match adds no name filter, so this is a plain count.
        return countAll(checkDirtyDeleted, trustedNetwork, direction, null);
    }


    @Override
    @Transactional
    public int countAll(final boolean checkDirtyDeleted, final TrustedNetwork trustedNetwork, final int direction, final String match)
            throws DataAccessException {
        // Counts with the same network and direction rules as the lookups: null or negative means
        // no filter.
        final DetachedCriteria criteria = createBasicCriteria(true, checkDirtyDeleted);

        if (trustedNetwork != null) {
            criteria.add(Restrictions.eq("trustedNetwork", trustedNetwork));
        }

        if (direction >= 0) {
            criteria.add(Restrictions.eq("direction", direction));
        }

        // rowCount turns the query into a single-row COUNT.
        criteria.setProjection(Projections.rowCount());

        List results = (List) getHibernateTemplate().execute(new HibernateCallback() {
            @Override
            public Object doInHibernate(Session session) throws HibernateException, SQLException {
                // Match conditions are added through the inherited three-argument
                // createMatchCriteria, with null for aliases, after the DetachedCriteria is bound
                // to the Session.
                Criteria read = createMatchCriteria(match, criteria.getExecutableCriteria(session), null);
                return read.list();
            }
            });
        // The projection returns one row holding the count, read as a Number so any numeric type
        // the driver returns works.
        return ((Number) results.get(0)).intValue();
    }


    @Override
    @Transactional
    public int getMaxRuleOrder(TrustedNetwork trustedNetwork, int direction) throws DataAccessException {
        final DetachedCriteria criteria = createBasicCriteria(true, true);
        // Only positive rule orders count, so rows holding a temporarily negated order during a
        // shift are ignored.
        criteria.add(Restrictions.gt("ruleOrder", 0));

        // trusted network ID set?
        if (trustedNetwork != null) {
            criteria.add(Restrictions.eq("trustedNetwork", trustedNetwork));
        }

        // direction set?
        if (direction >= 0) {
            criteria.add(Restrictions.eq("direction", direction));
        }

        // max projection: one row holding the highest rule order. save adds 1 to it for a new
        // rule; for example, a highest order of 5 gives the new rule 6.
        criteria.setProjection(Projections.max("ruleOrder"));
        List results = (List) getHibernateTemplate().execute(new HibernateCallback() {
            @Override
            public Object doInHibernate(Session session) throws HibernateException, SQLException {
                Criteria read = criteria.getExecutableCriteria(session);
                return read.list();
            }
            });
        // Reads the single projected row as a Number.
        return ((Number) results.get(0)).intValue();
    }


    /**
     * Retrieve the service level settings for all Policy objects.
     */
    @Override
    @Transactional
    public HashMap<Integer, ServiceLevel> getServiceLevelMap() throws DataAccessException {
        // Only policies with a service level are included, so callers see no entry for a policy
        // without one.
        final DetachedCriteria criteria = createBasicCriteria(true, true);
        criteria.add(Restrictions.isNotNull("serviceLevel"));
        // Each result row is an Object[] holding id and serviceLevel, in the order added here.
        criteria.setProjection(Projections.projectionList().add(Projections.property("id")).add(Projections.property("serviceLevel")));
        List results = (List) getHibernateTemplate().execute(new HibernateCallback() {
            @Override
            public Object doInHibernate(Session session) throws HibernateException, SQLException {
                Criteria read = criteria.getExecutableCriteria(session);
                return read.list();
            }
            });

        HashMap<Integer, ServiceLevel> serviceLevelMap = new HashMap<Integer, ServiceLevel>(results.size());
        for (Object row : results) {
            // Keyed by policy id. Ids are unique, so no entry is overwritten.
            serviceLevelMap.put(((Number) ((Object[]) row)[0]).intValue(), (ServiceLevel) ((Object[]) row)[1]);
        }

        return serviceLevelMap;
    }


    /**
     * Retrieve the charge plan settings for all Policy objects.
     */
    @Override
    @Transactional
    public HashMap<Integer, ChargePlan> getChargePlanMap() throws DataAccessException {
        final DetachedCriteria criteria = createBasicCriteria(true, true);
        // Only policies with a charge plan are included.
        criteria.add(Restrictions.isNotNull("chargePlan"));
        criteria.setProjection(Projections.projectionList().add(Projections.property("id")).add(Projections.property("chargePlan")));
        List results = (List) getHibernateTemplate().execute(new HibernateCallback() {
            @Override
            public Object doInHibernate(Session session) throws HibernateException, SQLException {
                Criteria read = criteria.getExecutableCriteria(session);
                return read.list();
            }
            });

        // Map sized to the row count; each row is read as id at index 0 and charge plan at index
        // 1.
        HashMap<Integer, ChargePlan> chargePlanMap = new HashMap<Integer, ChargePlan>(results.size());
        for (Object row : results) {
            chargePlanMap.put(((Number) ((Object[]) row)[0]).intValue(), (ChargePlan) ((Object[]) row)[1]);
        }

        return chargePlanMap;
    }


    /**
     * Retrieve the service level and charge plan settings for all Policy objects.
     * <p/>
     * Integer is the id of the policy
     * Object[0] is the policy's ServiceLevel
     * Object[1] is the policy's ChargePlan
     */
    @Override
    @Transactional
    public HashMap<Integer, Object[]> getServiceLevelAndChargePlanMap() throws DataAccessException {
        final DetachedCriteria criteria = createBasicCriteria(true, true);
        // A policy is included if either value is set, so one of the two array slots may be null.
        Disjunction temp = Restrictions.disjunction();
        temp.add(Restrictions.isNotNull("serviceLevel"));
        temp.add(Restrictions.isNotNull("chargePlan"));
        criteria.add(temp);
        criteria.setProjection(Projections.projectionList().add(Projections.property("id")).add(Projections.property("serviceLevel")).add(Projections.property("chargePlan")));
        List results = (List) getHibernateTemplate().execute(new HibernateCallback() {
            @Override
            public Object doInHibernate(Session session) throws HibernateException, SQLException {
                Criteria read = criteria.getExecutableCriteria(session);
                return read.list();
            }
            });

        HashMap<Integer, Object[]> map = new HashMap<Integer, Object[]>(results.size());
        for (Object row : results) {
            // The id is moved out of the row, shifting service level to index 0 and charge plan to
            // index 1 of the stored array.
            map.put(((Number) ((Object[]) row)[0]).intValue(), new Object[]{(ServiceLevel) ((Object[]) row)[1], (ChargePlan) ((Object[]) row)[2]});
        }

        return map;
    }




    
    /**
    * This method keeps the rule ordering consistent as policies are deleted
    */
    @Override
    @Transactional
    public void delete(Policy dataObject) throws DataAccessException {
        
        // delete the hosted applications of the destination unless the protocol id is 1
        if (dataObject.getApplication().getProtocol().getId() != 1) {
            // Both removal and creation of hosted applications skip protocol id 1. Every hosted
            // application found for the destination and application pair is removed.
            List<HostedApplication> test = hostedApplicationDao.getByNodeAndApplication(dataObject.getDestination(), dataObject.getApplication());
            if (test != null) {
                for (final HostedApplication app : test) {
                    hostedApplicationDao.delete(app);
                }
            }
        }

        // toDelete begins as the caller's object and is replaced by a fresh locked copy once the
        // ordering has been shifted.
        Policy toDelete = dataObject;
        if (dataObject.getRuleOrder() > 0) {
            // The bulk HQL updates that follow bypass the Session, so the managed object is
            // evicted first; otherwise its old rule order could be written back over the shifted
            // values.
            getHibernateTemplate().evict(dataObject);

            // shift the rules above down first
            decreaseRulesAboveAndReplace(dataObject);

            // Reloads the row after the shift. Its rule order is now the negated value, because
            // decreaseRulesAboveAndReplace leaves this policy out of the restore step.
            toDelete = getHibernateTemplate().
                    load(DefaultPolicy.class, dataObject.getId(), LockMode.UPGRADE);
        }

        // Only rows with status 0 or 2 are marked. A row with status 1, the added status in
        // cleanupDirtyStatus, or one already at 3 is removed outright, and so is every row while
        // tracking is off.
        if (doDirtyStatus && (toDelete.getDirtyStatusId() == 0 ||
                toDelete.getDirtyStatusId() == 2)) {
            if (log.isDebugEnabled())
                log.debug("Marking policy dirty deleted");

            // The trusted network is flagged before the row so both changes land in this
            // transaction.
            markTrustedNetworkDirty(toDelete);
            toDelete.setDirtyStatusId(3);

            super.save(toDelete);
        } else {
            if (log.isDebugEnabled())
                log.debug("Fully deleting policy object");

            // super.delete removes the row without going through this method again.
            super.delete(toDelete);
        }
    }


    
    /**
    * If the truncate flag is used, all policies of the trusted network are removed by one bulk delete,
    * otherwise the inherited deleteAll method is called
    */
    @Override
    @Transactional
    public void deleteAll(final TrustedNetwork trustedNetwork, boolean truncate) throws DataAccessException {
        // The truncate path runs one HQL statement for the trusted network. It does not go through
        // the Session, so nothing is cascaded, hosted applications are not removed and loaded
        // objects are not updated.
        if (truncate) {
            getHibernateTemplate().execute(new HibernateCallback() {
                @Override
                public Object doInHibernate(Session session) throws HibernateException, SQLException {
                    // The id is bound as a positional parameter, so match text never becomes part
                    // of the query string.
                    String hsql = "delete DefaultPolicy where trustedNetwork.id = ?";
                    Query query = session.createQuery(hsql);
                    query.setInteger(0, trustedNetwork.getId());

                    query.executeUpdate();
                    return null;
                }
                });
        } else {
            // The non-truncate path hands off to the inherited deleteAll with no arguments.
            super.deleteAll();
        }
    }

    // reads the stored rule values in a separate transaction
    private Object[] getExistingPolicyIds(final Policy dataObject) {
        // REQUIRES_NEW suspends the caller's transaction and reads in a new one, so the values
        // come from the database row rather than the caller's Session, which may hold the edited
        // policy.
        TransactionTemplate tt = new TransactionTemplate(getTransactionManager());
        tt.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
        return tt.execute(new TransactionCallback<Object[]>() {
            @Override
            public Object[] doInTransaction(TransactionStatus ts) {
                Criteria criteria = getHibernateTemplate().getSessionFactory()
                        .getCurrentSession().createCriteria(DefaultPolicy.class);
                criteria.add(Restrictions.idEq(dataObject.getId()));
                // Columns are read by position in save: 0 identified, 1 application id, 3
                // destination id, 5 source id, 7 source application id, 9 user id, 11 trusted
                // network id, 12 direction, 13 action; the even positions 2 to 10 hold the
                // matching "not" flags.
                criteria.setProjection(Projections.projectionList()
                        .add(Projections.property("identified"))
                        .add(Projections.property("application.id"))
                        .add(Projections.property("notApplication"))
                        .add(Projections.property("destination.id"))
                        .add(Projections.property("notDestination"))
                        .add(Projections.property("source.id"))
                        .add(Projections.property("notSource"))
                        .add(Projections.property("sourceApplication.id"))
                        .add(Projections.property("notSourceApplication"))
                        .add(Projections.property("user.id"))
                        .add(Projections.property("notUser"))
                        .add(Projections.property("trustedNetwork.id"))
                        .add(Projections.property("direction"))
                        .add(Projections.property("action")));
                List results = criteria.list();
                // Expects the row to exist: a policy with no stored row yields an empty list, and
                // get(0) then throws.
                return (Object[]) results.get(0);
            }
        });
    }

    /**
     * Tells the base class to merge this entity on update.
     */
    @Override
    protected boolean mergeOnUpdate() {
        return true;
    }



    
    /**
    * This function attempts to save a policy to the database.
    * If no rule order is set, the policy is placed after the highest existing rule order.
    */
    @Override
    @Transactional
    public Policy save(Policy dataObject) throws DataAccessException {
        // A policy without an application or a protocol falls through to the
        // IllegalArgumentException at the end.
        if (dataObject.getApplication() != null && dataObject.getApplication().getProtocol() != null) {
            // set rule ordering for new objects here
            if (dataObject.getRuleOrder() == 0) {
                // Rule order 0 means "not placed yet"; the rule goes one past the highest positive
                // order of its network and direction.
                dataObject.setRuleOrder(getMaxRuleOrder(dataObject.getTrustedNetwork(), dataObject.getDirection()) + 1);
            }

            boolean createHostedApp = true;

            // A creation time marks a policy that is already stored, so its rule fields are
            // compared with the committed row.
            if (dataObject.getCreationTime() != null) {
                // compare with the stored rule
                Object[] ids = getExistingPolicyIds(dataObject);
                // The unboxing here needs non-null values at positions 0, 2, 4, 6, 8, 10, 12 and
                // 13; the id positions pass through toInteger so a null reference survives as
                // null.
                if (isSamePolicyRule(dataObject,
                        ((Number) ids[0]).intValue(),
                        toInteger(ids[1]),
                        (Boolean) ids[2],
                        toInteger(ids[3]),
                        (Boolean) ids[4],
                        toInteger(ids[5]),
                        (Boolean) ids[6],
                        toInteger(ids[7]),
                        (Boolean) ids[8],
                        toInteger(ids[9]),
                        (Boolean) ids[10],
                        toInteger(ids[11]),
                        ((Number) ids[12]).intValue(),
                        ((Number) ids[13]).intValue())) {
                    // unchanged rule: keep the hosted application
                    createHostedApp = false;
                } else {
                    // changed rule: replace the stored policy with a new copy
                    final Policy created = this.getDataObjectFactory().createPolicy();
                    // The copy is filled from dataObject before the rule order is negated below.
                    created.setLocalValues(dataObject, false);
                    // deleting a negative rule order avoids the usual rule ordering
                    dataObject.setRuleOrder(dataObject.getRuleOrder() * -1);
                    // With a negative rule order, delete skips decreaseRulesAboveAndReplace, so
                    // the rules above are not shifted down and the slot stays free for the copy.
                    delete(dataObject);
                    // The flush writes the delete or dirty mark to the database before the copy is
                    // saved in its place.
                    getHibernateTemplate().getSessionFactory().getCurrentSession().flush();

                    // From here on, hosted application creation and the final save apply to the
                    // new copy, not the caller's object.
                    dataObject = created;
                }
            }
            if (createHostedApp) {
                createHostedApplication(dataObject);
            }

            // The caller must use the returned object, which may be a different instance from the
            // argument.
            return super.save(dataObject);
        }

            // Reached only when application or protocol is null; the check is on the application
            // and its protocol, not on the destination.
            throw new IllegalArgumentException("Policy object must have destination application defined");
    }

    /**
     * Turns a projected id of any numeric type into an Integer, keeping null as null so equalsById
     * can see a missing association.
     */
    private static Integer toInteger(Object value) {
        return value == null ? null : Integer.valueOf(((Number) value).intValue());
    }



    
    /**
    * Renumbers the rule order of the policies of a trusted network for one direction, starting at 1.
    */
    @Override
    @Transactional
    public void fixRuleOrder(final TrustedNetwork trustedNetwork, final int direction) throws DataAccessException {
        // Renumbers in two passes. Positive orders are negated first, then the negative rows are
        // read back and given 1, 2, 3 and so on. Rows with dirty status 3 are left out of both
        // passes.
        getHibernateTemplate().execute(new HibernateCallback() {
            @Override
            public Object doInHibernate(Session session) throws HibernateException, SQLException {
                // first, mark everything with rule order > 0 as negative.
                String hsql = "update versioned DefaultPolicy set ruleOrder = (ruleOrder * -1) where ruleOrder > 0 and trustedNetwork.id = ? and direction = ? and (dirtystatusid is null or dirtystatusid != 3)";
                // "update versioned" also bumps each row's version, so loaded copies of these rows
                // count as stale.
                Query query = session.createQuery(hsql);
                query.setInteger(0, trustedNetwork.getId());
                query.setInteger(1, direction);
                query.executeUpdate();

                // second, find all negative rule order and make them positive, not is-deleted
                hsql = "from DefaultPolicy where ruleOrder < 0 and trustedNetwork.id = ? and direction = ? and (dirtystatusid is null or dirtystatusid != 3) order by ruleOrder desc";
                query = session.createQuery(hsql);
                query.setInteger(0, trustedNetwork.getId());
                query.setInteger(1, direction);

                // Rows that were already negative before the first pass are picked up as well.
                List<Policy> results = query.list();

                // Descending order of negative values is ascending order of the old values. For
                // example, orders 2, 5 and 9 become -2, -5 and -9, are read in that order and are
                // saved as 1, 2 and 3.
                int current = 1;
                for (Policy policy : results) {
                    log.warn("Fixing policy rule order for policy " + policy.getId());
                    // Each row is saved through the Session, so its version check applies to the
                    // new value.
                    policy.setRuleOrder(current++);
                    session.saveOrUpdate(policy);
                }
                return null;
            }
            });
    }


    /**
     * Closes the gap left by a policy being removed. Every rule above it moves down by one, and
     * the policy itself is left holding its negated order.
     */
    @Transactional
    public void decreaseRulesAboveAndReplace(final Policy policy) {
        // Non-positive orders have no place in the sequence, so there is nothing to shift.
        if (policy.getRuleOrder() > 0) {
            getHibernateTemplate().execute(new HibernateCallback() {
                @Override
                public Object doInHibernate(Session session) throws HibernateException, SQLException {
                    // first, mark everything with rule order at or above the input policy's rule order as negative.
                    String hsql = "update versioned DefaultPolicy set ruleOrder = (ruleOrder * -1) where ruleOrder >= ? and trustedNetwork.id = ? and direction = ? and (dirtystatusid is null or dirtystatusid != 3)";
                    // Includes the policy itself, because the test is ">=".
                    Query query = session.createQuery(hsql);
                    query.setInteger(0, policy.getRuleOrder());
                    query.setInteger(1, policy.getTrustedNetwork().getId());
                    query.setInteger(2, policy.getDirection());
                    query.executeUpdate();

                    // second, make all negative rule orders except the input policy's positive with a -1 difference
                    hsql = "update versioned DefaultPolicy set ruleOrder = ((ruleOrder * -1) - 1) where ruleOrder < 0 and id != ? and trustedNetwork.id = ? and direction = ? and (dirtystatusid is null or dirtystatusid != 3)";
                    // Excluding the policy's id keeps it negative. For example, with the policy at
                    // 3 and others at 4 and 5: the first step gives -3, -4 and -5, and this step
                    // gives the others 3 and 4 while the policy stays at -3.
                    query = session.createQuery(hsql);
                    query.setInteger(0, policy.getId());
                    query.setInteger(1, policy.getTrustedNetwork().getId());
                    query.setInteger(2, policy.getDirection());
                    query.executeUpdate();
                    return null;
                }
                });
        }
    }


    /**
     * Opens a slot at ruleOrder by moving the rules at and above it up by one, then saves the
     * policy into it through this class's save.
     */
    @Override
    @Transactional
    public Policy insertAtRuleOrder(final Policy policy, final int ruleOrder) throws DataAccessException {
        // shift the rules at or above ruleOrder up by one
        getHibernateTemplate().execute(new HibernateCallback() {
            @Override
            public Object doInHibernate(Session session) throws HibernateException, SQLException {
                // first, mark everything with rule order at or above the input rule order as negative.
                String hsql = "update versioned DefaultPolicy set ruleOrder = (ruleOrder * -1) where ruleOrder >= ? and trustedNetwork.id = ? and direction = ? and (dirtystatusid is null or dirtystatusid != 3)";
                // Negates only the rows at or above the target slot.
                Query query = session.createQuery(hsql);
                query.setInteger(0, ruleOrder);
                query.setInteger(1, policy.getTrustedNetwork().getId());
                query.setInteger(2, policy.getDirection());
                query.executeUpdate();

                // second, find all negative rule order and make them positive with a +1 difference
                hsql = "update versioned DefaultPolicy set ruleOrder = ((ruleOrder * -1) + 1) where ruleOrder < 0 and trustedNetwork.id = ? and direction = ? and (dirtystatusid is null or dirtystatusid != 3)";
                // Flips every negative row of the network and direction to its absolute value plus
                // one. For example, 3, 4 and 5 become -3, -4 and -5 and end up at 4, 5 and 6,
                // leaving 3 free.
                query = session.createQuery(hsql);
                query.setInteger(0, policy.getTrustedNetwork().getId());
                query.setInteger(1, policy.getDirection());
                query.executeUpdate();
                return null;
            }
            });

        // Set after the shift so save does not treat the policy as unplaced (order 0).
        policy.setRuleOrder(ruleOrder);
        return save(policy);
    }


    /**
     * Swaps the rule orders of two policies with HQL and marks the first policy's trusted network
     * dirty. Neither policy object passed in is updated: their in-memory rule orders keep the old
     * values.
     */
    @Override
    @Transactional
    public void switchRuleOrder(final Policy firstPolicy, final Policy secondPolicy) throws DataAccessException {

        // swaps the rule order of two policies

        getHibernateTemplate().execute(new HibernateCallback() {
            @Override
            public Object doInHibernate(Session session) throws HibernateException, SQLException {

                // get existing rule order values
                final int firstRuleOrder = firstPolicy.getRuleOrder();
                // Both values are read before any update, because the statements below overwrite
                // the rows.
                final int secondRuleOrder = secondPolicy.getRuleOrder();

                // step 1: negate both rule orders and mark them modified where no dirty status is set
                String hsql = "update versioned DefaultPolicy set ruleOrder = (ruleOrder * -1), dirtystatusid = (case when dirtystatusid is null then 2 else dirtystatusid end) where id = ? or id = ?";
                // Negation happens together with setting dirty status 2 on any row whose status is
                // null; a status that is already set stays as it is.
                Query query = session.createQuery(hsql);
                query.setInteger(0, firstPolicy.getId());
                query.setInteger(1, secondPolicy.getId());
                query.executeUpdate();

                // One query object is reused: this run gives the first policy the second's old
                // order.
                hsql = "update versioned DefaultPolicy set ruleOrder = ? where id = ?";
                query = session.createQuery(hsql);
                query.setInteger(0, secondRuleOrder);
                query.setInteger(1, firstPolicy.getId());
                query.executeUpdate();

                // Re-binding the same query gives the second policy the first's old order.
                query.setInteger(0, firstRuleOrder);
                query.setInteger(1, secondPolicy.getId());
                query.executeUpdate();

                return null;
            }
            });

        // mark the trusted network of the first policy dirty
        markTrustedNetworkDirty(firstPolicy);

        // flush the session to the DB
        getHibernateTemplate().flush();
        // clear detaches everything in the Session, so stale copies of the two policies cannot be
        // flushed later over the swapped values.
        getHibernateTemplate().clear();
    }


    /**
     * Creates at most one HostedApplication: only when protocol id is not 1 and no entry exists
     * yet for the destination and application pair.
     */
    private void createHostedApplication(Policy dataObject) throws DataAccessException {
        // create a hosted application for the destination unless the protocol id is 1
        if (dataObject.getApplication().getProtocol().getId() != 1) {
            List<HostedApplication> test = hostedApplicationDao.getByNodeAndApplication(
                    dataObject.getDestination(),
                    dataObject.getApplication());
            // A null result and an empty result both count as "none yet".
            if (test == null || test.size() == 0) {
                final HostedApplication hostedapp =
                        this.getDataObjectFactory().createHostedApplication();
                hostedapp.setApplication(dataObject.getApplication());
                hostedapp.setNode(dataObject.getDestination());
                hostedApplicationDao.save(hostedapp);
            }
        }
    }

    /**
     * True only when every rule field equals the stored value: identified, each referenced object
     * compared by id, each "not" flag, trusted network, direction and action. Any difference makes
     * save replace the policy.
     */
    private boolean isSamePolicyRule(Policy updated, int identified, Integer application, boolean notApplication, Integer destination, boolean notDestination,
            Integer source, boolean notSource, Integer sourceApplication, boolean notSourceApplication, Integer user, boolean notUser,
            Integer trustedNetwork, Integer direction, Integer action) {
        return updated.getIdentified() == identified
                && equalsById(updated.getApplication(), application) && updated.isNotApplication() == notApplication
                && equalsById(updated.getDestination(), destination) && updated.isNotDestination() == notDestination
                && equalsById(updated.getSource(), source) && updated.isNotSource() == notSource
                && equalsById(updated.getSourceApplication(), sourceApplication) && updated.isNotSourceApplication() == notSourceApplication
                && equalsById(updated.getUser(), user) && updated.isNotUser() == notUser
                && equalsById(updated.getTrustedNetwork(), trustedNetwork) && updated.getDirection() == direction && updated.getAction() == action;
    }

    /**
     * Two nulls count as equal and a single null as different; otherwise the object's id is
     * compared with the stored id.
     */
    private boolean equalsById(DataObject o1, Integer o2) {
        final boolean o1Null = o1 == null;
        final boolean o2Null = o2 == null;

        if (!o1Null && !o2Null) {
            return o1.getId() == o2;
        }

        return o1Null && o2Null;
    }

    /**
     * Sets dirty status 2 on the policy's trusted network unless that network is already marked
     * deleted (status 3).
     */
    private void markTrustedNetworkDirty(Policy dataObject) throws DataAccessException {
        // trusted network is now dirty
        DetachedCriteria criteria = DetachedCriteria.forClass(DefaultTrustedNetwork.class);
        // Filtering by id leaves at most one network in the result.
        criteria.add(Expression.eq("id", dataObject.getTrustedNetwork().getId()));

        Disjunction temp = Restrictions.disjunction();
        temp.add(Restrictions.isNull("dirtyStatusId"));
        temp.add(Restrictions.ne("dirtyStatusId", 3));
        criteria.add(temp);

        // Goes through the template so the status change joins the current transaction and
        // Session.
        List<TrustedNetwork> tns = getHibernateTemplate().findByCriteria(criteria);
        Iterator<TrustedNetwork> it = tns.iterator();
        while (it.hasNext()) {
            TrustedNetwork tn = it.next();
            if (tn != null) {
                // The status is set to 2 whatever it was before, including a prior 1.
                tn.setDirtyStatusId(2);
                getHibernateTemplate().saveOrUpdate(tn);
            }
        }
    }


    public HostedApplicationDao getHostedApplicationDao() {
        return hostedApplicationDao;
    }

    public void setHostedApplicationDao(HostedApplicationDao hostedApplicationDao) {
        this.hostedApplicationDao = hostedApplicationDao;
    }

    public boolean isDoDirtyStatus() {
        return doDirtyStatus;
    }

    /**
     * Turning this off also changes delete, which then removes rows at once instead of marking
     * them.
     */
    public void setDoDirtyStatus(boolean doDirtyStatus) {
        this.doDirtyStatus = doDirtyStatus;
    }
}
