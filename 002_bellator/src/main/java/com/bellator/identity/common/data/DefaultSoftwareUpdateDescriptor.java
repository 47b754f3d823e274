/*
 * Holds the metadata of one software update: its name, creation date, required and provided
 * versions, three flags, a numeric status, the last known status object and an indicator package
 * name. The copy constructor, which clone also uses, carries all ten fields across, and equals and
 * hashCode both cover those same ten fields. Ordering comes from compareTo, which compares
 * toString text. toString prints only seven of the fields, so ordering and equality rest on
 * different sets of fields.
 */
package com.bellator.identity.common.data;

import com.bellator.common.util.ObjectUtil;
import com.bellator.common.util.StringUtil;

import java.util.Date;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "SoftwareUpdateDescriptorType")
public class DefaultSoftwareUpdateDescriptor implements SoftwareUpdateDescriptor {

	/** update name */
	private String updateName;
	/** creation date */
	private Date dateCreated;
	/** required version */
	private String requiredVersion;
	/** provided version */
	private String providedVersion;
    /** manager only indicator */
    private boolean managerOnly;
    /** backend restart required */
    private boolean restartRequired;
    /** reboot required */
    private boolean rebootRequired;
	/** status */
	private int status = 3;
	/** last known status */
	private SoftwareUpdateStatus lastKnownStatus;
	/** indicator package */
	private String indicatorPackage;
	
    /**
     * Contructor
     */
    public DefaultSoftwareUpdateDescriptor() {}

