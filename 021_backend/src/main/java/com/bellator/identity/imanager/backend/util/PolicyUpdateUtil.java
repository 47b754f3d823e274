/*
 * Reads a trusted network's policies through DAOs and reshapes them for other callers. It saves
 * timestamped snapshots, clears dirty flags across every DAO, converts policies to simple forms
 * and filters the network's protocol lists. It also builds maps keyed by id of the nodes,
 * applications, domain members, time windows and service levels that policies refer to, and writes
 * a text audit of added, modified and deleted policies. The only state held is the DAO references,
 * which come in through setters and must be set before any method that reads them runs. The audit
 * path runs getPolicyAudit, then populatePolicyString, then getApplicationName.
 */
package com.bellator.identity.imanager.backend.util;

import com.bellator.common.logging.LoggingObject;
import com.bellator.common.util.CollectionUtil;
import com.bellator.identity.common.ServiceException;
import com.bellator.identity.common.data.Application;
import com.bellator.identity.common.data.DefaultGroup;
import com.bellator.identity.common.data.DefaultNode;
import com.bellator.identity.common.data.DefaultNodeGroup;
import com.bellator.identity.common.data.DefaultSimpleApplication;
import com.bellator.identity.common.data.DefaultSimpleEnforcedProtocol;
import com.bellator.identity.common.data.DefaultSimpleGroup;
import com.bellator.identity.common.data.DefaultSimpleNetwork;
import com.bellator.identity.common.data.DefaultSimpleNode;
import com.bellator.identity.common.data.DefaultSimpleNodeGroup;
import com.bellator.identity.common.data.DefaultSimplePolicy;
import com.bellator.identity.common.data.DefaultSimpleServiceLevel;
import com.bellator.identity.common.data.DefaultSimpleTimeWindow;
import com.bellator.identity.common.data.DefaultSimpleUser;
import com.bellator.identity.common.data.DefaultSnapshotedPolicy;
import com.bellator.identity.common.data.DefaultUser;
import com.bellator.identity.common.data.DomainMember;
import com.bellator.identity.common.data.EnforcedProtocol;
import com.bellator.identity.common.data.Group;
import com.bellator.identity.common.data.Network;
import com.bellator.identity.common.data.Node;
import com.bellator.identity.common.data.NodeGroup;
import com.bellator.identity.common.data.Policy;
import com.bellator.identity.common.data.PolicyNode;
import com.bellator.identity.common.data.PortRange;
import com.bellator.identity.common.data.Protocol;
import com.bellator.identity.common.data.SimpleApplication;
import com.bellator.identity.common.data.SimpleDomainMember;
import com.bellator.identity.common.data.SimpleEnforcedProtocol;
import com.bellator.identity.common.data.SimplePolicy;
import com.bellator.identity.common.data.SimplePolicyNode;
import com.bellator.identity.common.data.SimpleServiceLevel;
import com.bellator.identity.common.data.SimpleTimeWindow;
import com.bellator.identity.common.data.SnapshotedPolicy;
import com.bellator.identity.common.data.TimeWindow;
import com.bellator.identity.common.data.TrustedNetwork;
import com.bellator.identity.common.data.User;
import com.bellator.identity.imanager.backend.dao.data.ApplicationDao;
import com.bellator.identity.imanager.backend.dao.data.ChargePlanDao;
import com.bellator.identity.imanager.backend.dao.data.DomainDao;
import com.bellator.identity.imanager.backend.dao.data.GatewayDao;
import com.bellator.identity.imanager.backend.dao.data.GroupDao;
import com.bellator.identity.imanager.backend.dao.data.NetworkDao;
import com.bellator.identity.imanager.backend.dao.data.NodeDao;
import com.bellator.identity.imanager.backend.dao.data.NodeGroupDao;
import com.bellator.identity.imanager.backend.dao.data.PolicyDao;
import com.bellator.identity.imanager.backend.dao.data.ServiceLevelDao;
import com.bellator.identity.imanager.backend.dao.data.SnapshotedPolicyDao;
import com.bellator.identity.imanager.backend.dao.data.TimeWindowDao;
import com.bellator.identity.imanager.backend.dao.data.TrustedNetworkDao;
import com.bellator.identity.imanager.backend.dao.data.TrustedNetworkProtocolDao;
import com.bellator.identity.imanager.backend.dao.data.UserDao;
import com.bellator.identity.imanager.backend.dao.data.VirtualManagementSystemDao;
import com.bellator.identity.imanager.backend.i18n.Strings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The isDebugEnabled, isTraceEnabled and debug calls used below are inherited from LoggingObject,
 * since this class defines none of them.
 */
public class PolicyUpdateUtil extends LoggingObject {

