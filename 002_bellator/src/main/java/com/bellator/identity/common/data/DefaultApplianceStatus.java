/*
 * Holds a point-in-time status snapshot for an appliance as plain fields: ten component statuses,
 * an overall status value, a high-availability component status with its enabled flag, and three
 * free-text strings (inline, mode, state). Values arrive either all at once through the
 * ten-argument constructor or one at a time through setters. Nothing is computed or validated, so
 * any field may be null except where a default is set. The ten component getters carry JAXB
 * adapters so the interface-typed values can be written to and read from XML under the type name
 * ApplianceStatusType. DefaultApplianceStatusV2 can convert any ApplianceStatus, including this
 * one, by reading these getters.
 */
package com.bellator.identity.common.data;

import com.bellator.identity.common.data.annotations.DiagnosticAttributes;
import com.bellator.identity.common.data.jaxb.adapters.ApplianceComponentStatusAdapter;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlType(name = "ApplianceStatusType")
public class DefaultApplianceStatus implements ApplianceStatus, Serializable {
    /**
     * Display names attached to setters through DiagnosticAttributes. DefaultApplianceStatusV2
     * repeats the same texts and uses them as map keys, so changing one here alone would leave the
     * two classes labelling the same component differently.
     */
    private static final String SYSTEM_MODULES_NAME = "System Modules";
    private static final String SYSTEM_IDENTITY_NAME = "System Identity";
    private static final String GRD_FILES_NAME = "Cert Files";
    private static final String IDENTITY_CAPTURE_NAME = "Identity Capture";
    private static final String SERVICES_NAME = "Services";
    private static final String BRIDGE_NAME = "Interfaces";
    private static final String POLICY_NAME = "Policy";
    private static final String HARD_DRIVES_NAME = "Hard Drives";
    private static final String HIGH_AVAILABILITY_NAME = "High Availability";

    /**
     * Each component status starts null and stays null until the constructor or its setter
     * supplies one; the V2 converting constructor skips components that are still null.
     */
    private ApplianceComponentStatus softwareUpgradeStatus = null;
    private ApplianceComponentStatus passwordStatus = null;
    private ApplianceComponentStatus bridgeStatus = null;
    private ApplianceComponentStatus grdFileStatus = null;
    private ApplianceComponentStatus hardDriveStatus = null;
    private ApplianceComponentStatus identityCaptureStatus = null;
    private ApplianceComponentStatus policyStatus = null;
    private ApplianceComponentStatus servicesStaus = null;
    private ApplianceComponentStatus systemIdentityStatus = null;
    private ApplianceComponentStatus systemModuleStatus = null;
    /**
     * Defaults to None so a fresh snapshot reports a defined overall status before
     * setGeneralStatus is called; the ten-argument constructor does not touch it.
     */
    private ApplianceComponentStatus.StatusType generalStatus = ApplianceComponentStatus.StatusType.None;

    /**
     * Unlike the other component statuses, this one starts as an empty
     * DefaultApplianceComponentStatus, so getHighAvailabilityStatus returns an object rather than
     * null unless a caller explicitly sets null.
     */
    private ApplianceComponentStatus highAvailabilityStatus = new DefaultApplianceComponentStatus();

    private boolean highAvailabilityEnabled = false;
    private String inline = null;
    private String mode = null;
    private String state = null;

    /**
     * Assigns the ten components by position. Because all ten parameters share one type, swapping
     * two arguments still compiles but files each status under the wrong component. General
     * status, the high-availability fields and the three strings keep their defaults.
     */
    public DefaultApplianceStatus(ApplianceComponentStatus softwareUpgradeStatus, ApplianceComponentStatus passwordStatus,
                                  ApplianceComponentStatus bridgeStatus, ApplianceComponentStatus grdFileStatus,
                                  ApplianceComponentStatus hardDriveStatus, ApplianceComponentStatus identityCaptureStatus,
                                  ApplianceComponentStatus policyStatus, ApplianceComponentStatus servicesStaus,
                                  ApplianceComponentStatus systemIdentityStatus, ApplianceComponentStatus systemModuleStatus) {
        super();
        this.softwareUpgradeStatus = softwareUpgradeStatus;
        this.passwordStatus = passwordStatus;
        this.bridgeStatus = bridgeStatus;
        this.grdFileStatus = grdFileStatus;
        this.hardDriveStatus = hardDriveStatus;
        this.identityCaptureStatus = identityCaptureStatus;
        this.policyStatus = policyStatus;
        this.servicesStaus = servicesStaus;
        this.systemIdentityStatus = systemIdentityStatus;
        this.systemModuleStatus = systemModuleStatus;
    }

    /**
     * Leaves every component null; JAXB needs a no-argument constructor like this to create the
     * object before it fills properties through setters.
     */
    public DefaultApplianceStatus() {

    }

    /**
     * JAXB cannot instantiate an interface, so the adapter converts between
     * ApplianceComponentStatus and a bindable form. All ten component getters use this adapter;
     * getHighAvailabilityStatus does not.
     */
    @Override
    @XmlJavaTypeAdapter(ApplianceComponentStatusAdapter.class)
    public ApplianceComponentStatus getSoftwareUpgradeStatus() {
        return softwareUpgradeStatus;
    }

    @Override
    @XmlJavaTypeAdapter(ApplianceComponentStatusAdapter.class)
    public ApplianceComponentStatus getPasswordStatus() {
        return passwordStatus;
    }

    @Override
    @XmlJavaTypeAdapter(ApplianceComponentStatusAdapter.class)
    public ApplianceComponentStatus getBridgeStatus() {
        return bridgeStatus;
    }

