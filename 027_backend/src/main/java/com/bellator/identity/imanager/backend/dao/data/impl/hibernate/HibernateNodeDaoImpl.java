/*
 * Stores and queries network nodes through Hibernate and Spring's HibernateTemplate, building on
 * the policy-node DAO superclass for criteria, ordering and matching. When dirty-status tracking
 * is on, deleting a node that a policy still references only marks it, its groups and the related
 * policies dirty, and cleanupDirtyStatus later resets changed nodes and removes marked ones once
 * no dirty policy points at them. Saving a node can drop an unsaved OS entry, clear duplicate
 * activation codes, draw an unused random sid and rewrite the node's custom fields. Custom fields
 * and application links live in side tables reached by native SQL on the same session.
 * applyDriverOptions points a group's member nodes at that group's driver options, or hands the
 * options to the superclass.
 */
package com.bellator.identity.imanager.backend.dao.data.impl.hibernate;

import com.bellator.common.net.CidrBlock;
import com.bellator.common.security.SecurityUtil;
import com.bellator.identity.common.data.CustomField;
import com.bellator.identity.common.data.DefaultNode;
import com.bellator.identity.common.data.DefaultPolicy;
import com.bellator.identity.common.data.Interface;
import com.bellator.identity.common.data.Node;
import com.bellator.identity.common.data.NodeGroup;
import com.bellator.identity.common.data.OptimizationProfile;
import com.bellator.identity.common.data.Policy;
import com.bellator.identity.common.data.PolicyNodeType;
import com.bellator.identity.common.data.Portal;
import com.bellator.identity.common.data.SortDirection;
import com.bellator.identity.common.data.VirtualManagementSystem;
import com.bellator.identity.common.data.VmHost;
import com.bellator.identity.imanager.backend.dao.data.CustomFieldDao;
import com.bellator.identity.imanager.backend.dao.data.DirtyStatusDao;
import com.bellator.identity.imanager.backend.dao.data.HostedApplicationDao;
import com.bellator.identity.imanager.backend.dao.data.KeyDao;
import com.bellator.identity.imanager.backend.dao.data.NodeDao;
import com.bellator.identity.imanager.backend.dao.data.NodeGroupDao;
import com.bellator.identity.imanager.backend.dao.data.OsInformationDao;
import com.bellator.identity.imanager.backend.dao.data.SummaryReportDao;
import com.bellator.identity.imanager.backend.dao.data.impl.hibernate.expression.NoWildcardLikeExpression;

import java.net.InetAddress;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.Hibernate;
import org.hibernate.HibernateException;
import org.hibernate.LockMode;
import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Junction;
import org.hibernate.criterion.Projection;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.transform.ResultTransformer;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.dao.InvalidDataAccessApiUsageException;
import org.springframework.orm.hibernate3.HibernateCallback;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.ObjectUtils;

/**
 * T is the node subtype callers work with. getDataObjectClass answers DefaultNode, so every
 * criteria and HQL query built here targets DefaultNode whatever T is.
 */