    /**
     * Source of every policy list here: snapshots, plain and simple lists, the audit and the
     * dirty-flag reset all start from it.
     */
    protected PolicyDao policyDao;

    protected SnapshotedPolicyDao snapshotedPolicyDao;
    
    protected TrustedNetworkProtocolDao trustedNetworkProtocolDao;

    protected GroupDao groupDao;
    
    protected UserDao userDao;
    
    protected DomainDao domainDao;
    
    protected GatewayDao gatewayDao;

    protected NodeGroupDao nodeGroupDao;

    protected NetworkDao networkDao;
    
    protected NodeDao nodeDao;
    
    protected ApplicationDao applicationDao;
    
    protected TrustedNetworkDao trustedNetworkDao;
    
    protected TimeWindowDao timeWindowDao;
    
    protected ServiceLevelDao serviceLevelDao;
    
    protected ChargePlanDao chargePlanDao;
    
    /**
     * Unlike the protected DAO fields, this one is private, and cleanupDirtyStatus reaches it
     * through its getter.
     */
    private VirtualManagementSystemDao virtualManagementSystemDao;

	public VirtualManagementSystemDao getVirtualManagementSystemDao() {
		return virtualManagementSystemDao;
	}

	public void setVirtualManagementSystemDao(
			VirtualManagementSystemDao virtualManagementSystemDao) {
		this.virtualManagementSystemDao = virtualManagementSystemDao;
	}

	/**
	 * Copies every policy of the network into a new snapshot row and saves each one; an empty
	 * policy list saves nothing and leaves no trace.
	 */
	public void createPolicySnapshot(TrustedNetwork trustedNetwork, long snapshotTime) throws ServiceException {
        List<Policy> policies = policyDao.getByTrustedNetwork(trustedNetwork);
        // One Date is built from the millisecond value and shared by all rows, so every snapshot
        // from a single call carries the same time.
        Date snapshotDate = new Date(snapshotTime);
        Iterator<Policy> i = policies.iterator();
        while (i.hasNext()) {
            Policy policy = i.next();
            SnapshotedPolicy snapshot = new DefaultSnapshotedPolicy();
            // Values are copied from the live policy into a fresh DefaultSnapshotedPolicy, so
            // later edits to the policy do not alter saved snapshots.
            snapshot.setLocalValues(policy, false);
            snapshot.setSnapshotTime(snapshotDate);
            snapshotedPolicyDao.save(snapshot);
        }
    }
    
    /**
     * Resets dirty flags: policies first, then each object DAO, and the trusted network last; the
     * object DAOs are called with no network argument.
     */
    public void cleanupDirtyStatus(TrustedNetwork tn) {
        // The network is loaded again by id rather than using the caller's object, so the DAO gets
        // the instance it loads itself; the same reload is repeated for the final call.
        policyDao.cleanupDirtyStatus((TrustedNetwork) trustedNetworkDao.getById(tn.getId()));

        applicationDao.cleanupDirtyStatus();

        domainDao.cleanupDirtyStatus();

        gatewayDao.cleanupDirtyStatus();

        nodeDao.cleanupDirtyStatus();

        nodeGroupDao.cleanupDirtyStatus();

        networkDao.cleanupDirtyStatus();

        userDao.cleanupDirtyStatus();

        groupDao.cleanupDirtyStatus();

        timeWindowDao.cleanupDirtyStatus();

        serviceLevelDao.cleanupDirtyStatus();

        chargePlanDao.cleanupDirtyStatus();
        
        // Goes through the getter because this DAO field is private, while the others are read
        // directly.
        getVirtualManagementSystemDao().cleanupDirtyStatus();

        trustedNetworkDao.cleanupDirtyStatus((TrustedNetwork) trustedNetworkDao.getById(tn.getId()));
    }



    /**
     * Returns the DAO's list unchanged, with no conversion.
     */
    public List<Policy> getPolicyList(TrustedNetwork trustedNetwork) {

        return policyDao.getByTrustedNetwork(trustedNetwork);

    }

    /**
     * Non-compatible mode: exactly one simple policy per input policy, in input order.
     */
    public List<SimplePolicy> convertPolicyList(List<Policy> policies) {
        return convertPolicyList(policies, false);
    }

