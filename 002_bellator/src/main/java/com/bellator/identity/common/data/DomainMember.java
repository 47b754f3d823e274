package com.bellator.identity.common.data;

/**
 * Domain member data object.
 */
public interface DomainMember extends SoftDeletableDataObject, Dirty, Importable {
	/**
	 * User type object
	 */
	public static final int TYPE_USER = 1;
	//
	// Group type object
	public static final int TYPE_GROUP = 2;
	//
	// Machine type object
	public static final int TYPE_MACHINE = 3;
	//
	// Machine group type object
	public static final int TYPE_MACHINE_GROUP = 4;
	/**
	 * Returns the domainObjectType.
	 * 
	 * @return int
	 */
	public int getDomainObjectType();
	/**
	 * Returns the dN.
	 * 
	 * @return String
	 */
	public String getDN();
	/**
	 * Returns the domain.
	 * 
	 * @return Domain
	 */
	public Domain getDomain();
	/**
	 * Returns the identifier.
	 * 
	 * @return String
	 */
	public String getIdentifier();
	/**
	 * Returns the name.
	 * 
	 * @return String
	 */
	public String getName();
	/**
	 * Sets the domainObjectType.
	 * 
	 * @param domainObjectType
	 *				The domainObjectType to set
	 */
	public void setDomainObjectType(int domainObjectType);
	/**
	 * Sets the dN.
	 * 
	 * @param dn
	 *				The dN to set
	 */
	public void setDN(String dn);
	/**
	 * Sets the domain.
	 * 
	 * @param domain
	 *				The domain to set
	 */
	public void setDomain(Domain domain);
	/**
	 * Sets the identifier.
	 * 
	 * @param identifier
	 *				The identifier to set
	 */
	public void setIdentifier(String identifier);
	/**
	 * Sets the name.
	 * 
	 * @param name
	 *				The name to set
	 */
	public void setName(String name);
	/**
	 * Get the unique OS-specific organization identifier. This is not required.
	 * @return The unique OS identifier.
	 */
	public String getUniqueOsIdentifier();
	/**
	 * Set the unique OS-specific organization identifier. This is not required.
	 * @param uniqueOsIdentifier The unique OS identifier.
	 */
	public void setUniqueOsIdentifier(String uniqueOsIdentifier);
}
