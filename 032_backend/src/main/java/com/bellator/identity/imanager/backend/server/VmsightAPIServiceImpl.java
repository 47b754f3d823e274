/*
 * Exposes stored identity-manager records as a document/literal SOAP service: applications, charge
 * plans, machines and machine groups, policies, service levels, time windows, users and user
 * groups. Add operations turn the incoming API object into a data object through
 * ApiObjectConverter and save it through the matching DAO. Find operations locate the stored
 * object with IdentityObjectFinder and turn it back into an API object with
 * IdentityObjectConverter. Remove operations locate the object first and then delete it. All DAOs
 * are shared fields set through setters, and most operations rethrow their declared checked
 * exceptions unchanged while wrapping any other exception in OperationFailedFault.
 */
package com.bellator.identity.imanager.backend.server;

import com.bellator.common.logging.LoggingObject;
import com.bellator.identity.common.data.DefaultNodeGroup;
import com.bellator.identity.common.data.Group;
import com.bellator.identity.common.data.Node;
import com.bellator.identity.common.data.NodeGroup;
import com.bellator.identity.imanager.backend.dao.data.ApplicationDao;
import com.bellator.identity.imanager.backend.dao.data.ChargePlanDao;
import com.bellator.identity.imanager.backend.dao.data.DomainDao;
import com.bellator.identity.imanager.backend.dao.data.GroupDao;
import com.bellator.identity.imanager.backend.dao.data.NetworkDao;
import com.bellator.identity.imanager.backend.dao.data.NodeDao;
import com.bellator.identity.imanager.backend.dao.data.NodeGroupDao;
import com.bellator.identity.imanager.backend.dao.data.PolicyDao;
import com.bellator.identity.imanager.backend.dao.data.ProtocolDao;
import com.bellator.identity.imanager.backend.dao.data.RoleDao;
import com.bellator.identity.imanager.backend.dao.data.ServiceLevelDao;
import com.bellator.identity.imanager.backend.dao.data.TimeWindowDao;
import com.bellator.identity.imanager.backend.dao.data.TrustedNetworkDao;
import com.bellator.identity.imanager.backend.dao.data.UserDao;
import com.bellator.identity.imanager.backend.service.VmsightAPIService;
import com.bellator.identity.imanager.backend.service.api.Application;
import com.bellator.identity.imanager.backend.service.api.ApplicationNotFoundException;
import com.bellator.identity.imanager.backend.service.api.ChargePlan;
import com.bellator.identity.imanager.backend.service.api.ChargePlanNotFoundException;
import com.bellator.identity.imanager.backend.service.api.DomainNotFoundException;
import com.bellator.identity.imanager.backend.service.api.GroupNotFoundException;
import com.bellator.identity.imanager.backend.service.api.Machine;
import com.bellator.identity.imanager.backend.service.api.MachineGroup;
import com.bellator.identity.imanager.backend.service.api.MachineNotFoundException;
import com.bellator.identity.imanager.backend.service.api.OperationFailedFault;
import com.bellator.identity.imanager.backend.service.api.ParameterNotSetException;
import com.bellator.identity.imanager.backend.service.api.Policy;
import com.bellator.identity.imanager.backend.service.api.PolicyNotFoundException;
import com.bellator.identity.imanager.backend.service.api.ServiceLevel;
import com.bellator.identity.imanager.backend.service.api.ServiceLevelNotFoundException;
import com.bellator.identity.imanager.backend.service.api.StationGroupNotFoundException;
import com.bellator.identity.imanager.backend.service.api.TimeWindow;
import com.bellator.identity.imanager.backend.service.api.TimeWindowNotFoundException;
import com.bellator.identity.imanager.backend.service.api.User;
import com.bellator.identity.imanager.backend.service.api.UserGroup;
import com.bellator.identity.imanager.backend.service.api.UserNotFoundException;
import com.bellator.identity.imanager.backend.service.api.util.ApiObjectConverter;
import com.bellator.identity.imanager.backend.service.api.util.IdentityObjectConverter;
import com.bellator.identity.imanager.backend.service.api.util.IdentityObjectFinder;

