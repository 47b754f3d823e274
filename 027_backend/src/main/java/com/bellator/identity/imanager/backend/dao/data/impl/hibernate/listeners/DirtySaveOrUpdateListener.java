/*
 * Propagates dirty status markers through the policy model whenever Hibernate saves or updates an
 * entity, as long as the listener is enabled and the JDBC URL names localhost or 127.0.0.1. For an
 * update, onSaveOrUpdate first gets the entity's prior state from getPreviousEntry. It then
 * dispatches to a per-type check method, which compares fields one by one. On a change, that
 * method marks the entity as 2, then marks the policies that reference it, their trusted networks
 * and, for users and nodes, the groups those policies name. A new policy is marked 1 and a new
 * gateway marks its trusted network 2. Each event opens a stateless session for read-only rowCount
 * queries (isInPolicy and relatives), while all writes and the loading of prior state go through
 * the event's own session.
 */
package com.bellator.identity.imanager.backend.dao.data.impl.hibernate.listeners;

import com.bellator.common.logging.LoggingObject;
import com.bellator.common.util.ObjectUtil;
import com.bellator.identity.common.data.Application;
import com.bellator.identity.common.data.AuditableDataObject;
import com.bellator.identity.common.data.ChargePlan;
import com.bellator.identity.common.data.DataObject;
import com.bellator.identity.common.data.DefaultApplication;
import com.bellator.identity.common.data.DefaultChargePlan;
import com.bellator.identity.common.data.DefaultGroup;
import com.bellator.identity.common.data.DefaultNetwork;
import com.bellator.identity.common.data.DefaultNode;
import com.bellator.identity.common.data.DefaultNodeGroup;
import com.bellator.identity.common.data.DefaultPolicy;
import com.bellator.identity.common.data.DefaultServiceLevel;
import com.bellator.identity.common.data.DefaultTimeWindow;
import com.bellator.identity.common.data.DefaultTrustedNetwork;
import com.bellator.identity.common.data.DefaultUser;
import com.bellator.identity.common.data.Dirty;
import com.bellator.identity.common.data.DomainMember;
import com.bellator.identity.common.data.Gateway;
import com.bellator.identity.common.data.Group;
import com.bellator.identity.common.data.Network;
import com.bellator.identity.common.data.Node;
import com.bellator.identity.common.data.NodeGroup;
import com.bellator.identity.common.data.Policy;
import com.bellator.identity.common.data.PolicyNode;
import com.bellator.identity.common.data.ServiceLevel;
import com.bellator.identity.common.data.TimeWindow;
import com.bellator.identity.common.data.TrustedNetwork;
import com.bellator.identity.common.data.User;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.LockMode;
import org.hibernate.Session;
import org.hibernate.StatelessSession;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.engine.EntityEntry;
import org.hibernate.event.SaveOrUpdateEvent;
import org.hibernate.event.SaveOrUpdateEventListener;
import org.springframework.dao.DataAccessException;

/**
 * Stateless apart from the enable flag and logger, so one instance can serve every event; each
 * call opens and closes its own stateless session.
 */
public class DirtySaveOrUpdateListener implements SaveOrUpdateEventListener {
	private LoggingObject log = LoggingObject.createLog(DirtySaveOrUpdateListener.class);

	/**
	 * Starts false, so onSaveOrUpdate returns at once until setDoDirtyStatus(true) is called.
	 */
	private boolean doDirtyStatus = false;


