/*
 * Turns data-layer identity objects into the service API objects, one static method per type.
 * Larger conversions call the smaller ones. A policy is built from converted applications, charge
 * plan, policy nodes, service level and time window, and a charge plan from its converted discount
 * rates. Private helpers map numeric codes (protocol ids, role ids, logging levels, a day-of-week
 * bit mask) to API enums or flags. Port and ICMP fields that do not apply get the MIN_VALUE values
 * ApiObjectValidator reads as unset. Most converters return null for a null input.
 */
package com.bellator.identity.imanager.backend.service.api.util;

import com.bellator.identity.common.data.ApplicationAttribute;
import com.bellator.identity.common.data.ChargePlanDiscountRate;
import com.bellator.identity.common.data.Group;
import com.bellator.identity.common.data.IcmpTypeCode;
import com.bellator.identity.common.data.Interface;
import com.bellator.identity.common.data.Node;
import com.bellator.identity.common.data.NodeGroup;
import com.bellator.identity.common.data.PolicyNodeType;
import com.bellator.identity.common.data.PortRange;
import com.bellator.identity.imanager.backend.service.api.Machine;
import com.bellator.identity.imanager.backend.service.api.MachineGroup;
import com.bellator.identity.imanager.backend.service.api.Policy;
import com.bellator.identity.imanager.backend.service.api.PolicyNode;
import com.bellator.identity.imanager.backend.service.api.ServiceLevel;
import com.bellator.identity.imanager.backend.service.api.TimeWindow;
import com.bellator.identity.imanager.backend.service.api.User;
import com.bellator.identity.imanager.backend.service.api.UserGroup;

public class IdentityObjectConverter {

	/**
	 * The result carries only the name, the protocol, and either a port range or an ICMP type and
	 * code, chosen by the runtime class of the data attribute.
	 */
	public static com.bellator.identity.imanager.backend.service.api.Application convertFromApplication(com.bellator.identity.common.data.Application identityApp)
	{		
		if (identityApp == null)
		{
			return null;
		}
		
		com.bellator.identity.imanager.backend.service.api.Application app = new com.bellator.identity.imanager.backend.service.api.Application();
		//copy the bit of data from the identityApp object to app object.
		app.setName(identityApp.getName());
		
		// A protocol id other than 1, 6 or 17 maps to null, so the API protocol is then null, just
		// as when the data protocol is missing.
		if (identityApp.getProtocol() != null)
		{
			app.setProtocol(getProtocolNameById(identityApp.getProtocol().getId()));
		}
		
		
		// A port range takes precedence, and the ICMP fields are set to Short.MIN_VALUE so only
		// one attribute kind looks set. For example, a range of 80 to 443 gives portMin 80,
		// portMax 443 and both ICMP fields at Short.MIN_VALUE.
		if (getPortRange(identityApp.getAttribute()) != null)
		{
			PortRange portRange = getPortRange(identityApp.getAttribute());
			app.setPortMin(portRange.getMin());
			app.setPortMax(portRange.getMax());	
			app.setIcmpType(Short.MIN_VALUE);
			app.setIcmpCode(Short.MIN_VALUE);
		}
		
		else if (getTypeCode(identityApp.getAttribute()) != null)
		{
			// Mirrors the port case: type and code are copied and both ports get
			// Integer.MIN_VALUE. If the attribute is neither kind, none of the four fields is set
			// by this method.
			IcmpTypeCode typeCode = getTypeCode(identityApp.getAttribute());
			app.setIcmpType(typeCode.getType());
			app.setIcmpCode(typeCode.getCode());
			app.setPortMin(Integer.MIN_VALUE);
			app.setPortMax(Integer.MIN_VALUE);
		}
		
		return app;
	}
	