import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

/**
 * With document/literal style and bare parameters, each operation's single argument is the whole
 * SOAP body, so every operation here takes exactly one parameter. The endpoint interface named
 * here defines the published contract for these methods.
 */
@WebService(endpointInterface = "com.bellator.identity.imanager.backend.service.VmsightAPIService",
        serviceName = "VmsightAPIService", portName = "VmsightAPIService")
@SOAPBinding(style = SOAPBinding.Style.DOCUMENT, use = SOAPBinding.Use.LITERAL, parameterStyle = SOAPBinding.ParameterStyle.BARE)
public class VmsightAPIServiceImpl extends LoggingObject implements VmsightAPIService {

    /**
     * DAO references are only assigned through the setters at the end of the class. Every DAO an
     * operation touches must be set before that operation is called, or the call fails with a null
     * reference, which the catch blocks turn into OperationFailedFault.
     */
    private ApplicationDao applicationDao;
    private ChargePlanDao chargePlanDao;
    private DomainDao domainDao;
    private GroupDao groupDao;
    private NetworkDao networkDao;
    /**
     * Parameterised with Node and passed both to IdentityObjectFinder.findNode and to
     * ApiObjectConverter.convertPolicy.
     */
    private NodeDao<Node> nodeDao;
    private NodeGroupDao nodeGroupDao;
    private PolicyDao policyDao;
    private ProtocolDao protocolDao;
    private RoleDao roleDao;
    private ServiceLevelDao serviceLevelDao;
    private TimeWindowDao timeWindowDao;
    private TrustedNetworkDao trustedNetworkDao;
    private UserDao userDao;

    /**
     * The converter receives protocolDao along with the API object. ParameterNotSetException from
     * conversion passes through unchanged; a failure while saving or logging becomes
     * OperationFailedFault.
     */
    public void addApplication(Application application) throws OperationFailedFault, ParameterNotSetException {
        try {
            com.bellator.identity.common.data.Application applicationToSave = ApiObjectConverter.convertApplication(application, protocolDao);
            debug("Saving application: " + applicationToSave.getName() + ".");
            applicationDao.save(applicationToSave);
        } catch(ParameterNotSetException e) {
            throw e;
        } catch(Exception e) {
            throw new OperationFailedFault(e);
        }
    }

    /**
     * The argument serves only as a search key. The caller gets the converter's result for the
     * stored application, and a missing match surfaces as ApplicationNotFoundException.
     */
    public Application findApplication(Application application) throws ApplicationNotFoundException,
            OperationFailedFault {
        try {
            Application foundApp = IdentityObjectConverter.convertFromApplication(IdentityObjectFinder.findApp(application, applicationDao));
            return foundApp;
        } catch(ApplicationNotFoundException e) {
            throw e;
        } catch(Exception e) {
            throw new OperationFailedFault(e);
        }
    }

    /**
     * Looks the application up before deleting, so the DAO deletes the stored object rather than
     * the incoming API object; an unknown application stops here with
     * ApplicationNotFoundException.
     */
    public void removeApplication(Application application) throws ApplicationNotFoundException,
            OperationFailedFault {
        try {
            com.bellator.identity.common.data.Application applicationToDelete = IdentityObjectFinder.findApp(application, applicationDao);
            debug("Deleting application: " + applicationToDelete.getName());
            applicationDao.delete(applicationToDelete);
        } catch(ApplicationNotFoundException e) {
            throw e;
        } catch(Exception e) {
            throw new OperationFailedFault(e);
        }
    }

