/*
 * Carries one appliance component's status type, details and error text. Details and error read as
 * empty strings when unset or set to null, while the status type starts as StatusType.None.
 * getStatus and getStatusType return the same field.
 */
package com.bellator.identity.common.data;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ApplianceComponentStatusType")
public class DefaultApplianceComponentStatus implements ApplianceComponentStatus, Serializable {

    /**
     * Stores the arguments as given, so a null statusType passed here is not replaced by None.
     */
    public DefaultApplianceComponentStatus(StatusType statusType, String details, String error) {
        this.statusType = statusType;
        this.details = details;
        this.error = error;
    }

    public DefaultApplianceComponentStatus() {

    }

    private String details = null;

    private String error = null;

    private StatusType statusType = StatusType.None;

    @Override
    public String getDetails() {
        if (details == null) {
            return "";
        }
        return details;
    }

    @Override
    public ApplianceComponentStatus.StatusType getStatus() {
        return statusType;
    }

    public StatusType getStatusType() {
        return statusType;
    }

    public void setStatusType(StatusType statusType) {
        this.statusType = statusType;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    @Override
    public String getError() {
        if (error == null) {
            return "";
        }
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

}
