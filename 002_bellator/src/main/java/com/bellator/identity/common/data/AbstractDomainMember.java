/*
 * Base for objects that belong to a domain. It holds a name, DN, owning domain, import time, dirty
 * status, domain object type and a unique OS identifier, with the identifier accessors left to
 * subclasses. equals and hashCode combine all seven fields with the inherited soft-deletable
 * state. setValues first lets the superclass copy its state. It then copies the member fields from
 * another DomainMember, cloning the domain and import time instead of sharing them.
 */
package com.bellator.identity.common.data;

import com.bellator.common.util.ObjectUtil;
import com.bellator.common.util.StringUtil;

import java.util.Date;

import javax.xml.bind.annotation.XmlType;

/**
 * An object that is a foreign member of a domain.
 */
@XmlType(name = "DomainMemberType")
public abstract class AbstractDomainMember extends AbstractSoftDeletableDataObject implements DomainMember {

	private Date importTime;
	/**
	 * Transient, so Java serialization skips it; it still takes part in equals and hashCode.
	 */
	private transient Domain domain;
	private String dn;
	private String name;
	private int domainObjectType;
	private int dirtyStatusId;
	private String uniqueOsId;
	
	/**
	 * Construct a <code>AbstractDomainMember</code>
	 * 
	 * @param asset the object to copy values from
	 */
	protected AbstractDomainMember(DomainMember asset) {
		
		// Only the implicit no-argument superclass constructor runs before this, and all copying
		// from asset happens in setValues.
		setValues(asset);
		
	}

	protected AbstractDomainMember() { }
	
	/*
	 * (non-Javadoc).
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		
		if (obj == this) {
			
			return true;
			
		}
		
		// Any DomainMember can compare equal, not just subclasses of this class; the superclass
		// state and all seven member fields must match.
		if (!(obj instanceof DomainMember)) {

			return false;
			
		}

		DomainMember identity = (DomainMember)obj;

		return super.equals(obj) && StringUtil.equals(getName(), identity.getName()) &&
			StringUtil.equals(getDN(), identity.getDN()) &&
			ObjectUtil.equals(getDomain(), identity.getDomain()) &&
			ObjectUtil.equals(getImportTime(), identity.getImportTime()) &&
			getDirtyStatusId() == identity.getDirtyStatusId() &&
			getDomainObjectType() == identity.getDomainObjectType() &&
			StringUtil.equals(getUniqueOsIdentifier(), identity.getUniqueOsIdentifier());
		
	}

	@Override
	public String getDN() {
		return dn;
	}

	@Override
	public Domain getDomain() {
		return domain;
	}

	@Override
	abstract public String getIdentifier();
	
	@Override
	public Date getImportTime() {
		return importTime;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public int hashCode() {
		
		// Null references add 0, and the two int fields are XORed in directly, so every field
		// equals checks also feeds the hash.
		return super.hashCode() ^ 
			((getName() != null) ? getName().hashCode() : 0) ^
			((getDN() != null) ? getDN().hashCode() : 0) ^
			((getDomain() != null) ? getDomain().hashCode() : 0) ^
			((getImportTime() != null) ? getImportTime().hashCode() : 0) ^
			getDirtyStatusId() ^
			getDomainObjectType() ^
			((getUniqueOsIdentifier()) != null ? getUniqueOsIdentifier().hashCode() : 0);
	}

	@Override
	public void setDN(String dn) {
		this.dn = dn;
	}

	@Override
	public void setDomain(Domain d) {
		this.domain = d;
	}

	@Override
	abstract public void setIdentifier(String identifier);
	
	@Override
	public void setImportTime(Date importTime) {
		this.importTime = importTime;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}
	
	@Override
	public int getDirtyStatusId() {
		
		return dirtyStatusId;
		
	}

	@Override
	public void setDirtyStatusId(int dirtyStatusId) {
		
		this.dirtyStatusId = dirtyStatusId;
		
	}

	@Override
	public int getDomainObjectType() {
		return domainObjectType;
	}

	@Override
	public void setDomainObjectType(int domainObjectType) {
		this.domainObjectType = domainObjectType;
	}

	@Override
	public String getUniqueOsIdentifier() {
		
		return uniqueOsId;
	
	}

	@Override
	public void setUniqueOsIdentifier(String directoryIdentifier) {
		
		this.uniqueOsId = directoryIdentifier;
		
	}
	
	@Override
	public void setValues(DataObject obj, boolean resetOwnedObjects) {
	
		// Superclass state is copied first, even when obj is not a DomainMember.
		super.setValues(obj, resetOwnedObjects);
		
		if (obj instanceof DomainMember) {

			setName(((DomainMember)obj).getName());
			setDN(((DomainMember)obj).getDN());
			setDirtyStatusId(((DomainMember) obj).getDirtyStatusId());
			setDomainObjectType(((DomainMember) obj).getDomainObjectType());
			
			try {
				
				// Domain and import time are cloned, not shared, and a null in the source leaves
				// this object's current value unchanged. If cloning the domain throws, the import
				// time is not copied, and the failure is only logged as a warning.
				if (((DomainMember)obj).getDomain() != null) {
					
					setDomain((Domain)((DomainMember)obj).getDomain().clone());
					
				}
				
				if (((DomainMember)obj).getImportTime() != null) {

					setImportTime((Date)((DomainMember)obj).getImportTime().clone());
					
				}
				
			} catch (CloneNotSupportedException e) {
				
				getLog().warn("Error", e); // NON-NLS
				
			}

		}
		
	}

}
