package com.bellator.identity.common.data;

import com.bellator.identity.common.data.annotations.EnumIntegerId;

import javax.xml.bind.annotation.XmlType;

/**
 * The kinds of policy node. The ids are the stored values; the machines (workstations and
 * servers) have the ids up to 2, which the queries on station statistics rely on.
 */
@XmlType(name = "PolicyNodeTypeType")
public enum PolicyNodeType {
	@EnumIntegerId(id = 0)
	UNDEFINED,
	@EnumIntegerId(id = 1)
	WORKSTATION,
	@EnumIntegerId(id = 2)
	SERVER,
	@EnumIntegerId(id = 3)
	GATEWAY,
	@EnumIntegerId(id = 4)
	NETWORK,
	@EnumIntegerId(id = 5)
	NODEGROUP;
}