    /**
     * Unlike applications, charge-plan conversion needs no DAO, so only the API object is passed
     * to the converter.
     */
    public void addChargePlan(ChargePlan chargePlan) throws OperationFailedFault, ParameterNotSetException {
        try {
            com.bellator.identity.common.data.ChargePlan chargePlanToAdd = ApiObjectConverter.convertChargePlan(chargePlan);
            debug("Saving charge plan: " + chargePlanToAdd.getName() + ".");
            chargePlanDao.save(chargePlanToAdd);
        } catch(ParameterNotSetException e) {
            throw e;
        } catch(Exception e) {
            throw new OperationFailedFault(e);
        }
    }

    /**
     * Finds the stored plan through chargePlanDao and returns its API form; not-found passes
     * through, anything else is wrapped.
     */
    public ChargePlan findChargePlan(ChargePlan chargePlan) throws ChargePlanNotFoundException,
            OperationFailedFault {
        try {
            ChargePlan foundChargePlan = new ChargePlan();
            foundChargePlan = IdentityObjectConverter.convertFromChargePlan(IdentityObjectFinder.findChargePlan(chargePlan, chargePlanDao));
            return foundChargePlan;
        } catch(ChargePlanNotFoundException e) {
            throw e;
        } catch(Exception e) {
            throw new OperationFailedFault(e);
        }
    }

    /**
     * Has no try block, so ChargePlanNotFoundException and any unchecked exception from the finder
     * or the delete reach the caller directly rather than as OperationFailedFault.
     */
    public void removeChargePlan(ChargePlan chargePlan) throws ChargePlanNotFoundException {
        com.bellator.identity.common.data.ChargePlan chargePlanToRemove = null;
        chargePlanToRemove = IdentityObjectFinder.findChargePlan(chargePlan, chargePlanDao);
        debug("Removing charge plan: " + chargePlanToRemove.getName() + ".");
        chargePlanDao.delete(chargePlanToRemove);
    }

    /**
     * The converter is given nodeGroupDao to resolve the machine's groups, so an unknown group
     * surfaces as GroupNotFoundException before anything is saved.
     */
    public void addMachine(Machine machine) throws GroupNotFoundException, OperationFailedFault, ParameterNotSetException {
        try {
            Node nodeToSave = ApiObjectConverter.convertMachine(machine, nodeGroupDao);

            debug("Saving machine: " + nodeToSave.getName() + ".");
            nodeDao.save(nodeToSave);

            // Looks the machine up again after saving, so each group in the loop below gets the
            // instance the DAO returns instead of the unsaved converted object.
            nodeToSave = IdentityObjectFinder.findNode(machine, nodeDao);
            debug("Adding machine to machine groups and saving.");
            // Membership is written on the group side too: each group listed on the node gets the
            // node added and is saved on its own. A node with no groups skips the loop.
            for(NodeGroup group : nodeToSave.getGroups()) {
                group.addNode(nodeToSave);
                nodeGroupDao.save(group);
            }
        } catch(GroupNotFoundException e) {
            throw e;
        } catch(ParameterNotSetException e) {
            throw e;
        } catch(Exception e) {
            throw new OperationFailedFault(e);
        }
    }

    /**
     * Converts the stored node found by the API machine's fields back into a Machine;
     * MachineNotFoundException passes through.
     */
    public Machine findMachine(Machine node) throws MachineNotFoundException,
            OperationFailedFault {
        try {
            Machine returnNode = IdentityObjectConverter.convertFromNode(IdentityObjectFinder.findNode(node, nodeDao));
            return returnNode;
        } catch(MachineNotFoundException e) {
            throw e;
        } catch(Exception e) {
            throw new OperationFailedFault(e);
        }
    }

    /**
     * Deletes the stored node located through the finder; an unknown machine surfaces as
     * MachineNotFoundException.
     */
    public void removeMachine(Machine node) throws MachineNotFoundException,
            OperationFailedFault {
        try {
            Node nodeToDelete = IdentityObjectFinder.findNode(node, nodeDao);
            debug("Removing machine: " + nodeToDelete.getName() + ".");
            nodeDao.delete(nodeToDelete);
        } catch(MachineNotFoundException e) {
            throw e;
        } catch(Exception e) {
            throw new OperationFailedFault(e);
        }

    }

