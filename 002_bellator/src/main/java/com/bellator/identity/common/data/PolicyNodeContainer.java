/*
 * Generic JAXB holder for a list of policy nodes of one PolicyNode subtype. The nodes are written
 * as policyNode elements inside a policyNodes wrapper, through PolicyNodeAdapter.
 */
package com.bellator.identity.common.data;

import com.bellator.identity.common.data.jaxb.adapters.PolicyNodeAdapter;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlType(name = "PolicyNodeListType")
public class PolicyNodeContainer<T extends PolicyNode> {
	private List<T> policyNodes;
	
	public PolicyNodeContainer() {
		
	}
	/**
	 * Stores the given list itself, so later edits by the caller show through getPolicyNodes.
	 */
	public PolicyNodeContainer(List<T> policyNodes) {
		setPolicyNodes(policyNodes);
	}

	
	public void setPolicyNodes(List<T> policyNodes) {
		this.policyNodes = policyNodes;
	}
	
	@XmlElementWrapper(name = "policyNodes")
	@XmlElement(name = "policyNode")
	@XmlJavaTypeAdapter(PolicyNodeAdapter.class)
	public List<T> getPolicyNodes() {
		return policyNodes;
	}
}
