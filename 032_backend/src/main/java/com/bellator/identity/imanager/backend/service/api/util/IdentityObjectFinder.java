/*
 * Static helpers that turn request objects from the service API into stored data objects, by
 * querying the DAO passed to each call. No state is kept between calls. Lookups go by name,
 * machine name, IP address or id, and where the DAO returns several results the first one is
 * taken. Most failed lookups throw the not-found exception for that kind of object, though the two
 * node lookups can return null instead. Policies are found differently: every stored policy is
 * filtered against each field the request supplies.
 */
package com.bellator.identity.imanager.backend.service.api.util;

import com.bellator.identity.common.data.Application;
import com.bellator.identity.common.data.ChargePlan;
import com.bellator.identity.common.data.Group;
import com.bellator.identity.common.data.Node;
import com.bellator.identity.common.data.NodeGroup;
import com.bellator.identity.common.data.Policy;
import com.bellator.identity.common.data.PolicyNode;
import com.bellator.identity.common.data.ServiceLevel;
import com.bellator.identity.common.data.TimeWindow;
import com.bellator.identity.common.data.User;
import com.bellator.identity.imanager.backend.dao.data.ApplicationDao;
import com.bellator.identity.imanager.backend.dao.data.ChargePlanDao;
import com.bellator.identity.imanager.backend.dao.data.GroupDao;
import com.bellator.identity.imanager.backend.dao.data.NodeDao;
import com.bellator.identity.imanager.backend.dao.data.NodeGroupDao;
import com.bellator.identity.imanager.backend.dao.data.PolicyDao;
import com.bellator.identity.imanager.backend.dao.data.ServiceLevelDao;
import com.bellator.identity.imanager.backend.dao.data.TimeWindowDao;
import com.bellator.identity.imanager.backend.dao.data.UserDao;
import com.bellator.identity.imanager.backend.service.api.ApplicationNotFoundException;
import com.bellator.identity.imanager.backend.service.api.ChargePlanNotFoundException;
import com.bellator.identity.imanager.backend.service.api.GroupNotFoundException;
import com.bellator.identity.imanager.backend.service.api.Machine;
import com.bellator.identity.imanager.backend.service.api.MachineGroup;
import com.bellator.identity.imanager.backend.service.api.MachineNotFoundException;
import com.bellator.identity.imanager.backend.service.api.PolicyNotFoundException;
import com.bellator.identity.imanager.backend.service.api.ServiceLevelNotFoundException;
import com.bellator.identity.imanager.backend.service.api.TimeWindowNotFoundException;
import com.bellator.identity.imanager.backend.service.api.UserGroup;
import com.bellator.identity.imanager.backend.service.api.UserNotFoundException;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class IdentityObjectFinder {
	
	/**
	 * Matches by substring, not exact name: a request for "mail" matches a stored "mail-relay".
	 * When several names contain the requested text, the first one in getAll order wins. A request
	 * with a null name is rejected before any query.
	 */
	public static Application findApp(com.bellator.identity.imanager.backend.service.api.Application application, ApplicationDao applicationDao) throws ApplicationNotFoundException {
		if (application.getName() != null) {
			List<Application> list = applicationDao.getAll();
			for (Application tempApplication : list) {
				if (tempApplication.getName().contains(application.getName())) {
					return tempApplication;
				}
			}
			throw new ApplicationNotFoundException("Application could not be found by name: " + application.getName() + ".");
		}else {
			throw new ApplicationNotFoundException("Application name field must be non-null");
		}
	}
	
	public static ChargePlan findChargePlan(com.bellator.identity.imanager.backend.service.api.ChargePlan chargePlan, ChargePlanDao chargePlanDao) throws ChargePlanNotFoundException {
		ChargePlan foundChargePlan = null;
		
		// The name is passed to the DAO unchecked, even if null, so what a null name does is up to
		// the DAO. A null result becomes a ChargePlanNotFoundException.
		foundChargePlan = chargePlanDao.getByName(chargePlan.getName());
		if (foundChargePlan == null) {
			throw new ChargePlanNotFoundException("Could not find Charge Plan by name: " + chargePlan.getName() + ".");
		}
		
		return foundChargePlan;
	}
	
	/**
	 * The machine name takes precedence: the IP address is consulted only when getFqmn() is null.
	 * If both are null, no exception is thrown and null is returned.
	 */
	public static Node findNode(Machine node, NodeDao<Node> nodeDao) throws MachineNotFoundException {
		Node foundNode = null;
		
		if (node.getFqmn() != null) {
			List<Node> nodeList = nodeDao.getByFqmn(node.getFqmn());
			if (nodeList.size() > 0) {
				foundNode = nodeList.get(0);
			}else {
				throw new MachineNotFoundException("Could not find a machine with fqdn: " + node.getFqmn() + ".");
			}
		}else {
			 if (node.getIpaddress() != null) {
				try {
					List<Node> nodeList = nodeDao.getByIp(InetAddress.getByName(node.getIpaddress()));
					if (nodeList.size() > 0) {
						foundNode = nodeList.get(0);
					}else {
						throw new MachineNotFoundException("Could not find a machine with IP: " + node.getIpaddress() + ".");
					}
				} catch (UnknownHostException e) {
					throw new MachineNotFoundException("Invalid IP Address: " + node.getIpaddress() + ".");
				}
			}
		}
		
		return foundNode;
	}
	
	public static NodeGroup findNodeGroup(MachineGroup nodeGroup, NodeGroupDao nodeGroupDao) throws GroupNotFoundException {
		Collection<NodeGroup> groups = nodeGroupDao.getByName(nodeGroup.getName());
		if (groups.size() > 0) {
			// The first element of the collection is returned, so when several groups share the
			// name, which one comes back depends on the collection's iteration order.
			return groups.toArray(new NodeGroup[] {})[0];
		}else {
			throw new GroupNotFoundException("Group not found by name: " + nodeGroup.getName() + ".");
		}
	}
	
	/**
	 * Starts from every stored policy and removes each one that fails a criterion. A null request
	 * field is a wildcard and matches anything. The negation flags, however, are always compared,
	 * so they can never be left unspecified. Of the survivors, the first in getAll order is
	 * returned.
	 */
	public static Policy findPolicy(com.bellator.identity.imanager.backend.service.api.Policy policy, PolicyDao policyDao) throws PolicyNotFoundException {
		List<Policy> policiesMeetingCriteria = policyDao.getAll();
		// iterate over a copy so that non-matching policies can be removed from the result list
		for (Policy tempPolicy : new ArrayList<Policy>(policiesMeetingCriteria)) {
			if (policy.getApplication() != null) {
				// The name comparison is called on the stored policy's side, so a request object
				// that is present but has a null name matches no policy and empties the result.
				if (!tempPolicy.getApplication().getName().equals(policy.getApplication().getName())) {
					policiesMeetingCriteria.remove(tempPolicy);
					continue;
				}
			}
			
			if (policy.getChargePlan() != null) {
				if (!tempPolicy.getChargePlan().getName().equals(policy.getChargePlan().getName())) {
					policiesMeetingCriteria.remove(tempPolicy);
					continue;
				}
			}
			
			if (policy.getDestination() != null) {
				// Source and destination are stored as named nodes. Their names are compared with
				// the request's machine-or-group name, whichever kind of node the request
				// describes.
				if (!tempPolicy.getDestination().getName().equals(policy.getDestination().getFqmnOrGroupName())) {
					policiesMeetingCriteria.remove(tempPolicy);
					continue;
				}
			}
			
			if (policy.getServiceLevel() != null) {
				if (!tempPolicy.getServiceLevel().getName().equals(policy.getServiceLevel().getName())) {
					policiesMeetingCriteria.remove(tempPolicy);
					continue;
				}
			}
			
			if (policy.getSource() != null) {
				if (!tempPolicy.getSource().getName().equals(policy.getSource().getFqmnOrGroupName())) {
					policiesMeetingCriteria.remove(tempPolicy);
					continue;
				}
			}
			
			if (policy.getSourceApp() != null) {
				if (!tempPolicy.getSourceApplication().getName().equals(policy.getSourceApp().getName())) {
					policiesMeetingCriteria.remove(tempPolicy);
					continue;
				}
			}
			
			if (policy.getStationGroupName() != null) {
				// The request's station group name is checked against the stored policy's trusted
				// network name.
				if (!tempPolicy.getTrustedNetwork().getName().equals(policy.getStationGroupName())) {
					policiesMeetingCriteria.remove(tempPolicy);
					continue;
				}
			}
			
			if (policy.getTimeWindow() != null) {
				if (!tempPolicy.getTimeWindow().getName().equals(policy.getTimeWindow().getName())) {
					policiesMeetingCriteria.remove(tempPolicy);
					continue;
				}
			}
			
			if (policy.getUser() != null) {
				if (!tempPolicy.getUser().getName().equals(policy.getUser().getName())) {
					policiesMeetingCriteria.remove(tempPolicy);
					continue;
				}
			}
			
			// These flags are checked even when the matching object field is null. For example, a
			// request with no user and isNotUser false still drops every policy whose isNotUser is
			// true.
			if (tempPolicy.isNotApplication() != policy.isNotApplication()) {
				policiesMeetingCriteria.remove(tempPolicy);
				continue;
			}
			
			if (tempPolicy.isNotDestination() != policy.isNotDestination()) {
				policiesMeetingCriteria.remove(tempPolicy);
				continue;
			}
			
			if(tempPolicy.isNotSource() != policy.isNotSource()){
				policiesMeetingCriteria.remove(tempPolicy);
				continue;
			}
			
			if(tempPolicy.isNotSourceApplication() != policy.isNotSourceApplication()){
				policiesMeetingCriteria.remove(tempPolicy);
				continue;
			}
			
			if(tempPolicy.isNotUser() != policy.isNotUser()){
				policiesMeetingCriteria.remove(tempPolicy);
				continue;
			}
			
			if(tempPolicy.isNotTimeWindow() != policy.isNotTimeWindow()){
				policiesMeetingCriteria.remove(tempPolicy);
				continue;
			}
		}
		
		// An empty list here means the filters removed every policy, or the DAO returned none to
		// begin with.
		if (policiesMeetingCriteria.isEmpty()) {
			throw new PolicyNotFoundException("Could not find Policy satisfying given parameters");
		}
		
		return policiesMeetingCriteria.get(0);
	}
	
	public static Policy findPolicyById(int policyId, PolicyDao policyDao) throws PolicyNotFoundException {
		Policy foundPolicy = null;
		
		// A missing id shows up as null from the DAO and becomes a PolicyNotFoundException
		// carrying the id.
		foundPolicy = policyDao.getById(policyId);
		if (foundPolicy == null) {
			throw new PolicyNotFoundException("Could not find policy by id: " + policyId + ".");
		}
		
		return foundPolicy;
	}
	
	/**
	 * An overload of findNode for policy endpoints. It uses raw types, and the node type decides
	 * which DAO is searched with getFqmnOrGroupName(). A type value with no case below skips both
	 * branches and returns null.
	 */
	public static PolicyNode findNode(com.bellator.identity.imanager.backend.service.api.PolicyNode node, NodeGroupDao nodeGroupDao, NodeDao nodeDao) throws GroupNotFoundException, MachineNotFoundException {
		PolicyNode foundNode = null;
		switch (node.getType()) {
		case MACHINE:
			List nodeList = nodeDao.getByFqmn(node.getFqmnOrGroupName());
			if (nodeList.size() > 0) {
				// The cast assumes the node DAO's elements are PolicyNode instances. The first
				// machine with that name is used.
				foundNode = (PolicyNode) nodeList.get(0);
			}else {
				throw new MachineNotFoundException("Could not find machine by name: " + node.getFqmnOrGroupName());
			}
			break;
		case MACHINE_GROUP:
			Collection nodeGroupList = nodeGroupDao.getByName(node.getFqmnOrGroupName());
			if (nodeGroupList.size() > 0) {
				// As in findNodeGroup, the first element in the collection's iteration order is
				// taken when several groups share the name.
				foundNode = (PolicyNode) nodeGroupList.toArray()[0];
			}else {
				throw new GroupNotFoundException("Could not find group by name: " + node.getFqmnOrGroupName());
			}
			break;
		}
		
		return foundNode;
	}
	
	public static ServiceLevel findServiceLevel(com.bellator.identity.imanager.backend.service.api.ServiceLevel serviceLevel, ServiceLevelDao serviceLevelDao) throws ServiceLevelNotFoundException {
		ServiceLevel foundServiceLevel = null;
		
		// Unlike the charge plan and time window lookups, a null name is rejected here before the
		// DAO is queried.
		if (serviceLevel.getName() != null) {
			foundServiceLevel = serviceLevelDao.getByName(serviceLevel.getName());
			if (foundServiceLevel == null) {
				throw new ServiceLevelNotFoundException("Could not find service level by name: " + serviceLevel.getName() + ".");
			}
		}else {
			throw new ServiceLevelNotFoundException("Name for Service Level to find not specified");
		}
		
		return foundServiceLevel;
	}
	
	public static TimeWindow findTimeWindow(com.bellator.identity.imanager.backend.service.api.TimeWindow timeWindow, TimeWindowDao timeWindowDao) throws TimeWindowNotFoundException {
		TimeWindow foundTimeWindow = null;
		
		// The name goes to the DAO as given, null included; a null result throws.
		foundTimeWindow = timeWindowDao.getByName(timeWindow.getName());
		if (foundTimeWindow == null) {
			throw new TimeWindowNotFoundException("Could not find Time Window by name: " + timeWindow.getName() + ".");
		}
		
		return foundTimeWindow;
	}
	
	public static User findUser(com.bellator.identity.imanager.backend.service.api.User user, UserDao userDao) throws UserNotFoundException {
		User foundUser = null;
		// Several users may share a name; the first one in the DAO's list is returned.
		List<User> foundUserList = userDao.getByName(user.getName());
		if (foundUserList.size() != 0) {
			foundUser = (User) foundUserList.get(0);
		}else {
			throw new UserNotFoundException("Could not find user by name: " + user.getName() + ".");
		}		
		return foundUser;
	}
	
	public static Group findUserGroup(UserGroup userGroup, GroupDao groupDao) throws GroupNotFoundException {
		// The three boolean arguments are fixed for every call, and only the name comes from the
		// request. When several groups match, the first in the returned list is used.
		List<Group> userGroupList = groupDao.getByName(false, userGroup.getName(), true, false);
		if (userGroupList.size() > 0) {
			return userGroupList.get(0);
		}else {
			throw new GroupNotFoundException("Could not find User Group by name: " + userGroup.getName() + ".");
		}
	}
}
