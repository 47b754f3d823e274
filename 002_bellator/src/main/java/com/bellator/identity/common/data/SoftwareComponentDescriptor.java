package com.bellator.identity.common.data;

import com.bellator.identity.common.data.jaxb.adapters.SoftwareComponentDescriptorAdapter;

import java.io.Serializable;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * This is the interface definition for an ancillary software component for use
 * by a TND Agent.
 */
@XmlJavaTypeAdapter(SoftwareComponentDescriptorAdapter.class)
public interface SoftwareComponentDescriptor extends Cloneable, Serializable, Comparable {

// Interface Methods
    public Object clone();

    /**
     * Comparable is raw, so compareTo accepts any Object; JAXB binds implementations through
     * SoftwareComponentDescriptorAdapter.
     */
    public String getComponentName();

    public String getGroupName();

    public String getDetails();

    public String getPackageQuery();

    public SoftwarePackage[] getPackages();

    /**
     * Status is a plain int, and this interface declares no status constants.
     */
    public int getStatus();

    public boolean isUninstallable();
}
