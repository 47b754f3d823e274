/*
 * Holds the settings of one domain controller: host, port, encryption flag, admin credentials,
 * base DN, the search bases, filters and attribute names used for users, groups, machines and
 * machine groups, the owning domain's id and a numeric type code. setValues copies every field
 * declared here from another DomainController, and the copy constructor calls it. equals and
 * hashCode use reflection, so a field added to the class joins both automatically. The type code
 * decides the isActiveDirectory and isDirectoryServer answers, and through them which of two audit
 * message keys is used.
 */
package com.bellator.identity.common.data;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Iterator;

import javax.xml.bind.annotation.XmlType;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

@XmlType(name = "DomainControllerType")
public class DefaultDomainController extends AbstractSoftDeletableDataObject
		implements DomainController {

	private int domainId;
	private String adminName;
	private String adminPassword;
	private String baseDn;
	private String disabledAttribute;
	private String groupSearchBase;
	private String groupSearchFilter;
	private String groupUserAttribute;
	private String hostName;
	private String loginAttribute;
	private String mailAttribute;
	private String userGroupAttribute;
	private String userSearchBase;
	private String userSearchFilter;
	/**
	 * The type code is read by isActiveDirectory, isDirectoryServer and getAuditMessageKey. A
	 * value of 1 makes both checks true, 2 makes only isDirectoryServer true, and any other value
	 * makes neither true.
	 */
	private int type;
	private int port;
	private boolean encrypted;
	private String groupNameAttribute;
	/**
	 * Exposed as getUniqueOsIdentifierAttribute and setUniqueOsIdentifierAttribute, without the
	 * Name suffix the field carries.
	 */
	private String uniqueOsIdentifierAttributeName;
	private String machineGroupSearchBase;
	private String machineGroupSearchFilter;
	private String machineGroupMachineAttribute;
	private String machineSearchBase;
	private String machineSearchFilter;
	private String machineMachineGroupAttribute;
	private String machineHostNameAttribute;
	private String machineIpAddressAttribute;
	private String machineGroupNameAttribute;
	private String machineNameAttribute;

	public DefaultDomainController() {
	}

	/**
	 * Fills the new controller by calling setValues with the given one.
	 */
	public DefaultDomainController(DomainController dc) {
		setValues(dc);
	}

	@Override
	public String getMachineGroupNameAttribute() {
		return machineGroupNameAttribute;
	}

	@Override
	public void setMachineGroupNameAttribute(String machineGroupNameAttribute) {
		this.machineGroupNameAttribute = machineGroupNameAttribute;
	}

	@Override
	public String getMachineNameAttribute() {
		return machineNameAttribute;
	}

	@Override
	public void setMachineNameAttribute(String machineNameAttribute) {
		this.machineNameAttribute = machineNameAttribute;
	}

	@Override
	public String getMachineHostNameAttribute() {
		return machineHostNameAttribute;
	}

	@Override
	public void setMachineHostNameAttribute(String machineHostNameAttribute) {
		this.machineHostNameAttribute = machineHostNameAttribute;
	}

	@Override
	public String getMachineIpAddressAttribute() {
		return machineIpAddressAttribute;
	}

	@Override
	public void setMachineIpAddressAttribute(String machineIpAddressAttribute) {
		this.machineIpAddressAttribute = machineIpAddressAttribute;
	}

	@Override
	public String getMachineGroupSearchBase() {
		return machineGroupSearchBase;
	}

	@Override
	public void setMachineGroupSearchBase(String machineGroupSearchBase) {
		this.machineGroupSearchBase = machineGroupSearchBase;
	}

	@Override
	public String getMachineGroupSearchFilter() {
		return machineGroupSearchFilter;
	}

	@Override
	public void setMachineGroupSearchFilter(String machineGroupSearchFilter) {
		this.machineGroupSearchFilter = machineGroupSearchFilter;
	}

	@Override
	public String getMachineGroupMachineAttribute() {
		return machineGroupMachineAttribute;
	}

	@Override
	public void setMachineGroupMachineAttribute(
			String machineGroupMachineAttribute) {
		this.machineGroupMachineAttribute = machineGroupMachineAttribute;
	}

	@Override
	public String getMachineSearchBase() {
		return machineSearchBase;
	}

	@Override
	public void setMachineSearchBase(String machineSearchBase) {
		this.machineSearchBase = machineSearchBase;
	}

	@Override
	public String getMachineSearchFilter() {
		return machineSearchFilter;
	}

	@Override
	public void setMachineSearchFilter(String machineSearchFilter) {
		this.machineSearchFilter = machineSearchFilter;
	}

	@Override
	public String getMachineMachineGroupAttribute() {
		return machineMachineGroupAttribute;
	}

	@Override
	public void setMachineMachineGroupAttribute(
			String machineMachineGroupAttribute) {
		this.machineMachineGroupAttribute = machineMachineGroupAttribute;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// This test only filters out null and objects that are not controllers; the reflective
		// comparison below decides every other case.
		if (!(obj instanceof DomainController)) {
			return false;
		}

		DomainController other = (DomainController) obj;

		// Commons Lang compares every non-static, non-transient field of both objects, including
		// superclass fields and adminPassword. It returns false when neither object's class is an
		// instance of the other's, so another DomainController implementation never equals this
		// one, even after the instanceof check passes.
		return EqualsBuilder.reflectionEquals(this, other, false);
	}

	@Override
	public String getAdminName() {
		return adminName;
	}

	@Override
	public String getAdminPassword() {
		return adminPassword;
	}

	@Override
	public String getBaseDn() {
		return baseDn;
	}

	@Override
	public String getDisabledAttribute() {
		return disabledAttribute;
	}

	@Override
	public int getDomainId() {
		return domainId;
	}

	@Override
	public String getGroupSearchBase() {
		return groupSearchBase;
	}

	@Override
	public String getGroupSearchFilter() {
		return groupSearchFilter;
	}

	@Override
	public String getGroupUserAttribute() {
		return groupUserAttribute;
	}

	@Override
	public String getHostName() {
		return hostName;
	}

	@Override
	public String getLoginAttribute() {
		return loginAttribute;
	}

	@Override
	public String getMailAttribute() {
		return mailAttribute;
	}

	/**
	 * Removes any method named getDomain from the collection the base class returns and passes the
	 * rest through. It uses the iterator's remove so the loop can change the collection while
	 * walking it.
	 */
	protected Collection getToStringMethods() {
		Collection c = super.getToStringMethods();
		for (Iterator it = c.iterator(); it.hasNext();) {
			Method method = (Method) it.next();
			if (method.getName().equals("getDomain")) {
				it.remove();
			}
		}

		return c;
	}

	@Override
	public int getType() {
		return type;
	}

	@Override
	public String getUserGroupAttribute() {
		return userGroupAttribute;
	}

	@Override
	public String getUserSearchBase() {
		return userSearchBase;
	}

	@Override
	public String getUserSearchFilter() {
		return userSearchFilter;
	}

	@Override
	public int hashCode() {
		// Hashes the same field set that reflectionEquals compares, so equal controllers get equal
		// hash codes. Because every field counts, changing one after the object is placed in a
		// hash-based collection changes its hash.
		return HashCodeBuilder.reflectionHashCode(this, false);
	}

	@Override
	public boolean isActiveDirectory() {
		if (getType() == 1) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isDirectoryServer() {
		// Type 1 is accepted here as well as type 2, so every controller that isActiveDirectory
		// reports is also a directory server.
		if (getType() == 1 || getType() == 2) {
			return true;
		}

		return false;
	}

	@Override
	public void setAdminName(String adminName) {
		this.adminName = adminName;
	}

	@Override
	public void setAdminPassword(String adminPassword) {
		this.adminPassword = adminPassword;
	}

	@Override
	public void setBaseDn(String baseDn) {
		this.baseDn = baseDn;
	}

	@Override
	public void setDisabledAttribute(String disabledAttribute) {
		this.disabledAttribute = disabledAttribute;
	}

	@Override
	public void setDomainId(int domainId) {
		this.domainId = domainId;
	}

	@Override
	public void setGroupSearchBase(String groupSearchBase) {
		this.groupSearchBase = groupSearchBase;
	}

	@Override
	public void setGroupSearchFilter(String groupSearchFilter) {
		this.groupSearchFilter = groupSearchFilter;
	}

	@Override
	public void setGroupUserAttribute(String groupUserAttribute) {
		this.groupUserAttribute = groupUserAttribute;
	}

	/**
	 * @param name
	 *            the host name to set
	 */
	@Override
	public void setHostName(String name) {
		hostName = name;
	}

	@Override
	public void setLoginAttribute(String loginAttribute) {
		this.loginAttribute = loginAttribute;
	}

	@Override
	public void setMailAttribute(String mailAttribute) {
		this.mailAttribute = mailAttribute;
	}

	@Override
	public void setType(int type) {
		this.type = type;
	}

	@Override
	public void setUserGroupAttribute(String userGroupAttribute) {
		this.userGroupAttribute = userGroupAttribute;
	} 

	@Override
	public void setUserSearchBase(String userSearchBase) {
		this.userSearchBase = userSearchBase;
	}

	@Override
	public void setUserSearchFilter(String userSearchFilter) {
		this.userSearchFilter = userSearchFilter;
	}

	@Override
	public void setValues(DataObject obj, boolean resetOwnedObjects) {
		// Base-class values are copied first. The fields below are copied only when the source is
		// a DomainController, and then all 29 fields declared here are taken, including the admin
		// password. A new field must be added here too: equals and hashCode pick it up through
		// reflection, but copies would not.
		super.setValues(obj, resetOwnedObjects);

		if (obj instanceof DomainController) {
			DomainController dc = (DomainController) obj;
			setType(dc.getType());
			setDomainId(dc.getDomainId());
			setHostName(dc.getHostName());
			setAdminName(dc.getAdminName());
			setAdminPassword(dc.getAdminPassword());
			setBaseDn(dc.getBaseDn());
			setUserSearchFilter(dc.getUserSearchFilter());
			setUserSearchBase(dc.getUserSearchBase());
			setUserGroupAttribute(dc.getUserGroupAttribute());
			setGroupSearchFilter(dc.getGroupSearchFilter());
			setGroupSearchBase(dc.getGroupSearchBase());
			setGroupUserAttribute(dc.getGroupUserAttribute());
			setGroupNameAttribute(dc.getGroupNameAttribute());
			setMailAttribute(dc.getMailAttribute());
			setLoginAttribute(dc.getLoginAttribute());
			setDisabledAttribute(dc.getDisabledAttribute());
			setUniqueOsIdentifierAttribute(dc
					.getUniqueOsIdentifierAttribute());
			setPort(dc.getPort());
			setEncrypted(dc.isEncrypted());
			setMachineGroupMachineAttribute(dc
					.getMachineGroupMachineAttribute());
			setMachineGroupSearchBase(dc.getMachineGroupSearchBase());
			setMachineGroupSearchFilter(dc.getMachineGroupSearchFilter());
			setMachineMachineGroupAttribute(dc
					.getMachineMachineGroupAttribute());
			setMachineSearchBase(dc.getMachineSearchBase());
			setMachineSearchFilter(dc.getMachineSearchFilter());
			setMachineHostNameAttribute(dc.getMachineHostNameAttribute());
			setMachineIpAddressAttribute(dc.getMachineIpAddressAttribute());
			setMachineNameAttribute(dc.getMachineNameAttribute());
			setMachineGroupNameAttribute(dc.getMachineGroupNameAttribute());
		}
	}

	@Override
	public boolean isEncrypted() {
		return encrypted;
	}

	@Override
	public void setEncrypted(boolean encrypted) {
		this.encrypted = encrypted;
	}

	@Override
	public int getPort() {
		return port;
	}

	@Override
	public void setPort(int port) {
		this.port = port;
	}

	@Override
	public String getGroupNameAttribute() {
		return groupNameAttribute;
	}

	@Override
	public void setGroupNameAttribute(String groupNameAttribute) {
		this.groupNameAttribute = groupNameAttribute;
	}

	@Override
	public String getAuditMessageKey() {
		// Starts from the Pdc key and switches to the Ldap key when isDirectoryServer is true. For
		// example, type 2 gives the Ldap key and type 0 gives the Pdc key.
		String auditKey = "DefaultDomainController.Pdc.Audit.Message";
		if (isDirectoryServer()) {
			auditKey = "DefaultDomainController.Ldap.Audit.Message";
		}

		return auditKey;
	}

	@Override
	protected Object[] getAuditMessageValues() {
		// Returns fifteen values in fixed positions, host name first and disabled attribute last;
		// type, port and the encrypted flag are autoboxed. The password, domain id, group name
		// attribute, unique identifier attribute and all machine settings are left out.
		return new Object[] { getHostName(), getType(), getAdminName(),
				getPort(), isEncrypted(), getBaseDn(), getUserSearchBase(),
				getUserSearchFilter(), getGroupUserAttribute(),
				getGroupSearchBase(), getGroupSearchFilter(),
				getUserGroupAttribute(), getMailAttribute(),
				getLoginAttribute(), getDisabledAttribute() };
	}

	@Override
	public String getUniqueOsIdentifierAttribute() {
		return uniqueOsIdentifierAttributeName;
	}

	@Override
	public void setUniqueOsIdentifierAttribute(
			String uniqueOsIdentifierAttributeName) {
		this.uniqueOsIdentifierAttributeName = uniqueOsIdentifierAttributeName;
	}
}
