/*
 * JAXB holder that writes a list of policy snapshots as snapshot elements inside a snapshots
 * wrapper. No adapter is used, so each PolicySnapshot is mapped directly.
 */
package com.bellator.identity.common.data;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "PolicySnapshotListType")
public class PolicySnapshotContainer {
	private List<PolicySnapshot> snapshots;
	
	public PolicySnapshotContainer() {
		
	}
	/**
	 * Keeps the given list by reference through the setter.
	 */
	public PolicySnapshotContainer(List<PolicySnapshot> snapshots) {
		setPolicySnapshots(snapshots);
	}

	
	public void setPolicySnapshots(List<PolicySnapshot> snapshots) {
		this.snapshots = snapshots;
	}
	
	@XmlElementWrapper(name = "snapshots")
	@XmlElement(name = "snapshot")
	public List<PolicySnapshot> getPolicySnapshots() {
		return snapshots;
	}
}
