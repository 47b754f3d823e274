/*
 * Persists virtual management system records through Hibernate and manages the records and
 * scheduler jobs that hang off each one. save() stamps creation or update time and, after the
 * first write has assigned an id, attaches a repeating host statistics import job. delete()
 * publishes removal events for the system's two scheduler jobs and deactivates them. It then
 * either marks the related policies, nodes, groups and trusted networks dirty and soft-deletes
 * around them, or soft-deletes everything through a fixed chain of bulk HQL updates.
 * cleanupDirtyStatus() later clears the status of systems no longer referenced by dirty policies
 * and fully deletes those left at status 3; the doDirtyStatus flag gates both dirty paths.
 */
package com.bellator.identity.imanager.backend.dao.data.impl.hibernate;

import com.bellator.identity.common.data.DefaultNode;
import com.bellator.identity.common.data.DefaultPolicy;
import com.bellator.identity.common.data.Node;
import com.bellator.identity.common.data.NodeGroup;
import com.bellator.identity.common.data.Policy;
import com.bellator.identity.common.data.PolicyNode;
import com.bellator.identity.common.data.PolicyNodeType;
import com.bellator.identity.common.data.StorableJob;
import com.bellator.identity.common.data.TrustedNetwork;
import com.bellator.identity.common.data.VirtualManagementSystem;
import com.bellator.identity.imanager.backend.dao.data.NodeDao;
import com.bellator.identity.imanager.backend.dao.data.NodeGroupDao;
import com.bellator.identity.imanager.backend.dao.data.PolicyDao;
import com.bellator.identity.imanager.backend.dao.data.StorableJobDao;
import com.bellator.identity.imanager.backend.dao.data.VirtualManagementSystemDao;
import com.bellator.identity.imanager.backend.dao.data.VmHostDao;
import com.bellator.identity.imanager.backend.event.SchedulerJobRemovalEvent;

import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.functors.NotNullPredicate;
import org.bushe.swing.event.EventBus;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.quartz.SimpleTrigger;
import org.quartz.impl.triggers.SimpleTriggerImpl;
import org.springframework.dao.DataAccessException;
import org.springframework.orm.hibernate3.HibernateCallback;
import org.springframework.transaction.annotation.Transactional;

