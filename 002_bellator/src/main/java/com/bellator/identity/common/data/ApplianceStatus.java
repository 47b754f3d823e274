package com.bellator.identity.common.data;

import com.bellator.identity.common.data.jaxb.adapters.ApplianceStatusAdpater;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * JAXB cannot bind an interface directly, so the adapter converts implementations to and from a
 * bindable form whenever this type is marshalled.
 */
@XmlJavaTypeAdapter(ApplianceStatusAdpater.class)
public interface ApplianceStatus {
    /**
     * @return the current status of software upgrade
     */
    ApplianceComponentStatus getSoftwareUpgradeStatus();

    /**
     * @return the current status of password
     */
    ApplianceComponentStatus getPasswordStatus();

    ApplianceComponentStatus getBridgeStatus();

    ApplianceComponentStatus getGrdFileStatus();

    ApplianceComponentStatus getHardDriveStatus();

    ApplianceComponentStatus getIdentityCaptureStatus();

    ApplianceComponentStatus getPolicyStatus();

    ApplianceComponentStatus getServicesStaus();

    ApplianceComponentStatus getSystemIdentityStatus();

    ApplianceComponentStatus getSystemModuleStatus();

    /**
     * This is the only member that returns the bare StatusType, not a component status.
     * ApplianceStatusV2 returns a String here instead.
     */
    ApplianceComponentStatus.StatusType getGeneralStatus();

    ApplianceComponentStatus getHighAvailabilityStatus();

    /**
     * Sets the HA enabled state.
     *
     * @param enabled new HA enabled state
     */
    void setHighAvailabilityEnabled(boolean enabled);

    /**
     * @return whether high availability is enabled
     */
    boolean getHighAvailabilityEnabled();

    /**
     * @return inline operation
     */
    String getInline();

    void setInline(String inline);

    /**
     * @return mode operation
     */
    String getMode();

    void setMode(String mode);

    /**
     * @return state operation
     */
    String getState();

    /**
     * The parameter carries the value read back by getState.
     */
    void setState(String operation);
}