    /**
     * The converter is given trustedNetworkDao, and its StationGroupNotFoundException and
     * ParameterNotSetException pass through. The converted DefaultNodeGroup is saved without a
     * debug line, unlike the other add operations.
     */
    public void addMachineGroup(MachineGroup machineGroup) throws OperationFailedFault, ParameterNotSetException,
            StationGroupNotFoundException {
        try {
            DefaultNodeGroup group = ApiObjectConverter.convertMachineGroup(machineGroup, trustedNetworkDao);
            nodeGroupDao.save(group);
        } catch(ParameterNotSetException e) {
            throw e;
        } catch(StationGroupNotFoundException e) {
            throw e;
        } catch(Exception e) {
            throw new OperationFailedFault(e);
        }
    }

    /**
     * Finds the stored node group with nodeGroupDao and returns its API form; a missing group
     * surfaces as GroupNotFoundException.
     */
    public MachineGroup findMachineGroup(MachineGroup nodeGroup) throws GroupNotFoundException,
            OperationFailedFault {
        try {
            MachineGroup returnMachineGroup = IdentityObjectConverter.convertFromNodeGroup(IdentityObjectFinder.findNodeGroup(nodeGroup, nodeGroupDao));
            return returnMachineGroup;
        } catch(GroupNotFoundException e) {
            throw e;
        } catch(Exception e) {
            throw new OperationFailedFault(e);
        }
    }

    /**
     * Resolves the stored group first so the delete acts on the DAO's own object.
     */
    public void removeMachineGroup(MachineGroup nodeGroup) throws GroupNotFoundException,
            OperationFailedFault {
        try {
            NodeGroup nodeGroupToDelete = IdentityObjectFinder.findNodeGroup(nodeGroup, nodeGroupDao);
            debug("Removing node group by name: " + nodeGroupToDelete.getName() + ".");
            nodeGroupDao.delete(nodeGroupToDelete);
        } catch(GroupNotFoundException e) {
            throw e;
        } catch(Exception e) {
            throw new OperationFailedFault(e);
        }
    }

    /**
     * The converter receives every DAO field except domainDao, groupDao and policyDao (eleven in
     * all), so any element the policy refers to that can't be found raises its own declared
     * not-found exception before anything is saved.
     */
    public void addPolicy(Policy policy) throws ApplicationNotFoundException, ChargePlanNotFoundException, MachineNotFoundException,
            OperationFailedFault, ParameterNotSetException, GroupNotFoundException, ServiceLevelNotFoundException,
            StationGroupNotFoundException, TimeWindowNotFoundException, UserNotFoundException {
        try {
            com.bellator.identity.common.data.Policy policyToAdd = ApiObjectConverter.convertPolicy(policy, applicationDao, chargePlanDao, nodeGroupDao, networkDao,
                    nodeDao, protocolDao, roleDao, serviceLevelDao, timeWindowDao, trustedNetworkDao, userDao);
            debug("Saving new policy.");
            // The test reads the API object's priority, but the insert uses the rule order on the
            // converted policy. Without a priority, the policy is saved with whatever rule order
            // the converter set.
            if(policy.getPriority() != null) {
                policyDao.insertAtRuleOrder(policyToAdd, policyToAdd.getRuleOrder());
            } else {
                policyDao.save(policyToAdd);
            }
        } catch(ApplicationNotFoundException e) {
            throw e;
        } catch(ChargePlanNotFoundException e) {
            throw e;
        } catch(StationGroupNotFoundException e) {
            throw e;
        } catch(MachineNotFoundException e) {
            throw e;
        } catch(ParameterNotSetException e) {
            throw e;
        } catch(GroupNotFoundException e) {
            throw e;
        } catch(ServiceLevelNotFoundException e) {
            throw e;
        } catch(TimeWindowNotFoundException e) {
            throw e;
        } catch(UserNotFoundException e) {
            throw e;
        } catch(Exception e) {
            throw new OperationFailedFault(e);
        }
    }