	/**
	 * Currency codes other than exactly "USD" or "EUR" leave the API currency unset, since the
	 * comparison is exact and case-sensitive.
	 */
	public static com.bellator.identity.imanager.backend.service.api.ChargePlan convertFromChargePlan(com.bellator.identity.common.data.ChargePlan chargePlan)
	{
		if (chargePlan == null)
			return null;
		
		com.bellator.identity.imanager.backend.service.api.ChargePlan apiChargePlan = new com.bellator.identity.imanager.backend.service.api.ChargePlan();
		apiChargePlan.setName(chargePlan.getName());
		
		//set the currency type
		if (chargePlan.getUnitCurrencyCode().equals("USD"))
		{
			apiChargePlan.setUnitCurrencyCode(com.bellator.identity.imanager.backend.service.api.ChargePlan.CurrencyType.USD);
		}
		else if (chargePlan.getUnitCurrencyCode().equals("EUR"))
		{
			apiChargePlan.setUnitCurrencyCode(com.bellator.identity.imanager.backend.service.api.ChargePlan.CurrencyType.EUR);
		}
				
		apiChargePlan.setUnitCost(chargePlan.getUnitCost());
		apiChargePlan.setUnitQuantity(chargePlan.getUnitQuantity());
		
		// Each data meter value maps to the API constant of the same name. A value with no case
		// here leaves the API meter unset.
		switch(chargePlan.getUnitMeter())
		{
			case PER_CONNECTION_COUNT: apiChargePlan.setUnitMeter(com.bellator.identity.imanager.backend.service.api.ChargePlan.MeterFactorType.PER_CONNECTION_COUNT);
										break;
			case PER_CONNECTION_HOUR: apiChargePlan.setUnitMeter(com.bellator.identity.imanager.backend.service.api.ChargePlan.MeterFactorType.PER_CONNECTION_HOUR);
									 	break;
			case PER_CONNECTION_MINUTE: apiChargePlan.setUnitMeter(com.bellator.identity.imanager.backend.service.api.ChargePlan.MeterFactorType.PER_CONNECTION_MINUTE);
									 	break;
			case PER_CONNECTION_SECOND: apiChargePlan.setUnitMeter(com.bellator.identity.imanager.backend.service.api.ChargePlan.MeterFactorType.PER_CONNECTION_SECOND);
									 	break;
			case PER_BANDWIDTH_GB: apiChargePlan.setUnitMeter(com.bellator.identity.imanager.backend.service.api.ChargePlan.MeterFactorType.PER_BANDWIDTH_GB);
									 	break;
			case PER_BANDWIDTH_MB: apiChargePlan.setUnitMeter(com.bellator.identity.imanager.backend.service.api.ChargePlan.MeterFactorType.PER_BANDWIDTH_MB);
									 	break;
		}
		
		//Copy the discount rates.
		for (ChargePlanDiscountRate tempDiscountRate: chargePlan.getDiscountRates())
		{
			// Each rate is converted separately and added through getDiscountRates(), which relies
			// on a new API plan already returning a collection there.
			com.bellator.identity.imanager.backend.service.api.ChargePlanDiscountRate discountRate = convertFromDiscountRate(tempDiscountRate);
			apiChargePlan.getDiscountRates().add(discountRate);
		}
		
		return apiChargePlan;
	}
	
	public static com.bellator.identity.imanager.backend.service.api.ChargePlanDiscountRate convertFromDiscountRate (ChargePlanDiscountRate identityDiscountRate)
	{
		if (identityDiscountRate == null)
			return null;
		
		com.bellator.identity.imanager.backend.service.api.ChargePlanDiscountRate discounRate = new com.bellator.identity.imanager.backend.service.api.ChargePlanDiscountRate();
		discounRate.setDiscountPercent(identityDiscountRate.getDiscountPercent());
		discounRate.setMinimumUnitQuantity(identityDiscountRate.getMinimumUnitQuantity());
		
		return discounRate;
	}
	
	public static Machine convertFromNode(Node node){
		if(node == null){
			return null;
		}
		else{
			Machine machine = new Machine();
			machine.setName(node.getName());
			machine.setDescription(node.getDescription());
			machine.setFqmn(node.getFQMN());
			Interface manageInterface = node.getManagementInterface();
			machine.setIpaddress(manageInterface.getIpAddress().getHostAddress());
			// Groups are kept by name only, so the API machine refers to groups rather than
			// holding converted group objects.
			for(NodeGroup nodeGroup : node.getGroups()){
				machine.getGroups().add(nodeGroup.getName());
			}
			return machine;
		}
	}
	
	public static MachineGroup convertFromNodeGroup(NodeGroup nodeGroup){
		if(nodeGroup == null){
			return null;
		}
		else{
			MachineGroup machineGroup = new MachineGroup();
			machineGroup.setName(nodeGroup.getName());
			// A group with no trusted network gets a null station group name.
			if(nodeGroup.getTrustedNetwork() != null){
				machineGroup.setStationGroupName(nodeGroup.getTrustedNetwork().getName());
			}
			else{
				machineGroup.setStationGroupName(null);
			}
			machineGroup.setDescription(nodeGroup.getDescription());
			return machineGroup;
		}
	}
	