    /**
     * In compatible mode the identified value decides how many entries a policy yields, so the
     * output can be longer than the input.
     */
    public List<SimplePolicy> convertPolicyList(List<Policy> policies, boolean compatible) {
        List<SimplePolicy> temp = new ArrayList<SimplePolicy>();
        Iterator<Policy> i = policies.iterator();
        while (i.hasNext()) {
            Policy policy = i.next();
            // Worked example: input policies with identified 0, 1 and 2 give four entries: one
            // with user id 0, one unchanged, then for the last a user-id-0 copy followed by an
            // unchanged copy.
            if (compatible) {
                // Any value other than 1 gets a copy whose user id is forced to 0.
                if (policy.getIdentified() != 1) {
                    SimplePolicy simplePolicy = new DefaultSimplePolicy(policy);
                    simplePolicy.setUserId(0);
                    temp.add(simplePolicy);
                }
                // Any value other than 0 gets an unchanged copy; a value such as 2 passes both
                // tests and so produces two entries.
                if (policy.getIdentified() != 0) {
                    SimplePolicy simplePolicy = new DefaultSimplePolicy(policy);
                    temp.add(simplePolicy);
                }
            } else {
                SimplePolicy simplePolicy = new DefaultSimplePolicy(policy);
                temp.add(simplePolicy);
            }
        }
        return temp;
    }
    
    public List<SimplePolicy> getSimplePolicyList(TrustedNetwork trustedNetwork) {
        return convertPolicyList(policyDao.getByTrustedNetwork(trustedNetwork));
    }
    
    /**
     * Removes protocols with id 1, 6 or 17 from the given list in place and returns that same
     * list, not a new one.
     */
    private List cleanupProtocolList(List protocols) {
        Iterator i = protocols.iterator();
        while (i.hasNext()) {
            Protocol p = (Protocol) i.next();
            if (p.getId() == 1 || p.getId() == 6 || p.getId() == 17) {
                // Removal goes through the iterator so the loop can keep walking the list it is
                // changing.
                i.remove();
                if (isDebugEnabled()) {
                    debug("cleanupProtocolList: Removed protocol " + p.getId() + " from list");
                }
            }
        }
        return protocols;
    }

    /**
     * Treats the caller's list as an output: it is emptied and refilled, so whatever it held
     * before is lost.
     */
    public void populateProtocolList(TrustedNetwork trustedNetwork, List protocols, boolean allowed) {

        protocols.clear();

        // The list returned by the DAO is itself trimmed in place before its remaining entries are
        // copied into the caller's list.
        protocols.addAll(cleanupProtocolList(trustedNetworkProtocolDao.getByTrustedNetworkAndAllowed(trustedNetwork, allowed)));

        if (isDebugEnabled()) {
            debug("populateProtocolList: TrustedNetworkProtocol DAO returned a list of " + protocols.size() + ", allowed = " + allowed);
        }
    }

    /**
     * Accepted protocols come from the allowed=true query and dropped ones from allowed=false;
     * each target list is cleared first.
     */
    public void populateProtocolLists(TrustedNetwork trustedNetwork, List acceptProtocols, List dropProtocols) {
        populateProtocolList(trustedNetwork, acceptProtocols, true);
        populateProtocolList(trustedNetwork, dropProtocols, false);
    }

    /**
     * Applies the same 1, 6 and 17 exclusion as cleanupProtocolList, but builds a new list of
     * simple wrappers and leaves the DAO list untouched.
     */
    public List<SimpleEnforcedProtocol> generateSimpleProtocolList(TrustedNetwork trustedNetwork, boolean allowed) {
        List<SimpleEnforcedProtocol> simpleProtocols = new ArrayList<SimpleEnforcedProtocol>();
        List<EnforcedProtocol> protocols = trustedNetworkProtocolDao.getByTrustedNetworkAndAllowed(trustedNetwork, allowed);
        for (EnforcedProtocol protocol : protocols) {
            if (! (protocol.getId() == 1 || protocol.getId() == 6 || protocol.getId() == 17)) {
                simpleProtocols.add(new DefaultSimpleEnforcedProtocol(protocol));
            }
        }
        return simpleProtocols;
    }
    