public class HibernateNodeDaoImpl<T extends Node> extends AbstractHibernatePolicyNodeDaoImpl<T>
		implements NodeDao<T>, DirtyStatusDao {

	private KeyDao keyDao;
	/**
	 * Saves node groups that markNodeGroupsDirty flags. It must be injected before delete can take
	 * the dirty-delete path for a node whose groups are referenced by a policy.
	 */
	private NodeGroupDao nodeGroupDao;
	private HostedApplicationDao hostedApplicationDao;
	private SummaryReportDao summaryReportDao;
	/**
	 * Turns custom_field_id values read from node_custom_field back into CustomField objects in
	 * populateCustomFields, once per returned row.
	 */
	private CustomFieldDao customFieldDao;
	private ScheduledExecutorService scheduledExecutorService;

	private OsInformationDao osInformationDao;

	public ScheduledExecutorService getScheduledExecutorService() {
		return scheduledExecutorService;
	}

	public void setScheduledExecutorService(ScheduledExecutorService scheduledExecutorService) {
		this.scheduledExecutorService = scheduledExecutorService;
	}

	public CustomFieldDao getCustomFieldDao() {
		return customFieldDao;
	}

	public void setCustomFieldDao(CustomFieldDao customFieldDao) {
		this.customFieldDao = customFieldDao;
	}

	public SummaryReportDao getSummaryReportDao() {
		return summaryReportDao;
	}

	public void setSummaryReportDao(SummaryReportDao summaryReportDao) {
		this.summaryReportDao = summaryReportDao;
	}

	/**
	 * The same class is registered as the affected entity for the native driver-option updates,
	 * and its name starts the HQL in createCombinedMatchQuery.
	 */
	@Override
	protected Class getDataObjectClass() {
		return DefaultNode.class;
	}

	@Transactional
	@Override
	public void cleanupDirtyStatus() throws DataAccessException {
		// With tracking off the method does nothing, so statuses set earlier stay in place until
		// tracking is turned on again.
		if (!this.isDoDirtyStatus()) {
			return; // Disabled dirty status tracking
		}
		List destinations, sources;
		// Collects the distinct destination ids of every policy whose status is 1, 2 or 3. Nodes
		// in this list are still referenced by a dirty policy and must keep their own status for
		// now.
		DetachedCriteria criteria = DetachedCriteria.forClass(DefaultPolicy.class);
		Disjunction temp = Restrictions.disjunction();
		temp.add(Restrictions.eq("dirtyStatusId", 1));
		temp.add(Restrictions.eq("dirtyStatusId", 2));
		temp.add(Restrictions.eq("dirtyStatusId", 3));
		criteria.add(temp);
		criteria.setProjection(Projections.groupProperty("destination.id"));
		destinations = this.getHibernateTemplate().findByCriteria(criteria);
		// The criteria is rebuilt from scratch because a DetachedCriteria keeps its restrictions
		// and projection, and reusing it would group on both properties at once.
		criteria = DetachedCriteria.forClass(DefaultPolicy.class);
		temp = Restrictions.disjunction();
		temp.add(Restrictions.eq("dirtyStatusId", 1));
		temp.add(Restrictions.eq("dirtyStatusId", 2));
		temp.add(Restrictions.eq("dirtyStatusId", 3));
		criteria.add(temp);
		criteria.setProjection(Projections.groupProperty("source.id"));
		sources = this.getHibernateTemplate().findByCriteria(criteria);
		// The second argument is the checkDirtyDeleted flag seen in getByFqmn. Passing false keeps
		// status-3 nodes visible, which the delete query further down depends on.
		final DetachedCriteria updateCriteria = this.createBasicCriteria(true, false);
		// A list is used only when it is non-empty and its first entry is non-null, and an empty
		// IN list is never sent. For example, destinations [4, 7] and sources [7, 9] give a union
		// of [4, 7, 9], so nodes 4, 7 and 9 keep their status this round.
		if (!destinations.isEmpty() && (destinations.get(0) != null) && !sources.isEmpty() && (sources.get(0) != null)) {
			updateCriteria.add(Restrictions.not(Restrictions.in("id", CollectionUtils.union(destinations, sources))));
		} else if (!destinations.isEmpty() && (destinations.get(0) != null)) {
			updateCriteria.add(Expression.not(Restrictions.in("id", destinations)));
		} else if (!sources.isEmpty() && (sources.get(0) != null)) {
			updateCriteria.add(Restrictions.not(Restrictions.in("id", sources)));
		}
		updateCriteria.add(Restrictions.or(Restrictions.eq("dirtyStatusId", 2),
				Restrictions.eq("dirtyStatusId", 1)));
		// The rows are read with LockMode.UPGRADE, so the database locks them for update until the
		// transaction ends. A concurrent change cannot slip in between reading a status and
		// writing it back.
		final List updates = (List) this.getHibernateTemplate().execute(new HibernateCallback() {

			@Override
			public Object doInHibernate(Session session) throws HibernateException, SQLException {
				Criteria executable = updateCriteria.getExecutableCriteria(session);
				executable.setLockMode(LockMode.UPGRADE);
				return executable.list();
			}
		});
		// Each node gets status 0 through the superclass save. This skips this class's save
		// override, so no sid is drawn, the OS entry is left alone and activation codes are not
		// cleared.
		for (Object update : updates) {
			if (update instanceof Node) {
				if (log.isDebugEnabled()) {
					log.debug("Clearing dirty status for node with id: " + ((Node) update).getId());
				}
				((Node) update).setDirtyStatusId(0);
				super.save((T) update);
			}
		}

		// A separate criteria is built because updateCriteria already carries the status 1 or 2
		// restriction. Adding status 3 to it would match nothing.
		final DetachedCriteria deleteCriteria = this.createBasicCriteria(true, false);
		if (!destinations.isEmpty() && (destinations.get(0) != null) && !sources.isEmpty() && (sources.get(0) != null)) {
			deleteCriteria.add(Restrictions.not(Restrictions.in("id", CollectionUtils.union(destinations, sources))));
		} else if (!destinations.isEmpty() && (destinations.get(0) != null)) {
			deleteCriteria.add(Expression.not(Restrictions.in("id", destinations)));
		} else if (!sources.isEmpty() && (sources.get(0) != null)) {
			deleteCriteria.add(Restrictions.not(Restrictions.in("id", sources)));
		}
		deleteCriteria.add(Restrictions.eq("dirtyStatusId", 3));
		final List deletes = (List) this.getHibernateTemplate().execute(new HibernateCallback() {

			@Override
			public Object doInHibernate(Session session) throws HibernateException, SQLException {
				Criteria executable = deleteCriteria.getExecutableCriteria(session);
				executable.setLockMode(LockMode.UPGRADE);
				return executable.list();
			}
		});
		// Status-3 nodes that no dirty policy references are removed for good. They use the same
		// source and destination policy properties that delete passes to isInPolicy and
		// markPolicyDirty.
		for (Object delete : deletes) {
			if (delete instanceof Node) {
				if (log.isDebugEnabled()) {
					log.debug("Removing dirty deleted node with id: " + ((Node) delete).getId());
				}
				this.deleteCascade(new String[]{"source", "destination"}, (T) delete);
			}
		}
	}

	@Override
	@Transactional
	public void delete(final T dataObject) throws DataAccessException {
		// Clear hardware info before deleting or marking deleted
		dataObject.setHardwareInformation(null);
		// A node is only marked when tracking is on, its status is 0 or 2, and isInPolicy finds it
		// as a policy source or destination. A node already at status 1 or 3, or one in no policy,
		// is deleted at once. For example, a node with status 0 that a policy names as its source
		// becomes status 3. A node with status 1 is cascade-deleted even if a policy uses it.
		if (this.isDoDirtyStatus() && ((dataObject.getDirtyStatusId() == 0)
				|| (dataObject.getDirtyStatusId() == 2))
				&& this.isInPolicy(new String[]{"source", "destination"}, dataObject, true)) {
			if (log.isDebugEnabled()) {
				log.debug("Marking node dirty deleted");
			}
			// Groups and policies are marked before the node's own status is saved, so
			// cleanupDirtyStatus sees the dirty policies and keeps the node until they are
			// resolved.
			this.markNodeGroupsDirty(dataObject, dataObject.getGroups(), 3);
			this.markPolicyDirty(new String[]{"source", "destination"}, dataObject, 3);
			dataObject.setDirtyStatusId(3);
			super.save(dataObject);
		} else {
			if (log.isDebugEnabled()) {
				log.debug("Fully deleting node object");
			}
			this.deleteCascade(new String[]{"source", "destination"}, dataObject);
		}
		// Remove the node's application associations.
		getHibernateTemplate().execute(new HibernateCallback() {
			@Override
			public Object doInHibernate(Session session) throws HibernateException, SQLException {
				// This runs on both paths. A node only marked dirty deleted therefore loses its
				// node_application rows right away, and the raw SQL does not pass through
				// Hibernate's session cache.
				Query query = session.createSQLQuery("delete from tnt_config.node_application where node_id = ?");
				query.setInteger(0, dataObject.getId());
				return query.executeUpdate();
			}
		});
	}

	public OsInformationDao getOsInformationDao() {
		return osInformationDao;
	}

	public void setOsInformationDao(OsInformationDao osInformationDao) {
		this.osInformationDao = osInformationDao;
	}

	/**
	 * Draws a SecureRandom value from 0 to 1048575 and counts live, non-dirty-deleted nodes with
	 * that sid, repeating until the count is zero. For example, if 5123 is taken, the loop draws
	 * again. The loop has no upper bound on retries.
	 */
	private int getAvailableSid() {
		int sid = -1;
		while (true) {
			sid = SecurityUtil.SECURE_RANDOM.nextInt(1048576);
			DetachedCriteria criteria = this.createBasicCriteria(true, true);
			criteria.add(Restrictions.eq("sid", sid));
			criteria.setProjection(Projections.rowCount());

			@SuppressWarnings("rawtypes")
			List results = this.getHibernateTemplate().findByCriteria(criteria);

			// A rowCount projection always yields a single Number row, so get(0) is safe here even
			// when no node matches.
			if (((Number) results.get(0)).intValue() == 0) {
				break;
			}
		}
		return sid;
	}

	@Override
	@Transactional
	public T save(final T dataObject, boolean updateCustomFields, Portal portal) throws DataAccessException {
		// An unsaved OS entry without a description is dropped from the node
		if (dataObject.getOsInformation() != null
				&& (dataObject.getOsInformation().getId() == null
						|| dataObject.getOsInformation().getId().intValue() == 0)
				&& !StringUtils.isNotEmpty(dataObject.getOsInformation().getDescription())) {
			getLog().warn("Clearing OS association for node " + dataObject.getName() + " as OS has no description");
			dataObject.setOsInformation(null);
		}
		// save(T) always passes null here, so callers of the one-argument save always use the
		// portal settings current at save time.
		if (portal == null) {
			portal = getPortalDao().getPortal(); // Default to current portal state
		}
		// Only nodes that already have an id are checked. An interface whose id is 0 has not been
		// persisted yet, so it puts the addedInterface flag in the node's transient values.
		// Several new interfaces set the same key once.
		if (this.isDoDirtyStatus() && (dataObject.getId() != 0) && (dataObject.getInterfaces() != null)) {
			for (Iterator<Interface> i = dataObject.getInterfaces().iterator(); i.hasNext();) {
				Interface iface = i.next();
				if (iface.getId() == 0) {
					log.debug("marking interface added");
					dataObject.getTransientValues().put("addedInterface", true);
				}
			}
		}
		// When the portal tracks non-persistent desktops, an activation code may belong to only
		// one node, so other nodes holding it are cleared first. This keeps getByHardwareProfile
		// from finding two nodes with the same code.
		if (portal.isUsingVmwareViewNonPersistentDesktops() && StringUtils.isNotEmpty(dataObject.getActivationCode())) {
			if (log.isDebugEnabled()) {
				log.debug("Non-persistent tracking is on.  Clearing out duplicate uses of uuid: "
						+ dataObject.getActivationCode());
			}
			int hwClearCount = (Integer) this.getHibernateTemplate().execute(new HibernateCallback<Integer>() {
				@Override
				public Integer doInHibernate(Session session) throws HibernateException, SQLException {
					SQLQuery query;
					// A saved node keeps its own code. For example, if node 12 is saved with a
					// code that node 5 also holds, only node 5 is cleared. A node without a
					// positive id has no row yet, so every row holding the code is cleared.
					if (dataObject.getId() > 0) {
						query = session.createSQLQuery("update tnt_config.node set activationcode = null where activationcode = :activationCode and id != :id");
						query.setString("activationCode", dataObject.getActivationCode());
						query.setInteger("id", dataObject.getId());
					} else {
						query = session.createSQLQuery("update tnt_config.node set activationcode = null where activationcode = :activationCode");
						query.setString("activationCode", dataObject.getActivationCode());
					}
					return query.executeUpdate();
				}
			});
			if (log.isDebugEnabled()) {
				log.debug("Cleared " + hwClearCount + " duplciate uuid rows");
			}
		}

		// Assign a free sid if not yet assigned
		if (dataObject.getSid() == null) {
			dataObject.setSid(this.getAvailableSid());
		}
		// Custom fields are written after the save so savedObject carries the id used as node_id
		// in node_custom_field.
		T savedObject = (T) super.save(dataObject);
		if (updateCustomFields) {
			this.updateCustomFields(savedObject);
		}
		return savedObject;
	}

	@Override
	@Transactional
	public T save(T dataObject) throws DataAccessException {
		T obj;
		obj = this.save(dataObject, false, null);
		return obj;
	}

	/**
	 * Does nothing for a null or empty group list. Otherwise it finds policies that use one of the
	 * groups as source, then as destination, skipping those already at status 3. Each such group,
	 * policy and trusted network is set to 2. Only afterwards is the node's membership in those
	 * groups set to dirtyStatus through the named query. delete passes 3.
	 */
	private void markNodeGroupsDirty(T dataObject, Collection groups, final int dirtyStatus) throws DataAccessException {
		if ((groups != null) && !groups.isEmpty()) {
			Collection<Integer> groupIds = new ArrayList<Integer>();

			// Find policies whose source is one of the node's groups and that
			// are not dirty deleted; mark them, the referenced node groups and
			// their trusted networks dirty changed.
			DetachedCriteria criteria = DetachedCriteria.forClass(DefaultPolicy.class);
			criteria.add(Restrictions.in("source", groups));
			Disjunction temp = Restrictions.disjunction();
			// A null status is tested on its own because an SQL not-equal comparison never matches
			// a NULL column.
			temp.add(Restrictions.isNull("dirtyStatusId"));
			temp.add(Restrictions.ne("dirtyStatusId", 3));
			criteria.add(temp);
			List<Policy> policies = this.getHibernateTemplate().findByCriteria(criteria);
			for (Iterator<Policy> i = policies.iterator(); i.hasNext();) {
				Policy policy = i.next();
				if ((policy != null) && (policy.getSource() instanceof NodeGroup)) {
					// This policy references a node group, mark it dirty.
					NodeGroup group = (NodeGroup) policy.getSource();
					group.setDirtyStatusId(2);
					this.nodeGroupDao.save(group);
					groupIds.add(group.getId());
					policy.setDirtyStatusId(2);
					this.getPolicyDao().save(policy);

					// and mark the policy's trusted network dirty as well
					policy.getTrustedNetwork().setDirtyStatusId(2);
					this.getHibernateTemplate().saveOrUpdate(policy.getTrustedNetwork());
				}
			}

			// And repeat for policies that destine from the associated groups
			criteria = DetachedCriteria.forClass(DefaultPolicy.class);
			criteria.add(Restrictions.in("destination", groups));
			temp = Restrictions.disjunction();
			temp.add(Restrictions.isNull("dirtyStatusId"));
			temp.add(Restrictions.ne("dirtyStatusId", 3));
			criteria.add(temp);
			policies = this.getHibernateTemplate().findByCriteria(criteria);
			for (Iterator<Policy> i = policies.iterator(); i.hasNext();) {
				Policy policy = (Policy) i.next();
				if ((policy != null) && (policy.getDestination() instanceof NodeGroup)) {
					// This policy references a node group, mark it dirty.
					NodeGroup group = (NodeGroup) policy.getDestination();
					group.setDirtyStatusId(2);
					this.nodeGroupDao.save(group);
					groupIds.add(group.getId());
					policy.setDirtyStatusId(2);

					// and mark the policy's trusted network dirty as well
					policy.getTrustedNetwork().setDirtyStatusId(2);
					this.getHibernateTemplate().saveOrUpdate(policy.getTrustedNetwork());
				}
			}

			// The membership update only runs when at least one group was found in a policy.
			// Memberships in groups no policy uses keep their status, and a group found twice just
			// repeats in the IN list.
			if (!groupIds.isEmpty()) {
				this.getHibernateTemplate().execute(new HibernateCallback() {
					@Override
					public Object doInHibernate(Session session) throws HibernateException, SQLException {
						// The named query takes dirtyStatus and the node id as positional
						// parameters 0 and 1, and the collected group ids as the nodegroupid_list
						// list parameter.
						Query query = session.getNamedQuery("setDirtyNodeNodeGroupMemberships");
						query.setInteger(0, dirtyStatus);
						query.setInteger(1, dataObject.getId());
						query.setParameterList("nodegroupid_list", groupIds);
						return query.executeUpdate();
					}
				});
			}
		}
	}

	@Override
	protected Disjunction createMatchDisjunction(String match) {
		Disjunction temp = super.createMatchDisjunction(match);
		// The term is wrapped in % so it matches anywhere in each field. For example, 10.1 matches
		// any address whose host(ip) text contains it.
		match = "%" + match + "%";
		// host() is PostgreSQL's function that renders an inet value as text. This makes the
		// address searchable with a case-insensitive ilike.
		temp.add(Restrictions.sqlRestriction("host(ip) ilike ?", match, Hibernate.STRING));
		// The dotted paths below rely on the vmHosts, osInformation and hardwareInformation
		// aliases that createMatchCriteriaImpl creates before adding this disjunction.
		temp.add(Restrictions.ilike("FQMN", match));
		temp.add(Restrictions.ilike("vmHosts.name", match));
		temp.add(Restrictions.ilike("osInformation.description", match));
		temp.add(Restrictions.ilike("hardwareInformation.make", match));
		temp.add(Restrictions.ilike("hardwareInformation.model", match));
		temp.add(Restrictions.ilike("IHostVersion", match));
		return temp;
	}

	@Override
	protected Criteria createMatchCriteriaImpl(String match, Criteria criteria, Collection<String> aliases) {
		// A null criteria comes back unchanged. Each alias is created at most once per query,
		// because the shared aliases set records joins already made by the ordering code, and
		// Hibernate rejects the same association path aliased twice.
		if (criteria != null) {
			if ((aliases == null) || !aliases.contains("interfaces")) {
				// Left joins keep nodes that lack interfaces, VM hosts, OS or hardware
				// information. With an inner join, such nodes would vanish from every match.
				criteria.createAlias("interfaces", "interfaces", CriteriaSpecification.LEFT_JOIN);
				if (aliases != null) {
					aliases.add("interfaces");
				}
			}
			if ((aliases == null) || !aliases.contains("vmHosts")) {
				criteria.createAlias("vmHosts", "vmHosts", CriteriaSpecification.LEFT_JOIN);
				if (aliases != null) {
					aliases.add("vmHosts");
				}
			}
			if ((aliases == null) || !aliases.contains("osInformation")) {
				criteria.createAlias("osInformation", "osInformation", CriteriaSpecification.LEFT_JOIN);
				if (aliases != null) {
					aliases.add("osInformation");
				}
			}
			if ((aliases == null) || !aliases.contains("hardwareInformation")) {
				criteria.createAlias("hardwareInformation", "hardwareInformation", CriteriaSpecification.LEFT_JOIN);
				if (aliases != null) {
					aliases.add("hardwareInformation");
				}
			}
			// An empty or null match still adds the joins but adds no filter, so every node that
			// passes the other restrictions is returned.
			if (StringUtils.isNotEmpty(match)) {
				criteria.add(this.createMatchDisjunction(match));
			}
			if (log.isDebugEnabled()) {
				log.debug("Match criteria is: " + criteria);
			}
		}
		return criteria;
	}

	@Override
	public List<T> getByFqmn(String fqmn) throws DataAccessException {
		// Defaults to leaving out nodes marked dirty deleted.
		return this.getByFqmn(fqmn, true);
	}

	@Override
	@Transactional
	public List<T> getByFqmn(String fqmn, boolean checkDirtyDeleted) throws DataAccessException {
		// The FQMN is compared case-insensitively through NoWildcardLikeExpression instead of
		// Restrictions.ilike.
		DetachedCriteria criteria = this.createBasicCriteria(true, checkDirtyDeleted);
		criteria.add(NoWildcardLikeExpression.ilike("FQMN", fqmn));
		return (List) this.getHibernateTemplate().findByCriteria(criteria);
	}

	@Override
	@Transactional
	public List<T> getByVmHost(VmHost host) throws DataAccessException {
		throw new UnsupportedOperationException("Method not currently implemented");
	}

	@Override
	@Transactional
	public List<T> getByName(String name, VirtualManagementSystem vms) throws DataAccessException {
		// The name is checked before any query is built. A null vms searches every virtual
		// management system, and dirty-deleted nodes are included.
		if (name == null) {
			throw new IllegalArgumentException("Name cannot be null");
		}
		DetachedCriteria criteria = this.createBasicCriteria(true, false);
		criteria.add(NoWildcardLikeExpression.ilike("name", name));
		if (vms != null) {
			criteria.add(Restrictions.eq("virtualManagementSystem", vms));
		}
		return (List) this.getHibernateTemplate().findByCriteria(criteria);
	}

	@Override
	@Transactional
	public List<T> getByIp(InetAddress ip) throws DataAccessException {
		// createCriteria("interfaces") roots the next two restrictions at the interface rows. Only
		// an interface with that address and no deleteTime makes its node match.
		DetachedCriteria criteria = this.createBasicCriteria(true, true).createCriteria("interfaces");
		criteria.add(Restrictions.eq("ipAddress", ip));
		criteria.add(Restrictions.isNull("deleteTime"));
		return (List) this.getHibernateTemplate().findByCriteria(criteria);
	}

	@Override
	@Transactional
	public T getBySid(int sid) throws DataAccessException {
		return this.getBySid(sid, false);
	}

	@Override
	@Transactional
	public T getBySid(int sid, boolean includeCustomFields) throws DataAccessException {
		DetachedCriteria criteria = this.createBasicCriteria(true, true);
		criteria.add(Restrictions.eq("sid", sid));
		List<T> value = this.getHibernateTemplate().findByCriteria(criteria);
		// More than one live node with the same sid is reported as a
		// DataIntegrityViolationException. No match gives null.
		if (value.size() > 1) {
			throw new DataIntegrityViolationException("Found more than one node with sid " + sid);
		}
		T node = value.size() > 0 ? (T) value.get(0) : null;
		// Custom fields are loaded only on request and only when a node was found.
		if (includeCustomFields && (node != null)) {
			this.populateCustomFields(node);
		}
		return node;
	}

	@Override
	@Transactional
	public T getByHardwareProfile(String hardwareProfile) throws DataAccessException {
		DetachedCriteria criteria = this.createBasicCriteria(true, true);
		// The hardware profile is compared with the activationCode property, which save keeps
		// unique while non-persistent desktop tracking is on.
		criteria.add(Restrictions.eq("activationCode", hardwareProfile));
		List<T> value = this.getHibernateTemplate().findByCriteria(criteria);
		if (value.size() > 1) {
			throw new DataIntegrityViolationException(
					"Found more than one node with hardware profile " + hardwareProfile);
		}
		return value.size() > 0 ? (T) value.get(0) : null;
	}

	@Override
	protected Projection getCountProjection() {
		// Counts each node id once, so a node repeated by the left joins to interfaces or VM hosts
		// is not counted twice.
		return Projections.countDistinct("id");
	}

	@Override
	@Transactional
	public List<T> getByPriority(final int priority[], final String[] orderByFieldNames,
			final SortDirection[] orderByDirection, final int startAt, final int maxRecords) throws DataAccessException {
		return (List) this.getHibernateTemplate().execute(new HibernateCallback() {
			@Override
			public Object doInHibernate(Session session) throws HibernateException, SQLException {
				Criteria criteria = createOrderedCriteria(true, orderByFieldNames, orderByDirection, session);
				// ObjectUtils boxes the int[] into an Integer[] for the IN restriction.
				criteria.add(Restrictions.in("priority", ObjectUtils.toObjectArray(priority)));
				// Paging applies only when startAt is 0 or more, and then maxRecords must be
				// positive. For example, startAt 20 with maxRecords 10 returns rows 21 to 30. A
				// negative startAt returns every match.
				if (startAt >= 0) {
					if (maxRecords <= 0) {
						throw new InvalidDataAccessApiUsageException("must return at least one record");
					}
					criteria.setMaxResults(maxRecords);
					criteria.setFirstResult(startAt);
				}
				return criteria.list();
			}
		});
	}

	@Override
	@Transactional
	public List<T> getByPriority(final int priority[], final String match, final int startAt, final int maxRecords)
			throws DataAccessException {
		return (List) this.getHibernateTemplate().execute(new HibernateCallback() {
			@Override
			public Object doInHibernate(Session session) throws HibernateException, SQLException {
				String tempQuery = createCombinedMatchQuery(true);
				// The priority filter is spliced in by replacing the order by text of the HQL from
				// createCombinedMatchQuery. It works only while that query has exactly one order
				// by, placed after its where clause.
				tempQuery = tempQuery.replace("order by", "and node.priority in (:priorities) order by");
				Query q = session.createQuery(tempQuery);
				// The match is bound with wildcards on both sides, for the lower(...) like
				// lower(:match) test in the combined query.
				q.setString("match", "%" + match + "%");
				Integer[] ids = new Integer[priority.length];
				for (int i = 0; i < priority.length; i++) {
					ids[i] = priority[i];
				}
				q.setParameterList("priorities", ids);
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
	}

	@Override
	public List<T> getByNodeGroup(final NodeGroup group, final String[] orderByFieldNames,
			final SortDirection[] orderByDirections, final int startAt, final int maxRecords)
			throws DataAccessException {
		// A null match means the result is filtered by group membership only.
		return getByNodeGroup(group, null, orderByFieldNames, orderByDirections, startAt, maxRecords);
	}

	@Override
	@Transactional
	public List<T> getByNodeGroup(final NodeGroup group, final String match, final String[] orderByFieldNames,
			final SortDirection[] orderByDirections, final int startAt, final int maxRecords)
			throws DataAccessException {
		return (List) this.getHibernateTemplate().execute(new HibernateCallback() {
			@Override
			public Object doInHibernate(Session session) throws HibernateException, SQLException {
				// One aliases set is shared between the ordered criteria and the match criteria,
				// so joins made for sorting are not created again for matching.
				Collection<String> aliases = new HashSet<String>();
				Criteria criteria =
						createOrderedCriteria(true, orderByFieldNames, orderByDirections, session, aliases);
				// Membership is tested through a join to groups, restricted to the given group's
				// id.
				criteria.createCriteria("groups").add(Restrictions.eq("id", group.getId()));
				Criteria matchCriteria = createMatchCriteria(match, criteria, aliases);
				if (startAt >= 0) {
					if (maxRecords <= 0) {
						throw new InvalidDataAccessApiUsageException("must return at least one record");
					}
					matchCriteria.setMaxResults(maxRecords);
					matchCriteria.setFirstResult(startAt);

					// The superclass adjustment runs only for paged queries, using the id column
					// and double-query flag that this class supplies below.
					matchCriteria = adjustMatchForDoubleQuery(matchCriteria, orderByFieldNames, orderByDirections);
				}
				return matchCriteria.list();
			}
		});
	}

	@Override
	protected String getMatchDoubleQueryIdColumn() {
		return "id";
	}

	/**
	 * Answers true for nodes, whose match criteria left-join the interfaces and vmHosts
	 * collections.
	 */
	@Override
	protected boolean doesMatchRequireDoubleQuery() {
		return true;
	}

	@Override
	@Transactional
	public int countByNodeGroup(final NodeGroup group) throws DataAccessException {
		// Dirty-deleted nodes are left out. Because the join is limited to one group id, each
		// member node adds one row to the count.
		DetachedCriteria criteria = this.createBasicCriteria(true, true);
		criteria.createCriteria("groups").add(Restrictions.eq("id", group.getId()));
		criteria.setProjection(Projections.rowCount());

		@SuppressWarnings("rawtypes")
		List results = this.getHibernateTemplate().findByCriteria(criteria);
		return ((Number) results.get(0)).intValue();
	}

	@Override
	@Transactional
	public int getActivatedNodeCount(PolicyNodeType type) throws DataAccessException {
		DetachedCriteria criteria = this.createBasicCriteria(true, true);
		// A node counts as activated once its IHostCertificate is set, and only nodes of the
		// requested type are counted.
		criteria.add(Restrictions.isNotNull("IHostCertificate"));
		criteria.add(Restrictions.eq("type", type));
		criteria.setProjection(Projections.rowCount());

		@SuppressWarnings("rawtypes")
		List results = this.getHibernateTemplate().findByCriteria(criteria);
		return ((Number) results.get(0)).intValue();
	}

	@Override
	@Transactional
	public List<T> getNotSeenSince(final Date thresholdDate) throws DataAccessException {
		return (List) this.getHibernateTemplate().execute(new HibernateCallback() {
			@Override
			public Object doInHibernate(Session session) throws HibernateException, SQLException {
				DetachedCriteria criteria = createBasicCriteria(true, false);
				// The threshold is inclusive, and dirty-deleted nodes are included. Under SQL
				// comparison rules, nodes with no lastContact never match.
				criteria.add(Restrictions.le("lastContact", thresholdDate));
				return criteria.getExecutableCriteria(session).list();
			}
		});
	}

	@Override
	protected String createCombinedMatchQuery(boolean checkDirtyDeleted) {
		// Matches the lowercased label built from the name and FQMN, so name web1 with FQMN x1 is
		// tested as web1 (x1). Deleted nodes are left out, and so are system objects named Any.
		// The caller must bind :match with its own wildcards.
		String query = "from " + getDataObjectClass().getName() + " as node" + " where deleteTime is null"
				+ " and (name != '" + "Any"
				+ "' or systemObject = false) and lower(node.name || ' (' || node.FQMN || ')') like lower(:match)";
		if (checkDirtyDeleted) {
			query += " and (dirtyStatusId is null or dirtyStatusId != 3)";
		}
		// The sort uses the same label, and getByPriority locates this clause by its text to
		// insert the priority condition.
		query += " order by node.name || ' (' || node.FQMN || ')'";
		return query;
	}

	// The version is the config update time in epoch seconds followed by a fixed table version.
	@Override
	public long getKeytableVersion(T node) throws DataAccessException {
		// Worked example: an update time of 1700000000123 ms becomes 1700000000 seconds, and
		// appending 999 gives 1700000000999. A node with no update time gives "0999", which parses
		// to 999.
		int version = 999;
		long updateTime = (node.getIHostConfigUpdateTime() != null) ? node.getIHostConfigUpdateTime().getTime() / 1000
				: 0;
		if (log.isTraceEnabled()) {
			log.trace("Determining keytable version for node: " + node + ".  Table version = " + version
					+ ", epoch ihost config update = " + updateTime);
		}
		return Long.parseLong(Long.toString(updateTime) + Integer.toString(version));
	}

	/**
	 * Hook read by createSpecialObjectsCriterion. Answering true adds gateway-type nodes to the
	 * special objects.
	 */
	protected boolean doConsierSubclassesSpecial() {
		return true;
	}

	@Override
	protected Criterion createSpecialObjectsCriterion() {
		// The superclass criterion must be a Junction for this cast. The node named Any is added
		// to it.
		Junction o = (Junction) super.createSpecialObjectsCriterion();
		o.add(Restrictions.eq("name", "Any"));

		if (this.doConsierSubclassesSpecial()) {
			// The junction is ORed with type GATEWAY, so a gateway node counts as special even if
			// it fails the superclass conditions.
			Disjunction disCir = Restrictions.disjunction();
			disCir.add(Restrictions.eq("type", PolicyNodeType.GATEWAY));
			disCir.add(o);
			return disCir;
		} else {
			return o;
		}
	}

	public KeyDao getKeyDao() {
		return keyDao;
	}

	public void setKeyDao(KeyDao keyDao) {
		this.keyDao = keyDao;
	}

	@Override
	public NodeGroupDao getNodeGroupDao() {
		return nodeGroupDao;
	}

	@Override
	public void setNodeGroupDao(NodeGroupDao nodeGroupDao) {
		this.nodeGroupDao = nodeGroupDao;
	}

	public HostedApplicationDao getHostedApplicationDao() {
		return hostedApplicationDao;
	}

	public void setHostedApplicationDao(HostedApplicationDao hostedApplicationDao) {
		this.hostedApplicationDao = hostedApplicationDao;
	}

	/**
	 * Replaces the node's rows in node_custom_field: all existing rows are deleted, then one row
	 * is inserted per map entry. A null map leaves the node with no custom fields. A field without
	 * an id is logged and skipped.
	 */
	private void updateCustomFields(final T obj) {
		if (this.log.isTraceEnabled()) {
			this.log.trace("Updating custom fields.  ID = " + obj.getId() + ", fields: " + obj.getCustomFields());
		}
		this.getHibernateTemplate().executeWithNativeSession(new HibernateCallback<T>() {
			@Override
			public T doInHibernate(Session session) throws HibernateException, SQLException {
				if (log.isTraceEnabled()) {
					log.trace("Deleting existing custom fields");
				}
				session.createSQLQuery("delete from tnt_config.node_custom_field where node_id = ?")
						.setParameter(0, obj.getId()).executeUpdate();
				if (obj.getCustomFields() != null) {
					SQLQuery updateQuery = session.createSQLQuery(
							"insert into tnt_config.node_custom_field (node_id, custom_field_id, value) values (?, ?, ?)");
					// One prepared insert is reused for every field. The node id is bound once,
					// and only the field id and value change per row.
					updateQuery.setParameter(0, obj.getId());
					for (CustomField field : obj.getCustomFields().keySet()) {
						if (log.isTraceEnabled()) {
							log.trace("Persisting field/value: " + field + "/" + obj.getCustomFields().get(field));
						}
						if (field.getId() != null) {
							updateQuery.setParameter(1, field.getId());
							updateQuery.setParameter(2, obj.getCustomFields().get(field));
							updateQuery.executeUpdate();
						} else {
							log.warn("Ignoring custom field without ID: " + field);
						}
					}
				}
				return obj;
			}
		});
	}

	private void populateCustomFields(final T obj) {
		this.getHibernateTemplate().executeWithNativeSession(new HibernateCallback<T>() {
			@Override
			public T doInHibernate(Session session) throws HibernateException, SQLException {
				SQLQuery query = session.createSQLQuery(
						"select custom_field_id, value from tnt_config.node_custom_field where node_id = ?");
				query.setParameter(0, obj.getId());
				// Each result row becomes a CustomField and value pair by looking up
				// custom_field_id through customFieldDao, one lookup per row.
				query.setResultTransformer(new ResultTransformer() {
					public Object transformTuple(Object[] tuple, String[] aliases) {
						if (log.isTraceEnabled()) {
							log.trace("Converting tuple: " + Arrays.asList(tuple) + " to field/value array");
						}
						CustomField cf = getCustomFieldDao().getById((Integer) tuple[0]);
						return new Object[]{cf, tuple[1]};
					}

					public List transformList(List list) {
						return list;
					}
				});
				List<Object[]> fields = (List<Object[]>) query.list();
				if (fields != null) {
					// The new map replaces any map the node already had, so a node with no rows
					// ends up with an empty map. A row whose field lookup returns null is dropped.
					Map<CustomField, String> fieldMap = new HashMap<CustomField, String>(fields.size());
					obj.setCustomFields(fieldMap);
					for (Object[] fieldValues : fields) {
						if (fieldValues[0] != null) {
							fieldMap.put((CustomField) fieldValues[0], (String) fieldValues[1]);
						}
					}
				}
				return obj;
			}
		});
	}

	@Override
	@Transactional
	public T getByIdWithCustomFields(int id) throws DataAccessException {
		// Custom fields are loaded only when the node exists, so an unknown id simply gives null.
		T obj = super.getById(id);

		if (obj != null) {
			this.populateCustomFields(obj);
		}
		return obj;
	}

	@Override
	@Transactional
	public int applyDriverOptions(final int options, final int updateInterval, final int statsCollectionInterval,
			final int numAutoDeleteDays, final List<String> networkTestServers, final Set<String> appProcessFilter,
			final Set<String> remotePortFilter, final Set<String> ipAddressFilter, final Set<String> subnetFilter,
			final Set<String> domainFilter, final List<String> fileFolders, final List<String> fileTypes,
			final int statsNumberOfProceses, final List<CidrBlock> advancedWhitelist, final int retentionPeriodDays,
			final int maxUploadCount, final int statOptions, final boolean overrideValues,
			final Set<Integer> traceroutePorts, final Integer collectorGroupId,
			final OptimizationProfile optimizationProfile, final Set<String> optimizationProfileExcludePaths,
			final Set<String> optimizationProfileExcludeProcs, final boolean optimizationProfileActivityLogging,
			final boolean optimizationProfileMemoryTrimming, final Set<String> eventLogLogs,
			final Set<String> eventLogLevels, final Set<String> eventLogIds, final Integer nodeGroupId,
			final Set<String> optimizationProfileRaiseList, final Set<String> optimizationProfileLowerList,
			final Set<String> optimizationProfileTerminateList) throws DataAccessException {
		// With a group id, only the group's live members are changed. Their
		// driver_options_group_id points at the group, and their ignoreglobaldriverchanges flag is
		// cleared. The three positional parameters are all the group id.
		if (nodeGroupId != null) {
			return ((Number) this.getHibernateTemplate().execute(new HibernateCallback() {
				@Override
				public Object doInHibernate(Session session) throws HibernateException, SQLException {
					if (getLog().isTraceEnabled()) {
						getLog().trace("Pointing machines in group " + nodeGroupId + " to use properties of group "
								+ nodeGroupId);
					}
					final String queryText =
							"update tnt_config.node as nde set driver_options_group_id = ?" + " from tnt_config.policynode as pn "
									+ "where (nde.id = pn.id) and pn.delete_time is null " + "and nde.id in "
									+ "(select nodeid " + "from tnt_config.nodegroup_node " + "where nodegroupid = ?"
									+ " and delete_time is null); "
									+ "update tnt_config.policynode set ignoreglobaldriverchanges = false where id in "
									+ "(select nodeid " + "from tnt_config.nodegroup_node " + "where nodegroupid = ?"
									+ " and delete_time is null);";
					SQLQuery query = session.createSQLQuery(queryText);
					// Registers DefaultNode as the entity the native SQL touches, so Hibernate
					// treats cached node state as affected by the update.
					query.addSynchronizedEntityClass(getDataObjectClass());
					query.setInteger(0, nodeGroupId);
					query.setInteger(1, nodeGroupId);
					query.setInteger(2, nodeGroupId);
					return query.executeUpdate();
				}
			})).intValue();
		} else {
			// Without a group id, the option values are handed to applyDriverOptionsToAllTypes in
			// the superclass, together with the "<= 3" text and a group-membership clause.
			Integer updateCount = applyDriverOptionsToAllTypes(options, updateInterval, statsCollectionInterval,
					numAutoDeleteDays, networkTestServers, appProcessFilter, remotePortFilter, ipAddressFilter,
					subnetFilter, domainFilter, fileFolders, fileTypes, statsNumberOfProceses, advancedWhitelist,
					retentionPeriodDays, maxUploadCount, statOptions, overrideValues, "<= 3", traceroutePorts,
					collectorGroupId, optimizationProfile, optimizationProfileExcludePaths,
					optimizationProfileExcludeProcs, optimizationProfileActivityLogging,
					optimizationProfileMemoryTrimming, eventLogLogs, eventLogLevels, eventLogIds,
					"id in " + "(select nodeid " + "from tnt_config.nodegroup_node " + "where nodegroupid = ?"
							+ " and delete_time is null)",
					nodeGroupId, optimizationProfileRaiseList, optimizationProfileLowerList,
					optimizationProfileTerminateList);
			// When values are overridden, every node whose policynode row is not deleted has its
			// driver_options_group_id cleared, so no node keeps pointing at a group's options. The
			// count returned comes from the apply step only.
			if (overrideValues) { // Get rid of any groups that we really
									// overrode
				this.getHibernateTemplate().execute(new HibernateCallback() {
					@Override
					public Object doInHibernate(Session session) throws HibernateException, SQLException {
						if (getLog().isTraceEnabled()) {
							getLog().trace("Clearing out all cid-property-groups on properties override");
						}
						final String queryText =
								"update tnt_config.node as nde set driver_options_group_id = null" + " from tnt_config.policynode as pn "
										+ "where (nde.id = pn.id) and pn.delete_time is null";
						SQLQuery query = session.createSQLQuery(queryText);
						query.addSynchronizedEntityClass(getDataObjectClass());
						return query.executeUpdate();
					}
				});
			}
			return updateCount;
		}
	}

	@Override
	public NodeDao getNodeDao() {
		// Answers this instance itself, so code that asks this DAO for its node DAO gets the same
		// object.
		return this;
	}
}
