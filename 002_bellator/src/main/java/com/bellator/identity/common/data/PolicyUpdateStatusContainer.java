/*
 * JAXB holder for a batch of policy update results, written as policyUpdateStatus elements inside
 * a policyUpdateStatuses wrapper with no adapter.
 */
package com.bellator.identity.common.data;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "PolicyUpdateStatusListType")
public class PolicyUpdateStatusContainer {
	private List<PolicyUpdateStatus> policyUpdateStatuses;
	
	public PolicyUpdateStatusContainer() {
		
	}
	/**
	 * Keeps the given list by reference through the setter. The no-argument constructor leaves the
	 * list null until JAXB or a caller sets it.
	 */
	public PolicyUpdateStatusContainer(List<PolicyUpdateStatus> policyUpdateStatuses) {
		setPolicyUpdateStatuses(policyUpdateStatuses);
	}

	
	public void setPolicyUpdateStatuses(List<PolicyUpdateStatus> policyUpdateStatuses) {
		this.policyUpdateStatuses = policyUpdateStatuses;
	}
	
	@XmlElementWrapper(name = "policyUpdateStatuses")
	@XmlElement(name = "policyUpdateStatus")
	public List<PolicyUpdateStatus> getPolicyUpdateStatuses() {
		return policyUpdateStatuses;
	}
}