	@Override
	public void onSaveOrUpdate(SaveOrUpdateEvent event) throws HibernateException {		
		// When disabled, no query runs and no session is opened.
		if(!doDirtyStatus) {
			return;
		}

		//Only run on local database connections
		try {
			// If reading the URL throws, the warning below is logged and processing goes on as if
			// the connection were local; only a URL that is read and lacks both host strings ends
			// the call here.
			String connUrl = event.getSession().connection().getMetaData().getURL();
			if(connUrl.indexOf("localhost") < 0 && connUrl.indexOf("127.0.0.1") < 0) {
				if(log.isTraceEnabled()) {
					log.trace("Not doing dirty status on non-local connection: "+connUrl);
				}
				return;
			}
		} catch (Exception e) {
			log.warn("Error getting connection URL", e);
		}

		// Kept outside the try so the finally block can tell whether the open succeeded; a
		// stateless session has no persistence context, so the count queries run through it leave
		// the event session's cached entities untouched.
		StatelessSession altSession = null;
		try {
			altSession = event.getSession().getSessionFactory().openStatelessSession();

			if(log.isTraceEnabled()) {
				log.trace("in onSaveOrUpdate for event of type: "+event.getObject().getClass());
			}
			//Only process entity types that can affect policies
			if(!shouldProcessObject(event.getObject())) {
				return;
			}
			if(log.isTraceEnabled()) {
				log.trace("in onSaveOrUpdate with id: "+((AuditableDataObject)event.getObject()).getId());
				log.trace("in onSaveOrUpdate with creation time: "+((AuditableDataObject)event.getObject()).getCreationTime());
			}

			// An object counts as already stored only when it has both a nonzero id and a creation
			// time; anything else falls to the new-object branches, where only policies and
			// gateways get handled and every other new entity passes through unmarked.
			if(((AuditableDataObject)event.getObject()).getId() != 0 && ((AuditableDataObject)event.getObject()).getCreationTime() != null ) {
				// we have an updated object
				//Items marked for deletion (3) should stay that way
				if(event.getObject() instanceof Dirty && ((Dirty)event.getObject()).getDirtyStatusId() == 3) {
					// Returning here also skips the eviction step, which is fine because no
					// previous state has been loaded yet.
					return;
				}

				// Get the previous object, this can return null
				Object previous=getPreviousEntry(event, event.getSession());
				
				// Without prior state no field can be compared, so nothing gets marked; this
				// happens when getPreviousEntry finds no entry and no stored row for the id.
				if(previous == null) {
					log.warn("Could not compare updated object due to missing previous state for class: "+event.getObject().getClass());
					return;
				}
				
				// Policies, nodes and users go straight to their checkers, which decide for
				// themselves whether policy membership matters. The other types are checked only
				// when their own status is 0 and at least one policy whose status is null or 2
				// references them, so an entity already at 1, 2 or 3 keeps its marker. Order
				// matters only where one object satisfies several instanceof tests, since the
				// first match wins.
				if(event.getObject() instanceof Policy) {
					checkPolicyModified((Policy)event.getObject(), previous, event.getSession() );
				} else if(event.getObject() instanceof Node) {
					checkNodeModified((Node)event.getObject(), previous, event.getSession(), altSession);
				} else if(event.getObject() instanceof User) {
					checkUserModified((User)event.getObject(), previous, event.getSession(), altSession);
				} else if(event.getObject() instanceof Application) {
					if(((Application)event.getObject()).getDirtyStatusId() == 0 && isInPolicy((Application)event.getObject(), altSession)) {
						checkApplicationModified((Application)event.getObject(), previous, event.getSession());
					}
				} else if(event.getObject() instanceof Network) {
					if(((Network)event.getObject()).getDirtyStatusId() == 0 && isInPolicy((Network)event.getObject(), altSession)) {
						checkNetworkModified((Network)event.getObject(), previous, event.getSession());
					}
				} else if(event.getObject() instanceof TimeWindow) {
					if(((TimeWindow)event.getObject()).getDirtyStatusId() == 0 && isInPolicy((TimeWindow)event.getObject(), altSession)) {
						checkTimeWindowModified((TimeWindow)event.getObject(), previous, event.getSession());
					}
				} else if(event.getObject() instanceof Group) {
					if(((Group)event.getObject()).getDirtyStatusId() == 0 && isInPolicy((Group)event.getObject(), altSession)) {
						checkGroupModified((Group)event.getObject(), previous, event.getSession());
					}
				} else if(event.getObject() instanceof NodeGroup) {
					if(((NodeGroup)event.getObject()).getDirtyStatusId() == 0 && isInPolicy((NodeGroup)event.getObject(), altSession)) {
						checkNodeGroupModified((NodeGroup)event.getObject(), previous, event.getSession());
					}
				} else if(event.getObject() instanceof TrustedNetwork) {
					if(((TrustedNetwork)event.getObject()).getDirtyStatusId() == 0 && isInPolicy((TrustedNetwork)event.getObject(), altSession)) {
						checkTrustedNetworkModified((TrustedNetwork)event.getObject(), previous, event.getSession());
					}
				} else if(event.getObject() instanceof ServiceLevel) {
					if(((ServiceLevel)event.getObject()).getDirtyStatusId() == 0 && isInPolicy((ServiceLevel)event.getObject(), altSession)) {
						checkServiceLevelModified((ServiceLevel)event.getObject(), previous, event.getSession());
					}
				} else if(event.getObject() instanceof ChargePlan) {
					if(((ChargePlan)event.getObject()).getDirtyStatusId() == 0 && isInPolicy((ChargePlan)event.getObject(), altSession)) {
						checkChargePlanModified((ChargePlan)event.getObject(), previous, event.getSession());
					}
				}
				
				//Needed to be sure these also get evicted
				if(previous instanceof DataObject) {
					// Only the copy that getPreviousEntry loaded by id is a DataObject; an
					// EntityEntry is bookkeeping, not an entity. Evicting the loaded copy keeps
					// the session from holding it next to the event object under the same
					// identifier.
					event.getSession().evict(previous);
				}
			} else if(event.getObject() instanceof Policy) { // we have a new object
				if(log.isDebugEnabled()) {
					log.debug("Marking policy as dirty added");
				}
				//The policy should always be saved as dirty new (1)
				((Policy)event.getObject()).setDirtyStatusId(1);
				markTrustedNetworkDirty((Policy)event.getObject(), event.getSession());
			} else if(event.getObject() instanceof Gateway) {
				if(log.isDebugEnabled()) {
					log.debug("Marking trusted network for new gateway as dirty modified");
				}
				((Gateway)event.getObject()).getTrustedNetwork().setDirtyStatusId(2);
				event.getSession().saveOrUpdate(((Gateway)event.getObject()).getTrustedNetwork());
			}
		} finally {
			if(altSession != null) {
				altSession.close();
			}
		}	
	}

	/**
	 * Returning false ends processing before any cast to AuditableDataObject or any lookup of
	 * prior state. This list has to match the types that the dispatch in onSaveOrUpdate and
	 * getPreviousEntry handle.
	 */
	private boolean shouldProcessObject(Object dataObject) {
		return (dataObject instanceof Policy) ||
		(dataObject instanceof Node) ||
		(dataObject instanceof User) ||
		(dataObject instanceof Application) ||
		(dataObject instanceof Network) ||
		(dataObject instanceof TimeWindow) ||
		(dataObject instanceof Group) ||
		(dataObject instanceof NodeGroup) ||
		(dataObject instanceof TrustedNetwork) ||
		(dataObject instanceof ServiceLevel) ||
		(dataObject instanceof ChargePlan);
	}

	/**
	 * Tries three sources in turn: the EntityEntry carried by the event, the persistence-context
	 * entry for the unproxied object, and finally a fresh load by id into the matching Default
	 * implementation class. The result is therefore either an EntityEntry, read through
	 * getLoadedValue, or a DataObject, read through getters, which is why every check method
	 * branches on both. The result is null when no source yields anything. The session passed in
	 * is the event session (see the call in onSaveOrUpdate), not the stateless one.
	 */
	private Object getPreviousEntry(SaveOrUpdateEvent event, Session altSession) {

		Object previous=event.getEntry();

		if(previous == null) {
			if(log.isDebugEnabled()) {
				log.debug("Missing previous state, grabbing entry from persistence context for object class: "+event.getObject().getClass());
			}
			// Entries are kept for the real entity, so a lazy proxy has to be resolved first or
			// the lookup misses.
			Object entity = event.getSession().getPersistenceContext().unproxy(event.getObject());
			previous = event.getSession().getPersistenceContext().getEntry(entity);
			//If proxied has been previously loaded
			if(previous != null) {
				return previous;
			}				
			if(log.isDebugEnabled()) {
				log.debug("Missing previous state, grabbing entry from session for object class: "+event.getObject().getClass());
			}
			//Load the stored state by id through the session
			if(event.getObject() instanceof Policy) { 
				// Each branch names the concrete mapped class because get needs an entity class; a
				// type with no branch here leaves previous null, which onSaveOrUpdate treats as
				// missing state.
				previous=altSession.get(DefaultPolicy.class, ((DataObject)event.getObject()).getId(), LockMode.READ);
			} else if(event.getObject() instanceof Node) { 
				previous=altSession.get(DefaultNode.class, ((DataObject)event.getObject()).getId(), LockMode.READ);
			} else if(event.getObject() instanceof User) { 
				previous=altSession.get(DefaultUser.class, ((DataObject)event.getObject()).getId(), LockMode.READ);
			} else if(event.getObject() instanceof Application) { 
				previous=altSession.get(DefaultApplication.class, ((DataObject)event.getObject()).getId(), LockMode.READ);
			} else if(event.getObject() instanceof Network) { 
				previous=altSession.get(DefaultNetwork.class, ((DataObject)event.getObject()).getId(), LockMode.READ);
			} else if(event.getObject() instanceof TimeWindow) { 
				previous=altSession.get(DefaultTimeWindow.class, ((DataObject)event.getObject()).getId(), LockMode.READ);
			} else if(event.getObject() instanceof Group) { 
				previous=altSession.get(DefaultGroup.class, ((DataObject)event.getObject()).getId(), LockMode.READ);
			} else if(event.getObject() instanceof NodeGroup) { 
				previous=altSession.get(DefaultNodeGroup.class, ((DataObject)event.getObject()).getId(), LockMode.READ);
			} else if(event.getObject() instanceof TrustedNetwork) { 
				previous=altSession.get(DefaultTrustedNetwork.class, ((DataObject)event.getObject()).getId(), LockMode.READ);
			} else if(event.getObject() instanceof ServiceLevel) { 
				previous=altSession.get(DefaultServiceLevel.class, ((DataObject)event.getObject()).getId(), LockMode.READ);
			} else if(event.getObject() instanceof ChargePlan) { 
				previous=altSession.get(DefaultChargePlan.class, ((DataObject)event.getObject()).getId(), LockMode.READ);
			} 
		}

		return previous;
	}