    /**
     * Builds one map from node id to a detached copy for both destinations and sources, so a node
     * used on both sides or by several policies is stored once and the first copy made wins.
     */
    public Map<Integer, PolicyNode> generatePolicyNodeMap(Collection<Policy> policies) {
        if (isTraceEnabled()) {
            debug("Called generatePolicyNodeMap");
        }
        HashMap<Integer, PolicyNode> policyNodeMap = new HashMap<Integer, PolicyNode>();
        Iterator<Policy> i = policies.iterator();
        while (i.hasNext()) {
            Policy policy = i.next();
            // Destination and source share the map, so a source with the same id as an earlier
            // destination is skipped, not copied again.
            if (policyNodeMap.get(policy.getDestination().getId()) == null) {
                PolicyNode destination = null;
                if (policy.getDestination() instanceof Node) {
                    // The node copy has its groups cleared, so map entries do not carry group
                    // links.
                    destination = new DefaultNode(policy.getDestination());
                    ((DefaultNode) destination).setGroups(null);
                } else if (policy.getDestination() instanceof NodeGroup) {
                    // Group copies get fresh member copies, each with its groups cleared, and the
                    // members stay nested under the group instead of being added to the map.
                    destination = new DefaultNodeGroup(policy.getDestination());
                    // Members are replaced only when the group has at least one; for a null or
                    // empty member set the copy keeps whatever its copy constructor gave it.
                    if (((NodeGroup) policy.getDestination()).getMembers() != null && ((NodeGroup) policy.getDestination()).getMembers().size() > 0) {
                        Set<Node> nodes = new HashSet<Node>();
                        Iterator<Node> j = ((NodeGroup) policy.getDestination()).getMembers().iterator();
                        while (j.hasNext()) {
                            Node node = j.next();
                            DefaultNode copy = new DefaultNode(node);
                            copy.setGroups(null);
                            nodes.add(copy);
                        }
                        ((NodeGroup) destination).setMembers(nodes);
                    }
                } else {
                    // Any other node type is stored as the same instance, not a copy.
                    destination = policy.getDestination();
                }
                policyNodeMap.put(policy.getDestination().getId(), destination);
            }
            // Same handling as the destination branch above, applied to the source.
            if (policyNodeMap.get(policy.getSource().getId()) == null) {
                PolicyNode source = null;
                if (policy.getSource() instanceof Node) {
                    source = new DefaultNode(policy.getSource());
                    ((DefaultNode) source).setGroups(null);
                } else if (policy.getSource() instanceof NodeGroup) {
                    source = new DefaultNodeGroup(policy.getSource());
                    if (((NodeGroup) policy.getSource()).getMembers() != null && ((NodeGroup) policy.getSource()).getMembers().size() > 0) {
                        Set<Node> nodes = new HashSet<Node>();
                        Iterator<Node> j = ((NodeGroup) policy.getSource()).getMembers().iterator();
                        while (j.hasNext()) {
                            Node node = j.next();
                            DefaultNode copy = new DefaultNode(node);
                            copy.setGroups(null);
                            nodes.add(copy);
                        }
                        ((NodeGroup) source).setMembers(nodes);
                    }
                } else {
                    source = policy.getSource();
                }
                policyNodeMap.put(policy.getSource().getId(), source);
            }
        }
        if (isTraceEnabled()) {
            debug("Done with generatePolicyNodeMap: " + policyNodeMap);
        }
        return policyNodeMap;
    }

    /**
     * Builds one map from id to simple node for destinations, sources and group members, and
     * unlike generatePolicyNodeMap it puts each group member into the map under its own id.
     */
    public Map<Integer, SimplePolicyNode> generateSimplePolicyNodeMap(Collection<Policy> policies) {
        if (isTraceEnabled()) {
            debug("Called generateSimplePolicyNodeMap");
        }
        HashMap<Integer, SimplePolicyNode> policyNodeMap = new HashMap<Integer, SimplePolicyNode>();
        Iterator<Policy> i = policies.iterator();
        while (i.hasNext()) {
            Policy policy = i.next();
            // Example: a destination group 10 with members 3 and 4 and a source node 3 gives keys
            // 3, 4 and 10; the source check then finds id 3 already present and adds nothing new.
            if (policyNodeMap.get(policy.getDestination().getId()) == null) {
                SimplePolicyNode destination = null;
                if (policy.getDestination() instanceof Node) {
                    destination = new DefaultSimpleNode((Node) policy.getDestination());
                } else if (policy.getDestination() instanceof NodeGroup) {
                    destination = new DefaultSimpleNodeGroup((NodeGroup) policy.getDestination());
                    // A null member set is skipped, but an empty one simply adds no entries.
                    if (((NodeGroup) policy.getDestination()).getMembers() != null) {
                        Iterator<Node> j = ((NodeGroup) policy.getDestination()).getMembers().iterator();
                        while (j.hasNext()) {
                            Node node = j.next();
                            // Members are added before the group itself, and an id already present
                            // keeps its earlier entry.
                            if (policyNodeMap.get(node.getId()) == null) {
                                policyNodeMap.put(node.getId(), new DefaultSimpleNode(node));
                            }
                        }
                    }
                } else {
                    // Any destination that is neither Node nor NodeGroup is cast to Network, so
                    // another type would throw ClassCastException here.
                    destination = new DefaultSimpleNetwork((Network) policy.getDestination());
                }
                policyNodeMap.put(policy.getDestination().getId(), destination);
            }
            if (policyNodeMap.get(policy.getSource().getId()) == null) {
                SimplePolicyNode source = null;
                if (policy.getSource() instanceof Node) {
                    source = new DefaultSimpleNode((Node) policy.getSource());
                } else if (policy.getSource() instanceof NodeGroup) {
                    source = new DefaultSimpleNodeGroup((NodeGroup) policy.getSource());
                    if (((NodeGroup) policy.getSource()).getMembers() != null) {
                        Iterator<Node> j = ((NodeGroup) policy.getSource()).getMembers().iterator();
                        while (j.hasNext()) {
                            Node node = j.next();
                            if (policyNodeMap.get(node.getId()) == null) {
                                policyNodeMap.put(node.getId(), new DefaultSimpleNode(node));
                            }
                        }
                    }
                } else {
                    source = new DefaultSimpleNetwork((Network) policy.getSource());
                }
                // The source goes in only after any of its group members, matching the destination
                // order above.
                policyNodeMap.put(policy.getSource().getId(), source);
            }
        }
        if (isTraceEnabled()) {
            debug("Done with generateSimplePolicyNodeMap: " + policyNodeMap);
        }
        return policyNodeMap;
    }