    /**
     * Looks the policy up by numeric id through the finder and converts it back to the API form; a
     * missing id surfaces as PolicyNotFoundException.
     */
    public Policy findPolicyById(int policyId) throws OperationFailedFault, PolicyNotFoundException {
        try {
            Policy returnPolicy = IdentityObjectConverter.convertFromPolicy(IdentityObjectFinder.findPolicyById(policyId, policyDao));
            return returnPolicy;
        } catch(PolicyNotFoundException e) {
            throw e;
        } catch(Exception e) {
            throw new OperationFailedFault(e);
        }
    }

    /**
     * Matches a stored policy against the elements of the API policy and returns only its id,
     * which the by-id operations below accept.
     */
    public int getPolicyId(Policy policy) throws OperationFailedFault, PolicyNotFoundException {
        try {
            com.bellator.identity.common.data.Policy foundPolicy = IdentityObjectFinder.findPolicy(policy, policyDao);
            // A null result from the finder is reported as PolicyNotFoundException, which the
            // catch just below then rethrows unchanged.
            if(foundPolicy == null) {
                throw new PolicyNotFoundException("Policy could not be found with given policy elements");
            }
            return foundPolicy.getId();
        } catch(PolicyNotFoundException e) {
            throw e;
        } catch(Exception e) {
            throw new OperationFailedFault(e);
        }
    }

    /**
     * Rule order is ranked within one trusted network and direction. A policy at order 3 swaps
     * places with the policy holding order 4 in the same pair; if no policy holds order 4, this
     * one moves to 4 and is saved. Any failure, including an id the DAO can't resolve, becomes
     * OperationFailedFault.
     */
    public void movePolicyDownById(int policyId) throws OperationFailedFault {
        try {
            com.bellator.identity.common.data.Policy foundPolicy = policyDao.getById(policyId);
            com.bellator.identity.common.data.Policy destPolicy = policyDao.getByRuleOrder(foundPolicy.getTrustedNetwork(), foundPolicy.getDirection(),
                    foundPolicy.getRuleOrder() + 1);
            if(destPolicy != null) {
                policyDao.switchRuleOrder(foundPolicy, destPolicy);
            } else {
                foundPolicy.setRuleOrder(foundPolicy.getRuleOrder() + 1);
                policyDao.save(foundPolicy);
            }
        } catch(Exception e) {
            throw new OperationFailedFault(e);
        }
    }

    /**
     * Mirrors movePolicyDownById in the other direction. A policy at order 3 swaps with the one at
     * order 2 in the same trusted network and direction; if order 2 is free, it takes order 2 and
     * is saved.
     */
    public void movePolicyUpById(int policyId) throws OperationFailedFault {
        try {
            com.bellator.identity.common.data.Policy foundPolicy = policyDao.getById(policyId);
            com.bellator.identity.common.data.Policy destPolicy = policyDao.getByRuleOrder(foundPolicy.getTrustedNetwork(), foundPolicy.getDirection(), foundPolicy.getRuleOrder() - 1);
            if(destPolicy != null) {
                policyDao.switchRuleOrder(foundPolicy, destPolicy);
            } else {
                foundPolicy.setRuleOrder(foundPolicy.getRuleOrder() - 1);
                policyDao.save(foundPolicy);
            }
        } catch(Exception e) {
            throw new OperationFailedFault(e);
        }
    }

    /**
     * Unlike the move operations, which call policyDao.getById directly, this goes through the
     * finder, so an unknown id is reported as PolicyNotFoundException instead of
     * OperationFailedFault.
     */
    public void removePolicyById(int policyId) throws OperationFailedFault, PolicyNotFoundException {
        try {
            com.bellator.identity.common.data.Policy foundPolicy = IdentityObjectFinder.findPolicyById(policyId, policyDao);
            policyDao.delete(foundPolicy);
        } catch(PolicyNotFoundException e) {
            throw e;
        } catch(Exception e) {
            throw new OperationFailedFault(e);
        }
    }