	/**
	 * Counts only referencing policies whose status is null or 2.
	 */
	private boolean isInPolicy(DataObject dataObject, StatelessSession session) {
		return isInPolicy(dataObject, session, false);
	}
	
	/**
	 * An id of 0 means the object was never stored, so no policy can reference it and no query is
	 * run. The reference column is chosen by the first type the object matches, as in
	 * markPolicyDirty. With includeDirtyDeleted true, policies at 3 are counted as well.
	 */
	private boolean isInPolicy(DataObject dataObject, StatelessSession session, boolean includeDirtyDeleted) {
		if(dataObject.getId() == 0) {
			return false;
		}

		Criteria criteria = session.createCriteria(DefaultPolicy.class);
		Disjunction temp = Restrictions.disjunction();

		if(dataObject instanceof Application) {
			temp.add(Expression.eq("sourceApplication", dataObject));
			temp.add(Expression.eq("application", dataObject));
		} else if(dataObject instanceof PolicyNode){
			temp.add(Expression.eq("source", dataObject));
			temp.add(Expression.eq("destination", dataObject));
		} else if(dataObject instanceof DomainMember){
			temp.add(Expression.eq("user", dataObject));
		} else if(dataObject instanceof TimeWindow){
			temp.add(Expression.eq("timeWindow", dataObject));
		} else if(dataObject instanceof TrustedNetwork){
			temp.add(Expression.eq("trustedNetwork", dataObject));
		} else if(dataObject instanceof ServiceLevel){
			temp.add(Expression.eq("serviceLevel", dataObject));
		} else if(dataObject instanceof ChargePlan){
			temp.add(Expression.eq("chargePlan", dataObject));
		}
		criteria.add(temp);

		// A second disjunction is ANDed with the reference test; for example, a time window
		// referenced only by a policy at 1 counts as zero and gives false.
		temp = Restrictions.disjunction();
		temp.add(Expression.isNull("dirtyStatusId"));
		temp.add(Expression.eq("dirtyStatusId", 2));
		if(includeDirtyDeleted) {
			temp.add(Expression.eq("dirtyStatusId", 3));
		}
		criteria.add(temp);
		criteria.setProjection(Projections.rowCount());
		List results = criteria.list();

		// The rowCount projection yields exactly one row, holding the count as a Number.
		return ((Number)results.get(0)).intValue() > 0;
	}

	/**
	 * Compares attribute, then protocol, against prior state. Each comparison reads the previous
	 * value from the EntityEntry's loaded state by property name, or from the getter on a loaded
	 * copy, and falls back to null for any other object. The first difference wins: for example,
	 * if only the protocol changed, the attribute test passes, the protocol test sets status 2 and
	 * marks the policies, and the method returns.
	 */
	private void checkApplicationModified(Application current, Object previous, Session session) {
		if(log.isTraceEnabled()) {
			log.trace("Checking portRange, typeCode and protocol");
		}

		Object previousValue = previous instanceof EntityEntry
		? ((EntityEntry)previous).getLoadedValue("attribute"):
			previous instanceof Application ? ((Application)previous).getAttribute():null;
		if(!ObjectUtil.equals(current.getAttribute(), previousValue)) {
			if(log.isTraceEnabled()) {
				log.trace("Application attribute has different value for current: "+current.getAttribute()+" versus previous: "+previousValue);
			}
			current.setDirtyStatusId(2);
			//If an application is added/deleted or modified, any policies should be marked as dirty modified
			markPolicyDirty(current, session);
			// Returning after the first difference keeps markPolicyDirty to one run per save, even
			// when several fields changed.
			return;
		}
		
		previousValue = previous instanceof EntityEntry
		? ((EntityEntry)previous).getLoadedValue("protocol"):
			previous instanceof Application ? ((Application)previous).getProtocol():null;
		if(!ObjectUtil.equals(current.getProtocol(), previousValue)) {
			if(log.isTraceEnabled()) {
				log.trace("Application protocol has different value for current: "+current.getProtocol()+" versus previous: "+previousValue);
			}
			current.setDirtyStatusId(2);
			//If an application is added/deleted or modified, any policies should be marked as dirty modified
			markPolicyDirty(current, session);
			return;
		}
	}