	public static Policy convertFromPolicy(com.bellator.identity.common.data.Policy policy){
		if(policy == null){
			return null;
		}
		else{
			Policy apiPolicy = new Policy();
			// Sub-objects pass through the other converters, each of which returns null for null
			// input. So a missing application, charge plan, node, service level or time window
			// stays null in the API policy.
			apiPolicy.setApplication(convertFromApplication(policy.getApplication()));
			//if action == 0, then it is Allow
			apiPolicy.setAuthorize(policy.getAction() == 0);
			apiPolicy.setChargePlan(convertFromChargePlan(policy.getChargePlan()));
			apiPolicy.setDestination(convertFromPolicyNode(policy.getDestination()));
			apiPolicy.setLogType(convertFromSystemLoggingValue(policy.getLogging()));
			apiPolicy.setNotApplication(policy.isNotApplication());
			apiPolicy.setNotDestination(policy.isNotDestination());
			apiPolicy.setNotSource(policy.isNotSource());
			apiPolicy.setNotSourceApplication(policy.isNotSourceApplication());
			apiPolicy.setNotTimeWindow(policy.isNotTimeWindow());
			apiPolicy.setNotUser(policy.isNotUser());
			// The data rule order becomes the API priority unchanged.
			apiPolicy.setPriority(policy.getRuleOrder());
			apiPolicy.setServiceLevel(convertFromServiceLevel(policy.getServiceLevel()));
			apiPolicy.setSource(convertFromPolicyNode(policy.getSource()));
			apiPolicy.setSourceApp(convertFromApplication(policy.getSourceApplication()));
			apiPolicy.setStationGroupName(policy.getTrustedNetwork().getName());
			apiPolicy.setTimeWindow(convertFromTimeWindow(policy.getTimeWindow()));
			return apiPolicy;
		}
	}
	
	public static PolicyNode convertFromPolicyNode(com.bellator.identity.common.data.PolicyNode policyNode){
		if(policyNode == null){
			return null;
		}
		else{
			PolicyNode apiPolicyNode = new PolicyNode();
			apiPolicyNode.setFqmnOrGroupName(policyNode.getName());
			
			// Servers and workstations both become MACHINE, and node groups become MACHINE_GROUP.
			// Any other type leaves the API type unset while the name is still copied.
			if(policyNode.getType() == PolicyNodeType.SERVER || policyNode.getType() == PolicyNodeType.WORKSTATION){
				apiPolicyNode.setType(PolicyNode.NodeTypeEnum.MACHINE);
			}
			else if(policyNode.getType() == PolicyNodeType.NODEGROUP){
				apiPolicyNode.setType(PolicyNode.NodeTypeEnum.MACHINE_GROUP);
			}
			return apiPolicyNode;
		}
	}
	
	/**
	 * Only ids 1, 6 and 17 have names; any other id returns null.
	 */
	private static com.bellator.identity.imanager.backend.service.api.Application.ProtocolName getProtocolNameById(int id)
	{
		com.bellator.identity.imanager.backend.service.api.Application.ProtocolName protocolName = null;
		
		switch (id)
		{
		case 1: protocolName = com.bellator.identity.imanager.backend.service.api.Application.ProtocolName.ICMP;
		break;
		case 6: protocolName = com.bellator.identity.imanager.backend.service.api.Application.ProtocolName.TCP;
		break;
		case 17: protocolName = com.bellator.identity.imanager.backend.service.api.Application.ProtocolName.UDP;
		break;
		}
		return protocolName;
	}
	
	/**
	 * Returns the attribute cast to PortRange, or null when it is another kind or null. instanceof
	 * is false for null, so no separate null check is needed.
	 */
	private static PortRange getPortRange(ApplicationAttribute appAttr) {
		PortRange pr = null;
		if(appAttr instanceof PortRange)
		{
			pr = (PortRange) appAttr;
		}
		return pr;
	}
	
	/**
	 * Same pattern as getPortRange, for the ICMP attribute kind.
	 */
	private static IcmpTypeCode getTypeCode(ApplicationAttribute appAttr) {
		IcmpTypeCode icmp = null;
		if(appAttr instanceof IcmpTypeCode)
		{
			icmp = (IcmpTypeCode) appAttr;
		}
		return icmp;
	}
	
