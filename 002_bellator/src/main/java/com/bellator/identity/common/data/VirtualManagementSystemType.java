package com.bellator.identity.common.data;

import com.bellator.identity.common.data.annotations.EnumIntegerId;

import javax.xml.bind.annotation.XmlType;

/**
 * The kinds of virtualization management system that machines are imported from.
 */
@XmlType(name = "VirtualManagementSystemTypeType")
public enum VirtualManagementSystemType {
	@EnumIntegerId(id = 0)
	VMWARE_VC_1X,
	@EnumIntegerId(id = 1)
	VMWARE_VC_2X,
	@EnumIntegerId(id = 2)
	XENSERVER_4X,
	@EnumIntegerId(id = 3)
	NUTANIX_PRISM;
}
