/*
 * Turns API request objects (applications, charge plans, machines, machine groups, policies,
 * service levels, time windows, users, user groups) into the common data objects used to add them.
 * Each public converter first passes its input to the matching ApiObjectValidator check, then
 * copies fields across. Names in the request are resolved to stored objects through the DAOs the
 * caller passes in. A missing name raises the matching not-found exception, and an omitted
 * reference usually falls back to a default object from the DAO. The class keeps no state, so
 * converters can be called in any order.
 */
package com.bellator.identity.imanager.backend.service.api.util;

import com.bellator.identity.common.data.ChargePlanDiscountRate;
import com.bellator.identity.common.data.DefaultApplication;
import com.bellator.identity.common.data.DefaultChargePlan;
import com.bellator.identity.common.data.DefaultChargePlanDiscountRate;
import com.bellator.identity.common.data.DefaultGroup;
import com.bellator.identity.common.data.DefaultInterface;
import com.bellator.identity.common.data.DefaultNode;
import com.bellator.identity.common.data.DefaultNodeGroup;
import com.bellator.identity.common.data.DefaultPolicy;
import com.bellator.identity.common.data.DefaultServiceLevel;
import com.bellator.identity.common.data.DefaultTimeWindow;
import com.bellator.identity.common.data.DefaultUser;
import com.bellator.identity.common.data.Domain;
import com.bellator.identity.common.data.DomainMember;
import com.bellator.identity.common.data.Group;
import com.bellator.identity.common.data.IcmpTypeCode;
import com.bellator.identity.common.data.MeterFactor;
import com.bellator.identity.common.data.Node;
import com.bellator.identity.common.data.NodeGroup;
import com.bellator.identity.common.data.PolicyNode;
import com.bellator.identity.common.data.PortRange;
import com.bellator.identity.common.data.Protocol;
import com.bellator.identity.common.data.Role;
import com.bellator.identity.common.data.TrustedNetwork;
import com.bellator.identity.imanager.backend.dao.data.ApplicationDao;
import com.bellator.identity.imanager.backend.dao.data.ChargePlanDao;
import com.bellator.identity.imanager.backend.dao.data.DomainDao;
import com.bellator.identity.imanager.backend.dao.data.GroupDao;
import com.bellator.identity.imanager.backend.dao.data.NetworkDao;
import com.bellator.identity.imanager.backend.dao.data.NodeDao;
import com.bellator.identity.imanager.backend.dao.data.NodeGroupDao;
import com.bellator.identity.imanager.backend.dao.data.ProtocolDao;
import com.bellator.identity.imanager.backend.dao.data.RoleDao;
import com.bellator.identity.imanager.backend.dao.data.ServiceLevelDao;
import com.bellator.identity.imanager.backend.dao.data.TimeWindowDao;
import com.bellator.identity.imanager.backend.dao.data.TrustedNetworkDao;
import com.bellator.identity.imanager.backend.dao.data.UserDao;
import com.bellator.identity.imanager.backend.service.api.Application;
import com.bellator.identity.imanager.backend.service.api.ApplicationNotFoundException;
import com.bellator.identity.imanager.backend.service.api.ChargePlan;
import com.bellator.identity.imanager.backend.service.api.ChargePlanNotFoundException;
import com.bellator.identity.imanager.backend.service.api.DomainNotFoundException;
import com.bellator.identity.imanager.backend.service.api.GroupNotFoundException;
import com.bellator.identity.imanager.backend.service.api.Machine;
import com.bellator.identity.imanager.backend.service.api.MachineGroup;
import com.bellator.identity.imanager.backend.service.api.MachineNotFoundException;
import com.bellator.identity.imanager.backend.service.api.ParameterNotSetException;
import com.bellator.identity.imanager.backend.service.api.Policy;
import com.bellator.identity.imanager.backend.service.api.ServiceLevel;
import com.bellator.identity.imanager.backend.service.api.ServiceLevelNotFoundException;
import com.bellator.identity.imanager.backend.service.api.StationGroupNotFoundException;
import com.bellator.identity.imanager.backend.service.api.TimeWindow;
import com.bellator.identity.imanager.backend.service.api.TimeWindowNotFoundException;
import com.bellator.identity.imanager.backend.service.api.User;
import com.bellator.identity.imanager.backend.service.api.UserGroup;
import com.bellator.identity.imanager.backend.service.api.UserNotFoundException;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Static-only converter holding no fields; every DAO it reads is supplied by the caller of each
 * method.
 */