	/**
	 * Checks logging, action, rule order, time window, notTimeWindow, service level and charge
	 * plan in that order. The first difference sets the policy to 2 and forces its trusted network
	 * to 2. The dispatch has no status-0 guard for policies, so a policy still at 1 becomes 2 here
	 * once a checked field changes.
	 */
	private void checkPolicyModified(Policy current, Object previous, Session session) {
		if(log.isTraceEnabled()) {
			log.trace("Checking logging, action, ruleorder, healthlevel, timewindow, servicelevel");
		}
		Object previousValue = previous instanceof EntityEntry
		? ((EntityEntry)previous).getLoadedValue("logging"):
			previous instanceof Policy ? ((Policy)previous).getLogging():null;
		if(!ObjectUtil.equals(current.getLogging(), previousValue)) {
			if(log.isTraceEnabled()) {
				log.trace("Policy logging has different value for current: "+current.getLogging()+" versus previous: "+previousValue);
			}
			current.setDirtyStatusId(2);
			markTrustedNetworkDirty(current, session);
			return;
		}
		previousValue = previous instanceof EntityEntry
		? ((EntityEntry)previous).getLoadedValue("action"):
			previous instanceof Policy ? ((Policy)previous).getAction():null;
		if(!ObjectUtil.equals(current.getAction(), previousValue)) {
			if(log.isTraceEnabled()) {
				log.trace("Policy action has different value for current: "+current.getAction()+" versus previous: "+previousValue);
			}
			current.setDirtyStatusId(2);
			markTrustedNetworkDirty(current, session);
			return;
		}
		previousValue = previous instanceof EntityEntry
		? ((EntityEntry)previous).getLoadedValue("ruleOrder"):
			previous instanceof Policy ? ((Policy)previous).getRuleOrder():null;
		if(!ObjectUtil.equals(current.getRuleOrder(), previousValue)) {
			if(log.isTraceEnabled()) {
				log.trace("Policy rule order has different value for current: "+current.getRuleOrder()+" versus previous: "+previousValue);
			}
			current.setDirtyStatusId(2);
			markTrustedNetworkDirty(current, session);
			return;
		}

		previousValue = previous instanceof EntityEntry
		? ((EntityEntry)previous).getLoadedValue("timeWindow"):
			previous instanceof Policy ? ((Policy)previous).getTimeWindow():null;
		if(!ObjectUtil.equals(current.getTimeWindow(), previousValue)) {
			if(log.isTraceEnabled()) {
				log.trace("Policy timeWindow has different value for current: "+current.getTimeWindow()+" versus previous: "+previousValue);
			}
			current.setDirtyStatusId(2);
			markTrustedNetworkDirty(current, session);
			return;
		}

		// Compares the boxed boolean from the current policy with the loaded value; a prior state
		// of neither kind yields null, which counts as a change unless ObjectUtil.equals treats
		// them alike.
		previousValue = previous instanceof EntityEntry
		? ((EntityEntry)previous).getLoadedValue("notTimeWindow"):
			previous instanceof Policy ? ((Policy)previous).isNotTimeWindow():null;
		if(!ObjectUtil.equals(current.isNotTimeWindow(), previousValue)) {
			if(log.isTraceEnabled()) {
				log.trace("Policy notTimeWindow has different value for current: "+current.isNotTimeWindow()+" versus previous: "+previousValue);
			}
			current.setDirtyStatusId(2);
			markTrustedNetworkDirty(current, session);
			return;
		}

		previousValue = previous instanceof EntityEntry
		? ((EntityEntry)previous).getLoadedValue("serviceLevel"):
			previous instanceof Policy ? ((Policy)previous).getServiceLevel():null;
		if(!ObjectUtil.equals(current.getServiceLevel(), previousValue)) {
			if(log.isTraceEnabled()) {
				log.trace("Policy serviceLevel has different value for current: "+current.getServiceLevel()+" versus previous: "+previousValue);
			}
			current.setDirtyStatusId(2);
			markTrustedNetworkDirty(current, session);
			return;
		}

		previousValue = previous instanceof EntityEntry
		? ((EntityEntry)previous).getLoadedValue("chargePlan"):
			previous instanceof Policy ? ((Policy)previous).getChargePlan():null;
		if(!ObjectUtil.equals(current.getChargePlan(), previousValue)) {
			if(log.isTraceEnabled()) {
				log.trace("Policy chargePlan has different value for current: "+current.getChargePlan()+" versus previous: "+previousValue);
			}
			current.setDirtyStatusId(2);
			markTrustedNetworkDirty(current, session);
			return;
		}
	}

	/**
	 * Only the addressSpaces collection is compared; other network fields can change without
	 * marking anything.
	 */
	private void checkNetworkModified(Network current, Object previous, Session session) {
		if(log.isTraceEnabled()) {
			log.trace("Checking addressSpace");
		}
		Object previousValue = previous instanceof EntityEntry
		? ((EntityEntry)previous).getLoadedValue("addressSpaces"):
			previous instanceof Network ? ((Network)previous).getAddressSpaces():null;
		if(!ObjectUtil.equals(current.getAddressSpaces(), previousValue)) {
			if(log.isTraceEnabled()) {
				log.trace("Network addressSpace has different value for current: "+current.getAddressSpaces()+" versus previous: "+previousValue);
			}
			current.setDirtyStatusId(2);
			//If a network is added/deleted or modified, any policies should be marked as dirty modified
			markPolicyDirty(current, session);
			return;
		}
	}

	/**
	 * Same filter as isInPolicy, but matches a policy whose source or destination is any member of
	 * the collection; null or empty input returns false without a query.
	 */
	private boolean isNodeGroupListInPolicy(Collection groups, StatelessSession session) throws DataAccessException {
		if(groups == null || groups.isEmpty()) {
			return false;
		}

		Criteria criteria = session.createCriteria(DefaultPolicy.class);
		Disjunction temp = Restrictions.disjunction();

		temp.add(Expression.in("source", groups));
		temp.add(Expression.in("destination", groups));
		criteria.add(temp);

		temp = Restrictions.disjunction();
		temp.add(Expression.isNull("dirtyStatusId"));
		temp.add(Expression.eq("dirtyStatusId", 2));
		criteria.add(temp);
		criteria.setProjection(Projections.rowCount());
		List results = criteria.list();

		return ((Number)results.get(0)).intValue() > 0;

	}

	/**
	 * The node's own checks run only when a live policy references the node directly. On a change,
	 * the node becomes 2, its referencing policies are marked and the policies naming its node
	 * groups are marked too. A gateway additionally has its trusted network compared, whatever its
	 * policy membership.
	 */
	private void checkNodeModified(Node current, Object previous, Session session, StatelessSession altSession) {

		// The previous interfaces are read before the membership query so both sides of the
		// comparison come from the same prior state.
		Object previousValue = previous instanceof EntityEntry
		? ((EntityEntry)previous).getLoadedValue("interfaces"):
			previous instanceof Node ? ((Node)previous).getInterfaces():null;
		//Check interfaces only if it's in a policy
		if(isInPolicy(current, altSession)) {
			if(log.isTraceEnabled()) {
				log.trace("Checking interfaces");
			}
			// A true "addedInterface" transient value forces the change path even when the
			// interface collections compare equal; a missing or false value leaves the decision to
			// the comparison.
			if((current.getTransientValues().get("addedInterface") != null && (Boolean)current.getTransientValues().get("addedInterface")) || 
					!ObjectUtil.equals(current.getInterfaces(), previousValue)) {
				if(log.isTraceEnabled()) {
					log.trace("Node interfaces has different value for current: "+current.getInterfaces()+" versus previous: "+previousValue);
				}
				current.setDirtyStatusId(2);
				//If an interface is added/deleted or modified, any policies should be marked as dirty modified
				markPolicyDirty(current, session);
				//If an interface is added/deleted or modified, any node groups should be marked as dirty modified
				markNodeGroupsDirty(current.getGroups(), session);
			}
			// The flag is cleared after each checked save so it triggers only once; when the node
			// is in no live policy, this block is skipped and the flag stays set.
			current.getTransientValues().remove("addedInterface");
		}

		previousValue = previous instanceof EntityEntry
		? ((EntityEntry)previous).getLoadedValue("groups"):
			previous instanceof Node ? ((Node)previous).getGroups():null;

		CollectionUtils.union(previousValue != null ? (Collection)previousValue : new ArrayList(), current.getGroups() != null ? current.getGroups() : new ArrayList());

		if(current instanceof Gateway) {
			//See if a Gateway changes TNs
			if(log.isTraceEnabled()) {
				log.trace("Seeing if Gateway changed TNs");
			}
			Object previousTn = previous instanceof EntityEntry
			? ((EntityEntry)previous).getLoadedValue("trustedNetwork"):
				previous instanceof Gateway ? ((Gateway)previous).getTrustedNetwork():null;

				// Only the trusted network the gateway now belongs to is set to 2 and saved; the
				// one it left is not touched here.
				if(!ObjectUtil.equals(((Gateway)current).getTrustedNetwork(), previousTn)) {
					if(log.isTraceEnabled()) {
						log.trace("Gateway was in "+((TrustedNetwork)previousTn).getName()+", now in "+((Gateway)current).getTrustedNetwork().getName());
					}
					((Gateway)current).getTrustedNetwork().setDirtyStatusId(2);
					session.saveOrUpdate(((Gateway)current).getTrustedNetwork());
				}
		}
	}

