/*
 * Holds a list of Policy objects so JAXB can write it as PolicyListType. Each entry goes out as a
 * policy element inside a policies wrapper, converted through PolicyAdapter.
 */
package com.bellator.identity.common.data;

import com.bellator.identity.common.data.jaxb.adapters.PolicyAdapter;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlType(name = "PolicyListType")
public class PolicyContainer {
	private List<Policy> policies;
	
	public PolicyContainer() {
		
	}
	/**
	 * Keeps the given list itself rather than a copy, so later changes the caller makes show
	 * through getPolicies.
	 */
	public PolicyContainer(List<Policy> policies) {
		setPolicies(policies);
	}

	
	public void setPolicies(List<Policy> policies) {
		this.policies = policies;
	}
	
	@XmlElementWrapper(name = "policies")
	@XmlElement(name = "policy")
	@XmlJavaTypeAdapter(PolicyAdapter.class)
	public List<Policy> getPolicies() {
		return policies;
	}
}
