/*
 * Hibernate-backed data access for policy nodes, built on the inherited criteria helpers
 * (createBasicCriteria, createOrderedCriteria, createMatchCriteria) of AbstractDirtyDaoImpl.
 * Lookups add restrictions to those base criteria and run them through the Spring
 * HibernateTemplate, either as detached criteria or inside a session callback when ordering or
 * paging is needed. Import cleanup compares each row's importTime with a cut-off and hands stale
 * rows to deleteAll or to the injected node and node group DAOs. Two operations use native SQL on
 * tnt_config.policynode: a bulk merge of driver settings into the hstore driver_options column,
 * and a soft delete that stamps delete_time.
 */
package com.bellator.identity.imanager.backend.dao.data.impl.hibernate;

import com.bellator.common.net.CidrBlock;
import com.bellator.common.util.CollectionUtil;
import com.bellator.common.util.StringUtil;
import com.bellator.identity.common.data.AbstractPolicyNode;
import com.bellator.identity.common.data.DefaultNode;
import com.bellator.identity.common.data.DefaultNodeGroup;
import com.bellator.identity.common.data.Domain;
import com.bellator.identity.common.data.Node;
import com.bellator.identity.common.data.NodeGroup;
import com.bellator.identity.common.data.OptimizationProfile;
import com.bellator.identity.common.data.PolicyNode;
import com.bellator.identity.common.data.PolicyNodeType;
import com.bellator.identity.common.data.SortDirection;
import com.bellator.identity.common.data.VirtualManagementSystem;
import com.bellator.identity.imanager.backend.dao.data.NodeDao;
import com.bellator.identity.imanager.backend.dao.data.NodeGroupDao;
import com.bellator.identity.imanager.backend.dao.data.PolicyNodeDao;
import com.bellator.identity.imanager.backend.dao.data.PortalDao;
import com.bellator.identity.imanager.backend.dao.data.impl.hibernate.expression.NoWildcardLikeExpression;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.criterion.Conjunction;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.dao.InvalidDataAccessApiUsageException;
import org.springframework.orm.hibernate3.HibernateCallback;
import org.springframework.transaction.annotation.Transactional;

public abstract class AbstractHibernatePolicyNodeDaoImpl<T extends PolicyNode> extends AbstractDirtyDaoImpl<T> implements PolicyNodeDao<T> {

	//Used in the getByDN* methods to work around the reserved ('\') character.
	public static String escapeDn(String dn){
		// The regex matches a single backslash and the replacement writes two, so every backslash
		// is doubled; for example the DN cn=a\,b becomes cn=a\\,b before it is used as a like
		// pattern.
		return dn.replaceAll("(\\\\{1}+)","\\\\\\\\");
	}

	/**
	 * Injected through the setter and only exposed through its accessor in this class.
	 */
	private PortalDao portalDao;
	/**
	 * Used by getRemovedNodes to delete each stale node, so it must be injected before that method
	 * runs or it fails with a NullPointerException.
	 */
	private NodeDao<Node> nodeDao;
	/**
	 * Used by getRemovedNodeGroups to delete stale node groups, with the same injection
	 * requirement as nodeDao.
	 */
	private NodeGroupDao nodeGroupDao;

	public PortalDao getPortalDao() {
		return portalDao;
	}

	public void setPortalDao(PortalDao portalDao) {
		this.portalDao = portalDao;
	}

	@SuppressWarnings("rawtypes")
	protected Class getDataObjectClass() {
		return AbstractPolicyNode.class;
	}

	protected Disjunction createMatchDisjunction(String match) {
		// The match is wrapped in % on both sides, making this a case-insensitive contains test; %
		// or _ inside match are not escaped and act as wildcards too. Example: "web" matches both
		// "Web01" and "myweb".
		Disjunction temp = Restrictions.disjunction();
		temp.add(Restrictions.ilike("name", "%" + match + "%"));
		return temp;
	}

	protected String getQuickSearchColumnName() {
		return "name";
	}

	@Override
	protected Criteria createMatchCriteriaImpl(String match, Criteria criteria, Collection<String> aliases) {
		// With an undefined match or a null criteria, the criteria is returned unchanged, so
		// callers can pass a blank search term straight through.
		if (StringUtil.defined(match) && criteria != null) {
			criteria.add(createMatchDisjunction(match));
			if (log.isDebugEnabled()) {
				log.debug("Match criteria is: " + criteria);
			}
		}
		return criteria;
	}