	/**
	 * Checks start time, end time, days of week and time zone in that order, marking at the first
	 * difference in the same way as checkApplicationModified.
	 */
	private void checkTimeWindowModified(TimeWindow current, Object previous, Session session) {
		if(log.isTraceEnabled()) {
			log.trace("Checking starttime, endtime, daysofweek, and timezone");
		}
		Object previousValue = previous instanceof EntityEntry
		? ((EntityEntry)previous).getLoadedValue("startTime"):
			previous instanceof TimeWindow ? ((TimeWindow)previous).getStartTime():null;
		if(!ObjectUtil.equals(current.getStartTime(), previousValue)) {
			if(log.isTraceEnabled()) {
				log.trace("TimeWindow startTime has different value for current: "+current.getStartTime()+" versus previous: "+previousValue);
			}
			current.setDirtyStatusId(2);
			//If an timeWindow is added/deleted or modified, any policies should be marked as dirty modified
			markPolicyDirty(current, session);
			return;
		}
		previousValue = previous instanceof EntityEntry
		? ((EntityEntry)previous).getLoadedValue("endTime"):
			previous instanceof TimeWindow ? ((TimeWindow)previous).getEndTime():null;
		if(!ObjectUtil.equals(current.getEndTime(), previousValue)) {
			if(log.isTraceEnabled()) {
				log.trace("TimeWindow endTime has different value for current: "+current.getEndTime()+" versus previous: "+previousValue);
			}
			current.setDirtyStatusId(2);
			//If an timeWindow is added/deleted or modified, any policies should be marked as dirty modified
			markPolicyDirty(current, session);
			return;
		}
		previousValue = previous instanceof EntityEntry
		? ((EntityEntry)previous).getLoadedValue("daysOfWeek"):
			previous instanceof TimeWindow ? ((TimeWindow)previous).getDaysOfWeek():null;
		if(!ObjectUtil.equals(current.getDaysOfWeek(), previousValue)) {
			if(log.isTraceEnabled()) {
				log.trace("TimeWindow daysOfWeek has different value for current: "+current.getDaysOfWeek()+" versus previous: "+previousValue);
			}
			current.setDirtyStatusId(2);
			//If an timeWindow is added/deleted or modified, any policies should be marked as dirty modified
			markPolicyDirty(current, session);
			return;
		}
		previousValue = previous instanceof EntityEntry
		? ((EntityEntry)previous).getLoadedValue("timeZone"):
			previous instanceof TimeWindow ? ((TimeWindow)previous).getTimeZone():null;
		if(!ObjectUtil.equals(current.getTimeZone(), previousValue)) {
			if(log.isTraceEnabled()) {
				log.trace("TimeWindow timeZone has different value for current: "+current.getTimeZone()+" versus previous: "+previousValue);
			}
			current.setDirtyStatusId(2);
			//If an timeWindow is added/deleted or modified, any policies should be marked as dirty modified
			markPolicyDirty(current, session);
			return;
		}
	}

	/**
	 * Matches policies whose user column holds any member of the collection, limited to policies
	 * whose status is null or 2; null or empty input gives false.
	 */
	private boolean isGroupListInPolicy(Collection groups, StatelessSession session) throws DataAccessException {
		if(groups == null || groups.isEmpty()) {
			return false;
		}

		Criteria criteria = session.createCriteria(DefaultPolicy.class);
		criteria.add(Expression.in("user", groups));
		Disjunction temp = Restrictions.disjunction();
		temp.add(Expression.isNull("dirtyStatusId"));
		temp.add(Expression.eq("dirtyStatusId", 2));
		criteria.add(temp);
		criteria.setProjection(Projections.rowCount());
		List results = criteria.list();

		return ((Number)results.get(0)).intValue() > 0;

	}

	/**
	 * The status check runs when the user, or any group it now belongs to, sits in a live policy.
	 * A status change marks the user 2, then its own policies, then the policies of its groups.
	 * The group check compares the previous and current group sets.
	 */
	private void checkUserModified(User current, Object previous, Session session, StatelessSession altSession) {
		Object previousValue = previous instanceof EntityEntry
		? ((EntityEntry)previous).getLoadedValue("status"):
			previous instanceof User ? ((User)previous).getStatus():null;
		//Check status only if the user or one of its groups is in a policy
		if(isInPolicy(current, altSession) || isGroupListInPolicy(current.getGroups(), altSession)) {
			// This gate is the user together with its current groups; a group the user just left
			// is considered only by the group check below.
			if(log.isTraceEnabled()) {
				log.trace("Checking status");
			}
			if(!ObjectUtil.equals(current.getStatus(), previousValue)) {
				if(log.isTraceEnabled()) {
					log.trace("User status has different value for current: "+current.getStatus()+" versus previous: "+previousValue);
				}
				current.setDirtyStatusId(2);
				//If an user is added/deleted or modified, any policies should be marked as dirty modified
				markPolicyDirty(current, session);
				markGroupsDirty(current.getGroups(), session);
			}
		}

		previousValue = previous instanceof EntityEntry
		? ((EntityEntry)previous).getLoadedValue("groups"):
			previous instanceof User ? ((User)previous).getGroups():null;

		// The union covers groups on either side of the change. For example, previous {A} and
		// current {B} give {A, B}, so a policy on A still counts even though the user has left A.
		Collection allGroups = CollectionUtils.union(previousValue != null ? (Collection)previousValue : new ArrayList(), current.getGroups() != null ? current.getGroups() : new ArrayList());
		//Check to see if groups are in a policy
		if(isGroupListInPolicy(allGroups, altSession)) {
			if(log.isTraceEnabled()) {
				log.trace("Checking groups");
			}
			// A pure membership change does not set the user's own status; only the groups and
			// their policies are marked.
			if(!ObjectUtil.equals(current.getGroups(), previousValue)) {
				if(log.isTraceEnabled()) {
					log.trace("User groups has different value for current: "+current.getGroups()+" versus previous: "+previousValue);
				}
				// Records for later code reading the transient values that the user's group
				// membership touched a policy.
				current.getTransientValues().put("inGroupPolicy", true);
				// mark groups as dirty, including previous groups
				markGroupsDirty(allGroups, session);
			}
		}
	}

