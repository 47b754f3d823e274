/*
 * Bundles an appliance's information, V2 status, desired configuration and running configuration
 * as plain settable fields with no lookups or checks. getInformation and getApplianceInfo return
 * the same field, and contactManager only reports false.
 */
package com.bellator.identity.common.data;

import java.io.Serializable;

public class DefaultApplianceV2 implements com.bellator.identity.common.data.ApplianceV2, Serializable {

    private ApplianceConfiguration applianceConfiguration = null;
    private ApplianceConfiguration applianceRunningConfiguration = null;
    private ApplianceInformation applianceInfo = null;
    private ApplianceStatusV2 applianceStatus = null;

    /**
     * Sets the information and status only; both configurations stay null until their setters are
     * called.
     */
    public DefaultApplianceV2(ApplianceInformation applianceInfo, ApplianceStatusV2 applianceStatus) {
        super();
        this.applianceInfo = applianceInfo;
        this.applianceStatus = applianceStatus;
    }

    public DefaultApplianceV2() {

    }

    /**
     * Declared to throw ApplianceException, but this body only returns the stored field, which may
     * be null.
     */
    @Override
    public ApplianceConfiguration getConfiguration() throws ApplianceException {
        return applianceConfiguration;
    }

    @Override
    public void setConfiguration(ApplianceConfiguration applianceConfiguration) throws ApplianceException {
        this.applianceConfiguration = applianceConfiguration;
    }

    @Override
    public ApplianceConfiguration getRunningConfiguration() throws ApplianceException {
        return applianceRunningConfiguration;
    }

    @Override
    public void setRunningConfiguration(ApplianceConfiguration applianceConfiguration) throws ApplianceException {
        this.applianceRunningConfiguration = applianceConfiguration;
    }

    @Override
    public ApplianceStatusV2 getStatus() throws ApplianceException {
        return applianceStatus;
    }

    public void setStatus(ApplianceStatusV2 applianceStatus) {
        this.applianceStatus = applianceStatus;
    }

    public ApplianceInformation getApplianceInfo() {
        return applianceInfo;
    }

    @Override
    public com.bellator.identity.common.data.ApplianceInformation getInformation() throws ApplianceException {
        return applianceInfo;
    }

    @Override
    public void setInformation(ApplianceInformation applianceInfo) {
        this.applianceInfo = applianceInfo;

    }

    /**
     * Ignores the callback address and returns false every time, with no side effect.
     */
    @Override
    public boolean contactManager(String managerCallbackAddress) throws ApplianceException {
        return false;
    }
}
