/*
 * Stores and looks up domains through Hibernate, with name lookup, name-based search matching, a
 * check that exactly one system domain exists, and domain deletion. delete either soft-deletes at
 * once or, when dirty-status tracking is on and the domain still feeds a policy, first marks the
 * affected policies, principals and trusted networks dirty and saves the domain with status 3. In
 * both cases softDeleteCascade runs bulk HQL updates that set deleteTime on the domain's groups,
 * memberships, users, nodes, node groups and the domain row. cleanupDirtyStatus later resets
 * status 1 and 2 domains to 0 and removes status 3 domains, skipping domains whose users still own
 * policies with status 1 to 3. The user, group and policy DAOs are injected through setters and
 * must be set before delete or cleanupDirtyStatus runs.
 */
package com.bellator.identity.imanager.backend.dao.data.impl.hibernate;

import com.bellator.common.util.StringUtil;
import com.bellator.identity.common.data.DefaultDomain;
import com.bellator.identity.common.data.DefaultPolicy;
import com.bellator.identity.common.data.DefaultReportApproval;
import com.bellator.identity.common.data.DefaultReportApprover;
import com.bellator.identity.common.data.DefaultUser;
import com.bellator.identity.common.data.Domain;
import com.bellator.identity.common.data.Group;
import com.bellator.identity.common.data.Policy;
import com.bellator.identity.common.data.TrustedNetwork;
import com.bellator.identity.common.data.User;
import com.bellator.identity.imanager.backend.dao.data.DomainDao;
import com.bellator.identity.imanager.backend.dao.data.GroupDao;
import com.bellator.identity.imanager.backend.dao.data.PolicyDao;
import com.bellator.identity.imanager.backend.dao.data.UserDao;
import com.bellator.identity.imanager.backend.dao.data.impl.AbstractPasswordEncryptionUtil;
import com.bellator.identity.imanager.backend.event.SchedulerJobRemovalEvent;

import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bushe.swing.event.EventBus;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.orm.hibernate3.HibernateCallback;
import org.springframework.transaction.annotation.Transactional;

/**
 * Provides a hibernate implementation of the domain data access object.
 *
 * @see com.bellator.identity.imanager.backend.dao.data.DomainDao
 * @see AbstractHibernateDataObjectDaoImpl
 */
