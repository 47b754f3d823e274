/*
 * Read-only contract for describing an update: its name and creation date, the version it requires
 * and the version it provides, and manager-only, restart and reboot flags. It also gives a current
 * int status, the last known SoftwareUpdateStatus and an indicator package name. JAXB maps it
 * through SoftwareUpdateDescriptorAdapter, and clone is redeclared public so callers can copy
 * through the interface.
 */
package com.bellator.identity.common.data;

import com.bellator.identity.common.data.jaxb.adapters.SoftwareUpdateDescriptorAdapter;

import java.io.Serializable;
import java.util.Date;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * This is the interface definition for an update descriptor for use
 * by a TND Infiniti Manager or Agent.
 */
@XmlJavaTypeAdapter(SoftwareUpdateDescriptorAdapter.class)
public interface SoftwareUpdateDescriptor extends Cloneable, Serializable, Comparable {

// Constants

    public static final String DESCRIPTOR_ENTRY = "descriptor.xml";

    /**
     * Intended values for getStatus; nothing in this interface restricts getStatus to these four.
     */
    public static final int APPLIED_STATUS        = 1;
    public static final int APPLICABLE_STATUS     = 2;
    public static final int NOT_APPLICABLE_STATUS = 3;
    public static final int RUNNING_STATUS        = 4;

// Interface Methods

    public Object clone();

    public String getUpdateName();

    public Date getDateCreated();

    public String getRequiredVersion();

    public String getProvidedVersion();

    public boolean isManagerOnly();

    public boolean isRestartRequired();

    public boolean isRebootRequired();

    public int getStatus();

    public SoftwareUpdateStatus getLastKnownStatus();

    public String getIndicatorPackage();
}