    /**
     * Collects every policy's application and, when present, its source application, keyed by id;
     * the stored values are the policies' own objects, not copies.
     */
    public Map<Integer, Application> generateApplicationMap(Collection<Policy> policies) {
        if (isTraceEnabled()) {
            debug("Called generateApplicationMap");
        }
        HashMap<Integer, Application> applicationMap = new HashMap<Integer, Application>();
        Iterator<Policy> i = policies.iterator();
        while (i.hasNext()) {
            Policy policy = i.next();
            // The main application is read without a null check, so every policy must have one,
            // while the source application may be null.
            if (applicationMap.get(policy.getApplication().getId()) == null) {
                applicationMap.put(policy.getApplication().getId(), policy.getApplication());
            }
            if (policy.getSourceApplication() != null && applicationMap.get(policy.getSourceApplication().getId()) == null) {
                applicationMap.put(policy.getSourceApplication().getId(), policy.getSourceApplication());
            }
        }
        return applicationMap;
    }

    /**
     * Same selection as generateApplicationMap, but each value is wrapped in a new
     * DefaultSimpleApplication.
     */
    public Map<Integer, SimpleApplication> generateSimpleApplicationMap(Collection<Policy> policies) {
        if (isTraceEnabled()) {
            debug("Called generateSimpleApplicationMap");
        }
        HashMap<Integer, SimpleApplication> applicationMap = new HashMap<Integer, SimpleApplication>();
        Iterator<Policy> i = policies.iterator();
        while (i.hasNext()) {
            Policy policy = i.next();
            if (applicationMap.get(policy.getApplication().getId()) == null) {
                applicationMap.put(policy.getApplication().getId(), new DefaultSimpleApplication(policy.getApplication()));
            }
            if (policy.getSourceApplication() != null && applicationMap.get(policy.getSourceApplication().getId()) == null) {
                applicationMap.put(policy.getSourceApplication().getId(), new DefaultSimpleApplication(policy.getSourceApplication()));
            }
        }
        return applicationMap;
    }

    /**
     * Maps id to a detached copy of each policy's user or group; policies with no user are
     * skipped.
     */
    public Map<Integer, DomainMember> generateDomainMemberMap(Collection<Policy> policies) {
        if (isTraceEnabled()) {
            debug("Called generateDomainMemberMap");
        }
        HashMap<Integer, DomainMember> domainMemberMap = new HashMap<Integer, DomainMember>();
        Iterator<Policy> i = policies.iterator();
        while (i.hasNext()) {
            Policy policy = i.next();
            if (policy.getUser() != null && domainMemberMap.get(policy.getUser().getId()) == null) {
                DomainMember o = null;
                // A single user is copied with its groups cleared.
                if (policy.getUser() instanceof User) {
                    o = new DefaultUser((User) policy.getUser());
                    ((DefaultUser) o).setGroups(null);
                } else if (policy.getUser() instanceof Group) {
                    // A group is copied and, when it has users, gets user copies with cleared
                    // groups nested inside it.
                    o = new DefaultGroup((Group) policy.getUser());
                    if (((Group) policy.getUser()).getUsers() != null && ((Group) policy.getUser()).getUsers().size() > 0) {
                        Set<User> users = new HashSet<User>();
                        Iterator<User> j = ((Group) policy.getUser()).getUsers().iterator();
                        while (j.hasNext()) {
                            User user = j.next();
                            DefaultUser copy = new DefaultUser(user);
                            copy.setGroups(null);
                            users.add(copy);
                        }
                        ((Group) o).setUsers(users);
                    }
                }
                // A member that is neither User nor Group leaves o null, so null is stored, and
                // because presence is tested with get() == null that id is handled again for each
                // later policy.
                domainMemberMap.put(policy.getUser().getId(), o);
            }
        }
        return domainMemberMap;
    }