    /**
     * Service-level conversion needs no DAO; ParameterNotSetException from the converter passes
     * through.
     */
    public void addServiceLevel(ServiceLevel serviceLevel) throws ParameterNotSetException, OperationFailedFault {
        try {
            com.bellator.identity.common.data.ServiceLevel serviceLevelToSave = ApiObjectConverter.convertServiceLevel(serviceLevel);

            debug("Saving new Service Level: " + serviceLevelToSave.getName() + ".");
            serviceLevelDao.save(serviceLevelToSave);
        } catch(ParameterNotSetException e) {
            throw e;
        } catch(Exception e) {
            throw new OperationFailedFault(e);
        }
    }

    /**
     * Finds the stored service level with serviceLevelDao and returns its API form; not-found
     * passes through.
     */
    public ServiceLevel findServiceLevel(ServiceLevel serviceLevel) throws OperationFailedFault, ServiceLevelNotFoundException {
        try {
            ServiceLevel foundServiceLevel = IdentityObjectConverter.convertFromServiceLevel(IdentityObjectFinder.findServiceLevel(serviceLevel, serviceLevelDao));
            return foundServiceLevel;
        } catch(ServiceLevelNotFoundException e) {
            throw e;
        } catch(Exception e) {
            throw new OperationFailedFault(e);
        }
    }

    /**
     * Locates the stored service level first so the delete acts on the DAO's object; not-found
     * passes through.
     */
    public void removeServiceLevel(ServiceLevel serviceLevel) throws OperationFailedFault, ServiceLevelNotFoundException {
        try {
            com.bellator.identity.common.data.ServiceLevel serviceLevelToRemove = IdentityObjectFinder.findServiceLevel(serviceLevel, serviceLevelDao);
            debug("Removing Service Level: " + serviceLevelToRemove.getName() + ".");
            serviceLevelDao.delete(serviceLevelToRemove);
        } catch(ServiceLevelNotFoundException e) {
            throw e;
        } catch(Exception e) {
            throw new OperationFailedFault(e);
        }
    }

    /**
     * Time-window conversion takes only the API object, then the result is saved through
     * timeWindowDao.
     */
    public void addTimeWindow(TimeWindow timeWindow) throws OperationFailedFault, ParameterNotSetException {
        try {
            com.bellator.identity.common.data.TimeWindow timeWindowToAdd = ApiObjectConverter.convertTimeWindow(timeWindow);
            debug("Adding Time Window: " + timeWindowToAdd.getName() + ".");
            timeWindowDao.save(timeWindowToAdd);
        } catch(ParameterNotSetException e) {
            throw e;
        } catch(Exception e) {
            throw new OperationFailedFault(e);
        }
    }

    /**
     * Finds the stored time window and converts it back; TimeWindowNotFoundException passes
     * through.
     */
    public TimeWindow findTimeWindow(TimeWindow timeWindow) throws OperationFailedFault, TimeWindowNotFoundException {
        try {
            TimeWindow foundTimeWindow = IdentityObjectConverter.convertFromTimeWindow(IdentityObjectFinder.findTimeWindow(timeWindow, timeWindowDao));
            return foundTimeWindow;
        } catch(TimeWindowNotFoundException e) {
            throw e;
        } catch(Exception e) {
            throw new OperationFailedFault(e);
        }
    }

    /**
     * Locates, then deletes, the stored time window; any other failure is wrapped in
     * OperationFailedFault.
     */
    public void removeTimeWindow(TimeWindow timeWindow) throws OperationFailedFault, TimeWindowNotFoundException {
        try {
            com.bellator.identity.common.data.TimeWindow timeWindowToRemove = IdentityObjectFinder.findTimeWindow(timeWindow, timeWindowDao);
            debug("Removing Time Window: " + timeWindowToRemove.getName() + ".");
            timeWindowDao.delete(timeWindowToRemove);
        } catch(TimeWindowNotFoundException e) {
            throw e;
        } catch(Exception e) {
            throw new OperationFailedFault(e);
        }
    }