public class HibernateVirtualManagementSystemDaoImpl extends AbstractHibernateDataObjectDaoImpl<VirtualManagementSystem>
        implements VirtualManagementSystemDao {

    /**
     * When false, cleanupDirtyStatus() returns at once and delete() always takes the full
     * soft-delete branch, so no dirty marking happens.
     */
    private boolean doDirtyStatus = false;

    private NodeDao<Node> nodeDao = null;
    private NodeGroupDao nodeGroupDao = null;
    private VmHostDao vmHostDao = null;
    private PolicyDao policyDao = null;
    private StorableJobDao storableJobDao;

    /**
     * These three values are injected and only read by createHostStatImportJob() when it builds
     * the job's name, command, interval and attribute map.
     */
    private String statImportJobVmsIdPropertyName;
    private String statImportJobBeanName;
    private int statImportJobFrequencyMinutes;

    public VmHostDao getVmHostDao() {
        return vmHostDao;
    }

    public void setVmHostDao(VmHostDao vmHostDao) {
        this.vmHostDao = vmHostDao;
    }

    public int getStatImportJobFrequencyMinutes() {
        return statImportJobFrequencyMinutes;
    }

    @Override
    protected String getQuickSearchColumnName() {
        return "name";
    }

    public void setStatImportJobFrequencyMinutes(int statImportJobFrequencyMinutes) {
        this.statImportJobFrequencyMinutes = statImportJobFrequencyMinutes;
    }

    public String getStatImportJobBeanName() {
        return statImportJobBeanName;
    }

    public void setStatImportJobBeanName(String statImportJobBeanName) {
        this.statImportJobBeanName = statImportJobBeanName;
    }

    public String getStatImportJobVmsIdPropertyName() {
        return statImportJobVmsIdPropertyName;
    }

    public void setStatImportJobVmsIdPropertyName(String statImportJobVmsIdPropertyName) {
        this.statImportJobVmsIdPropertyName = statImportJobVmsIdPropertyName;
    }

    public StorableJobDao getStorableJobDao() {
        return storableJobDao;
    }

    public void setStorableJobDao(StorableJobDao storableJobDao) {
        this.storableJobDao = storableJobDao;
    }

    public NodeDao<Node> getNodeDao() {
        return nodeDao;
    }

    public void setNodeDao(NodeDao<Node> nodeDao) {
        this.nodeDao = nodeDao;
    }

    public NodeGroupDao getNodeGroupDao() {
        return nodeGroupDao;
    }

    public void setNodeGroupDao(NodeGroupDao nodeGroupDao) {
        this.nodeGroupDao = nodeGroupDao;
    }

    public boolean isDoDirtyStatus() {
        return doDirtyStatus;
    }

    public void setDoDirtyStatus(boolean doDirtyStatus) {
        this.doDirtyStatus = doDirtyStatus;
    }

    @Override
    protected Class getDataObjectClass() {
        return VirtualManagementSystem.class;
    }

    /**
     * Returning true makes the inherited save logic merge on update rather than reattach, per the
     * base class contract.
     */
    @Override
    protected boolean mergeOnUpdate() {
        return true;
    }

    @Override
    @Transactional
    public void cleanupDirtyStatus() throws DataAccessException {
        // With the flag off there is nothing to reconcile, since delete() never sets dirty
        // statuses.
        if (!isDoDirtyStatus()) {
            return;
        }

        // only clean up vms's that have no dirty policies remaining on their nodes
        DetachedCriteria criteria = DetachedCriteria.forClass(DefaultPolicy.class);
        // Collects ids of systems that still own an endpoint of any policy at status 1, 2 or 3;
        // those systems are excluded from both clean-up steps below.
        Disjunction temp = Restrictions.disjunction();
        temp.add(Restrictions.eq("dirtyStatusId", 1));
        temp.add(Restrictions.eq("dirtyStatusId", 2));
        temp.add(Restrictions.eq("dirtyStatusId", 3));
        criteria.add(temp);
        criteria.createAlias("source", "source");
        // Grouping on the source endpoint's system id yields one row per distinct system,
        // including a null row for sources with no system.
        criteria.setProjection(Projections.groupProperty("source.virtualManagementSystem.id"));
        List<Integer> vmsList = getHibernateTemplate().findByCriteria(criteria);
        // The same criteria is reused, so the status filter and the source join stay in force;
        // adding the destination join and replacing the projection gives the destination-side ids.
        criteria.createAlias("destination", "destination");
        criteria.setProjection(Projections.groupProperty("destination.virtualManagementSystem.id"));
        vmsList.addAll(getHibernateTemplate().findByCriteria(criteria));
        // Nulls from endpoints without a system are dropped, and the set removes ids that appeared
        // on both the source and destination sides.
        final Set vmsSet = new HashSet(CollectionUtils.select(vmsList, NotNullPredicate.getInstance()));

        final DetachedCriteria updateCriteria = createBasicCriteria(true, false);
        // The exclusion is only added when there are ids to exclude; with none, every system
        // matching the status filter below qualifies.
        if (!vmsSet.isEmpty()) {
            updateCriteria.add(Restrictions.not(Restrictions.in("id", vmsSet)));
        }
        // Only systems at status 1 or 2 are reset here; status 3 systems are handled by the delete
        // pass further down.
        updateCriteria.add(Restrictions.or(Restrictions.eq("dirtyStatusId", 2),
                Restrictions.eq("dirtyStatusId", 1)));
        // The detached criteria is bound to the live session inside the callback to run it and
        // return the matching entities.
        List<VirtualManagementSystem> updates = (List<VirtualManagementSystem>) getHibernateTemplate().execute(new HibernateCallback() {
            @Override
            public Object doInHibernate(org.hibernate.Session session) throws HibernateException, SQLException {
                Criteria executable = updateCriteria.getExecutableCriteria(session);
                return executable.list();
            }
        });

        for (VirtualManagementSystem vms : updates) {
            if (vms != null) {
               if (log.isDebugEnabled()) {
                    log.debug("Clearing dirty status for vms with id: " + vms.getId());
                }

		// Status 0 is the cleared value, and it is one of the two values that let delete() take
		// the dirty branch again later.
		vms.setDirtyStatusId(0);
                save(vms);
            }
        }

        final DetachedCriteria deleteCriteria = createBasicCriteria(true, false);
        if (!vmsSet.isEmpty()) {
            deleteCriteria.add(Restrictions.not(Restrictions.in("id", vmsSet)));
	}
	// Status 3 marks a dirty-deleted system, matching the status delete() assigns when it leaves a
	// system in place.
	deleteCriteria.add(Restrictions.eq("dirtyStatusId", 3));

	List<VirtualManagementSystem> deletes = (List<VirtualManagementSystem>) getHibernateTemplate().execute(new HibernateCallback() {
            @Override
            public Object doInHibernate(org.hibernate.Session session) throws HibernateException, SQLException {
                Criteria executable = deleteCriteria.getExecutableCriteria(session);
                return executable.list();
            }
        });

	for (VirtualManagementSystem vms : deletes) {
            if (vms != null) {
                if (log.isDebugEnabled()) {
                    log.debug("Removing dirty deleted vms with id: " + vms.getId());
                }

                // Trace: a system at status 3 reaches delete(), whose dirty branch needs status 0
                // or 2, so it falls to softDeleteCascade(..., false) and its remaining objects are
                // soft deleted too.
                delete(vms);
	    }
        }
    }

    /**
     * checks if any node of the virtual management system, or any group outside it that holds such a node, is in a policy
     *
     * @param dataObject
     * @param includeDirtyDeleted whether dirty deleted policies and nodes count as well
     * @return if any contained nodes of virtual management system are in a policy
     */
    private boolean isInPolicy(VirtualManagementSystem dataObject, boolean includeDirtyDeleted) {
        // First check: any policy with an endpoint owned directly by this system, counting status
        // null or 2, and status 3 only when includeDirtyDeleted is set; status 1 rows are never
        // counted.
        DetachedCriteria criteria = DetachedCriteria.forClass(DefaultPolicy.class);
        criteria.createAlias("source", "source");
        criteria.createAlias("destination", "destination");
        criteria.add(Restrictions.or(Restrictions.eq("source.virtualManagementSystem", dataObject), Restrictions.eq("destination.virtualManagementSystem", dataObject)));
        Disjunction temp = Restrictions.disjunction();
        temp.add(Restrictions.isNull("dirtyStatusId"));
        temp.add(Restrictions.eq("dirtyStatusId", 2));
	if (includeDirtyDeleted) {
            temp.add(Restrictions.eq("dirtyStatusId", 3));
	}
	criteria.add(temp);
	criteria.setProjection(Projections.rowCount());

	List results = getHibernateTemplate().findByCriteria(criteria);
	// A row-count projection returns a single-element list holding the count, so a count above
	// zero answers true without the later queries.
	if (((Number) results.get(0)).intValue() > 0) {
            return true;
	}

	// Second check: distinct ids of groups that hold this system's nodes but are assigned to a
	// different system, under the same node status filter.
	criteria = DetachedCriteria.forClass(DefaultNode.class);
	criteria.createAlias("groups", "groups");
	criteria.add(Restrictions.eq("virtualManagementSystem", dataObject));
	criteria.add(Expression.ne("groups.virtualManagementSystem", dataObject));
	temp = Restrictions.disjunction();
	temp.add(Restrictions.isNull("dirtyStatusId"));
	temp.add(Restrictions.eq("dirtyStatusId", 2));
	if (includeDirtyDeleted) {
            temp.add(Restrictions.eq("dirtyStatusId", 3));
	}
	criteria.add(temp);
	criteria.setProjection(Projections.distinct(Projections.property("groups.id")));

	List externalGroupIds = getHibernateTemplate().findByCriteria(criteria);
	// No such outside groups means no indirect policy reference is possible, so the third query is
	// skipped.
	if (externalGroupIds.isEmpty()) {
            return false;
	}

	// Third check counts policies whose source or destination id is one of those outside groups.
	criteria = DetachedCriteria.forClass(DefaultPolicy.class);
	criteria.createAlias("source", "source");
	criteria.createAlias("destination", "destination");
	criteria.add(Restrictions.or(Restrictions.in("source.id", externalGroupIds), Restrictions.in("destination.id", externalGroupIds)));
	temp = Restrictions.disjunction();
	temp.add(Restrictions.isNull("dirtyStatusId"));
	temp.add(Restrictions.eq("dirtyStatusId", 2));
	if (includeDirtyDeleted) {
	    temp.add(Restrictions.eq("dirtyStatusId", 3));
	}
	criteria.add(temp);
	criteria.setProjection(Projections.rowCount());
	results = getHibernateTemplate().findByCriteria(criteria);

	return ((Number) results.get(0)).intValue() > 0;
    }

    /**
     * Marks an endpoint dirty-deleted only when it belongs to the given system and is a
     * non-gateway Node or any NodeGroup. It saves the endpoint through the matching DAO and
     * records its id for the membership updates in markPolicyDirty(). Other endpoints come back
     * unchanged.
     */
    private PolicyNode markPolicyNodeDirty(PolicyNode pn, VirtualManagementSystem vms, Set<Integer> nodeIds,
                                           Set<Integer> nodeGroupIds) {
        PolicyNode updatedPn = pn;
	// Endpoints with no owning system are returned as they are, so policies can span systems.
	if (pn.getVirtualManagementSystem() != null) {
            if (vms.getId() == pn.getVirtualManagementSystem().getId()) {
                if (pn instanceof Node && pn.getType() != PolicyNodeType.GATEWAY) {
		    pn.setDirtyStatusId(3);
		    updatedPn = getNodeDao().save((Node) pn);
		    // Ids are gathered into the caller's sets, which feed the bulk membership queries once
		    // every policy has been processed.
		    nodeIds.add(pn.getId());
		} else if (pn instanceof NodeGroup) {
                    pn.setDirtyStatusId(3);
                    updatedPn = getNodeGroupDao().save((NodeGroup) pn);
		    nodeGroupIds.add(pn.getId());
		}
	    }
	}

	// The caller checks the returned endpoint's status to decide whether the whole policy becomes
	// dirty-deleted.
	return updatedPn;
    }

    /**
     * Runs in two passes: policies touching this system's own nodes and groups become status 3,
     * and policies on outside groups holding its nodes become status 2. Trusted networks of
     * affected policies are set to 2, memberships are updated in bulk, and rule order is fixed per
     * trusted network and direction.
     */
    private void markPolicyDirty(final VirtualManagementSystem dataObject) throws DataAccessException {
	DetachedCriteria criteria = DetachedCriteria.forClass(DefaultPolicy.class);
	criteria.createAlias("source", "source");
	criteria.createAlias("destination", "destination");
	criteria.add(Restrictions.or(Restrictions.eq("source.virtualManagementSystem", dataObject),
                        Restrictions.eq("destination.virtualManagementSystem", dataObject)));
	// Selects policies not already at status 3, keeping rows with a null status, so re-running the
	// method skips policies it already marked.
	Disjunction temp = Restrictions.disjunction();
	temp.add(Restrictions.isNull("dirtyStatusId"));
	temp.add(Restrictions.ne("dirtyStatusId", 3));
	criteria.add(temp);

	// Shared across both passes: node and group ids for the membership queries, trusted networks
	// already saved, and the distinct trusted-network/direction pairs.
	final Set<Integer> nodeIds = new HashSet<Integer>();
	final Set<Integer> nodeGroupIds = new HashSet<Integer>();
	final Set<Integer> tnsMarkedDirty = new HashSet<Integer>();
	final Map<String, Object[]> trustedNetworkDirections = new HashMap<String, Object[]>();
	PolicyNode source = null;
	PolicyNode dest = null;
	List<Policy> policies = getHibernateTemplate().findByCriteria(criteria);
	for (Policy policy : policies) {
            if (policy != null) {
                source = policy.getSource();
                dest = policy.getDestination();
                // Both endpoints go through the helper, so a policy whose source belongs to
                // another system can still be marked through its destination.
                source = markPolicyNodeDirty(source, dataObject, nodeIds, nodeGroupIds);
                dest = markPolicyNodeDirty(dest, dataObject, nodeIds, nodeGroupIds);

                // Either endpoint at status 3 is enough to mark the whole policy dirty-deleted.
                if (source.getDirtyStatusId() == 3 ||
                         dest.getDirtyStatusId() == 3) {
                    // Positive orders are negated once, e.g. 5 becomes -5; zero or negative orders
                    // are left alone, so a second pass cannot flip them back.
                    if (policy.getRuleOrder() > 0) {
                        policy.setRuleOrder(policy.getRuleOrder() * -1);
                    }

                    policy.setDirtyStatusId(3);
                    getPolicyDao().save(policy);

                    // save dirty policy trusted network
                    if (!tnsMarkedDirty.contains(policy.getTrustedNetwork().getId())) {
                        // The set keeps each trusted network from being saved more than once per
                        // call when many policies share it.
                        policy.getTrustedNetwork().setDirtyStatusId(2);
                        getHibernateTemplate().saveOrUpdate(policy.getTrustedNetwork());
			tnsMarkedDirty.add(policy.getTrustedNetwork().getId());
		    }

		    // Key is the trusted network id and the direction joined by an underscore, for example
		    // "12_1", so each pair is queued only once for fixRuleOrder.
		    String key = policy.getTrustedNetwork().getId() + "_" + policy.getDirection();
		    if (!trustedNetworkDirections.containsKey(key)) {
			trustedNetworkDirections.put(key, new Object[]{policy.getTrustedNetwork(), policy.getDirection()});
		    }
		}
	    }
	}


	// find groups outside any vms that hold nodes of this vms
	criteria = DetachedCriteria.forClass(DefaultNode.class);
	criteria.createAlias("groups", "groups");
	criteria.add(Restrictions.eq("virtualManagementSystem", dataObject));
	// This pass only considers groups with no owning system, and it counts nodes at status 3,
	// which the first pass may just have set.
	criteria.add(Restrictions.isNull("groups.virtualManagementSystem"));
	temp = Restrictions.disjunction();
	temp.add(Restrictions.isNull("dirtyStatusId"));
	temp.add(Restrictions.eq("dirtyStatusId", 2));
	temp.add(Restrictions.eq("dirtyStatusId", 3));
	criteria.add(temp);
	criteria.setProjection(Projections.distinct(Projections.property("groups.id")));

	List externalGroupIds = getHibernateTemplate().findByCriteria(criteria);
	// With no outside groups there are no further policies to mark, and the second pass is
	// skipped.
	if (!externalGroupIds.isEmpty()) {
            criteria = DetachedCriteria.forClass(DefaultPolicy.class);
            criteria.createAlias("source", "source");
            criteria.createAlias("destination", "destination");
            criteria.add(Restrictions.or(Restrictions.in("source.id", externalGroupIds), Restrictions.in("destination.id", externalGroupIds)));
            temp = Restrictions.disjunction();
            temp.add(Restrictions.isNull("dirtyStatusId"));
            temp.add(Restrictions.ne("dirtyStatusId", 3));
            criteria.add(temp);
            policies = getHibernateTemplate().findByCriteria(criteria);

            NodeGroup group = null;
            for (Policy policy : policies) {
                if (policy != null) {
                    // Only endpoints that are among the outside groups are set to 2; the other
                    // endpoint of the policy is left as it is.
                    if (policy.getSource() instanceof NodeGroup && externalGroupIds.contains(policy.getSource().getId())) {
                        group = (NodeGroup) policy.getSource();
			group.setDirtyStatusId(2);
			getNodeGroupDao().save(group);
			nodeGroupIds.add(group.getId());
		    }

		    if (policy.getDestination() instanceof NodeGroup && externalGroupIds.contains(policy.getDestination().getId())) {
			group = (NodeGroup) policy.getDestination();
			group.setDirtyStatusId(2);
			getNodeGroupDao().save(group);
			nodeGroupIds.add(group.getId());
		    }

                    // the policy uses one of these groups, so flag it as dirty
		    policy.setDirtyStatusId(2);
		    // Each policy found here references at least one outside group, so each is set to
		    // status 2, unlike the status 3 given in the first pass.
		    getPolicyDao().save(policy);

		    // save dirty policy trusted network
		    if (!tnsMarkedDirty.contains(policy.getTrustedNetwork().getId())) {
                        policy.getTrustedNetwork().setDirtyStatusId(2);
			getHibernateTemplate().saveOrUpdate(policy.getTrustedNetwork());
			tnsMarkedDirty.add(policy.getTrustedNetwork().getId());
		    }
		}
	    }
        }

        // Runs only with a non-empty id set, so the list parameter is never bound empty; it passes
        // status 3, this system's id and the collected group ids.
        if (!nodeGroupIds.isEmpty()) {
            getHibernateTemplate().execute(new HibernateCallback() {
                @Override
                public Object doInHibernate(org.hibernate.Session session) throws HibernateException, SQLException {
                    Query query = session.getNamedQuery("setDirtyVmsNodeGroupMemberships");
                    query.setInteger(0, 3);
                    query.setInteger(1, dataObject.getId());
                    query.setParameterList("nodegroupid_list", nodeGroupIds);

                    return query.executeUpdate();
                }
            });
        }

        // Same guard for nodes; this named query takes status 3 and the collected node ids but not
        // the system id.
        if (!nodeIds.isEmpty()) {
            getHibernateTemplate().execute(new HibernateCallback() {
                @Override
                public Object doInHibernate(org.hibernate.Session session) throws HibernateException, SQLException {
                    Query query = session.getNamedQuery("setDirtyVmsGroupNodeMemberships");
                    query.setInteger(0, 3);
                    query.setParameterList("nodeid_list", nodeIds);

                    return query.executeUpdate();
                }
            });
        }

	// fix the rule order of every affected trusted network and direction
	for (Object[] value : trustedNetworkDirections.values()) {
            // Runs after every policy has been saved with its new status and order, once per
            // trusted-network and direction pair collected in the first pass.
            policyDao.fixRuleOrder((TrustedNetwork) value[0], ((Number) value[1]).intValue());
	}
    }

    /**
     * Issues bulk HQL updates in a fixed order, each in its own callback; "update versioned" also
     * bumps the entity version. With excludeDirtyDeleted set, most steps skip rows at status 3, so
     * objects just marked by markPolicyDirty() stay live.
     */
    private void softDeleteCascade(final VirtualManagementSystem dataObject, final boolean excludeDirtyDeleted) {

	getHibernateTemplate().execute(new HibernateCallback() {
            @Override
            public Object doInHibernate(org.hibernate.Session session) throws HibernateException, SQLException {
                // Gateways are detached from the system by clearing their reference instead of
                // being given a delete time.
                String hsql = "update versioned DefaultGateway set virtualManagementSystem = null where virtualManagementSystem.id = ?";
                if (excludeDirtyDeleted) {
                    hsql += " and (dirtyStatusId is null or dirtyStatusId != 3)";
                }

                Query query = session.createQuery(hsql);
                query.setInteger(0, dataObject.getId());
		return query.executeUpdate();
            }
        });

        // do nodes
        getHibernateTemplate().execute(new HibernateCallback() {
            @Override
            public Object doInHibernate(org.hibernate.Session session) throws HibernateException, SQLException {
                // This node pass is limited to nodes with no domain; the later node update at the
                // same stage has no domain condition.
                String hsql = "update versioned DefaultNode set deleteTime = now() where virtualManagementSystem.id = ? and domain is null";
                if (excludeDirtyDeleted) {
                    hsql += " and (dirtyStatusId is null or dirtyStatusId != 3)";
                }

                Query query = session.createQuery(hsql);
                query.setInteger(0, dataObject.getId());
		return query.executeUpdate();
            }
        });

        // do node groups
        getHibernateTemplate().execute(new HibernateCallback() {
            @Override
            public Object doInHibernate(org.hibernate.Session session) throws HibernateException, SQLException {
                String hsql = "update versioned DefaultNodeGroup set deleteTime = now() where virtualManagementSystem.id = ? and domain is null";
                if (excludeDirtyDeleted) {
                    hsql += " and (dirtyStatusId is null or dirtyStatusId != 3)";
                }

                Query query = session.createQuery(hsql);
                query.setInteger(0, dataObject.getId());
		return query.executeUpdate();
            }
        });

        getHibernateTemplate().execute(new HibernateCallback() {
            @Override
            public Object doInHibernate(org.hibernate.Session session) throws HibernateException, SQLException {
                // Hosts are only stamped if not already deleted, and this step ignores the dirty
                // filter.
                String hsql = "update versioned VmHost set deleteTime = now() where virtualManagementSystem.id = ? and deleteTime is null";
                Query query = session.createQuery(hsql);
                query.setInteger(0, dataObject.getId());
                return query.executeUpdate();
            }
        });

        // do vms group memberships
        getHibernateTemplate().execute(new HibernateCallback() {
            @Override
            public Object doInHibernate(org.hibernate.Session session) throws HibernateException, SQLException {
                // The flag picks between two named queries for group memberships: the CheckDirty
                // variant or the plain one.
                Query query = session.getNamedQuery(excludeDirtyDeleted ? "setDeletedVmsGroupMembershipsCheckDirty" : "setDeletedVmsGroupMemberships");
                query.setInteger(0, dataObject.getId());
		return query.executeUpdate();
            }
        });

        // do nodes
        getHibernateTemplate().execute(new HibernateCallback() {
            @Override
            public Object doInHibernate(org.hibernate.Session session) throws HibernateException, SQLException {
                // This node update has no domain restriction, so it also reaches nodes with a
                // domain, still honouring the dirty filter.
                String hsql = "update versioned DefaultNode set deleteTime = now() where virtualManagementSystem.id = ?";
                if (excludeDirtyDeleted) {
                    hsql += " and (dirtyStatusId is null or dirtyStatusId != 3)";
                }
                
                Query query = session.createQuery(hsql);
                query.setInteger(0, dataObject.getId());
		return query.executeUpdate();
            }
        });

        // do vms node group memberships
        getHibernateTemplate().execute(new HibernateCallback() {
            @Override
            public Object doInHibernate(org.hibernate.Session session) throws HibernateException, SQLException {
                Query query = session.getNamedQuery(excludeDirtyDeleted ? "setDeletedVmsNodeGroupMembershipsCheckDirty" : "setDeletedVmsNodeGroupMemberships");
                query.setInteger(0, dataObject.getId());
		return query.executeUpdate();
            }
        });

        // do node groups
        getHibernateTemplate().execute(new HibernateCallback() {
            @Override
            public Object doInHibernate(org.hibernate.Session session) throws HibernateException, SQLException {
                // Node groups and then nodes are marked through named queries bound to this
                // system's id only; neither step takes the flag into account.
                Query query = session.getNamedQuery("markNodeGroupDeletedByVms");
                query.setInteger(0, dataObject.getId());
		return query.executeUpdate();
            }
        });

        // do nodes
        getHibernateTemplate().execute(new HibernateCallback() {
            @Override
            public Object doInHibernate(org.hibernate.Session session) throws HibernateException, SQLException {
                Query query = session.getNamedQuery("markNodeDeletedByVms");
                query.setInteger(0, dataObject.getId());
		return query.executeUpdate();
            }
        });

        // do datastores
        getHibernateTemplate().execute(new HibernateCallback() {
            @Override
            public Object doInHibernate(org.hibernate.Session session) throws HibernateException, SQLException {
                // Datastores are stamped unconditionally for this system.
                String hsql = "update versioned Datastore set deleteTime = now() where virtualManagementSystem.id = ?";
                Query query = session.createQuery(hsql);
                query.setInteger(0, dataObject.getId());
		return query.executeUpdate();
            }
        });

        // do vms object
        getHibernateTemplate().execute(new HibernateCallback() {
            @Override
            public Object doInHibernate(org.hibernate.Session session) throws HibernateException, SQLException {
                // Trace: the dirty branch of delete() sets the system to 3 before calling here
                // with true, so this filter leaves the system row without a delete time.
                String hsql = "update versioned VirtualManagementSystem set deleteTime = now() where id = ?";
                if (excludeDirtyDeleted) {
                    hsql += " and (dirtyStatusId is null or dirtyStatusId != 3)";
                }

                Query query = session.createQuery(hsql);
                query.setInteger(0, dataObject.getId());
		return query.executeUpdate();
            }
        });

        // Policy rules are cleaned up only after every object of the system has been updated.
        getPolicyDao().cleanupRules();
    }

    /**
     * Both scheduler jobs are deactivated first; then the flag, the current status and the policy
     * check decide between dirty marking with a partial soft delete and a full soft delete.
     */
    @Override
    @Transactional
    public void delete(VirtualManagementSystem dataObject) throws DataAccessException {
        if (dataObject.getImportScheduleJob() != null) {
            // Removal of a job is announced on the event bus before the job is saved as inactive.
            EventBus.publish(new SchedulerJobRemovalEvent(this, dataObject.getImportScheduleJob()));
            dataObject.getImportScheduleJob().setActive(false);
            getStorableJobDao().save(dataObject.getImportScheduleJob());
        }

        if (dataObject.getHostStatImportJob() != null) {
            EventBus.publish(new SchedulerJobRemovalEvent(this, dataObject.getHostStatImportJob()));
            dataObject.getHostStatImportJob().setActive(false);
            getStorableJobDao().save(dataObject.getHostStatImportJob());
        }

        // always perform soft deletes in this method
        // if any policy node of this vms is part of a policy, mark the affected
	//    policies dirty and mark the vms dirty deleted
        if (isDoDirtyStatus() &&
		(dataObject.getDirtyStatusId() == 0 || dataObject.getDirtyStatusId() == 2) &&
		    isInPolicy(dataObject, true)) {
            if (log.isDebugEnabled()) {
                log.debug("Marking VMS dirty deleted");
            }

            // Policies and endpoints are marked before the cascade runs, so the affected nodes and
            // groups already carry status 3 when the cascade filters on it.
            markPolicyDirty(dataObject);

            // Saving the system at status 3 keeps its own row out of the cascade's final update
            // and makes it a candidate for the delete pass in cleanupDirtyStatus().
            dataObject.setDirtyStatusId(3);
            save(dataObject);

            // soft delete, leaving dirty deleted objects in place
            softDeleteCascade(dataObject, true);
        } else {
            // Reached when the flag is off, when the status is not 0 or 2 (for example 3 during
            // clean-up), or when no policy references the system.
            if (log.isDebugEnabled()) {
                log.debug("Fully deleting vms object");
            }

            // soft delete everything, dirty deleted objects included
            softDeleteCascade(dataObject, false);
        }
    }

    /**
     * Each system goes through delete() one at a time, so job removal and the dirty/full choice
     * are made per system.
     */
    @Override
    @Transactional
    public void deleteAll() throws DataAccessException {
        for (VirtualManagementSystem vms : getAll()) {
            delete(vms);
        }
    }

    /**
     * Builds an active, indefinitely repeating job that runs the configured bean, with the system
     * id passed as an attribute, and saves it through the job DAO.
     */
    private StorableJob createHostStatImportJob(VirtualManagementSystem vms) {
        StorableJob hostStatImportJob = getDataObjectFactory().createStorableJob();
        // The name includes the system id, which is why save() only creates the job after the
        // first write has assigned an id.
        hostStatImportJob.setName("Host Statistic Import Job VMS " + vms.getId());
        hostStatImportJob.setActive(true);
        hostStatImportJob.setCommand("bean:" + getStatImportJobBeanName());
        int intervalMin = getStatImportJobFrequencyMinutes();
        // A transient value stored under the Integer.class key overrides the configured interval
        // in minutes for this system only.
        if (vms.getTransientValues().containsKey(Integer.class)) {
            intervalMin = (Integer) vms.getTransientValues().get(Integer.class);
        }
        // The trigger starts now with no end time; minutes become milliseconds, e.g. 15 minutes
        // times 60000 gives 900000 ms.
        hostStatImportJob.setSchedule(new SimpleTriggerImpl(hostStatImportJob.getName(), new Date(), null, SimpleTrigger.REPEAT_INDEFINITELY, intervalMin * 60000L));
        Map<String, String> attrs = new HashMap<String, String>(1);
        // The attribute key comes from configuration and the value is the system id as a decimal
        // string, e.g. "42".
        attrs.put(getStatImportJobVmsIdPropertyName(), Integer.toString(vms.getId()));
        hostStatImportJob.setAttributes(attrs);
        return getStorableJobDao().save(hostStatImportJob);
    }

    /**
     * Stamps a timestamp, saves through the base class, then ensures a host statistics import job
     * exists, saving a second time if one had to be created.
     */
    @Override
    @Transactional
    public VirtualManagementSystem save(VirtualManagementSystem dataObject) throws DataAccessException {
        // An id above zero is treated as an existing row and gets an update time; anything else
        // gets a creation time.
        if (dataObject.getId() > 0) {
            dataObject.setUpdateTime(new Date());
        } else {
            dataObject.setCreationTime(new Date());
        }
        // The first save must come first because the new job's name and attribute both use the id
        // it assigns.
        VirtualManagementSystem vms = super.save(dataObject);

        boolean save = false;
        // Any saved system lacking a job gets one, so both new systems and older ones without a
        // job are covered.
        if (vms.getHostStatImportJob() == null) {
            vms.setHostStatImportJob(createHostStatImportJob(vms));
            save = true;
        }

        // The second save happens only when a job was attached, to persist the link to it.
        if (save) {
            vms = super.save(vms);
        }
        return vms;
    }

    public PolicyDao getPolicyDao() {
        return policyDao;
    }

    public void setPolicyDao(PolicyDao policyDao) {
        this.policyDao = policyDao;
    }
}
