/*
 * Declares the SOAP contract for managing applications, charge plans, machines, machine groups,
 * policies, service levels, time windows, users and user groups through one web service. Every
 * kind except policy gets add, find and remove operations that take the whole entity object.
 * Policies are added by object but found, moved and removed by an int id, which getPolicyId
 * returns for a given Policy. Failures surface as checked faults from the api package, and each
 * method's throws clause lists the lookups that can fail for it.
 */
package com.bellator.identity.imanager.backend.service;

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

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

/**
 * The target namespace and service name become part of the published WSDL, so changing either
 * breaks clients generated against it.
 */
@WebService(targetNamespace = "http://www.vmsight.com/vmsightapi1.0/", name = "VmsightAPIService")
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE, style = SOAPBinding.Style.DOCUMENT, use = SOAPBinding.Use.LITERAL)
public interface VmsightAPIService {

	/**
	 * Each operation's SOAP action equals its method name; keep them in step when renaming, since
	 * the action string is what clients send.
	 */
	@WebMethod(action = "addApplication")
	public void addApplication(
			@WebParam(name = "application")
			Application application)
			throws OperationFailedFault, ParameterNotSetException;

	@WebMethod(action = "addChargePlan")
	public void addChargePlan(
			@WebParam(name = "chargePlan")
			ChargePlan chargePlan)
			throws OperationFailedFault, ParameterNotSetException;

	/**
	 * Adding a machine can report a missing group, while adding a machine group, below, reports a
	 * missing station group instead.
	 */
	@WebMethod(action = "addMachine")
	public void addMachine(
			@WebParam(name = "machine")
					Machine machine)
			throws GroupNotFoundException, OperationFailedFault, ParameterNotSetException;

	@WebMethod(action = "addMachineGroup")
	public void addMachineGroup(
			@WebParam(name = "machineGroup")
			MachineGroup machineGroup)
			throws OperationFailedFault, StationGroupNotFoundException, ParameterNotSetException;

	/**
	 * This is the widest throws clause in the interface: a policy add can fail with a not-found
	 * fault for applications, charge plans, groups, machines, service levels, time windows,
	 * station groups or users, so callers must be ready for each of these besides the parameter
	 * and generic faults.
	 */
	@WebMethod(action = "addPolicy")
	public void addPolicy(
			@WebParam(name = "policy")
			Policy policy)
			throws ApplicationNotFoundException, ChargePlanNotFoundException, GroupNotFoundException, MachineNotFoundException, OperationFailedFault, ParameterNotSetException, ServiceLevelNotFoundException, TimeWindowNotFoundException, StationGroupNotFoundException, UserNotFoundException;

	@WebMethod(action = "addServiceLevel")
	public void addServiceLevel(
			@WebParam(name = "serviceLevel")
			ServiceLevel serviceLevel)
			throws OperationFailedFault, ParameterNotSetException;

	@WebMethod(action = "addTimeWindow")
	public void addTimeWindow(
			@WebParam(name = "timeWindow")
			TimeWindow timeWindow)
			throws OperationFailedFault, ParameterNotSetException;

	/**
	 * Users and user groups are the only kinds whose add can fail on a missing domain.
	 */
	@WebMethod(action = "addUser")
	public void addUser(
			@WebParam(name = "user")
					User user)
			throws GroupNotFoundException, DomainNotFoundException, OperationFailedFault, ParameterNotSetException;

	/**
	 * Adding a user group can also fail on a missing user.
	 */
	@WebMethod(action = "addUserGroup")
	public void addUserGroup(
			@WebParam(name = "userGroup")
			UserGroup userGroup)
			throws DomainNotFoundException, OperationFailedFault, ParameterNotSetException, UserNotFoundException;

	/**
	 * Each find takes an entity of the same type as its query and returns a matching one, wrapped
	 * in a response element named after the action; a miss is reported through the declared
	 * not-found fault.
	 */
	@WebMethod(action = "findApplication")
	@WebResult(name = "findApplicationResponse")
	public Application findApplication(
			@WebParam(name = "application")
			Application application)
			throws ApplicationNotFoundException, OperationFailedFault;

	@WebMethod(action = "findChargePlan")
	@WebResult(name = "findChargePlanResponse")
	public ChargePlan findChargePlan(
			@WebParam(name = "chargePlan")
			ChargePlan chargePlan)
			throws ChargePlanNotFoundException, OperationFailedFault;

	@WebMethod(action = "findMachine")
	@WebResult(name = "findMachineResponse")
	public Machine findMachine(
			@WebParam(name = "machine")
			Machine machine) throws MachineNotFoundException, OperationFailedFault;

