package com.bellator.identity.common.data;

import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

@XmlType(name="VirtualManagementSystemListType")
/**
 * As the JAXB specification does not allow for 
 * marshalling/unmarshalling of naked collections, this class is designed
 * to provide collections of {@link VirtualManagementSystem}s.
 */
public class VirtualManagementSystemContainer {
	
	private Collection<VirtualManagementSystem> virtualManagementSystems;
	
	public VirtualManagementSystemContainer() { }
	
	/**
	 * Accepts a List, but the setter and the stored field take any Collection.
	 */
	public VirtualManagementSystemContainer(List<VirtualManagementSystem> virtualManagementSystems) {
		setVirtualManagementSystems(virtualManagementSystems);
	}
	
	/**
	 * Keeps the caller's collection itself, not a copy, so later changes by the caller show
	 * through; the field stays null after the no-argument constructor.
	 */
	public void setVirtualManagementSystems(Collection<VirtualManagementSystem> virtualManagementSystems) {
		this.virtualManagementSystems = virtualManagementSystems;
	}
	
	/**
	 * JAXB cannot marshal a bare collection, so the list is written as one
	 * VirtualManagementSystems element holding a VirtualManagementSystem element per entry.
	 */
	@XmlElementWrapper(name="VirtualManagementSystems")
	@XmlElement(name="VirtualManagementSystem")
	public Collection<VirtualManagementSystem> getVirtualManagementSystems() {
		return virtualManagementSystems;
	}
}