    /**
     * Maps id to a simple user or group, putting each group's users into the map under their own
     * ids as well.
     */
    public Map<Integer, SimpleDomainMember> generateSimpleDomainMemberMap(Collection<Policy> policies) {
        if (isTraceEnabled()) {
            debug("Called generateSimpleDomainMemberMap");
        }
        HashMap<Integer, SimpleDomainMember> domainMemberMap = new HashMap<Integer, SimpleDomainMember>();
        Iterator<Policy> i = policies.iterator();
        while (i.hasNext()) {
            Policy policy = i.next();
            if (policy.getUser() != null && domainMemberMap.get(policy.getUser().getId()) == null) {
                SimpleDomainMember o = null;
                if (policy.getUser() instanceof User) {
                    o = new DefaultSimpleUser((User) policy.getUser());
                } else if (policy.getUser() instanceof Group) {
                    // Group users are added before the group itself, and an id already in the map
                    // keeps its earlier entry.
                    o = new DefaultSimpleGroup((Group) policy.getUser());
                    if (((Group) policy.getUser()).getUsers() != null) {
                        Iterator<User> j = ((Group) policy.getUser()).getUsers().iterator();
                        while (j.hasNext()) {
                            User user = j.next();
                            if (domainMemberMap.get(user.getId()) == null) {
                                domainMemberMap.put(user.getId(), new DefaultSimpleUser(user));
                            }
                        }
                    }
                }
                // As in generateDomainMemberMap, a member that is neither User nor Group is stored
                // as null.
                domainMemberMap.put(policy.getUser().getId(), o);
            }
        }
        return domainMemberMap;
    }


    /**
     * Time windows are optional: policies without one add nothing, and the stored values are the
     * original objects.
     */
    public Map<Integer, TimeWindow> generateTimeWindowMap(Collection<Policy> policies) {
        if (isTraceEnabled()) {
            debug("Called generateTimeWindowMap");
        }
        HashMap<Integer, TimeWindow> timeWindowMap = new HashMap<Integer, TimeWindow>();
        Iterator<Policy> i = policies.iterator();
        while (i.hasNext()) {
            Policy policy = i.next();
            if (policy.getTimeWindow() != null && timeWindowMap.get(policy.getTimeWindow().getId()) == null) {
                timeWindowMap.put(policy.getTimeWindow().getId(), policy.getTimeWindow());
            }
        }
        return timeWindowMap;
    }

    /**
     * Same selection as generateTimeWindowMap, but each value is wrapped in a new
     * DefaultSimpleTimeWindow.
     */
    public Map<Integer, SimpleTimeWindow> generateSimpleTimeWindowMap(Collection<Policy> policies) {
        if (isTraceEnabled()) {
            debug("Called generateSimpleTimeWindowMap");
        }
        HashMap<Integer, SimpleTimeWindow> timeWindowMap = new HashMap<Integer, SimpleTimeWindow>();
        Iterator<Policy> i = policies.iterator();
        while (i.hasNext()) {
            Policy policy = i.next();
            if (policy.getTimeWindow() != null && timeWindowMap.get(policy.getTimeWindow().getId()) == null) {
                timeWindowMap.put(policy.getTimeWindow().getId(), new DefaultSimpleTimeWindow(policy.getTimeWindow()));
            }
        }
        return timeWindowMap;
    }
    
    /**
     * Service levels are optional; each distinct id is wrapped once in a
     * DefaultSimpleServiceLevel.
     */
    public Map<Integer, SimpleServiceLevel> generateSimpleServiceLevelMap(Collection<Policy> policies) {
        if (isTraceEnabled()) {
            debug("Called generateSimpleServiceLevelMap");
        }
        HashMap<Integer, SimpleServiceLevel> serviceLevelMap = new HashMap<Integer, SimpleServiceLevel>();
        Iterator<Policy> i = policies.iterator();
        while (i.hasNext()) {
            Policy policy = i.next();
            if (policy.getServiceLevel() != null && serviceLevelMap.get(policy.getServiceLevel().getId()) == null) {
                serviceLevelMap.put(policy.getServiceLevel().getId(), new DefaultSimpleServiceLevel(policy.getServiceLevel()));
            }
        }
        return serviceLevelMap;
    }
    