	/**
	 * Reached only after the dispatch found the group at 0 and referenced by a live policy, which
	 * is why "inPolicy" can be set without another query. A change in the users collection sets
	 * the group to 2 and marks the policies that reference it.
	 */
	private void checkGroupModified(Group current, Object previous, Session session) {
		if(log.isTraceEnabled()) {
			log.trace("Checking users");
		}
		Object previousValue = previous instanceof EntityEntry
		? ((EntityEntry)previous).getLoadedValue("users"):
			previous instanceof Group ? ((Group)previous).getUsers():null;

		if(!ObjectUtil.equals(current.getUsers(), previousValue)) {
			if(log.isTraceEnabled()) {
				log.trace("Group users has different value for current: "+current.getUsers()+" versus previous: "+previousValue);
			}
			current.getTransientValues().put("inPolicy", true);
			current.setDirtyStatusId(2);
			//Mark any policies as dirty for this group as new data
			markPolicyDirty(current, session);
		}
	}

	/**
	 * Works like checkGroupModified, on the members collection; reached only when the node group
	 * is at 0 and referenced by a live policy.
	 */
	private void checkNodeGroupModified(NodeGroup current, Object previous, Session session) {
		if(log.isTraceEnabled()) {
			log.trace("Checking members");
		}
		Object previousValue = previous instanceof EntityEntry
		? ((EntityEntry)previous).getLoadedValue("members"):
			previous instanceof NodeGroup ? ((NodeGroup)previous).getMembers():null;

		if(!ObjectUtil.equals(current.getMembers(), previousValue)) {
			if(log.isTraceEnabled()) {
				log.trace("NodeGroup members has different value for current: "+current.getMembers()+" versus previous: "+previousValue);
			}
			current.getTransientValues().put("inPolicy", true);
			current.setDirtyStatusId(2);
			//Mark any policies as dirty for this group as new data
			markPolicyDirty(current, session);
		}
	}

	/**
	 * Checks policyActive, inline, connectionsTracked and rejectsLogged in that order. The first
	 * difference sets only the trusted network's own status to 2; no policies are marked from
	 * here.
	 */
	private void checkTrustedNetworkModified(TrustedNetwork current, Object previous, Session session) {
		if(log.isTraceEnabled()) {
			log.trace("Checking policyActive, inline, connectionsTracked, rejectsLoggedInbound, rejectsLoggedOutbound");
		}
		Object previousValue = previous instanceof EntityEntry
		? ((EntityEntry)previous).getLoadedValue("policyActive"):
			previous instanceof TrustedNetwork ? ((TrustedNetwork)previous).isPolicyActive():null;

		if(!ObjectUtil.equals(current.isPolicyActive(), previousValue)) {
			if(log.isTraceEnabled()) {
				log.trace("TrustedNetwork policy active has different value for current: "+current.isPolicyActive()+" versus previous: "+previousValue);
			}
			current.setDirtyStatusId(2);
			return;
		}

		previousValue = previous instanceof EntityEntry
		? ((EntityEntry)previous).getLoadedValue("inline"):
			previous instanceof TrustedNetwork ? ((TrustedNetwork)previous).isInline():null;

		if(!ObjectUtil.equals(current.isInline(), previousValue)) {
			if(log.isTraceEnabled()) {
				log.trace("TrustedNetwork inline has different value for current: "+current.isInline()+" versus previous: "+previousValue);
			}
			current.setDirtyStatusId(2);
			return;
		}

		previousValue = previous instanceof EntityEntry
		? ((EntityEntry)previous).getLoadedValue("connectionsTracked"):
			previous instanceof TrustedNetwork ? ((TrustedNetwork)previous).isConnectionsTracked():null;

		if(!ObjectUtil.equals(current.isConnectionsTracked(), previousValue)) {
			if(log.isTraceEnabled()) {
				log.trace("TrustedNetwork connections tracked has different value for current: "+current.isConnectionsTracked()+" versus previous: "+previousValue);
			}
			current.setDirtyStatusId(2);
			return;
		}
		
		// rejectsLogged is read from the DefaultTrustedNetwork implementation rather than the
		// TrustedNetwork interface, for both the prior copy and the current object.
		previousValue = previous instanceof EntityEntry
		? ((EntityEntry)previous).getLoadedValue("rejectsLogged"):
			previous instanceof DefaultTrustedNetwork ? ((DefaultTrustedNetwork)previous).getRejectsLogged():null;

		if(!ObjectUtil.equals(((DefaultTrustedNetwork)current).getRejectsLogged(), previousValue)) {
			if(log.isTraceEnabled()) {
				log.trace("TrustedNetwork rejects logged has different value for current: "+(((DefaultTrustedNetwork)current).getRejectsLogged())+" versus previous: "+previousValue);
			}
			current.setDirtyStatusId(2);
			return;
		}
	}