public class ApiObjectConverter {

    /**
     * The protocol is looked up by its numeric id, so the DAO must hold protocols keyed by the
     * numbers getProtocolIdByName returns.
     */
    public static DefaultApplication convertApplication(final Application app, ProtocolDao pd) throws
	    ParameterNotSetException {
	ApiObjectValidator.validateApplicationForAdd(app);
	int protocolId = getProtocolIdByName(app.getProtocol());
	DefaultApplication appToAdd = new DefaultApplication();
	appToAdd.setName(app.getName());
	appToAdd.setProtocol((Protocol) pd.getById(protocolId));
	// Integer.MIN_VALUE in portMin and Short.MIN_VALUE in icmpCode mean "not supplied". A port
	// range wins over an ICMP type/code, and if both are unsupplied the application gets no
	// attribute.
	if (app.getPortMin() != Integer.MIN_VALUE) {
	    PortRange pr = new PortRange();
	    pr.setMin(app.getPortMin());
	    pr.setMax(app.getPortMax());
	    appToAdd.setAttribute(pr);
	} else if (app.getIcmpCode() != Short.MIN_VALUE) {
	    IcmpTypeCode icmpTC = new IcmpTypeCode();
	    icmpTC.setCode(app.getIcmpCode());
	    icmpTC.setType(app.getIcmpType());
	    appToAdd.setAttribute(icmpTC);
	}
	return appToAdd;
    }

    public static DefaultChargePlan convertChargePlan(ChargePlan cp) throws ParameterNotSetException {
	ApiObjectValidator.validateChargePlanForAdd(cp);
	DefaultChargePlan chargePlanToAdd = new DefaultChargePlan();
	chargePlanToAdd.setName(cp.getName());
	// Only USD and EUR are mapped; an enum value with no case leaves the currency unset, and a
	// null currency throws NullPointerException from the switch.
	switch (cp.getUnitCurrencyCode()) {
	    case USD:
		chargePlanToAdd.setUnitCurrencyCode("USD");
		break;
	    case EUR:
		chargePlanToAdd.setUnitCurrencyCode("EUR");
		break;
	}
	chargePlanToAdd.setUnitCost(cp.getUnitCost());
	chargePlanToAdd.setUnitQuantity(cp.getUnitQuantity());
	// Each API meter maps to the MeterFactor constant of the same name. An unmatched value leaves
	// the meter unset, and null throws NullPointerException.
	switch (cp.getUnitMeter()) {
	    case PER_CONNECTION_COUNT:
		chargePlanToAdd.setUnitMeter(MeterFactor.PER_CONNECTION_COUNT);
		break;
	    case PER_CONNECTION_HOUR:
		chargePlanToAdd.setUnitMeter(MeterFactor.PER_CONNECTION_HOUR);
		break;
	    case PER_CONNECTION_MINUTE:
		chargePlanToAdd.setUnitMeter(MeterFactor.PER_CONNECTION_MINUTE);
		break;
	    case PER_CONNECTION_SECOND:
		chargePlanToAdd.setUnitMeter(MeterFactor.PER_CONNECTION_SECOND);
		break;
	    case PER_BANDWIDTH_GB:
		chargePlanToAdd.setUnitMeter(MeterFactor.PER_BANDWIDTH_GB);
		break;
	    case PER_BANDWIDTH_MB:
		chargePlanToAdd.setUnitMeter(MeterFactor.PER_BANDWIDTH_MB);
		break;
	}
	Set<ChargePlanDiscountRate> cps = new HashSet<ChargePlanDiscountRate>();
	// The raw iterator's elements are cast to the API discount-rate type. Each one is validated
	// and converted in turn, so the first invalid rate aborts the whole charge plan with
	// ParameterNotSetException.
	for (Iterator it = cp.getDiscountRates().iterator(); it.hasNext();) {
	    com.bellator.identity.imanager.backend.service.api.ChargePlanDiscountRate originalCpdr =
		    (com.bellator.identity.imanager.backend.service.api.ChargePlanDiscountRate) it.next();
	    ChargePlanDiscountRate cpdr = convertChargePlanDiscountRate(originalCpdr);
	    cps.add(cpdr);
	}
	chargePlanToAdd.setDiscountRates(cps);
	return chargePlanToAdd;
    }