    /**
     * Sorts the network's policies into three buckets by dirty status and joins them into one text
     * report; policies with any other status are left out.
     */
    public String getPolicyAudit(TrustedNetwork tn) {
        List<String> added = new ArrayList<String>();
        List<String> deleted = new ArrayList<String>();
        List<String> modified = new ArrayList<String>();

        List<Policy> policies = policyDao.getByTrustedNetwork(tn, 0, false);
        Iterator<Policy> i = policies.iterator();
        while (i.hasNext()) {
            Policy policy = i.next();
            // dirty status: 1 = added, 3 = deleted, 2 = modified
            if (policy.getDirtyStatusId() == 1) {
                populatePolicyString(policy, added);
            } else if (policy.getDirtyStatusId() == 3) {
                populatePolicyString(policy, deleted);
            } else if (policy.getDirtyStatusId() == 2) {
                populatePolicyString(policy, modified);
            }
        }
        
        // An empty bucket becomes a single fixed sentence rather than an empty heading.
        String addedString = added.size() > 0 ? "Policies Added:\n" + CollectionUtil.join(added, "\n") : "No Policies Added.";
        String modifiedString = modified.size() > 0 ? "Policies Modified:\n" + CollectionUtil.join(modified, "\n") : "No Policies Modified.";
        String deletedString = deleted.size() > 0 ? "Policies Deleted:\n" + CollectionUtil.join(deleted, "\n") : "No Policies Deleted.";
        
        // Sections always come out in the order added, modified, deleted. Example: one added
        // policy and nothing else gives "Policies Added:", the line, then "No Policies Modified."
        // and "No Policies Deleted.", each on its own line.
        return addedString + "\n" + modifiedString + "\n" + deletedString;
    }
    
    private String getSourceDestName(Map nodeMap, PolicyNode node) {
        String name = Strings.getString("PolicyUpdateUtil.PolicyAudit.AnyNodeName");
        if (node != null) {
            PolicyNode pn = (PolicyNode) nodeMap.get(node.getId());
            if (! (pn instanceof Network && pn.isSystemObject())) {
                name = pn.getName();
            }
        }
        return name;
    }
    
    /**
     * Chooses a message key and its arguments from the application's kind and looks the text up in
     * Strings.
     */
    private String getApplicationName(Application app) {
        String appNameKey = null;
        Object[] appNameValues = null;
        // A system application whose name starts with "Any" is named only by that name, and its
        // protocol is never read.
        if (app.isSystemObject() && app.getName().startsWith("Any")) {
            appNameKey = "PolicyUpdateUtil.PolicyAudit.NoProtoPortAppName";
            appNameValues = new Object[] { app.getName() };
        } else if (app.getProtocol().getId() == 6 || app.getProtocol().getId() == 17) {
            // For protocol ids 6 and 17 the attribute is cast to PortRange, so it must hold one
            // for those applications.
            PortRange ports = (PortRange) app.getAttribute();
            // Example: an application "Web" with ports 80 to 80 uses the single-port key with
            // name, protocol name and 80, while 80 to 90 uses the multi-port key with both bounds.
            if (ports.getMin() == ports.getMax()) {
                appNameKey = "PolicyUpdateUtil.PolicyAudit.SinglePortAppName";
                appNameValues = new Object[] { app.getName(), app.getProtocol().getName(), ports.getMin() };
            } else {
                appNameKey = "PolicyUpdateUtil.PolicyAudit.MultiPortAppName";
                appNameValues = new Object[] {  app.getName(), app.getProtocol().getName(), ports.getMin(), ports.getMax() };
            }
        } else {
            appNameKey = "PolicyUpdateUtil.PolicyAudit.NoPortAppName";
            appNameValues = new Object[] {  app.getName(), app.getProtocol().getName() };
        }
        return Strings.getString(appNameKey, appNameValues);
    }
    
    /**
     * Fills eleven positional arguments for the PolicyAudit.Format message and adds the result to
     * the given collection; the index order must match that message's placeholders.
     */
    private void populatePolicyString(Policy policy, Collection<String> audits) {
        String temp[] = new String[11];
        // Identified 0, 1 and 2 become No, Yes and Any; any other value leaves slot 0 null.
        switch(policy.getIdentified()) {
        case 0:
            temp[0] = "No";
            break;
        case 1:
            temp[0] = "Yes";
            break;
        case 2:
            temp[0] = "Any";
            break;
        }
        // A rule order of zero or less is shown as N/A.
        temp[1] = policy.getRuleOrder() > 0 ? String.valueOf(policy.getRuleOrder()) : "N/A";
        // User, source, destination and application are dereferenced without null checks, so every
        // audited policy must have all four; each negation flag prefixes "not ".
        temp[2] = (policy.isNotUser() ? "not " : "") + policy.getUser().getName();
        temp[3] = (policy.isNotSource() ? "not " : "") + policy.getSource().getName();
        temp[4] = (policy.isNotDestination() ? "not " : "") + policy.getDestination().getName();
        temp[5] = (policy.isNotApplication() ? "not " : "") + getApplicationName(policy.getApplication());
        // Optional parts get fixed fallback text: Any for a missing time window, None for a
        // missing service level or charge plan.
        temp[6] = policy.getTimeWindow() != null ? policy.getTimeWindow().getName() : "Any";
        temp[7] = policy.getServiceLevel() != null ? policy.getServiceLevel().getName() : "None";
        temp[8] = policy.getChargePlan() != null ? policy.getChargePlan().getName() : "None";
        
        // Only action 0 is shown as Yes; every other action value is shown as No.
        temp[9] = policy.getAction() == 0 ? "Yes" : "No";
        // Logging levels 2 and 3 both print Full; a value outside 0 to 3 leaves slot 10 null.
        switch (policy.getLogging()) {
            case 0:
                temp[10] = "None";
                break;
            case 1:
                temp[10] = "Partial";
                break;
            case 2:
                temp[10] = "Full";
                break;
            case 3:
                temp[10] = "Full";
                break;
        }
        audits.add(Strings.getString("PolicyUpdateUtil.PolicyAudit.Format", temp));
    }