	/**
	 * Checks round-trip transit time, then application response time, marking at the first
	 * difference.
	 */
	private void checkServiceLevelModified(ServiceLevel current, Object previous, Session session) {
		if(log.isTraceEnabled()) {
			log.trace("Checking roundtripTransitTime, applicationResponseTime");
		}
		Object previousValue = previous instanceof EntityEntry
		? ((EntityEntry)previous).getLoadedValue("roundtripTransitTime"):
			previous instanceof ServiceLevel ? ((ServiceLevel)previous).getRoundtripTransitTime():null;
		if(!ObjectUtil.equals(current.getRoundtripTransitTime(), previousValue)) {
			if(log.isTraceEnabled()) {
				log.trace("ServiceLevel roundtripTransitTime has different value for current: "+current.getRoundtripTransitTime()+" versus previous: "+previousValue);
			}
			current.setDirtyStatusId(2);
			//If an serviceLevel is added/deleted or modified, any policies should be marked as dirty modified
			markPolicyDirty(current, session);
			return;
		}
		previousValue = previous instanceof EntityEntry
		? ((EntityEntry)previous).getLoadedValue("applicationResponseTime"):
			previous instanceof ServiceLevel ? ((ServiceLevel)previous).getApplicationResponseTime():null;
		if(!ObjectUtil.equals(current.getApplicationResponseTime(), previousValue)) {
			if(log.isTraceEnabled()) {
				log.trace("ServiceLevel applicationResponseTime has different value for current: "+current.getApplicationResponseTime()+" versus previous: "+previousValue);
			}
			current.setDirtyStatusId(2);
			//If an serviceLevel is added/deleted or modified, any policies should be marked as dirty modified
			markPolicyDirty(current, session);
			return;
		}
	}

	/**
	 * Checks unit currency code, unit cost, unit quantity, unit meter and discount rates in that
	 * order; the first difference sets the plan to 2 and marks its policies.
	 */
	private void checkChargePlanModified(ChargePlan current, Object previous, Session session) {
		if(log.isTraceEnabled()) {
			log.trace("Checking unitCurrencyCode, unitCost, unitQuantity, unitMeter");
		}
		Object previousValue = previous instanceof EntityEntry
		? ((EntityEntry)previous).getLoadedValue("unitCurrencyCode"):
			previous instanceof ChargePlan ? ((ChargePlan)previous).getUnitCurrencyCode():null;
		if(!ObjectUtil.equals(current.getUnitCurrencyCode(), previousValue)) {
			if(log.isTraceEnabled()) {
				log.trace("ChargePlan unitCurrencyCode has different value for current: "+current.getUnitCurrencyCode()+" versus previous: "+previousValue);
			}
			current.setDirtyStatusId(2);
			//If an chargePlan is added/deleted or modified, any policies should be marked as dirty modified
			markPolicyDirty(current, session);
			return;
		}
		previousValue = previous instanceof EntityEntry
		? ((EntityEntry)previous).getLoadedValue("unitCost"):
			previous instanceof ChargePlan ? ((ChargePlan)previous).getUnitCost():null;
		if(!ObjectUtil.equals(current.getUnitCost(), previousValue)) {
			if(log.isTraceEnabled()) {
				log.trace("ChargePlan unitCost has different value for current: "+current.getUnitCost()+" versus previous: "+previousValue);
			}
			current.setDirtyStatusId(2);
			//If an chargePlan is added/deleted or modified, any policies should be marked as dirty modified
			markPolicyDirty(current, session);
			return;
		}
		previousValue = previous instanceof EntityEntry
		? ((EntityEntry)previous).getLoadedValue("unitQuantity"):
			previous instanceof ChargePlan ? ((ChargePlan)previous).getUnitQuantity():null;
		if(!ObjectUtil.equals(current.getUnitQuantity(), previousValue)) {
			if(log.isTraceEnabled()) {
				log.trace("ChargePlan unitQuantity has different value for current: "+current.getUnitQuantity()+" versus previous: "+previousValue);
			}
			current.setDirtyStatusId(2);
			//If an chargePlan is added/deleted or modified, any policies should be marked as dirty modified
			markPolicyDirty(current, session);
			return;
		}
		previousValue = previous instanceof EntityEntry
		? ((EntityEntry)previous).getLoadedValue("unitMeter"):
			previous instanceof ChargePlan ? ((ChargePlan)previous).getUnitMeter():null;
		if(!ObjectUtil.equals(current.getUnitMeter(), previousValue)) {
			if(log.isTraceEnabled()) {
				log.trace("ChargePlan unitMeter has different value for current: "+current.getUnitMeter()+" versus previous: "+previousValue);
			}
			current.setDirtyStatusId(2);
			//If an chargePlan is added/deleted or modified, any policies should be marked as dirty modified
			markPolicyDirty(current, session);
			return;
		}
		previousValue = previous instanceof EntityEntry
		? ((EntityEntry)previous).getLoadedValue("discountRates"):
			previous instanceof ChargePlan ? ((ChargePlan)previous).getDiscountRates():null;
		if(!ObjectUtil.equals(current.getDiscountRates(), previousValue)) {
			if(log.isTraceEnabled()) {
				log.trace("ChargePlan discountRates has different value for current: "+current.getDiscountRates()+" versus previous: "+previousValue);
			}
			current.setDirtyStatusId(2);
			//If an chargePlan is added/deleted or modified, any policies should be marked as dirty modified
			markPolicyDirty(current, session);
			return;
		}
	}

	/**
	 * Used by every checker except those for policies and trusted networks, none of which call
	 * markPolicyDirty.
	 */
	private void markPolicyDirty(DataObject dataObject, Session session) {
		//2 = dirty modified
		markPolicyDirty(dataObject, session, 2);
	}

	/**
	 * Selects policies through the event session using the same type-to-column chain as
	 * isInPolicy, skipping policies at 3. A policy's status is replaced only when it is 0, so a
	 * policy at 1 stays new. For example, if an application is used by one policy at 0 and one at
	 * 1, the first becomes 2 and the second stays 1, while both trusted networks that are at 0
	 * become 2.
	 */
	private void markPolicyDirty(DataObject dataObject, Session session, int dirtyStatus) {
		Criteria criteria = session.createCriteria(DefaultPolicy.class);
		Disjunction temp = Restrictions.disjunction();

		if(dataObject instanceof Application) {
			temp.add(Expression.eq("sourceApplication", dataObject));
			temp.add(Expression.eq("application", dataObject));
		} else if(dataObject instanceof PolicyNode){
			temp.add(Expression.eq("source", dataObject));
			temp.add(Expression.eq("destination", dataObject));
		} else if(dataObject instanceof DomainMember){
			temp.add(Expression.eq("user", dataObject));
		} else if(dataObject instanceof TimeWindow){
			temp.add(Expression.eq("timeWindow", dataObject));
		} else if(dataObject instanceof TrustedNetwork){
			temp.add(Expression.eq("trustedNetwork", dataObject));
		} else if(dataObject instanceof ServiceLevel){
			temp.add(Expression.eq("serviceLevel", dataObject));
		} else if(dataObject instanceof ChargePlan){
			temp.add(Expression.eq("chargePlan", dataObject));
		}
		criteria.add(temp);

		//Skip policies already marked as deleted
		temp = Restrictions.disjunction();
		temp.add(Expression.isNull("dirtyStatusId"));
		temp.add(Expression.ne("dirtyStatusId", 3));
		criteria.add(temp);

		// These policies are loaded through the event session, so the update calls below act on
		// managed instances in the same unit of work as the event.
		List<Policy> policies = criteria.list();
		Iterator<Policy> i = policies.iterator();
		while(i.hasNext()) {
			Policy policy = (Policy)i.next();
			if(policy != null) {
				if(log.isDebugEnabled()) {
					log.debug("Marking policy dirty status: "+dirtyStatus);
				}
				if(policy.getDirtyStatusId() == 0 ) {
					policy.setDirtyStatusId(dirtyStatus);
					session.update(policy);
				}
				//Indirectly mark the trusted network as dirty too
				if(!(dataObject instanceof TrustedNetwork) && policy.getTrustedNetwork().getDirtyStatusId() == 0 ) {
					// Skipped when the changed object is itself a trusted network, and applied
					// only when the network is at 0, so a network already at 1, 2 or 3 keeps its
					// marker.
					policy.getTrustedNetwork().setDirtyStatusId(2);
					session.update(policy.getTrustedNetwork());
				}
			}
		}
	}
	