    /**
     * Follows the same save-then-link order as addMachine. The converter resolves domain, groups
     * and roles through their DAOs, the user is saved, and then it is looked up again and added to
     * each of its groups.
     */
    public void addUser(User user) throws GroupNotFoundException, DomainNotFoundException, OperationFailedFault, ParameterNotSetException {
        try {
            com.bellator.identity.common.data.User userToSave = ApiObjectConverter.convertUser(user, domainDao, groupDao, roleDao);
            debug("Saving new user: " + userToSave.getName() + ".");
            userDao.save(userToSave);

            // Reloads the saved user so the groups receive the instance the DAO returns rather
            // than the converted object.
            userToSave = IdentityObjectFinder.findUser(user, userDao);
            debug("Adding user to user groups and saving.");
            // Each group listed on the user gets the user added and is saved separately, so
            // membership is stored on the group side as well; a user with no groups skips the
            // loop.
            for(Group group : userToSave.getGroups()) {
                group.addUser(userToSave);
                groupDao.save(group);
            }
        } catch(GroupNotFoundException e) {
            throw e;
        } catch(DomainNotFoundException e) {
            throw e;
        } catch(ParameterNotSetException e) {
            throw e;
        } catch(Exception e) {
            throw new OperationFailedFault(e);
        }
    }

    /**
     * Converts the stored user matched by the API user's fields back into a User;
     * UserNotFoundException passes through.
     */
    public User findUser(User user) throws OperationFailedFault, UserNotFoundException {
        try {
            User returnUser = IdentityObjectConverter.convertFromUser(IdentityObjectFinder.findUser(user, userDao));
            return returnUser;
        } catch(UserNotFoundException e) {
            throw e;
        } catch(Exception e) {
            throw new OperationFailedFault(e);
        }
    }

    /**
     * Deletes the stored user found by the finder; an unknown user stops here with
     * UserNotFoundException.
     */
    public void removeUser(User user) throws OperationFailedFault, UserNotFoundException {
        try {
            com.bellator.identity.common.data.User userToDelete = IdentityObjectFinder.findUser(user, userDao);
            debug("Removing user: " + userToDelete.getName() + ".");
            userDao.delete(userToDelete);
        } catch(UserNotFoundException e) {
            throw e;
        } catch(Exception e) {
            throw new OperationFailedFault(e);
        }
    }

    /**
     * The converter resolves the domain and member users through domainDao and userDao, so an
     * unknown member surfaces as UserNotFoundException before the group is saved.
     */
    public void addUserGroup(UserGroup userGroup) throws DomainNotFoundException, OperationFailedFault,
            ParameterNotSetException, UserNotFoundException {
        try {
            Group groupToSave = ApiObjectConverter.convertUserGroup(userGroup, domainDao, userDao);
            debug("Saving new User Group by name: " + groupToSave.getName() + ".");
            groupDao.save(groupToSave);
        } catch(ParameterNotSetException e) {
            throw e;
        } catch(UserNotFoundException e) {
            throw e;
        } catch(Exception e) {
            throw new OperationFailedFault(e);
        }
    }

    /**
     * Converts with IdentityObjectConverter.copyFromGroup rather than a convertFrom method,
     * returning the API form of the stored group.
     */
    public UserGroup findUserGroup(UserGroup userGroup) throws GroupNotFoundException, OperationFailedFault {
        try {
            UserGroup groupToReturn = IdentityObjectConverter.copyFromGroup(IdentityObjectFinder.findUserGroup(userGroup, groupDao));
            return groupToReturn;
        } catch(GroupNotFoundException e) {
            throw e;
        } catch(Exception e) {
            throw new OperationFailedFault(e);
        }
    }