    /**
     * These accessors only read and write the DAO fields; none of the methods above check a DAO
     * for null, so each one must be set before the methods that use it run.
     */
    public ApplicationDao getApplicationDao() {
        return applicationDao;
    }

    public void setApplicationDao(ApplicationDao applicationDao) {
        this.applicationDao = applicationDao;
    }

    public PolicyDao getPolicyDao() {
        return policyDao;
    }

    public void setPolicyDao(PolicyDao policyDao) {
        this.policyDao = policyDao;
    }

    public TrustedNetworkProtocolDao getTrustedNetworkProtocolDao() {
        return trustedNetworkProtocolDao;
    }

    /**
     * Read by populateProtocolList and generateSimpleProtocolList.
     */
    public void setTrustedNetworkProtocolDao(TrustedNetworkProtocolDao trustedNetworkProtocolDao) {
        this.trustedNetworkProtocolDao = trustedNetworkProtocolDao;
    }

    public NetworkDao getNetworkDao() {
        return networkDao;
    }

    public void setNetworkDao(NetworkDao networkDao) {
        this.networkDao = networkDao;
    }

    public NodeDao getNodeDao() {
        return nodeDao;
    }

    public void setNodeDao(NodeDao nodeDao) {
        this.nodeDao = nodeDao;
    }

    public NodeGroupDao getNodeGroupDao() {
        return nodeGroupDao;
    }

    public void setNodeGroupDao(NodeGroupDao nodeGroupDao) {
        this.nodeGroupDao = nodeGroupDao;
    }

    public TrustedNetworkDao getTrustedNetworkDao() {
        return trustedNetworkDao;
    }

    /**
     * Read only by cleanupDirtyStatus, where it both reloads the network and resets its flag.
     */
    public void setTrustedNetworkDao(TrustedNetworkDao trustedNetworkDao) {
        this.trustedNetworkDao = trustedNetworkDao;
    }

    public UserDao getUserDao() {
        return userDao;
    }

    public void setUserDao(UserDao userDao) {
        this.userDao = userDao;
    }

    public GroupDao getGroupDao() {
        return groupDao;
    }

    public void setGroupDao(GroupDao groupDao) {
        this.groupDao = groupDao;
    }

    public DomainDao getDomainDao() {
        return domainDao;
    }

    public void setDomainDao(DomainDao domainDao) {
        this.domainDao = domainDao;
    }

    public GatewayDao getGatewayDao() {
        return gatewayDao;
    }

    public void setGatewayDao(GatewayDao gatewayDao) {
        this.gatewayDao = gatewayDao;
    }

    public SnapshotedPolicyDao getSnapshotedPolicyDao() {
        return snapshotedPolicyDao;
    }

    /**
     * Read only by createPolicySnapshot when saving each snapshot.
     */
    public void setSnapshotedPolicyDao(SnapshotedPolicyDao snapshotedPolicyDao) {
        this.snapshotedPolicyDao = snapshotedPolicyDao;
    }

    public TimeWindowDao getTimeWindowDao() {
        return timeWindowDao;
    }

    public void setTimeWindowDao(TimeWindowDao timeWindowDao) {
        this.timeWindowDao = timeWindowDao;
    }

    public ServiceLevelDao getServiceLevelDao() {
        return serviceLevelDao;
    }

    /**
     * Read only by cleanupDirtyStatus.
     */
    public void setServiceLevelDao(ServiceLevelDao serviceLevelDao) {
        this.serviceLevelDao = serviceLevelDao;
    }

    public ChargePlanDao getChargePlanDao() {
        return chargePlanDao;
    }

    /**
     * Read only by cleanupDirtyStatus.
     */
    public void setChargePlanDao(ChargePlanDao chargePlanDao) {
        this.chargePlanDao = chargePlanDao;
    }
}