	/**
	 * Sets the trusted network to 2 whatever status it held, including 1 or 3, and saves it
	 * through the event session.
	 */
	private void markTrustedNetworkDirty(Policy dataObject, Session session) {
		dataObject.getTrustedNetwork().setDirtyStatusId(2);
		session.saveOrUpdate(dataObject.getTrustedNetwork());
	}

	/**
	 * Unlike markPolicyDirty, this marks each matching group and policy 2 whatever their current
	 * status, and moves the trusted network to 2 unless it is at 3. Null or empty input returns
	 * before any query.
	 */
	private void markGroupsDirty(Collection groups, Session session) {
		if(log.isTraceEnabled()) {
			log.trace("Called markGroupsDirty with groups: "+groups);
		}
		if(groups == null || groups.isEmpty()) {
			return;
		}

		// The query matches policies whose user is any of the given groups, while the instanceof
		// test below keeps only policies whose user really is a Group.
		Criteria criteria = session.createCriteria(DefaultPolicy.class);

		criteria.add(Expression.in("user", groups));

		//Skip policies already marked as deleted
		Disjunction temp = Restrictions.disjunction();
		temp.add(Expression.isNull("dirtyStatusId"));
		temp.add(Expression.ne("dirtyStatusId", 3));
		criteria.add(temp);

		List<Policy> policies = criteria.list();

		Iterator<Policy> i = policies.iterator();
		while(i.hasNext()) {
			Policy policy = i.next();
			// For example, a policy at 1 whose user is group A moves to 2 here, along with A and,
			// unless it is at 3, the policy's trusted network.
			if(policy != null && policy.getUser() instanceof Group) {
				Group group = (Group)policy.getUser();
				//Mark the group dirty modified
				group.setDirtyStatusId(2);
				session.update(group);

				//Make sure the policy is dirty modified for distribution
				policy.setDirtyStatusId(2);
				session.update(policy);

				//Make sure the trusted network is dirty modified for distribution
				if(policy.getTrustedNetwork().getDirtyStatusId() != 3) {
					policy.getTrustedNetwork().setDirtyStatusId(2);
					session.update(policy.getTrustedNetwork());
				}
			}
		}

	}

	/**
	 * Runs two passes with identical marking, first over policies whose source is one of the
	 * groups, then over policies whose destination is. A policy with node groups on both sides is
	 * marked in each pass. Null or empty input returns before any query.
	 */
	private void markNodeGroupsDirty(Collection groups, Session session) {
		if(log.isTraceEnabled()) {
			log.trace("Called markNodeGroupsDirty with groups: "+groups);
		}

		if(groups == null || groups.isEmpty()) {
			return;
		}

		// Source pass: the instanceof test keeps only policies whose source is a NodeGroup, and
		// that group, the policy and its trusted network (unless at 3) all become 2.
		Criteria criteria = session.createCriteria(DefaultPolicy.class);

		criteria.add(Expression.in("source", groups));

		//Skip policies already marked as deleted

		Disjunction temp = Restrictions.disjunction();
		temp.add(Expression.isNull("dirtyStatusId"));
		temp.add(Expression.ne("dirtyStatusId", 3));
		criteria.add(temp);

		List<Policy> policies = criteria.list();

		Iterator<Policy> i = policies.iterator();
		while(i.hasNext()) {
			Policy policy = i.next();
			if(policy != null && policy.getSource() instanceof NodeGroup) {
				NodeGroup group = (NodeGroup)policy.getSource();
				//Mark the group dirty modified as the node has changed
				group.setDirtyStatusId(2);
				session.update(group);

				//Make sure the policy is dirty modified for distribution
				policy.setDirtyStatusId(2);
				session.update(policy);

				//Make sure the trusted network is dirty modified for distribution
				if(policy.getTrustedNetwork().getDirtyStatusId() != 3) {
					policy.getTrustedNetwork().setDirtyStatusId(2);
					session.update(policy.getTrustedNetwork());
				}
			}
		}

		// Destination pass: a new criteria is built because the first one already carries the
		// source restriction.
		criteria = session.createCriteria(DefaultPolicy.class);

		criteria.add(Expression.in("destination", groups));

		//Skip policies already marked as deleted

		temp = Restrictions.disjunction();
		temp.add(Expression.isNull("dirtyStatusId"));
		temp.add(Expression.ne("dirtyStatusId", 3));
		criteria.add(temp);

		policies = criteria.list();

		i = policies.iterator();
		while(i.hasNext()) {
			Policy policy = i.next();
			if(policy != null && policy.getDestination() instanceof NodeGroup) {
				NodeGroup group = (NodeGroup)policy.getDestination();
				//Mark the group dirty modified as the node has changed
				group.setDirtyStatusId(2);
				session.update(group);
	
				//Make sure the policy is dirty modified for distribution
				policy.setDirtyStatusId(2);
				session.update(policy);
	
				//Make sure the trusted network is dirty modified for distribution
				if(policy.getTrustedNetwork().getDirtyStatusId() != 3) {
					policy.getTrustedNetwork().setDirtyStatusId(2);
					session.update(policy.getTrustedNetwork());
				}
			}
		}
	}

	/**
	 * Read only by callers; onSaveOrUpdate reads the field directly.
	 */
	public boolean isDoDirtyStatus() {
		return doDirtyStatus;
	}


	/**
	 * Takes effect from the next event, since the flag is read at the start of each onSaveOrUpdate
	 * call.
	 */
	public void setDoDirtyStatus(boolean doDirtyStatus) {
		this.doDirtyStatus = doDirtyStatus;
	}

}
