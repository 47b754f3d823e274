package com.bellator.identity.common.data;

import com.bellator.identity.common.data.jaxb.adapters.RoleAdapter;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * JAXB Object.  Container class for Role instances.
 */
@XmlType(name="RoleListType") // $codepro.audit.disable com.instantiations.assist.eclipse.analysis.audit.rule.effectivejava.alwaysOverridePolymorphic.alwaysOverridePolymorphic
public class RoleContainer {
	/**
	 * <tt>List</tt> of roles.
	 */
	private List<Role> roles;

	/**
	 * Default Constructor.
	 */
	public RoleContainer() {
	}

	/**
	 * Constructor.
	 * 
	 * @param list <tt>List</tt> of roles
	 */
	public RoleContainer(final List<Role> list) {
		// Goes through the setter so both construction paths store the list the same way.
		setRoles(list);
	}

	/**
	 * Relation setter.
	 * 
	 * @param list <tt>List</tt> of roles
	 */
	public void setRoles(final List<Role> list) {
		// The caller's list is stored by reference and is not copied.
		this.roles = list;
	}

	/**
	 * Relation getter.  The wrapper and element names are defined explicitly.
	 * 
	 * @return <tt>List</tt> of roles
	 */
	@XmlElementWrapper(name = "roles")
	@XmlElement(name="role")
	@XmlJavaTypeAdapter(RoleAdapter.class)
	public List<Role> getRoles() {
		// This produces roles/role elements. The adapter converts each Role interface to a
		// bindable type.
		return (this.roles);
	}
}