public class HibernateDomainDaoImpl extends AbstractHibernateDataObjectDaoImpl<Domain>
		implements DomainDao {
    /**
     * markPolicyDirty uses this and groupDao to save principals it marks dirty, so both are needed
     * whenever doDirtyStatus is on and a domain in a policy is deleted.
     */
    private UserDao userDao;
    private GroupDao groupDao;
	/**
	 * Every delete calls cleanupRules on this DAO, and the dirty path also calls save and
	 * fixRuleOrder on it, so a null value makes any delete fail.
	 */
	private PolicyDao policyDao;
    private AbstractPasswordEncryptionUtil passwordEncryptionUtil = null;
	/**
	 * While false, cleanupDirtyStatus returns at once and delete always takes the immediate
	 * soft-delete path.
	 */
	private boolean doDirtyStatus = false;
	
	@Override
	protected String getQuickSearchColumnName(){
	    return "name";
	}
	
	@Override
	protected boolean mergeOnUpdate() {
		return true;
	}

	@Override
	@Transactional
	public void cleanupDirtyStatus() throws DataAccessException {
        if(!doDirtyStatus) {
            return;
        }
		
		/*
		 * deal with domains that are not in a policy
		 */
		
		//get the ids of all domains that still have dirty policies
		DetachedCriteria criteria = DetachedCriteria.forClass(DefaultPolicy.class);
		// Matches policies with status 1, 2 or 3; nulls and 0 are left out, since eq never matches
		// null.
		Disjunction temp = Restrictions.disjunction();
		temp.add(Restrictions.eq("dirtyStatusId", 1));
		temp.add(Restrictions.eq("dirtyStatusId", 2));
		temp.add(Restrictions.eq("dirtyStatusId", 3));
		criteria.add(temp);
		criteria.createAlias("user", "user");
		// Grouping on the owning user's domain id yields each domain id once, for example [4, 9]
		// when several pending policies belong to users of domains 4 and 9.
		criteria.setProjection(Projections.groupProperty("user.domain.id"));
		List domains = getHibernateTemplate().findByCriteria(criteria);
		
		// now get all other domains that have an update or create dirty status
		final DetachedCriteria updateCriteria = createBasicCriteria(true, false);
		// An empty id list, or one whose first entry is null, adds no exclusion, so every pending
		// domain qualifies.
		if(!domains.isEmpty() && domains.get(0) != null) {
			updateCriteria.add(Restrictions.not(Restrictions.in("id", domains)));
		}
		// Status 1 and 2 domains are finished here by resetting them to 0; status 3 is handled
		// separately below.
		updateCriteria.add(Restrictions.or(Restrictions.eq("dirtyStatusId", 2), 
				Restrictions.eq("dirtyStatusId", 1)));
		
		List<Domain> updates = (List) getHibernateTemplate().execute(
			new HibernateCallback() {
				@Override
				public Object doInHibernate(Session session) throws HibernateException, SQLException {
					// The detached criteria is bound to the callback's session so the list runs
					// inside the current transaction.
					Criteria executable = updateCriteria.getExecutableCriteria(session);
					return executable.list();
		        }
		    }
		);
		for(Domain domain : updates) {
			if(domain != null) {
				if(log.isDebugEnabled()) {
					log.debug("Clearing dirty status for domain with id: " + domain.getId());
				}
				domain.setDirtyStatusId(0);
				super.save(domain);
			}
		}
		
		// now get all other domains that have a delete dirty status
		final DetachedCriteria deleteCriteria = createBasicCriteria(true, false);
		if(!domains.isEmpty() && domains.get(0) != null) {
			deleteCriteria.add(Restrictions.not(Restrictions.in("id", domains)));
		}
		// Status 3 is the value delete sets when it marks a domain dirty deleted, so these rows
		// are now removed for good.
		deleteCriteria.add(Restrictions.eq("dirtyStatusId", 3));
		
		List<Domain> deletes = (List) getHibernateTemplate().execute(
			new HibernateCallback() {
				@Override
				public Object doInHibernate(Session session) throws HibernateException, SQLException {
					Criteria executable = deleteCriteria.getExecutableCriteria(session);
					return executable.list();
				}
			}
		);
		for(Domain domain : deletes) {
			if(domain != null) {
				if(log.isDebugEnabled()) {
					log.debug("Removing dirty deleted domain with id: " + domain.getId());
				}
				// The superclass delete is called, so this class's dirty marking and cascade are
				// not run again.
				super.delete(domain);
			}
		}
	}
	
	@Override
	@Transactional
	public void delete(Domain dataObject) throws DataAccessException {
		// remove the domain's scheduled import job
		if(dataObject.getImportScheduleJob() != null) {
			// The removal event is published before the job is deactivated, and listeners get the
			// job object itself.
			EventBus.publish(new SchedulerJobRemovalEvent(this, dataObject.getImportScheduleJob()));
			dataObject.getImportScheduleJob().setActive(false);
		}
		
		
		// Example: with tracking on, a domain at status 0 whose users own a status 2 policy is
		// marked with 3; a domain already at 3, or any domain while tracking is off, falls through
		// to the full soft delete.
		if(doDirtyStatus && (dataObject.getDirtyStatusId() == 0
				|| dataObject.getDirtyStatusId() == 2)
				&& isInPolicy(dataObject, true)) {
			if(log.isDebugEnabled()) {
				log.debug("Marking domain dirty deleted");
			}
			// Policies are marked first, then the domain is saved with status 3, so the cascade
			// that follows, which skips rows at status 3, leaves the domain row and the principals
			// just marked 3 without a deleteTime.
			markPolicyDirty(dataObject);
			dataObject.setDirtyStatusId(3);
			save(dataObject);
			softDeleteCascade(dataObject, true);
		} else {
			if(log.isDebugEnabled()) {
				log.debug("Fully deleting domain object");
			}
			softDeleteCascade(dataObject, false);
		}
	}
	
	/**
	 * Deletes everything hanging off a domain: report approvers and approvals are removed
	 * outright, and the rest is soft-deleted by bulk HQL updates. When excludeDirtyDeleted is
	 * true, rows with status 3 are not given a deleteTime.
	 */
	private void softDeleteCascade(final Domain dataObject, final boolean excludeDirtyDeleted) {
        // delete the report approvers of this domain's members
        DetachedCriteria approverCriteria = DetachedCriteria.forClass(DefaultReportApprover.class);
        approverCriteria.createAlias("domainMember", "domainMember");
        approverCriteria.add(Restrictions.eq("domainMember.domain", dataObject));
        
        List results = (List) getHibernateTemplate().execute(
			new HibernateCallback() {
		    	@Override
		    	public Object doInHibernate(Session session) throws HibernateException, SQLException {
		    		Criteria executable = approverCriteria.getExecutableCriteria(session);
					return executable.list();
				}
	    	}
        );
        Iterator approverIterator = results.iterator();
        while(approverIterator.hasNext()) {
        	// Each approver is deleted as an entity one by one, unlike the bulk updates below.
        	getHibernateTemplate().delete(approverIterator.next());
        }
        
        // delete the report approvals of this domain's users
        DetachedCriteria approvalCriteria = DetachedCriteria.forClass(DefaultReportApproval.class);
        approvalCriteria.createAlias("user", "user");
        approvalCriteria.add(Restrictions.eq("user.domain", dataObject));
        
        results = (List) getHibernateTemplate().execute(
			new HibernateCallback() {
		    	@Override
		    	public Object doInHibernate(Session session) throws HibernateException, SQLException {
		    		Criteria executable = approvalCriteria.getExecutableCriteria(session);
					return executable.list();
				}
	    	}
        );
        Iterator approvalIterator = results.iterator();
        while(approvalIterator.hasNext()) {
        	getHibernateTemplate().delete(approvalIterator.next());
        }
		
		// delete all the groups for this domain
		
		// ...we need to apply additional criteria if we are soft deleting
		// but not fully deleting domain
		HibernateCallback groupCallback = new HibernateCallback() {
			@Override
			public Object doInHibernate(Session session) throws HibernateException, SQLException {
				// The versioned keyword makes Hibernate raise each row's version in the same bulk
				// update, and now() stamps the deletion time.
				String hsql = "update versioned DefaultGroup set deleteTime = now() where domain.id = ?";
				if(excludeDirtyDeleted) {
					// A null status is allowed explicitly, because != on a null column is never
					// true in SQL.
					hsql += " and (dirtyStatusId is null or dirtyStatusId != 3)";
				}
				Query query = session.createQuery(hsql);
				query.setInteger(0, dataObject.getId());
				return query.executeUpdate();
			}
		};
		getHibernateTemplate().execute(groupCallback);

		// delete groups memberships for this domain
		HibernateCallback groupMembershipCallback = new HibernateCallback() {
			@Override
			public Object doInHibernate(Session session) throws HibernateException, SQLException {
				Query query = session.getNamedQuery(
						excludeDirtyDeleted ? "setDeletedDomainGroupMembershipsCheckDirty" : "setDeletedDomainGroupMemberships");
				query.setInteger(0, dataObject.getId());
				return query.executeUpdate();
			}
		};
		getHibernateTemplate().execute(groupMembershipCallback);
		
		// delete all the users for this domain
		HibernateCallback userCallback = new HibernateCallback() {
			@Override
			public Object doInHibernate(Session session) throws HibernateException, SQLException {
				String hsql = "update versioned DefaultUser set deleteTime = now() where domain.id = ?";
				if(excludeDirtyDeleted) {
					hsql += " and (dirtyStatusId is null or dirtyStatusId != 3)";
				}
				Query query = session.createQuery(hsql);
				query.setInteger(0, dataObject.getId());
				return query.executeUpdate();
				
			}
		};
		getHibernateTemplate().execute(userCallback);
		
		// delete user group memberships for this domain
		HibernateCallback userGroupMembershipCallback = new HibernateCallback() {
			@Override
			public Object doInHibernate(Session session) throws HibernateException, SQLException {
				Query query = session.getNamedQuery(
						excludeDirtyDeleted ? "setDeletedDomainUserGroupMembershipsCheckDirty" : "setDeletedDomainUserGroupMemberships");
				query.setInteger(0, dataObject.getId());
				return query.executeUpdate();
			}
		};
		getHibernateTemplate().execute(userGroupMembershipCallback);

		// delete all the nodes for this domain
		HibernateCallback nodeCallback = new HibernateCallback() {
			@Override
			public Object doInHibernate(Session session) throws HibernateException, SQLException {
				// Nodes that have a virtualManagementSystem set are left untouched by this update.
				String hsql = "update versioned DefaultNode set deleteTime = now() where domain.id = ? and virtualManagementSystem is null";
				if(excludeDirtyDeleted) {
					hsql += " and (dirtyStatusId is null or dirtyStatusId != 3)";
				}
				Query query = session.createQuery(hsql);
				query.setInteger(0, dataObject.getId());
				return query.executeUpdate();
			}
		};
		getHibernateTemplate().execute(nodeCallback);
		
		// delete all node groups for this domain
		HibernateCallback nodeGroupCallback = new HibernateCallback() {
			@Override
			public Object doInHibernate(Session session) throws HibernateException, SQLException {
				String hsql = "update versioned DefaultNodeGroup set deleteTime = now() where domain.id = ? and virtualManagementSystem is null";
				if(excludeDirtyDeleted) {
					hsql += " and (dirtyStatusId is null or dirtyStatusId != 3)";
				}
				Query query = session.createQuery(hsql);
				query.setInteger(0, dataObject.getId());
				return query.executeUpdate();
			}
		};
		getHibernateTemplate().execute(nodeGroupCallback);
		
		// delete the domain itself
		// ...we need to apply additional criteria if we are soft deleting
		// but not fully deleting domain
		HibernateCallback domainCallback = new HibernateCallback() {
			@Override
			public Object doInHibernate(Session session) throws HibernateException, SQLException {
				String hsql = "update versioned DefaultDomain set deleteTime = now() where id = ?";
				if(excludeDirtyDeleted) {
					hsql += " and (dirtyStatusId is null or dirtyStatusId != 3)";
				}
				Query query = session.createQuery(hsql);
				query.setInteger(0, dataObject.getId());
				return query.executeUpdate();
			}
		};
		getHibernateTemplate().execute(domainCallback);

		// Runs after all rows are soft-deleted, so the policy DAO sees the final state of the
		// domain's principals.
		getPolicyDao().cleanupRules();
	}
	
	/**
	 * Reports whether the domain feeds any policy, either directly through its users and groups or
	 * through groups of other domains that its users belong to. Policies count when their status
	 * is null or 2, plus 3 when includeDirtyDeleted is true; status 0 and 1 policies do not count.
	 */
	private boolean isInPolicy(Domain dataObject, boolean includeDirtyDeleted) {
		DetachedCriteria criteria = DetachedCriteria.forClass(DefaultPolicy.class);
		criteria.createAlias("user", "user");
		criteria.add(Restrictions.eq("user.domain", dataObject));
		Disjunction temp = Restrictions.disjunction();
		temp.add(Restrictions.isNull("dirtyStatusId"));
		temp.add(Restrictions.eq("dirtyStatusId", 2));
		if(includeDirtyDeleted) {
			temp.add(Restrictions.eq("dirtyStatusId", 3));
		}
		criteria.add(temp);
		criteria.setProjection(Projections.rowCount());
		List results = getHibernateTemplate().findByCriteria(criteria);
		// A rowCount projection always returns one row, so get(0) holds the count even when
		// nothing matches.
		if(((Number)results.get(0)).intValue() > 0) {
			return true;
		}

		// Collects the distinct ids of groups from other domains that this domain's users are
		// members of, restricted by the user's own dirty status.
		criteria = DetachedCriteria.forClass(DefaultUser.class);
		criteria.createAlias("groups", "groups");
		criteria.add(Restrictions.eq("domain", dataObject));
		criteria.add(Restrictions.ne("groups.domain", dataObject));
		temp = Restrictions.disjunction();
		temp.add(Restrictions.isNull("dirtyStatusId"));
		temp.add(Restrictions.eq("dirtyStatusId", 2));
		if(includeDirtyDeleted) {
			temp.add(Restrictions.eq("dirtyStatusId", 3));
		}
		criteria.add(temp);
		criteria.setProjection(Projections.distinct(Projections.property("groups.id")));
		List externalGroupIds = getHibernateTemplate().findByCriteria(criteria);
		// With no outside groups, and no direct policy found above, the domain is not in a policy.
		if(externalGroupIds.isEmpty()) {
			return false;
		}
		
		criteria = DetachedCriteria.forClass(DefaultPolicy.class);
		criteria.createAlias("user", "user");
		// A policy's user can be a group, so the outside group ids are matched against
		// policy.user.id.
		criteria.add(Restrictions.in("user.id", externalGroupIds));
		temp = Restrictions.disjunction();
		temp.add(Restrictions.isNull("dirtyStatusId"));
		temp.add(Restrictions.eq("dirtyStatusId", 2));
		if(includeDirtyDeleted) {
			temp.add(Restrictions.eq("dirtyStatusId", 3));
		}
		criteria.add(temp);
		criteria.setProjection(Projections.rowCount());
		results = getHibernateTemplate().findByCriteria(criteria);
		return ((Number)results.get(0)).intValue() > 0;
	}
	
	/**
	 * Marks the domain's own policies and principals with status 3, and the policies of outside
	 * groups its users belong to with 2. It then flags the matching membership rows and repairs
	 * rule order once for each trusted network and direction involved.
	 */
	private void markPolicyDirty(final Domain dataObject) 
			throws DataAccessException {
		// get the policies of the users and groups in this domain
		DetachedCriteria criteria = DetachedCriteria.forClass(DefaultPolicy.class);
		criteria.createAlias("user", "user");
		criteria.add(Restrictions.eq("user.domain", dataObject));
		Disjunction temp = Restrictions.disjunction();
		// The isNull branch is needed because ne alone never matches a null status, and those
		// policies must also be marked.
		temp.add(Restrictions.isNull("dirtyStatusId"));
		temp.add(Restrictions.ne("dirtyStatusId", 3));
		criteria.add(temp);
		final Set<Integer> userIds = new HashSet<Integer>();
		final Set<Integer> groupIds = new HashSet<Integer>();
        // Keeps one entry per trusted network and direction pair, holding the network object and
        // the direction.
        final Map<String, Object[]> trustedNetworkDirections = new HashMap<>();
		List<Policy> policies = getHibernateTemplate().findByCriteria(criteria);
		for(Policy policy : policies) {
			if(policy != null) {
				if(policy.getUser() instanceof Group) {
					Group group = (Group)policy.getUser();
					group.setDirtyStatusId(3);
					groupDao.save(group);
					groupIds.add(group.getId());
				} else {
					User user = (User)policy.getUser();
					user.setDirtyStatusId(3);
					userDao.save(user);
					userIds.add(user.getId());
				}
				
				// A positive rule order is negated, for example 5 becomes -5; zero and values
				// already negative are left as they are.
				if(policy.getRuleOrder() > 0) {
					policy.setRuleOrder(policy.getRuleOrder() * -1);
				}
				policy.setDirtyStatusId(3);
				policyDao.save(policy);
				policy.getTrustedNetwork().setDirtyStatusId(2);
				getHibernateTemplate().saveOrUpdate(policy.getTrustedNetwork());
				// For trusted network 7 and direction 1 the key is "7_1", so several policies on
				// the same pair add only one entry.
				String key = policy.getTrustedNetwork().getId() + "_" + policy.getDirection();
                if(!trustedNetworkDirections.containsKey(key)) {
                    trustedNetworkDirections.put(key,
                            new Object[]{policy.getTrustedNetwork(),
                                    policy.getDirection()});
                }
			}
		}
		
		// get ids of groups outside this domain that this domain's users belong to
		criteria = DetachedCriteria.forClass(DefaultUser.class);
		criteria.createAlias("groups", "groups");
		criteria.add(Restrictions.eq("domain", dataObject));
		// Only groups from other domains are wanted; the domain's own groups were handled by the
		// loop above.
		criteria.add(Restrictions.ne("groups.domain", dataObject));
		temp = Restrictions.disjunction();
		temp.add(Restrictions.isNull("dirtyStatusId"));
		temp.add(Restrictions.eq("dirtyStatusId", 2));
		criteria.add(temp);
		criteria.setProjection(Projections.distinct(Projections.property("groups.id")));
		List externalGroupIds = getHibernateTemplate().findByCriteria(criteria);
		// The in restriction is built only for a non-empty id list.
		if(!externalGroupIds.isEmpty()) {
			// mark the policies of those external groups dirty updated
			criteria = DetachedCriteria.forClass(DefaultPolicy.class);
			criteria.createAlias("user", "user");
			criteria.add(Restrictions.in("user.id", externalGroupIds));
			temp = Restrictions.disjunction();
			temp.add(Restrictions.isNull("dirtyStatusId"));
			temp.add(Restrictions.ne("dirtyStatusId", 3));
			criteria.add(temp);
	
			policies = getHibernateTemplate().findByCriteria(criteria);
			for(Policy policy : policies) {
				if(policy != null) {
					if(policy.getUser() instanceof Group) {
						Group group = (Group)policy.getUser();
						// Outside groups get status 2 and are not deleted, yet their ids join
						// groupIds, so the membership update below covers them too.
						group.setDirtyStatusId(2);
						groupDao.save(group);
						groupIds.add(group.getId());
					}
					policy.setDirtyStatusId(2);
					policyDao.save(policy);
					policy.getTrustedNetwork().setDirtyStatusId(2);
					getHibernateTemplate().saveOrUpdate(policy.getTrustedNetwork());
				}
			}
		}
		
		// Each bulk update runs only when it has ids, so setParameterList never gets an empty
		// collection.
		if(!groupIds.isEmpty()) {
			getHibernateTemplate().execute(
				new HibernateCallback() {
					@Override
					public Object doInHibernate(Session session) throws HibernateException, SQLException {
						Query query = session.getNamedQuery("setDirtyDomainUserGroupMemberships");
						query.setInteger(0, 3);
						query.setInteger(1, dataObject.getId());
						query.setParameterList("groupid_list", groupIds);
						return query.executeUpdate();
					}
				}
			);
		}
		
		
		if(!userIds.isEmpty()) {
			getHibernateTemplate().execute(
				new HibernateCallback() {
					@Override
					public Object doInHibernate(Session session) throws HibernateException, SQLException {
						Query query = session.getNamedQuery("setDirtyDomainGroupUserMemberships");
						query.setInteger(0, 3);
						query.setParameterList("uid_list", userIds);
						return query.executeUpdate();
					}
				}
			);
		}

		// fixRuleOrder runs once per pair collected above, after every policy on that pair has
		// been negated and saved.
		for(Object[] value : trustedNetworkDirections.values()) {
            policyDao.fixRuleOrder((TrustedNetwork)value[0], ((Number)value[1]).intValue());
        }
	}
	
	@Override
	protected Criteria createMatchCriteriaImpl(String match, Criteria criteria, Collection<String> aliases) {
		// A match that StringUtil.defined rejects, or a null criteria, returns the criteria
		// unchanged; otherwise a case-insensitive substring test on name is added, for example
		// "%corp%" for match "corp".
		if(StringUtil.defined(match) && criteria != null) {
			Disjunction temp = Restrictions.disjunction();
			temp.add(Restrictions.ilike("name", "%" + match + "%"));
			criteria.add(temp);
		}
		return criteria;
	}

	@Override
	@Transactional
	public Domain getByName(String name) throws DataAccessException {
		// Returns the single domain with this exact name, or null when none is found.
		DetachedCriteria criteria = createBasicCriteria(true, true);
		criteria.add(Restrictions.eq("name", name));
		List<Domain> domains = getHibernateTemplate().findByCriteria(criteria);
		// A duplicate name is treated as a data error and throws, so callers never get an
		// arbitrary one of several domains.
		if(domains.size() > 1) {
			throw new DataIntegrityViolationException("More than one domain found with name " + name);
		}
		return domains.size() > 0 ? domains.get(0) : null;
	}
	
	@Override
	protected Criterion createSpecialObjectsCriterion() {
		// Domains whose systemObject flag is true count as special objects.
		return Restrictions.eq("systemObject", Boolean.TRUE);
	}
	
	@Override
	@Transactional
	public List<Domain> getSpecialObjects() {
		List<Domain> domains = super.getSpecialObjects();
		
		// Exactly one system domain must exist; zero or more than one throws instead of returning
		// the list.
		if(domains.size() != 1) {
			throw new DataIntegrityViolationException("Either the manual domain was not found " +
				"or more than one domain found as system object");
		}
		
		return domains;
	}
	
    @Override
    protected Class getDataObjectClass() {
        // Every criteria this DAO builds through the base class targets DefaultDomain.
        return DefaultDomain.class;
    }
    
    public AbstractPasswordEncryptionUtil getPasswordEncryptionUtil() {
		return passwordEncryptionUtil;
	}

	public void setPasswordEncryptionUtil(AbstractPasswordEncryptionUtil passwordEncryptionUtil) {
		this.passwordEncryptionUtil = passwordEncryptionUtil;
	}

	public boolean isDoDirtyStatus() {
		return doDirtyStatus;
	}

	public void setDoDirtyStatus(boolean doDirtyStatus) {
		this.doDirtyStatus = doDirtyStatus;
	}

    public GroupDao getGroupDao() {
        return groupDao;
    }

    public void setGroupDao(GroupDao groupDao) {
        this.groupDao = groupDao;
    }

    public UserDao getUserDao() {
        return userDao;
    }

    public void setUserDao(UserDao userDao) {
        this.userDao = userDao;
    }

    public PolicyDao getPolicyDao() {
        return policyDao;
    }

    public void setPolicyDao(PolicyDao policyDao) {
        this.policyDao = policyDao;
    }
}
