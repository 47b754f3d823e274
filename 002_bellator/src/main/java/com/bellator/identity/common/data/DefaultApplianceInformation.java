package com.bellator.identity.common.data;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Appliance version and availability information. JAXB annotated.
 */
// the element the backend services name it (@WebParam/@WebResult), so XFire writes it as that part
@XmlRootElement(name = "applianceInformation", namespace = "http://www.bellator.com/identity/common/backend")
@XmlType(name = "ApplianceInformationType")
public class DefaultApplianceInformation implements ApplianceInformation, Serializable {
    /**
     * APPLIANCE version.
     */
    private String version = null;
    /**
     * Are updates available.
     */
    private boolean updatesAvailable;

    // Are policies available
    private boolean policyAvailable;
    
    /**
     * Sets only the version; both availability flags stay false.
     */
    public DefaultApplianceInformation(final String version) {
        this.version = version;
    }

    /**
     * No-arg constructor for JAXB, which creates the object before filling its properties. The
     * version stays null until set.
     */
    public DefaultApplianceInformation() {
    }

    @Override
    public boolean isPolicyAvailable() {
        return policyAvailable;
    }

    public void setPolicyAvailable(boolean policyAvailable) {
        this.policyAvailable = policyAvailable;
    }

    @Override
    public String getVersion() {
        return version;
    }

    public void setVersion(final String version) {
        this.version = version;
    }

    @Override
    public boolean isUpdatesAvailable() {
        return updatesAvailable;
    }

    public void setUpdatesAvailable(final boolean updatesAvailable) {
        this.updatesAvailable = updatesAvailable;
    }

}
