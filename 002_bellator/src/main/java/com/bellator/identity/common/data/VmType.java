package com.bellator.identity.common.data;

import com.bellator.identity.common.data.annotations.EnumIntegerId;

import javax.xml.bind.annotation.XmlType;

/**
 * The hypervisor or cloud a virtual machine runs on. The stored id equals the constant's position,
 * which the smart group queries rely on.
 */
@XmlType(name = "VmTypeType")
public enum VmType {
	@EnumIntegerId(id = 0)
	VMWARE,
	@EnumIntegerId(id = 1)
	KVM,
	@EnumIntegerId(id = 2)
	XEN,
	@EnumIntegerId(id = 3)
	HYPERV,
	@EnumIntegerId(id = 4)
	RHEV,
	@EnumIntegerId(id = 5)
	VBOX,
	@EnumIntegerId(id = 6)
	AHV,
	@EnumIntegerId(id = 7)
	AWS,
	@EnumIntegerId(id = 8)
	AZURE,
	@EnumIntegerId(id = 9)
	GCP;
}
