/*
 * Translator for VirtualManagementSystemType.NUTANIX_PRISM: UUIDs are formatted as "AHV-" followed
 * by the base class's hex-pair layout, and that prefix is stripped when parsing.
 * getFromProfilePrefix instead returns a regex matching any upper-case prefix and dash.
 */
package com.bellator.identity.imanager.backend.server;

import com.bellator.identity.common.data.VirtualManagementSystemType;

public class NutanixUuidHardwareProfileTranslator extends AbstractUuidVirtualMachineIdentifierHardwareProfileTranslator {

	private static final String HW_PROFILE_PREFIX = "AHV-";
	
	public VirtualManagementSystemType getVirtualManagementSystemType() {
		return VirtualManagementSystemType.NUTANIX_PRISM;
	}

	@Override
	protected String getFromProfilePrefix() {
		//Regex matching any upper-case prefix followed by a dash
		return "^(\\p{Upper}+)-";
	}
	@Override
	protected String getProfilePrefix() {
		return HW_PROFILE_PREFIX;
	}

}
