package com.bellator.identity.common.data;

import javax.xml.bind.annotation.XmlType;

/**
 * What the virtual machines of an import are grouped by. Scheduled imports store the position of
 * the constant.
 */
@XmlType(name = "VirtualMachineGroupTypeType")
public enum VirtualMachineGroupType {
	FOLDER,
	RESOURCE;
}
