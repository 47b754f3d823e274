package com.bellator.identity.common.data;

import java.util.List;

import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB Object.  Container class for Protocol instances.
 */
@XmlType (name="ProtocolListType") // $codepro.audit.disable com.instantiations.assist.eclipse.analysis.audit.rule.effectivejava.alwaysOverridePolymorphic.alwaysOverridePolymorphic
public class ProtocolContainer {
	/**
	 * <tt>List</tt> of protocols.
	 */
	private List<Protocol> protocols;

	/**
	 * Default Constructor.
	 */
	public ProtocolContainer() {
	}

	/**
	 * Constructor.
	 * 
	 * @param list <tt>List</tt> of protocols
	 */
	public ProtocolContainer(final List<Protocol> list) {
		// Goes through the setter so both construction paths store the list the same way.
		setProtocols(list);
	}

	/**
	 * Relation setter.
	 * 
	 * @param list <tt>List</tt> of protocols
	 */
	public void setProtocols(final List<Protocol> list) {
		// The caller's list is stored by reference, so later changes the caller makes to it show
		// up in this container.
		this.protocols = list;
	}

	/**
	 * Relation getter.  The wrapper name is defined explicitly.
	 * 
	 * @return <tt>List</tt> of protocols
	 */
	@XmlElementWrapper(name = "protocols")
	@XmlAnyElement(lax = true)
	public List<Protocol> getProtocols() {
		// @XmlAnyElement fixes no element name inside the "protocols" wrapper. Each entry is
		// marshalled under whatever element its own type maps to.
		return (this.protocols);
	}
}
