/*
 * Holds an appliance's information, status, stored configuration and running configuration as
 * plain fields, all null unless set. The Appliance methods declare ApplianceException, but none of
 * these implementations throws it. contactManager does nothing but return false.
 */
package com.bellator.identity.common.data;

import java.io.Serializable;

public class DefaultAppliance implements Appliance, Serializable {

    private ApplianceConfiguration applianceConfiguration = null;
    /**
     * Kept apart from applianceConfiguration; setConfiguration and setRunningConfiguration each
     * change only their own field.
     */
    private ApplianceConfiguration applianceRunningConfiguration = null;
    /**
     * getApplianceInfo and getInformation both return this field, and setInformation replaces it.
     */
    private ApplianceInformation applianceInfo = null;
    private ApplianceStatus applianceStatus = null;

    /**
     * Leaves both configurations null; they must be set separately.
     */
    public DefaultAppliance(ApplianceInformation applianceInfo, ApplianceStatus applianceStatus) {
        this.applianceInfo = applianceInfo;
        this.applianceStatus = applianceStatus;
    }

    public DefaultAppliance() {

    }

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
    public ApplianceStatus getStatus() throws ApplianceException {
        return applianceStatus;
    }

    public void setStatus(ApplianceStatus applianceStatus) {
        this.applianceStatus = applianceStatus;
    }

    public ApplianceInformation getApplianceInfo() {
        return applianceInfo;
    }

    
    @Override
    public ApplianceInformation getInformation() throws ApplianceException {
       return applianceInfo;
    }

    
    @Override
    public void setInformation(ApplianceInformation applianceInfo) {
        this.applianceInfo = applianceInfo;
    }

    
    @Override
    public boolean contactManager(String managerCallbackAddress) throws ApplianceException {
        return false;
    }

}