	public static ServiceLevel convertFromServiceLevel(com.bellator.identity.common.data.ServiceLevel serviceLevel){
		if(serviceLevel == null){
			return null;
		}
		ServiceLevel apiServiceLevel = new ServiceLevel();
		apiServiceLevel.setApplicationResponseTime(serviceLevel.getApplicationResponseTime());
		apiServiceLevel.setName(serviceLevel.getName());
		apiServiceLevel.setRoundtripTransitTime(serviceLevel.getRoundtripTransitTime());
		return apiServiceLevel;
	}
	
	public static TimeWindow convertFromTimeWindow(com.bellator.identity.common.data.TimeWindow timeWindow){
		
		if(timeWindow == null){
			return null;
		}
		TimeWindow apiTimeWindow = new TimeWindow();
		apiTimeWindow.setStartTime(timeWindow.getStartTime());
		apiTimeWindow.setEndTime(timeWindow.getEndTime());
		apiTimeWindow.setName(timeWindow.getName());
		// Bit 0x01 is Sunday through bit 0x40 for Saturday; for example, a mask of 0x22 turns on
		// Monday and Friday. Days whose bit is clear are not set here, and higher bits are
		// ignored.
		if((timeWindow.getDaysOfWeek() & 0x01) == 0x01){
			apiTimeWindow.setActiveOnSunday(true);
		}
		if((timeWindow.getDaysOfWeek() & 0x02) == 0x02){
			apiTimeWindow.setActiveOnMonday(true);
		}
		if((timeWindow.getDaysOfWeek() & 0x04) == 0x04){
			apiTimeWindow.setActiveOnTuesday(true);
		}
		if((timeWindow.getDaysOfWeek() & 0x08) == 0x08){
			apiTimeWindow.setActiveOnWednesday(true);
		}
		if((timeWindow.getDaysOfWeek() & 0x10) == 0x10){
			apiTimeWindow.setActiveOnThursday(true);
		}
		if((timeWindow.getDaysOfWeek() & 0x20) == 0x20){
			apiTimeWindow.setActiveOnFriday(true);
		}
		if((timeWindow.getDaysOfWeek() & 0x40) == 0x40){
			apiTimeWindow.setActiveOnSaturday(true);
		}
		return apiTimeWindow;
	}
	
	/**
	 * The user and its role must be non-null, since both are read without a check. The role id
	 * goes through convertFromIdToRole, and groups are reduced to their names.
	 */
	public static User convertFromUser(com.bellator.identity.common.data.User identityUser){
		User apiUser = new User();
		apiUser.setEmail(identityUser.getEmail());
		apiUser.setName(identityUser.getName());
		apiUser.setRole(convertFromIdToRole(identityUser.getRole().getId()));
		
		apiUser.setActive(identityUser.isActive());
		apiUser.setRegistered(identityUser.isRegistered());
		
		for (Group group: identityUser.getGroups() ){
			apiUser.getGroups().add(group.getName());
		}
		
		return apiUser;
	}
	
	/**
	 * Builds a user group holding only the group's name and its members' names; the group must be
	 * non-null.
	 */
	public static UserGroup copyFromGroup(Group group){
		UserGroup userGroup = new UserGroup();
		userGroup.setName(group.getName());
		for(com.bellator.identity.common.data.User user : group.getUsers()){
			userGroup.getUsers().add(user.getName());
		}
		return userGroup;
	}
	
	/**
	 * Maps the four known role ids. Any other id gives null, which validateUserForAdd rejects as a
	 * missing role.
	 */
	private static User.UserRole convertFromIdToRole (int roleId) {
		switch(roleId){
			case 100: return User.UserRole.USER;
			case 200: return User.UserRole.POLICY_ADMIN;
			case 160: return User.UserRole.REPORT_ADMIN;
			case 600: return User.UserRole.PORTAL_ADMIN;
			default: return null;
		}
	}
	
	/**
	 * 0 maps to NONE and 1 to PARTIAL; every other value, e.g. 2 or -1, is treated as FULL.
	 */
	private static Policy.LogType convertFromSystemLoggingValue(int systemLoggingValue){
		switch(systemLoggingValue){
			case 0: return Policy.LogType.NONE;
			case 1: return Policy.LogType.PARTIAL;
			default: return Policy.LogType.FULL;
		}
	}
}