    /**
     * Copies only the discount percent and minimum unit quantity, after the rate passes its own
     * validation.
     */
    public static DefaultChargePlanDiscountRate convertChargePlanDiscountRate(
	    com.bellator.identity.imanager.backend.service.api.ChargePlanDiscountRate rate)
	    throws ParameterNotSetException {
	ApiObjectValidator.validateChargePlanDiscountRateForAdd(rate);
	DefaultChargePlanDiscountRate cpdiscount = new DefaultChargePlanDiscountRate();
	cpdiscount.setDiscountPercent(rate.getDiscountPercent());
	cpdiscount.setMinimumUnitQuantity(rate.getMinimumUnitQuantity());
	return cpdiscount;
    }

    /**
     * Returns null, not an exception, when the IP address cannot be resolved, so callers must
     * check for null before using the node.
     */
    public static DefaultNode convertMachine(Machine machine, NodeGroupDao nGD) throws GroupNotFoundException,
	    ParameterNotSetException {
	ApiObjectValidator.validateMachineForAdd(machine);
	DefaultNode machineToAdd = new DefaultNode();
	machineToAdd.setName(machine.getName());
	machineToAdd.setFQMN(machine.getFqmn());
	machineToAdd.setDescription(machine.getDescription());
	// The node always gets exactly one interface, built from the single IP address string.
	Set interfaces = new HashSet();
	DefaultInterface ipHolder = new DefaultInterface();
	try {
	    // InetAddress.getByName parses a literal IP without a lookup but resolves a host name
	    // through DNS. It throws UnknownHostException when neither works.
	    ipHolder.setIpAddress(InetAddress.getByName(machine.getIpaddress()));
	} catch (UnknownHostException ex) {
	    return null;
	}
	interfaces.add(ipHolder);
	machineToAdd.setInterfaces(interfaces);
	Set<NodeGroup> groups = new HashSet<NodeGroup>();
	// A null group list yields an empty group set rather than an error.
	if (machine.getGroups() != null) {
	    for (String group : machine.getGroups()) {
		NodeGroup nG = null;
		try {
		    // Takes the first node group returned for the name. An empty result makes toArray()[0]
		    // throw ArrayIndexOutOfBoundsException, a subclass of IndexOutOfBoundsException, which
		    // the catch turns into GroupNotFoundException.
		    nG = (NodeGroup) nGD.getByName(group).toArray()[0];
		    groups.add(nG);
		} catch (IndexOutOfBoundsException ex) {
		    throw new GroupNotFoundException("Could not find machine group by name: " + group + ".");
		}
	    }
	}
	machineToAdd.setGroups(groups);
	return machineToAdd;
    }

    public static DefaultNodeGroup convertMachineGroup(MachineGroup machineGroup, TrustedNetworkDao tnd)
	    throws ParameterNotSetException, StationGroupNotFoundException {
	ApiObjectValidator.validateMachineGroupForAdd(machineGroup);
	DefaultNodeGroup groupToAdd = new DefaultNodeGroup();
	groupToAdd.setName(machineGroup.getName());
	TrustedNetwork tN = null;
	// With no station group name, the trusted network with id 1 is used as the default; if it is
	// absent, the conversion fails.
	if (machineGroup.getStationGroupName() == null) {
	    tN = (TrustedNetwork) tnd.getById(1);
	    if (tN == null) {
		throw new StationGroupNotFoundException("No default station group.");
	    }
	} else {
	    tN = tnd.getByName(machineGroup.getStationGroupName());
	    if (tN == null) {
		throw new StationGroupNotFoundException("Trusted Network not found by name: " + machineGroup.getStationGroupName() + ".");
	    }
	}
	groupToAdd.setTrustedNetwork(tN);
	groupToAdd.setDescription(machineGroup.getDescription());
	return groupToAdd;
    }

