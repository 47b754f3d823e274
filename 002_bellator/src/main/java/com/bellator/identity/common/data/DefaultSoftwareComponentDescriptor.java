/*
 * Describes one installable software component: names, details, a package query, its
 * SoftwarePackage array, an uninstall flag and a sort order. Its status is not stored but derived
 * from the packages on each call. equals, hashCode and toString all call getStatus, so their
 * results change whenever a package's status changes. Sorting through compareTo looks only at the
 * order field, while equality uses the name, package query, packages and status.
 */
package com.bellator.identity.common.data;

import com.bellator.common.util.ArrayUtil;
import com.bellator.common.util.ObjectUtil;
import com.bellator.common.util.StringUtil;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "SoftwareComponentDescriptorType")
public class DefaultSoftwareComponentDescriptor implements SoftwareComponentDescriptor {

	/** name */
	private String componentName;
	/** group name */
	private String groupName;
	/** details */
	private String details;
	/** package query */
	private String packageQuery;
	/** packages */
	private SoftwarePackage[] packages;
    /** uninstall ability */
    private boolean uninstallable;
    /** ordering criteria */
    private int order;	

    /**
     * Contructor
     */
    public DefaultSoftwareComponentDescriptor() {}
    
    /**
     * Contructor
     * @param descriptor
     */    
    public DefaultSoftwareComponentDescriptor(SoftwareComponentDescriptor descriptor) {
        // Only the component name is carried over; the other fields start at their defaults.
        this.setComponentName(descriptor.getComponentName());
    }
    
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getComponentName() {
		return this.componentName;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setComponentName(String componentName) { 
		this.componentName = componentName; 
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getDetails() { 
		return this.details; 
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setDetails(String details) { 
		this.details = details; 
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getGroupName() {
		return this.groupName;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	/**
	 * {@inheritDoc}	
	 */
	@Override
	public String getPackageQuery() {
		return this.packageQuery;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setPackageQuery(String packageQuery) { 
		this.packageQuery = packageQuery; 
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public SoftwarePackage[] getPackages() { 
		return packages; 
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setPackages(SoftwarePackage[] packages) { 
		this.packages = packages; 
	}

    /**
     * {@inheritDoc}
     */
	@Override
    public boolean isUninstallable() {
        return uninstallable;
    }

    /**
     * {@inheritDoc}
     */
    public void setUninstallable(boolean uninstallable) {
        this.uninstallable = uninstallable;
    }

	/**
	 * {@inheritDoc}
	 */
    public int getOrder() {
    	return this.order;
    }
    
	/**
	 * {@inheritDoc}
	 */
    public void setOrder(int order) {
    	this.order = order;
    }
    
	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getStatus() {
		// Status starts at 1 and becomes 2 when packages is null or when the first package with
		// status 2 is found; an empty array keeps 1. For package statuses 1, 2, 1 the loop stops
		// at index 1 and returns 2.
		int status = 1;
		
		if (this.packages != null) {
			for (int i = 0; i < this.packages.length; i++) {
				if (this.packages[i].getStatus() == 2) {
					status = 2;
					break;
				}
			}
		} else {
			status = 2;
		}
		
		return status;
	}
	
    /**
     * {@inheritDoc}
     */
    @Override
    public Object clone() {
        // The copy comes from the copy constructor, so it carries the component name and default
        // values for everything else.
        return new DefaultSoftwareComponentDescriptor(this);
    }	

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if (!(obj instanceof SoftwareComponentDescriptor)) {
			return false;
		}
		
		SoftwareComponentDescriptor desc = (SoftwareComponentDescriptor) obj;
		
		// groupName, details, uninstallable and order take no part in equality.
		return
		StringUtil.equals(this.getComponentName(), desc.getComponentName())
		&&
		StringUtil.equals(this.getPackageQuery(), desc.getPackageQuery())
		&&
		ObjectUtil.equals(this.getPackages(), desc.getPackages())
		&&
		this.getStatus() == desc.getStatus();
	}	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode() {
		// Packages are hashed through their ArrayUtil.toString text; null fields contribute 0.
		return
		(this.getComponentName() != null ? this.getComponentName().hashCode() : 0)
		^
		(this.getPackageQuery() != null ? this.getPackageQuery().hashCode() : 0)
		^
		(this.getPackages() != null ? ArrayUtil.toString(this.getPackages()).hashCode() : 0)
		^
		this.getStatus();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public int compareTo(Object obj) {
		// Any argument that is not this class makes this object sort after it.
		if (!(obj instanceof DefaultSoftwareComponentDescriptor)) {
			return 1;
		} else {
			// Integer.compareTo avoids the overflow that subtracting two orders could produce;
			// order 3 against order 7 returns a negative value.
			return Integer.valueOf(this.getOrder()).compareTo(Integer.valueOf(((DefaultSoftwareComponentDescriptor) obj).getOrder()));
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		return 
		"Component Name: " + this.getComponentName() + ", " +
		"Packages: " + (this.getPackages() != null ? ArrayUtil.toString(this.getPackages()) : "") + ", " +
		"Status: " + this.getStatus();		
	}
}