	/**
	 * findMachineGroup and findUserGroup both report a miss as GroupNotFoundException rather than
	 * a fault of their own.
	 */
	@WebMethod(action = "findMachineGroup")
	@WebResult(name = "findMachineGroupResponse")
	public MachineGroup findMachineGroup(
			@WebParam(name = "machineGroup")
			MachineGroup machineGroup)
			throws GroupNotFoundException, OperationFailedFault;

	@WebMethod(action = "findPolicyById")
	@WebResult(name = "findPolicyByIdResponse")
	public Policy findPolicyById(
			@WebParam(name = "policyId")
			int policyId)
			throws OperationFailedFault, PolicyNotFoundException;

	@WebMethod(action = "findServiceLevel")
	@WebResult(name = "findServiceLevelResponse")
	public ServiceLevel findServiceLevel(
			@WebParam(name = "serviceLevel")
			ServiceLevel serviceLevel)
			throws OperationFailedFault, ServiceLevelNotFoundException;

	@WebMethod(action = "findTimeWindow")
	@WebResult(name = "findTimeWindowResponse")
	public TimeWindow findTimeWindow(
			@WebParam(name = "timeWindow")
			TimeWindow timeWindow)
			throws OperationFailedFault, TimeWindowNotFoundException;

	@WebMethod(action = "findUser")
	@WebResult(name = "findUserResponse")
	public User findUser(
			@WebParam(name = "user")
					User user) throws OperationFailedFault, UserNotFoundException;

	@WebMethod(action = "findUserGroup")
	@WebResult(name = "findUserGroupResponse")
	public UserGroup findUserGroup(
			@WebParam(name = "userGroup")
			UserGroup userGroup)
			throws GroupNotFoundException, OperationFailedFault;

	/**
	 * This is the bridge from a Policy object to the id-based operations: find, both moves and
	 * remove all need the id it returns.
	 */
	@WebMethod(action = "getPolicyId")
	@WebResult(name = "getPolicyIdResponse")
	public int getPolicyId(
			@WebParam(name = "policy")
			Policy policy)
			throws OperationFailedFault, PolicyNotFoundException;

	/**
	 * The move operations take only the id and return nothing; an unknown id is reported as
	 * PolicyNotFoundException.
	 */
	@WebMethod(action = "movePolicyDownById")
	public void movePolicyDownById(
			@WebParam(name = "policyId")
			int policyId)
			throws OperationFailedFault, PolicyNotFoundException;

	@WebMethod(action = "movePolicyUpById")
	public void movePolicyUpById(
			@WebParam(name = "policyId")
			int policyId)
			throws OperationFailedFault, PolicyNotFoundException;

	/**
	 * Removes take the same entity object shape as add and find, and report a missing target with
	 * the matching not-found fault.
	 */
	@WebMethod(action = "removeApplication")
	public void removeApplication(
			@WebParam(name = "application")
			Application application)
			throws ApplicationNotFoundException, OperationFailedFault;

	@WebMethod(action = "removeChargePlan")
	public void removeChargePlan(
			@WebParam(name = "chargePlan")
			ChargePlan chargePlan)
			throws ChargePlanNotFoundException, OperationFailedFault;

	@WebMethod(action = "removeMachine")
	public void removeMachine(
			@WebParam(name = "machine")
			Machine machine) throws MachineNotFoundException, OperationFailedFault;

	@WebMethod(action = "removeMachineGroup")
	public void removeMachineGroup(
			@WebParam(name = "machineGroup")
			MachineGroup machineGroup) throws GroupNotFoundException, OperationFailedFault;

	/**
	 * Unlike the other removes, policies are removed by id, so a caller holding only a Policy
	 * object calls getPolicyId first.
	 */
	@WebMethod(action = "removePolicyById")
	public void removePolicyById(
			@WebParam(name = "policyId")
			int policyId)
			throws OperationFailedFault, PolicyNotFoundException;

	@WebMethod(action = "removeServiceLevel")
	public void removeServiceLevel(
			@WebParam(name = "serviceLevel")
			ServiceLevel serviceLevel)
			throws OperationFailedFault, ServiceLevelNotFoundException;

	@WebMethod(action = "removeTimeWindow")
	@WebResult(name = "removeTimeWindowResponse")
	public void removeTimeWindow(
			@WebParam(name = "timeWindow")
			TimeWindow timeWindow)
			throws OperationFailedFault, TimeWindowNotFoundException;

	@WebMethod(action = "removeUser")
	public void removeUser(
			@WebParam(name = "user")
					User user) throws OperationFailedFault, UserNotFoundException;

	@WebMethod(action = "removeUserGroup")
	public void removeUserGroup(
			@WebParam(name = "userGroup")
			UserGroup userGroup)
			throws GroupNotFoundException, OperationFailedFault;
}