    @Override
    @XmlJavaTypeAdapter(ApplianceComponentStatusAdapter.class)
    public ApplianceComponentStatus getHardDriveStatus() {
        return hardDriveStatus;
    }

    @Override
    @XmlJavaTypeAdapter(ApplianceComponentStatusAdapter.class)
    public ApplianceComponentStatus getIdentityCaptureStatus() {
        return identityCaptureStatus;
    }

    @Override
    @XmlJavaTypeAdapter(ApplianceComponentStatusAdapter.class)
    public ApplianceComponentStatus getPolicyStatus() {
        return policyStatus;
    }

    @Override
    @XmlJavaTypeAdapter(ApplianceComponentStatusAdapter.class)
    public ApplianceComponentStatus getServicesStaus() {
        return servicesStaus;
    }

    @Override
    @XmlJavaTypeAdapter(ApplianceComponentStatusAdapter.class)
    public ApplianceComponentStatus getSystemIdentityStatus() {
        return systemIdentityStatus;
    }

    @Override
    @XmlJavaTypeAdapter(ApplianceComponentStatusAdapter.class)
    public ApplianceComponentStatus getSystemModuleStatus() {
        return systemModuleStatus;
    }

    @Override
    @XmlJavaTypeAdapter(ApplianceComponentStatusAdapter.class)
    public ApplianceComponentStatus getGrdFileStatus() {
        return grdFileStatus;
    }

    /**
     * DiagnosticAttributes labels each setter with its display-name constant. setPasswordStatus
     * and setSoftwareUpgradeStatus carry no such label.
     */
    @DiagnosticAttributes(name= DefaultApplianceStatus.BRIDGE_NAME)
    public void setBridgeStatus(ApplianceComponentStatus bridgeStatus) {
        this.bridgeStatus = bridgeStatus;
    }

    @DiagnosticAttributes(name= DefaultApplianceStatus.GRD_FILES_NAME)
    public void setGrdFileStatus(ApplianceComponentStatus grdFileStatus) {
        this.grdFileStatus = grdFileStatus;
    }

    @DiagnosticAttributes(name= DefaultApplianceStatus.HARD_DRIVES_NAME)
    public void setHardDriveStatus(ApplianceComponentStatus hardDriveStatus) {
        this.hardDriveStatus = hardDriveStatus;
    }

    @DiagnosticAttributes(name= DefaultApplianceStatus.IDENTITY_CAPTURE_NAME)
    public void setIdentityCaptureStatus(ApplianceComponentStatus identityCaptureStatus) {
        this.identityCaptureStatus = identityCaptureStatus;
    }

    public void setPasswordStatus(ApplianceComponentStatus passwordStatus) {
        this.passwordStatus = passwordStatus;
    }

    @DiagnosticAttributes(name= DefaultApplianceStatus.POLICY_NAME)
    public void setPolicyStatus(ApplianceComponentStatus policyStatus) {
        this.policyStatus = policyStatus;
    }

    @DiagnosticAttributes(name= DefaultApplianceStatus.SERVICES_NAME)
    public void setServicesStaus(ApplianceComponentStatus servicesStaus) {
        this.servicesStaus = servicesStaus;
    }

    public void setSoftwareUpgradeStatus(ApplianceComponentStatus softwareUpgradeStatus) {
        this.softwareUpgradeStatus = softwareUpgradeStatus;
    }

    @DiagnosticAttributes(name= DefaultApplianceStatus.SYSTEM_IDENTITY_NAME)
    public void setSystemIdentityStatus(ApplianceComponentStatus systemIdentityStatus) {
        this.systemIdentityStatus = systemIdentityStatus;
    }

    @DiagnosticAttributes(name= DefaultApplianceStatus.SYSTEM_MODULES_NAME)
    public void setSystemModuleStatus(ApplianceComponentStatus systemModuleStatus) {
        this.systemModuleStatus = systemModuleStatus;
    }

    @Override
    public ApplianceComponentStatus.StatusType getGeneralStatus() {
        return generalStatus;
    }

    public void setGeneralStatus(ApplianceComponentStatus.StatusType generalStatus) {
        this.generalStatus = generalStatus;
    }

    @Override
    public ApplianceComponentStatus getHighAvailabilityStatus() {
        return highAvailabilityStatus;
    }

    /**
     * Replacing the default object with null makes getHighAvailabilityStatus return null, and the
     * V2 converting constructor passes that value on without a check.
     */
    @DiagnosticAttributes(name= DefaultApplianceStatus.HIGH_AVAILABILITY_NAME)
    public void setHighAvailabilityStatus(ApplianceComponentStatus highAvailabilityStatus) {
        this.highAvailabilityStatus = highAvailabilityStatus;
    }

    @Override
    public boolean getHighAvailabilityEnabled() {
        return highAvailabilityEnabled;
    }

    @Override
    public void setHighAvailabilityEnabled(boolean highAvailabilityEnabled) {
        this.highAvailabilityEnabled = highAvailabilityEnabled;
    }

    /**
     * inline, mode and state are opaque strings that are stored and returned unchanged, each
     * starting as null.
     */
    @Override
    public String getInline() {
        return inline;
    }

    @Override
    public void setInline(String inline) {
        this.inline = inline;
    }

    @Override
    public String getMode() {
        return mode;
    }

    @Override
    public void setMode(String mode) {
        this.mode = mode;
    }

    @Override
    public String getState() {
        return state;
    }

    @Override
    public void setState(String stateless) {
        this.state = stateless;
    }
}
