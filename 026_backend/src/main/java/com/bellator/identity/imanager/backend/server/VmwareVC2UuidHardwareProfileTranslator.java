/*
 * Translator for VirtualManagementSystemType.VMWARE_VC_2X: uses the base class's UUID layout with
 * the "VMware-" prefix for both formatting and parsing.
 */
package com.bellator.identity.imanager.backend.server;

import com.bellator.identity.common.data.VirtualManagementSystemType;

public class VmwareVC2UuidHardwareProfileTranslator extends AbstractUuidVirtualMachineIdentifierHardwareProfileTranslator {

	private static final String HW_PROFILE_PREFIX = "VMware-";
	
	@Override
	public VirtualManagementSystemType getVirtualManagementSystemType() {
		return VirtualManagementSystemType.VMWARE_VC_2X;
	}

	@Override
	protected String getProfilePrefix() {
		return HW_PROFILE_PREFIX;
	}
}