    /**
     * Locates the stored user group through groupDao before deleting it; not-found passes through.
     */
    public void removeUserGroup(UserGroup userGroup) throws GroupNotFoundException, OperationFailedFault {
        try {
            Group groupToRemove = IdentityObjectFinder.findUserGroup(userGroup, groupDao);
            debug("Removing User Group of name: " + groupToRemove.getName() + ".");
            groupDao.delete(groupToRemove);
        } catch(GroupNotFoundException e) {
            throw e;
        } catch(Exception e) {
            throw new OperationFailedFault(e);
        }
    }

    /**
     * Accessors for the DAO fields. Each setter only stores the reference, so whoever builds this
     * service must call them before any operation that needs that DAO runs.
     */
    public ApplicationDao getApplicationDao() {
        return applicationDao;
    }

    public void setApplicationDao(ApplicationDao applicationDao) {
        this.applicationDao = applicationDao;
    }

    public GroupDao getGroupDao() {
        return groupDao;
    }

    public void setGroupDao(GroupDao groupDao) {
        this.groupDao = groupDao;
    }

    public RoleDao getRoleDao() {
        return roleDao;
    }

    /**
     * Role lookups are needed by both addPolicy and addUser, whose converters take this DAO.
     */
    public void setRoleDao(RoleDao roleDao) {
        this.roleDao = roleDao;
    }

    public UserDao getUserDao() {
        return userDao;
    }

    public void setUserDao(UserDao userDao) {
        this.userDao = userDao;
    }

    public ProtocolDao getProtocolDao() {
        return protocolDao;
    }

    /**
     * Passed to the converters in addApplication and addPolicy.
     */
    public void setProtocolDao(ProtocolDao protocolDao) {
        this.protocolDao = protocolDao;
    }

    public NodeDao<Node> getNodeDao() {
        return nodeDao;
    }

    /**
     * Used by the machine operations and passed into policy conversion.
     */
    public void setNodeDao(NodeDao<Node> nodeDao) {
        this.nodeDao = nodeDao;
    }

    public PolicyDao getPolicyDao() {
        return policyDao;
    }

    public void setPolicyDao(PolicyDao policyDao) {
        this.policyDao = policyDao;
    }

    public NetworkDao getNetworkDao() {
        return networkDao;
    }

    /**
     * Only addPolicy reads this DAO, passing it to the policy converter.
     */
    public void setNetworkDao(NetworkDao networkDao) {
        this.networkDao = networkDao;
    }

    public TrustedNetworkDao getTrustedNetworkDao() {
        return trustedNetworkDao;
    }

    /**
     * Used by addMachineGroup and by policy conversion.
     */
    public void setTrustedNetworkDao(TrustedNetworkDao trustedNetworkDao) {
        this.trustedNetworkDao = trustedNetworkDao;
    }

    public NodeGroupDao getNodeGroupDao() {
        return nodeGroupDao;
    }

    /**
     * Used by addMachine to resolve groups and save each updated group, by the machine-group
     * operations, and by policy conversion.
     */
    public void setNodeGroupDao(NodeGroupDao nodeGroupDao) {
        this.nodeGroupDao = nodeGroupDao;
    }

    public ChargePlanDao getChargePlanDao() {
        return chargePlanDao;
    }

    public void setChargePlanDao(ChargePlanDao chargePlanDao) {
        this.chargePlanDao = chargePlanDao;
    }

    public ServiceLevelDao getServiceLevelDao() {
        return serviceLevelDao;
    }

    public void setServiceLevelDao(ServiceLevelDao serviceLevelDao) {
        this.serviceLevelDao = serviceLevelDao;
    }

    public TimeWindowDao getTimeWindowDao() {
        return timeWindowDao;
    }

    public void setTimeWindowDao(TimeWindowDao timeWindowDao) {
        this.timeWindowDao = timeWindowDao;
    }

    public DomainDao getDomainDao() {
        return domainDao;
    }

    /**
     * Read only by addUser and addUserGroup, whose converters take it.
     */
    public void setDomainDao(DomainDao domainDao) {
        this.domainDao = domainDao;
    }
}