    /**
     * Contructor
     * @param descriptor
     */    
    public DefaultSoftwareUpdateDescriptor(SoftwareUpdateDescriptor descriptor) {
        // Fields are copied by reference, so the copy and its source share the Date and the
        // SoftwareUpdateStatus instance; a null descriptor throws NullPointerException here.
        this.setUpdateName(descriptor.getUpdateName());
        this.setDateCreated(descriptor.getDateCreated());
        this.setRequiredVersion(descriptor.getRequiredVersion());
        this.setProvidedVersion(descriptor.getProvidedVersion());
        this.setManagerOnly(descriptor.isManagerOnly());
        this.setRestartRequired(descriptor.isRestartRequired());
        this.setRebootRequired(descriptor.isRebootRequired());
        this.setStatus(descriptor.getStatus());
        this.setLastKnownStatus(descriptor.getLastKnownStatus());
        this.setIndicatorPackage(descriptor.getIndicatorPackage());
    }
    
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getUpdateName() {
		return this.updateName;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setUpdateName(String updateName) { 
		this.updateName = updateName; 
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Date getDateCreated() { 
		return this.dateCreated; 
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setDateCreated(Date dateCreated) { 
		this.dateCreated = dateCreated; 
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getRequiredVersion() {
		return this.requiredVersion;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setRequiredVersion(String requiredVersion) { 
		this.requiredVersion = requiredVersion; 
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getProvidedVersion() { 
		return this.providedVersion; 
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setProvidedVersion(String providedVersion) { 
		this.providedVersion = providedVersion; 
	}	

    /**
     * {@inheritDoc}
     */
	@Override
    public boolean isManagerOnly() {
        return managerOnly;
    }

    /**
     * {@inheritDoc}
     */
    public void setManagerOnly(boolean managerOnly) {
        this.managerOnly = managerOnly;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isRestartRequired() {
        return restartRequired;
    }

    /**
     * {@inheritDoc}
     */
    public void setRestartRequired(boolean restartRequired) {
        this.restartRequired = restartRequired;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isRebootRequired() {
        return rebootRequired;
    }

    /**
     * {@inheritDoc}
     */
    public void setRebootRequired(boolean rebootRequired) {
        this.rebootRequired = rebootRequired;
    }    

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getStatus() {
		return this.status;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setStatus(int status) { 
		this.status = status; 
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public SoftwareUpdateStatus getLastKnownStatus() {
		return this.lastKnownStatus;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setLastKnownStatus(SoftwareUpdateStatus lastKnownStatus) {
		this.lastKnownStatus = lastKnownStatus;
	}	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getIndicatorPackage() {
		return this.indicatorPackage;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setIndicatorPackage(String indicatorPackage) {
		this.indicatorPackage = indicatorPackage;
	}	
	
    /**
     * {@inheritDoc}
     */
    @Override
    public Object clone() {
        // A new object is returned, filled by the copy constructor.
        return new DefaultSoftwareUpdateDescriptor(this);
    }	

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if (!(obj instanceof SoftwareUpdateDescriptor)) {
			return false;
		}
		
		SoftwareUpdateDescriptor desc = (SoftwareUpdateDescriptor) obj;
		
		// All ten fields must match: the strings go through StringUtil.equals, and the Date and
		// status object go through ObjectUtil.equals.
		return
		StringUtil.equals(this.getUpdateName(), desc.getUpdateName())
		&&
		ObjectUtil.equals(this.getDateCreated(), desc.getDateCreated())
		&&
		StringUtil.equals(this.getRequiredVersion(), desc.getRequiredVersion())
		&&
		this.isManagerOnly() == desc.isManagerOnly()
		&&
        this.isRestartRequired() == desc.isRestartRequired()
        &&
        this.isRebootRequired() == desc.isRebootRequired()
		&&
		this.getStatus() == desc.getStatus()
		&&
		ObjectUtil.equals(this.getLastKnownStatus(), desc.getLastKnownStatus())
		&&
		StringUtil.equals(this.getIndicatorPackage(), desc.getIndicatorPackage())
		&&
		StringUtil.equals(this.getProvidedVersion(), desc.getProvidedVersion());
	}	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode() {
		// Each true flag XORs in its own fixed constant, and null objects add 0; with every object
		// null, only managerOnly true and status 3, the result is 0x0D7C0 ^ 3 = 0x0D7C3.
		return
		(this.getUpdateName() != null ? this.getUpdateName().hashCode() : 0)
		^
		(this.getDateCreated() != null ? this.getDateCreated().hashCode() : 0)
		^
		(this.getRequiredVersion() != null ? this.getRequiredVersion().hashCode() : 0)
		^
		(this.isManagerOnly() ? 0x0D7C0 : 0)
		^
		(this.isRestartRequired() ? 0x0FFB9 : 0)
		^
		(this.isRebootRequired() ? 0x0108F8 : 0)
		^
		this.getStatus()
		^
		(this.getLastKnownStatus() != null ? this.getLastKnownStatus().hashCode() : 0)
		^
		(this.getIndicatorPackage() != null ? this.getIndicatorPackage().hashCode() : 0)
		^
		(this.getProvidedVersion() != null ? this.getProvidedVersion().hashCode() : 0);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public int compareTo(Object obj) {
		// A non-descriptor argument makes this object sort after it.
		if (!(obj instanceof SoftwareUpdateDescriptor)) {
			return 1;
		} else {
			// The full toString text is compared lexicographically, so the update name decides
			// first. The creation date follows as Date.toString prints it, which sorts by text
			// rather than by time. lastKnownStatus, indicatorPackage and providedVersion do not
			// affect the result.
			return this.toString().compareTo(obj.toString());
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		// Fields print in this fixed order, and null values print as "null"; changing the order or
		// the labels changes how compareTo sorts.
		return 
		"Update Name: " + this.getUpdateName() + ", " +
		"Creation Date: " + this.getDateCreated() + ", " +
		"Required Version: " + this.getRequiredVersion() + ", " +
		"Is Manager Only: " + this.isManagerOnly() + ", " +
        "Backend Restart Required: " + this.isRestartRequired() + ", " +
        "Reboot Required: " + this.isRebootRequired() + ", " +
		"Status: " + this.getStatus();		
	}
}