    /**
     * Resolves every named reference of the policy through the supplied DAOs. The first lookup
     * that fails throws, so no partly built policy is returned.
     */
    public static DefaultPolicy convertPolicy(Policy policy, ApplicationDao aD, ChargePlanDao cPD, NodeGroupDao nGD, NetworkDao nD,
	    NodeDao<Node> nodeD, ProtocolDao pD, RoleDao rD, ServiceLevelDao sLD, TimeWindowDao tWD, TrustedNetworkDao tND, UserDao uD)
	    throws ApplicationNotFoundException, ChargePlanNotFoundException, StationGroupNotFoundException, GroupNotFoundException,
	    MachineNotFoundException, ParameterNotSetException, ServiceLevelNotFoundException, TimeWindowNotFoundException,
	    UserNotFoundException {
	ApiObjectValidator.validatePolicyForAdd(policy);
	DefaultPolicy policyToAdd = new DefaultPolicy();
	policyToAdd.setNotApplication(policy.isNotApplication());
	policyToAdd.setNotDestination(policy.isNotDestination());
	policyToAdd.setNotSource(policy.isNotSource());
	policyToAdd.setNotSourceApplication(policy.isNotSourceApplication());
	policyToAdd.setNotTimeWindow(policy.isNotTimeWindow());
	policyToAdd.setNotUser(policy.isNotUser());
	// For example, PARTIAL becomes logging value 1 and FULL becomes 3.
	policyToAdd.setLogging(ApiObjectConverter.convertToSystemLoggingValue(policy.getLogType()));
	// Authorize maps to action 0 and deny to action 1.
	policyToAdd.setAction(policy.isAuthorize() ? 0 : 1);
	// A null source or destination means "any", taken as the first special object from the network
	// DAO. That list must be non-empty, or get(0) throws IndexOutOfBoundsException.
	policyToAdd.setSource(policy.getSource() == null ? (PolicyNode) nD.getSpecialObjects().get(0) : IdentityObjectFinder.findNode(policy.getSource(), nGD, nodeD));
	policyToAdd.setDestination(policy.getDestination() == null ? (PolicyNode) nD.getSpecialObjects().get(0) : IdentityObjectFinder.findNode(policy.getDestination(), nGD, nodeD));
	// Null user and application fields fall back to the first special object of the user and
	// application DAOs in the same way.
	policyToAdd.setUser(policy.getUser() == null ? (DomainMember) uD.getSpecialObjects().get(0) : (DomainMember) IdentityObjectFinder.findUser(policy.getUser(), uD));
	policyToAdd.setSourceApplication(policy.getSourceApp() == null ? (com.bellator.identity.common.data.Application) aD.getSpecialObjects().get(0) : IdentityObjectFinder.findApp(policy.getSourceApp(), aD));
	policyToAdd.setApplication(policy.getApplication() == null ? (com.bellator.identity.common.data.Application) aD.getSpecialObjects().get(0) : IdentityObjectFinder.findApp(policy.getApplication(), aD));
	// Charge plan, service level, time window and priority are optional and stay unset on the
	// policy when absent.
	if (policy.getChargePlan() != null) {
	    policyToAdd.setChargePlan(IdentityObjectFinder.findChargePlan(policy.getChargePlan(), cPD));
	}
	if (policy.getServiceLevel() != null) {
	    policyToAdd.setServiceLevel(IdentityObjectFinder.findServiceLevel(policy.getServiceLevel(), sLD));
	}
	if (policy.getTimeWindow() != null) {
	    policyToAdd.setTimeWindow(IdentityObjectFinder.findTimeWindow(policy.getTimeWindow(), tWD));
	}
	if (policy.getPriority() != null) {
	    policyToAdd.setRuleOrder(policy.getPriority());
	}
	// Chooses the trusted network with the same rule as convertMachineGroup: id 1 by default,
	// otherwise a lookup by name.
	TrustedNetwork tN = null;
	if (policy.getStationGroupName() == null) {
	    tN = (TrustedNetwork) tND.getById(1);
	    if (tN == null) {
		throw new StationGroupNotFoundException("No default station group.");
	    }
	} else {
	    tN = tND.getByName(policy.getStationGroupName());
	    if (tN == null) {
		throw new StationGroupNotFoundException("Could not find a station group by name: " + policy.getStationGroupName() + ".");
	    }
	}
	policyToAdd.setTrustedNetwork(tN);
	return policyToAdd;
    }

