/*
 * Checks that an API object carries the fields an add needs, and throws ParameterNotSetException
 * naming the first missing one. Each static method handles one type and tests its fields in a
 * fixed order, so only the first failure is reported. Reference fields count as unset when null.
 * Numeric fields count as unset when they hold Integer.MIN_VALUE or Short.MIN_VALUE, the same
 * values IdentityObjectConverter writes into the port and ICMP fields that do not apply. The
 * methods keep no state and return normally on success.
 */
package com.bellator.identity.imanager.backend.service.api.util;

import com.bellator.identity.imanager.backend.service.api.Application;
import com.bellator.identity.imanager.backend.service.api.ChargePlan;
import com.bellator.identity.imanager.backend.service.api.ChargePlanDiscountRate;
import com.bellator.identity.imanager.backend.service.api.Machine;
import com.bellator.identity.imanager.backend.service.api.MachineGroup;
import com.bellator.identity.imanager.backend.service.api.ParameterNotSetException;
import com.bellator.identity.imanager.backend.service.api.Policy;
import com.bellator.identity.imanager.backend.service.api.ServiceLevel;
import com.bellator.identity.imanager.backend.service.api.TimeWindow;
import com.bellator.identity.imanager.backend.service.api.User;
import com.bellator.identity.imanager.backend.service.api.UserGroup;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class ApiObjectValidator {
	/**
	 * Name and protocol are always required. Port or ICMP fields are required only for the
	 * protocols that use them, so an application with any other protocol id passes once name and
	 * protocol are set.
	 */
	public static void validateApplicationForAdd(Application object) throws ParameterNotSetException{
		if (object.getName() == null){
			throw new ParameterNotSetException("Name not set for application");
		}
		if (object.getProtocol() == null){
			throw new ParameterNotSetException("Protocol not set");
		}
		else {
			// The numeric id decides which extra fields apply: 6 and 17 are the ids
			// IdentityObjectConverter maps to TCP and UDP, and 1 to ICMP.
			int protocolId = ApiObjectConverter.getProtocolIdByName(object.getProtocol());
			if (protocolId == 6 || protocolId == 17){
				// If either bound is still Integer.MIN_VALUE the check fails, so a range with only
				// one end set is rejected. The two bounds are not compared with each other.
				if ((object.getPortMin() == Integer.MIN_VALUE) || (object.getPortMax() == Integer.MIN_VALUE)){
					throw new ParameterNotSetException("PortMin and PortMax must be set if protocol type is TCP or UDP");
				}
			}
			else if (protocolId == 1){
				if ((object.getIcmpType() == Short.MIN_VALUE) || (object.getIcmpCode() == Short.MIN_VALUE)){
					throw new ParameterNotSetException("IcmpType and icmpCode must be set if protocol type is ICMP");
				}
			}
		}		
	}
	
	/**
	 * Currency is not checked here. Cost and quantity count as set at any value other than
	 * Integer.MIN_VALUE, including zero or negative numbers.
	 */
	public static void validateChargePlanForAdd(ChargePlan object) throws ParameterNotSetException{
		if (object.getName() == null){
			throw new ParameterNotSetException("Name not set for Charge Plan");
		}
		if (object.getUnitMeter() == null){
			throw new ParameterNotSetException("Unit Meter not set");
		}
		if (object.getUnitCost() == Integer.MIN_VALUE){
			throw new ParameterNotSetException("Unit Cost not set");
		}
		if (object.getUnitQuantity() == Integer.MIN_VALUE){
			throw new ParameterNotSetException("Unit Quantity not set");
		}
	}
	
	public static void validateChargePlanDiscountRateForAdd(ChargePlanDiscountRate object) throws ParameterNotSetException{
		if(object.getDiscountPercent() == Integer.MIN_VALUE){
			throw new ParameterNotSetException("Discount Percent not set for charge plan.");
		}
		if(object.getMinimumUnitQuantity() == Integer.MIN_VALUE){
			throw new ParameterNotSetException("Minimum Unit Quantity not set for charge plan.");
		}
	}
	
	public static void validateMachineForAdd(Machine machine) throws ParameterNotSetException{
		if(machine.getName() == null){
			throw new ParameterNotSetException("Name not set for machine.");
		}
		if(machine.getFqmn() == null){
			throw new ParameterNotSetException("Fqmn not set for machine.");
		}
		if(machine.getIpaddress() == null){
			throw new ParameterNotSetException("IP address not set for machine.");
		}
		// An empty group set is accepted; only null is rejected.
		if(machine.getGroups() == null){
			throw new ParameterNotSetException("Groups can not be null for machine. Must at least have empty set.");
		}
		else{
			try {
				// InetAddress.getByName accepts a literal IPv4 or IPv6 address without a lookup
				// but resolves anything else as a host name. So a resolvable name also passes and
				// an unresolvable one fails here; the returned address is discarded.
				InetAddress.getByName(machine.getIpaddress());
	
			} 
			catch (UnknownHostException e) {
				throw new ParameterNotSetException("Invalid IP address: "+machine.getIpaddress()+".");
			}
		}
	}
	
	public static void validateMachineGroupForAdd(MachineGroup machineGroup) throws ParameterNotSetException{
		if(machineGroup.getName() == null){
			throw new ParameterNotSetException("Name not set for Machine Group.");
		}
	}
	
	public static void validatePolicyForAdd(Policy policy) throws ParameterNotSetException{
		
	}
	
	public static void validateServiceLevelForAdd(ServiceLevel serviceLevel) throws ParameterNotSetException{
		if(serviceLevel.getName() == null){
			throw new ParameterNotSetException("Name not set for Service Level.");
		}
		// The check fails only when both times are still Integer.MIN_VALUE. For example, a
		// response time of 200 with the transit time unset passes.
		if((serviceLevel.getApplicationResponseTime() == Integer.MIN_VALUE) && (serviceLevel.getRoundtripTransitTime() == Integer.MIN_VALUE)){
			throw new ParameterNotSetException("Either Round Trip Transit Time or Application Response Time must be set in Service Level.");
		}
	}
	
	public static void validateTimeWindowForAdd(TimeWindow window) throws ParameterNotSetException{
		if(window.getName() == null){
			throw new ParameterNotSetException("Name not set for Time Window");
		}
		// End time is tested before start time, so when both are null the message names End Time.
		// Their order relative to each other is not checked.
		if(window.getEndTime() == null){
			throw new ParameterNotSetException("End Time can not be null for Time Window");
		}
		if(window.getStartTime() == null){
			throw new ParameterNotSetException("Start Time can not be null for Time Window");
		}
	}
	
	public static void validateUserForAdd(User user) throws ParameterNotSetException{
		if(user.getName() == null){
			throw new ParameterNotSetException("Name not set for User");
		}
		if(user.getRole() == null){
			throw new ParameterNotSetException("Role not set for User");
		}
	}
	
	public static void validateUserGroupForAdd(UserGroup userGroup) throws ParameterNotSetException{
		if(userGroup.getName() == null){
			throw new ParameterNotSetException("Name not set for User Group");
		}
	}
}
