package com.bellator.identity.common.data;

import com.bellator.identity.common.data.jaxb.adapters.DomainMemberAdapter;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Container class for a list of domain members.
 *
 * @param <T> The DomainMember-derived class for this container.
 */
@XmlType(name = "DomainMemberListType")
public class DomainMemberContainer<T extends DomainMember> {
	//
	// The set of domain objects in this container.
	private List<T> domainMembers;
	/**
	 * Construct an instance.
	 */
	public DomainMemberContainer() {
		
	}
	/**
	 * Construct an instance.
	 * @param domainMembers The domain objects to set for this container
	 */
	public DomainMemberContainer(List<T> domainMembers) {
		// The list is held by reference, so later changes to it by the caller show up in this
		// container.
		setDomainMembers(domainMembers);
	}
	/**
	 * Sets the domainMembers.
	 * 
	 * @param domainMembers The domainMembers to set
	 */
	public void setDomainMembers(List<T> domainMembers) { 
		// The no-arg constructor leaves this null until set. The getter marshals each element
		// through DomainMemberAdapter inside a domainMembers wrapper.
		this.domainMembers = domainMembers;
	}
	/**
	 * Returns the domainMembers in this container.
	 * 
	 * @return List<T>
	 */
	@XmlElementWrapper(name = "domainMembers")
	@XmlElement(name = "domainMember")
	@XmlJavaTypeAdapter(value=DomainMemberAdapter.class)
	public List<T> getDomainMembers() { return domainMembers; }
}