    public static DefaultServiceLevel convertServiceLevel(ServiceLevel serviceLevel) throws ParameterNotSetException {
	ApiObjectValidator.validateServiceLevelForAdd(serviceLevel);
	DefaultServiceLevel serviceLevelToAdd = new DefaultServiceLevel();
	serviceLevelToAdd.setName(serviceLevel.getName());
	// Integer.MIN_VALUE marks an unsupplied time, in which case the field keeps the
	// DefaultServiceLevel default.
	if (serviceLevel.getApplicationResponseTime() != Integer.MIN_VALUE) {
	    serviceLevelToAdd.setApplicationResponseTime(serviceLevel.getApplicationResponseTime());
	}
	if (serviceLevel.getRoundtripTransitTime() != Integer.MIN_VALUE) {
	    serviceLevelToAdd.setRoundtripTransitTime(serviceLevel.getRoundtripTransitTime());
	}
	return serviceLevelToAdd;
    }

    public static DefaultTimeWindow convertTimeWindow(TimeWindow tW) throws ParameterNotSetException {
	ApiObjectValidator.validateTimeWindowForAdd(tW);
	DefaultTimeWindow timeWindowToAdd = new DefaultTimeWindow();
	// One formatter checks both times. The parsed Date is discarded, and the original strings are
	// stored unchanged.
	DateFormat temp = new SimpleDateFormat("HH:mm");
	try {
	    // dates must be in the right format so SimpleDateFormat's parse method is being used to validate the input.
	    temp.parse(tW.getStartTime());
	    timeWindowToAdd.setStartTime(tW.getStartTime());
	} catch (ParseException e) {
	    throw new ParameterNotSetException("Start Time must be in format HH:mm where H is hours and m is minutes");
	}
	try {
	    temp.parse(tW.getEndTime());
	    timeWindowToAdd.setEndTime(tW.getEndTime());
	} catch (ParseException e) {
	    throw new ParameterNotSetException("End Time must be in format HH:mm where H is hours and m is minutes");
	}
	timeWindowToAdd.setName(tW.getName());
	// Builds a day bitmask with Sunday as bit 0 (value 1) through Saturday as bit 6 (value 64).
	// Monday, Wednesday and Friday give 2 + 8 + 32 = 42, every day gives 127, and no day gives 0.
	int daysOfweek = 0;
	if (tW.isActiveOnSunday()) {
	    daysOfweek += 1;
	}
	if (tW.isActiveOnMonday()) {
	    daysOfweek += 2;
	}
	if (tW.isActiveOnTuesday()) {
	    daysOfweek += 4;
	}
	if (tW.isActiveOnWednesday()) {
	    daysOfweek += 8;
	}
	if (tW.isActiveOnThursday()) {
	    daysOfweek += 16;
	}
	if (tW.isActiveOnFriday()) {
	    daysOfweek += 32;
	}
	if (tW.isActiveOnSaturday()) {
	    daysOfweek += 64;
	}
	timeWindowToAdd.setDaysOfWeek(daysOfweek);
	return timeWindowToAdd;
    }

