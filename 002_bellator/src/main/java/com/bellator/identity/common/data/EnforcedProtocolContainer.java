package com.bellator.identity.common.data;

import com.bellator.identity.common.data.jaxb.adapters.EnforcedProtocolAdapter;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Wraps an enforced protocol list for XML binding. The no-arg constructor leaves the list null.
 */
@XmlType(name="EnforcedProtocolListType")
public class EnforcedProtocolContainer {
	private List<EnforcedProtocol> protocols;

	/**
	 * Create an empty EnforcedProtocolListType.
	 */
	public EnforcedProtocolContainer() {}
	
	/**
	 * Create an EnforcedProtocolListType with the given protocols.
	 * 
	 * @param protocols The list of Protocol objects to store
	 */
	public EnforcedProtocolContainer(List<EnforcedProtocol> protocols) {
		setProtocols(protocols);
	}
	
	/**
	 * Sets the list of protocols.
	 * 
	 * @param protocols
	 */
	public void setProtocols(List<EnforcedProtocol> protocols) {
		// Stores the given list by reference, not a copy. Each element is marshalled through
		// EnforcedProtocolAdapter inside an enforcedProtocols wrapper.
		this.protocols = protocols;
	}
	
	/**
	 * Returns the list of protocols.
	 * 
	 * @return The list of protocols.
	 */
	@XmlElementWrapper(name = "enforcedProtocols")
	@XmlElement(name="enforcedProtocol")
	@XmlJavaTypeAdapter(value=EnforcedProtocolAdapter.class)
	public List<EnforcedProtocol> getProtocols() {
		return protocols;
	}
	
}