	@SuppressWarnings("unchecked")
	@Override
	@Transactional
	public T getByDN(String DN) throws DataAccessException {
		// The second flag is the one getByIds exposes as checkDirtyDeleted; this lookup passes
		// false, unlike most other lookups here.
		DetachedCriteria criteria = createBasicCriteria(true, false);
		criteria.add(NoWildcardLikeExpression.ilike("DN", escapeDn(DN)));
		List<T> pnList = getHibernateTemplate().findByCriteria(criteria);
		// Zero rows give null and one row gives its object; more than one row is treated as a data
		// integrity error instead of picking one.
		if (pnList.size() > 1) {
			throw new DataIntegrityViolationException("More than one entry returned for DN " + DN);
		}
		return pnList.size() == 1 ? pnList.get(0) : null;
	}

	@SuppressWarnings("unchecked")
	@Override
	@Transactional
	public Collection<T> getRemovedObjects(VirtualManagementSystem vms, Date importTime) throws DataAccessException {
		// Selects objects of the given system whose importTime is earlier than the cut-off, i.e.
		// rows that were not stamped again at or after that time.
		DetachedCriteria criteria = createBasicCriteria(true, true);
		criteria.add(Restrictions.eq("virtualManagementSystem", vms));
		criteria.add(Restrictions.lt("importTime", importTime));
		return getHibernateTemplate().findByCriteria(criteria);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	@Transactional
	public Collection<Node> getRemovedNodes(VirtualManagementSystem vms, Date importTime) throws DataAccessException {
		DetachedCriteria criteria = createBasicCriteria(true, true);
		criteria.add(Restrictions.eq("virtualManagementSystem", vms));
		criteria.add(Restrictions.lt("importTime", importTime));
		
		// Unlike getRemovedObjects, this method also deletes what it returns: each qualifying node
		// is collected and then deleted through nodeDao within the same transaction.
		List<Node> removedObjects = new ArrayList<Node>();
		Iterator<Node> iter = getHibernateTemplate().findByCriteria(criteria).iterator();
		
		while (iter.hasNext()) {
			// The cast assumes this DAO's criteria yields Node objects; any other row type would
			// throw ClassCastException here.
			Node node = (Node) iter.next();

			// Gateway nodes and nodes that belong to a domain are kept
			if ((node.getType() != PolicyNodeType.GATEWAY) && (node.getDomain() == null)) {
				
				removedObjects.add(node);
				getNodeDao().delete(node);
				
			}
		}
		return removedObjects;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	@Transactional
	public Collection<NodeGroup> getRemovedNodeGroups(VirtualManagementSystem vms, Date importTime) throws DataAccessException {
		DetachedCriteria criteria = createBasicCriteria(true, true);
		criteria.add(Restrictions.eq("virtualManagementSystem", vms));
		criteria.add(Restrictions.lt("importTime", importTime));
		
		// Same pattern as getRemovedNodes: qualifying groups are both returned and deleted through
		// nodeGroupDao, while groups with a domain are neither deleted nor returned.
		List<NodeGroup> removedObjects = new ArrayList<NodeGroup>();
		Iterator<NodeGroup> iter = getHibernateTemplate().findByCriteria(criteria).iterator();
		
		while (iter.hasNext()) {
			NodeGroup nodeGroup = (NodeGroup) iter.next();

			// Node groups that belong to a domain are kept
			if (nodeGroup.getDomain() == null) {
				
				removedObjects.add(nodeGroup);
				getNodeGroupDao().delete(nodeGroup);
			}
		}
		return removedObjects;
	}

	@SuppressWarnings("unchecked")
	@Override
	@Transactional
	public Collection<T> getRemovedObjects(Domain domain, Date importTime) throws DataAccessException {
		// Same cut-off rule as the system variant, but scoped to a domain; deleteRemovedObjects
		// builds on this method.
		DetachedCriteria criteria = createBasicCriteria(true, true);
		criteria.add(Restrictions.eq("domain", domain));
		criteria.add(Restrictions.lt("importTime", importTime));
		return getHibernateTemplate().findByCriteria(criteria);
	}

	@SuppressWarnings("unchecked")
	@Override
	@Transactional
	public T getByUniqueOsIdentifier(String uniqueOsIdentifier) throws DataAccessException {
		DetachedCriteria criteria = createBasicCriteria(true, true);
		criteria.add(Restrictions.eq("uniqueOsIdentifier", uniqueOsIdentifier));
		List<T> pnList = (List<T>) getHibernateTemplate().findByCriteria(criteria);
		// Duplicates raise DataIntegrityViolationException, and an empty result gives null.
		if (pnList.size() > 1) {
			throw new DataIntegrityViolationException("More than one entry returned for OS id " + uniqueOsIdentifier);
		}
		return (pnList != null && pnList.size() > 0 ? pnList.get(0) : null);
	}

	/**
	 * Restrictions.in takes an Object array and an int[] cannot be passed as one, so each value is
	 * boxed first; an empty input yields an empty array.
	 */
	private Integer[] toIntegerArray(int[] intArray) {
		Integer[] integerArray = new Integer[intArray.length];
		for (int i = 0; i < intArray.length; i++) {
			integerArray[i] = Integer.valueOf(intArray[i]);
		}
		return integerArray;
	}

	@SuppressWarnings("unchecked")
	@Override
	@Transactional
	public List<T> getByIds(int[] ids, boolean checkDirtyDeleted) throws DataAccessException {
		// Here the caller chooses the dirty/deleted flag, which the other lookups in this class
		// fix at true.
		DetachedCriteria criteria = createBasicCriteria(true, checkDirtyDeleted);
		criteria.add(Restrictions.in("id", toIntegerArray(ids)));
		return (List<T>) getHibernateTemplate().findByCriteria(criteria);
	}

	@SuppressWarnings("unchecked")
	@Override
	@Transactional
	public List<T> getByDomain(final Domain domain) throws DataAccessException {
		// The callback form is needed because createOrderedCriteria works on a live Session; null
		// field names and directions request no explicit ordering.
		return (List<T>) getHibernateTemplate().execute(new HibernateCallback() {

			public Object doInHibernate(Session session) throws HibernateException, SQLException {
				Criteria criteria = createOrderedCriteria(true, null, null, session);
				criteria.add(Restrictions.eq("domain", domain));
				return criteria.list();
			}
			
		});
	}

	@SuppressWarnings("unchecked")
	@Override
	@Transactional
	public List<T> getByType(final PolicyNodeType[] type, final String[] orderByFieldNames, final SortDirection[] orderByDirection, final int startAt, final int maxRecords) throws DataAccessException {
		return (List<T>) getHibernateTemplate().execute(

				new HibernateCallback() {

					@Override
					public Object doInHibernate(Session session) throws HibernateException, SQLException {
						Criteria criteria = createOrderedCriteria(true, orderByFieldNames, orderByDirection, session);
						// A null type array skips the type filter, so nodes of every type are
						// returned.
						if (type != null) {
							criteria.add(Restrictions.in("type", type));
						}
						// A negative startAt disables paging and returns every match; with startAt
						// zero or more, maxRecords must be positive. Example: startAt 20 and
						// maxRecords 10 return the 21st to 30th rows in the requested order.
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

	@SuppressWarnings("unchecked")
	@Override
	@Transactional
	public List<T> getByType(final PolicyNodeType[] type, final String match, final String[] orderByFieldNames, final SortDirection[] orderByDirection, final int startAt, final int maxRecords) throws DataAccessException {
		return (List<T>) getHibernateTemplate().execute(

				new HibernateCallback() {

					@Override
					public Object doInHibernate(Session session) throws HibernateException, SQLException {
						// The same alias set is passed to both the ordering helper and the match
						// helper, so they work on one shared record of aliases.
						Collection<String> aliases = new HashSet<String>();
						Criteria criteria = createOrderedCriteria(true, orderByFieldNames, orderByDirection, session, aliases);
						criteria.add(Restrictions.in("type", type));

						// With a blank match the ordered, type-filtered criteria is used as is.
						Criteria matchCriteria = StringUtil.defined(match) ? createMatchCriteria(match, criteria, aliases) : criteria;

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

	@SuppressWarnings("unchecked")
	@Override
	@Transactional
	public List<T> getByType(PolicyNodeType[] type) throws DataAccessException {
		DetachedCriteria criteria = createBasicCriteria(true, true);
		criteria.add(Restrictions.in("type", type));
		return (List<T>) getHibernateTemplate().findByCriteria(criteria);
	}

	/**
	 * Builds HQL rather than criteria; lower() is applied to both sides, so the caller must supply
	 * any % wildcards in :match itself. Rows with a delete time are always excluded;
	 * checkDirtyDeleted also excludes rows whose dirtyStatusId is 3 while keeping those where it
	 * is null. Results are sorted by name.
	 */
	protected String createCombinedMatchQuery(boolean checkDirtyDeleted) {
		String query = "from " + getDataObjectClass().getName() + " as policyNode where deleteTime is null and lower(policyNode.name) like lower(:match)";
		if (checkDirtyDeleted) {
			query += " and (dirtyStatusId is null or dirtyStatusId != 3)";
		}
		query += " order by policyNode.name";
		return query;
	}

	protected Criterion createSpecialObjectsCriterion() {
		// Matches objects flagged as system objects.
		Conjunction criteria = Restrictions.conjunction();
		criteria.add(Restrictions.eq("systemObject", true));
		return criteria;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	@Transactional
	public Collection<T> getByVirtualManagementSystem(VirtualManagementSystem vms) throws DataAccessException {
		DetachedCriteria criteria = createBasicCriteria(true, true);
		criteria.add(Restrictions.eq("virtualManagementSystem", vms));
		return getHibernateTemplate().findByCriteria(criteria);
	}

	@SuppressWarnings("unchecked")
	@Override
	@Transactional
	public int getCountForVirtualManagementSystem(VirtualManagementSystem vms) throws DataAccessException {
		
		DetachedCriteria criteria = createBasicCriteria(true, true);
		criteria.add(Restrictions.eq("virtualManagementSystem", vms));
		
		// The row count projection turns the query into a single-row count, so the first element
		// of the result is the number of matching objects.
		criteria.setProjection(Projections.rowCount());
		
		return ((Number) getHibernateTemplate().findByCriteria(criteria).get(0)).intValue();
		
	}	
	
	/**
	 * Writes the given driver settings into every non-deleted policy node whose type matches
	 * typeCriteria, in one native update, and returns the affected row count. typeCriteria is
	 * appended directly after "type", so it must be a complete SQL comparison such as an equality
	 * or an in test. nodeGroupFilter is appended only when nodeGroupId is also set, and must then
	 * contain exactly one placeholder, which is bound to nodeGroupId as parameter 30.
	 * collectorGroupId is unboxed for Integer.toString, so it must not be null.
	 */
	@Transactional
	protected int applyDriverOptionsToAllTypes(final int options,
                                           final int updateInterval,
                                           final int statsCollectionInterval,
                                           final int numAutoDeleteDays,
                                           final List<String> networkTestServers,
                                           final Set<String> appProcessFilter,
                                           final Set<String> remotePortFilter,
                                           final Set<String> ipAddressFilter,
                                           final Set<String> subnetFilter,
                                           final Set<String> domainFilter,
                                           final List<String> fileFolders,
                                           final List<String> fileTypes,
                                           final int statsNumberOfProceses,
                                           final List<CidrBlock> advancedWhitelist,
                                           final int retentionPeriodDays,
                                           final int maxUploadCount,
                                           final int statOptions,
                                           final boolean overrideValues,
                                           final String typeCriteria,
                                           final Set<Integer> traceroutePorts,
                                           final Integer collectorGroupId,
                                           final OptimizationProfile optimizationProfile,
                                           final Set<String> optimizationProfileExcludePaths,
                                           final Set<String> optimizationProfileExcludeProcs,
                                           final boolean optimizationProfileActivityLogging,
                                           final boolean optimizationProfileMemoryTrimming,
                                           final Set<String> eventLogLogs,
                                           final Set<String> eventLogLevels,
                                           final Set<String> eventLogIds,
                                           final String nodeGroupFilter,
                                           final Integer nodeGroupId,
                                           final Set<String> optimizationProfileRaiseList,
                                           final Set<String> optimizationProfileLowerList,
                                           final Set<String> optimizationProfileTerminateList) throws DataAccessException {
		@SuppressWarnings("unchecked")
		int updateCount = (Integer) getHibernateTemplate().execute(
				new HibernateCallback() {

					// The || operator merges each single-key hstore into driver_options, replacing
					// the value of a key that already exists and keeping every other key, so
					// settings not named here survive the update. The four plain columns are
					// overwritten directly.
					public Object doInHibernate(Session session)
							throws HibernateException, SQLException {
						// This query uses the hstore column datatype. hstore:
						//	1) does not support nesting (or arrays)
						//	2) does not accept an integer Java type as an attribute. Convert int to String type before passing in.
						String queryText =
								"update tnt_config.policynode "
								+ "set statscollectioninterval = ?, statsprocesscount = ?, user_doc_dirs = ?, user_doc_exts = ?, "
								+ "driver_options = driver_options "
								+ "|| hstore('advanced_whitelist', ?) || hstore('update_interval', ?) || hstore('report_retention_days', ?) || hstore('report_max_upload_count', ?) "
								+ "|| hstore('driver_options', ?) || hstore('stat_options', ?) || hstore('numautodeletedays', ?) || hstore('net_test_servers', ?) || hstore('traceroute_ports', ?) "
								+ "|| hstore('collector_group', ?) "
								+ "|| hstore('opt_profile_id', ?) || hstore('opt_exclude_paths', ?) || hstore('opt_exclude_procs', ?) || hstore('opt_activity_log', ?) || hstore('opt_memory_trim', ?) || hstore('opt_raise_list', ?) || hstore('opt_lower_list', ?) || hstore('opt_terminate_list', ?) "
								+ "|| hstore('event_log_logs', ?) || hstore('event_log_levels', ?) || hstore('event_log_ids', ?) "
								+ "|| hstore('app_process_filter', ?) || hstore('remote_port_filter', ?) || hstore('ip_address_filter', ?) || hstore('subnet_filter', ?) || hstore('domain_filter', ?) "
								+ ", ignoreglobaldriverchanges = " + ((nodeGroupId!=null)?"true":(overrideValues ? "false" : "ignoreglobaldriverchanges")) + " where delete_time is null and type " + typeCriteria
								+ ((overrideValues||nodeGroupId!=null) ? "" : " and ignoreglobaldriverchanges is false");
						// The text has already settled ignoreglobaldriverchanges: a node group
						// target sets it true, overrideValues sets it false, and otherwise it is
						// kept; without overrideValues or a group, rows with the flag set are also
						// excluded. Example: overrideValues false and nodeGroupId null update only
						// nodes with the flag false and leave the flag unchanged.
						if (nodeGroupFilter!=null && nodeGroupId!=null){
							queryText+= " and "+nodeGroupFilter;
						}
						SQLQuery query = session.createSQLQuery(queryText);
						
						// Parameter indexes are zero-based and must follow the placeholder order
						// in queryText: the two integer columns, then the two document lists, then
						// the hstore values in the order they are written.
						query.setInteger(0, statsCollectionInterval);
						query.setInteger(1, statsNumberOfProceses);
						// Null or empty lists are bound as SQL NULL rather than an empty string;
						// non-empty lists become one comma-separated string.
						query.setString(2, (fileFolders!=null && fileFolders.size() > 0) ? CollectionUtil.join(fileFolders, ",") : null);
						query.setString(3, (fileTypes!=null && fileTypes.size() > 0) ? CollectionUtil.join(fileTypes, ",") : null);
						query.setString(4, (advancedWhitelist!=null && advancedWhitelist.size() > 0) ? CollectionUtil.join(advancedWhitelist, ",") : null);
						// From index 5 on, every binding feeds an hstore value and is therefore
						// passed as a string.
						query.setString(5, Integer.toString(updateInterval));
						query.setString(6, Integer.toString(retentionPeriodDays));
						query.setString(7, Integer.toString(maxUploadCount));
						query.setString(8, Integer.toString(options));
						query.setString(9, Integer.toString(statOptions));
						query.setString(10, Integer.toString(numAutoDeleteDays));
						query.setString(11, (networkTestServers!=null && networkTestServers.size() > 0) ? CollectionUtil.join(networkTestServers, ",") : null);
						query.setString(12, (traceroutePorts!=null && traceroutePorts.size() > 0) ? CollectionUtil.join(traceroutePorts, ",") : null);
						query.setString(13, Integer.toString(collectorGroupId));
						// Without an optimization profile, its id and both boolean flags are bound
						// as NULL, whatever values the two boolean arguments hold.
						query.setString(14, optimizationProfile!=null?Integer.toString(optimizationProfile.getId()):null);
						// Sets are joined in whatever order their iterator returns, so the stored
						// order of these comma-separated lists is not fixed.
						query.setString(15, CollectionUtils.isNotEmpty(optimizationProfileExcludePaths)?optimizationProfileExcludePaths.stream().collect(Collectors.joining(",")):null);
						query.setString(16, CollectionUtils.isNotEmpty(optimizationProfileExcludeProcs)?optimizationProfileExcludeProcs.stream().collect(Collectors.joining(",")):null);
						query.setString(17, optimizationProfile!=null?Boolean.toString(optimizationProfileActivityLogging):null);
						query.setString(18, optimizationProfile!=null?Boolean.toString(optimizationProfileMemoryTrimming):null);
						query.setString(19, CollectionUtils.isNotEmpty(optimizationProfileRaiseList)?optimizationProfileRaiseList.stream().collect(Collectors.joining(",")):null);
						query.setString(20, CollectionUtils.isNotEmpty(optimizationProfileLowerList)?optimizationProfileLowerList.stream().collect(Collectors.joining(",")):null);
						query.setString(21, CollectionUtils.isNotEmpty(optimizationProfileTerminateList)?optimizationProfileTerminateList.stream().collect(Collectors.joining(",")):null);
						query.setString(22, CollectionUtils.isNotEmpty(eventLogLogs)?eventLogLogs.stream().collect(Collectors.joining(",")):null);
						query.setString(23, CollectionUtils.isNotEmpty(eventLogLevels)?eventLogLevels.stream().collect(Collectors.joining(",")):null);
						query.setString(24, CollectionUtils.isNotEmpty(eventLogIds)?eventLogIds.stream().collect(Collectors.joining(",")):null);
						query.setString(25, CollectionUtils.isNotEmpty(appProcessFilter)?appProcessFilter.stream().collect(Collectors.joining(",")):null);
						query.setString(26, CollectionUtils.isNotEmpty(remotePortFilter)?remotePortFilter.stream().collect(Collectors.joining(",")):null);
						query.setString(27, CollectionUtils.isNotEmpty(ipAddressFilter)?ipAddressFilter.stream().collect(Collectors.joining(",")):null);
						query.setString(28, CollectionUtils.isNotEmpty(subnetFilter)?subnetFilter.stream().collect(Collectors.joining(",")):null);
						query.setString(29, CollectionUtils.isNotEmpty(domainFilter)?domainFilter.stream().collect(Collectors.joining(",")):null);
						if (nodeGroupFilter!=null && nodeGroupId!=null){
							query.setInteger(30, nodeGroupId);
						}
						// Registering the node and node group entity classes tells Hibernate which
						// cached entity data this native update touches, so that data is
						// invalidated rather than served stale.
						query.addSynchronizedEntityClass(DefaultNodeGroup.class);
						query.addSynchronizedEntityClass(DefaultNode.class);
						return query.executeUpdate();
					}
				});

		return updateCount;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public T save(T dataObject) throws DataAccessException {
		// Delegates to the inherited save and narrows the result to T.
		return (T) super.save(dataObject);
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

	@Override
	public Collection<T> deleteRemovedObjects(Domain domain, Date importTime, boolean ignoreVmsObjects) throws DataAccessException {
		Collection<T> removedObjects = getRemovedObjects(domain, importTime);
		// When ignoreVmsObjects is set, objects tied to a virtual management system are dropped
		// both from deletion and from the returned collection, so the caller gets exactly what was
		// deleted.
		if (ignoreVmsObjects){
			removedObjects = removedObjects.parallelStream().filter(o->o.getVirtualManagementSystem()==null).collect(Collectors.toList());
		}
		deleteAll(removedObjects);
		
		return removedObjects;
	}

	/**
	 * Soft delete by native SQL on tnt_config.policynode, as HibernateDomainMemberDaoImpl does for
	 * its table: the inherited bulk HQL ("where id in") is ambiguous across the joined tables.
	 */
	@Override
	public void deleteAll(Collection<T> dataObjects) {
		if (dataObjects != null && !dataObjects.isEmpty()) {
			// Only the ids reach the native update, which sets delete_time instead of removing
			// rows; the objects already loaded are not changed in memory by it.
			final Collection<Integer> ids = dataObjects.stream().map(o -> o.getId()).collect(Collectors.toList());
			getHibernateTemplate().execute(new HibernateCallback<Integer>() {
				@Override
				public Integer doInHibernate(Session session) throws HibernateException, SQLException {
					return session.createSQLQuery("update tnt_config.policynode set delete_time = now() where id in (:ids)")
							.setParameterList("ids", ids).executeUpdate();
				}
			});
		}
		// Runs even when there is nothing to delete.
		flushAndClearIfNecessary();
	}
}