    /**
     * Group and domain lookups happen before any field is copied, so a missing group or domain
     * fails before the role is resolved.
     */
    public static DefaultUser convertUser(User user, DomainDao domainD, GroupDao groupD, RoleDao roleD)
	    throws GroupNotFoundException, DomainNotFoundException, ParameterNotSetException {
	ApiObjectValidator.validateUserForAdd(user);
	DefaultUser userToAdd = new DefaultUser();
	Set<Group> groups = new HashSet<Group>();
	if (user.getGroups() != null) {
	    for (String groupName : user.getGroups()) {
		try {
		    // Takes the first group the DAO returns for the name. An empty list makes get(0) throw
		    // IndexOutOfBoundsException, reported as GroupNotFoundException.
		    groups.add((Group) groupD.getByName(false, groupName, true, false).get(0));
		} catch (IndexOutOfBoundsException ex) {
		    throw new GroupNotFoundException("Could not find group by name: " + groupName + ".");
		}
	    }
	}
	if (user.getDomainName() != null) {
	    Domain userDomain = domainD.getByName(user.getDomainName());
	    if (userDomain == null) {
		throw new DomainNotFoundException("No domain exists for domain name: " + user.getDomainName() + ".");
	    } else {
		userToAdd.setDomain(userDomain);
	    }
	} else {
	    // Without a domain name, the user joins the first special domain, which must exist or
	    // get(0) throws.
	    Domain defaultDomain = (Domain) domainD.getSpecialObjects().get(0);
	    userToAdd.setDomain(defaultDomain);
	}
	userToAdd.setGroups(groups);
	userToAdd.setEmail(user.getEmail());
	userToAdd.setName(user.getName());
	// The role enum becomes a numeric id before lookup; for example, POLICY_ADMIN gives 200, so
	// roleD.getById(200) is returned.
	userToAdd.setRole((Role) roleD.getById(ApiObjectConverter.convertFromRoleToId(user.getRole())));
	userToAdd.setActive(user.getActive());
	userToAdd.setRegistered(user.isRegistered());
	// The uid is always Integer.MIN_VALUE here and is never taken from the API user.
	userToAdd.setUid(Integer.MIN_VALUE);
	return userToAdd;
    }

    /**
     * Unlike the group list in convertUser, the user list is iterated without a null check, so a
     * null list throws NullPointerException.
     */
    public static Group convertUserGroup(UserGroup userGroup, DomainDao domainD, UserDao userD)
	    throws DomainNotFoundException, ParameterNotSetException, UserNotFoundException {
	ApiObjectValidator.validateUserGroupForAdd(userGroup);
	Group groupToAdd = new DefaultGroup();
	groupToAdd.setName(userGroup.getName());
	if (userGroup.getDomainName() != null) {
	    Domain userDomain = domainD.getByName(userGroup.getDomainName());
	    if (userDomain == null) {
		throw new DomainNotFoundException("No domain exists for domain name: " + userGroup.getDomainName() + ".");
	    } else {
		groupToAdd.setDomain(userDomain);
	    }
	} else {
	    Domain defaultDomain = (Domain) domainD.getSpecialObjects().get(0);
	    groupToAdd.setDomain(defaultDomain);
	}
	Set<com.bellator.identity.common.data.User> userList = new HashSet<com.bellator.identity.common.data.User>();
	for (String userName : userGroup.getUsers()) {
	    // When several users share a name, the first one returned is added; none at all raises
	    // UserNotFoundException.
	    List<com.bellator.identity.common.data.User> tempUserList = userD.getByName(userName);
	    if (tempUserList.size() > 0) {
		userList.add(tempUserList.get(0));
	    } else {
		throw new UserNotFoundException("Could not find User by name: " + userName + ".");
	    }
	}
	groupToAdd.setUsers(userList);
	return groupToAdd;
    }

    /**
     * Returns the IP protocol numbers (TCP 6, UDP 17, ICMP 1). Integer.MIN_VALUE stands for a null
     * or unmatched protocol, and that value is then passed to the protocol DAO unchanged.
     */
    public static int getProtocolIdByName(Application.ProtocolName pN) {

	if (pN == null) {
	    return Integer.MIN_VALUE;
	}

	switch (pN) {
	    case TCP:
		return 6;
	    case UDP:
		return 17;
	    case ICMP:
		return 1;
	}

	return Integer.MIN_VALUE;
    }

    /**
     * FULL and the fallback both map to 3. A null log type throws NullPointerException from the
     * switch.
     */
    private static int convertToSystemLoggingValue(Policy.LogType logType) {
	switch (logType) {
	    case NONE:
		return 0;
	    case PARTIAL:
		return 1;
	    case FULL:
		return 3;
	}
	return 3;
    }

    /**
     * Maps each role to its stored role id. A null role throws NullPointerException from the
     * switch, and an unmatched role yields Integer.MIN_VALUE for the role lookup.
     */
    private static int convertFromRoleToId(User.UserRole role) {
	switch (role) {
	    case USER:
		return 100;
	    case REPORT_ADMIN:
		return 160;
	    case POLICY_ADMIN:
		return 200;
	    case PORTAL_ADMIN:
		return 600;
	}
	return Integer.MIN_VALUE;
    }
}
