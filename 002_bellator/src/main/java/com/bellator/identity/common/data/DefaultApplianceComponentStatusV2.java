/*
 * Describes one named appliance component with a status string and details text. One constructor
 * converts an ApplianceComponentStatus, turning its status into text and folding its error into
 * the details. equals and hashCode use details, name and status.
 */
package com.bellator.identity.common.data;

import com.bellator.common.util.ObjectUtil;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ApplianceComponentStatusTypeV2")
public class DefaultApplianceComponentStatusV2 implements ApplianceComponentStatusV2, Serializable {

    public DefaultApplianceComponentStatusV2(String name, String statusType, String details) {
        this.statusType = statusType;
        this.details = details;
        this.name = name;
    }

    public DefaultApplianceComponentStatusV2() {

    }

    /**
     * Folds the old error into the details. "disk full" with error "E1" becomes "disk full\nE1",
     * and empty or null details with "E1" become "E1". The newline is added even when the error is
     * empty. The status enum becomes its toString text.
     */
    public DefaultApplianceComponentStatusV2(ApplianceComponentStatus componentStatusV1, String name) {
        this.statusType = componentStatusV1.getStatus().toString();

        String newDetails = componentStatusV1.getDetails();

        if ((newDetails != null) && !newDetails.equals("")) {
            newDetails += "\n";
        } else {
            newDetails = "";
        }

        if (componentStatusV1.getError() != null) {
            newDetails += componentStatusV1.getError();
        }

        this.details = newDetails;

        this.name = name;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ": name = " + getName() + ", status = " + getStatus() + ", details = "
            + getDetails();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof ApplianceComponentStatusV2)) {
            return false;
        }

        // Accepts any ApplianceComponentStatusV2 implementation and compares through the getters,
        // so null details on this object count as empty.
        return ObjectUtil.equals(getDetails(), ((ApplianceComponentStatusV2) obj).getDetails())
            && ObjectUtil.equals(getName(), ((ApplianceComponentStatusV2) obj).getName())
            && ObjectUtil.equals(getStatus(), ((ApplianceComponentStatusV2) obj).getStatus());
    }

    @Override
    public int hashCode() {
        // Java binds * before ^, so this computes (class hash * 31) ^ details hash ^ name hash ^
        // status hash.
        return (getClass().hashCode()) * 31 ^ (getDetails() != null ? getDetails().hashCode() : 0)
            ^ (getName() != null ? getName().hashCode() : 0) ^ (getStatus() != null ? getStatus().hashCode() : 0);
    }

    private static final long serialVersionUID = -8530131827645406968L;

    private String details = null;

    /**
     * Starts as "None" until setStatusType or a constructor sets it.
     */
    private String statusType = "None";

    private String name = null;

    @Override
    public String getDetails() {
        if (details == null) {
            return "";
        }
        return details;
    }

    @Override
    public String getStatus() {
        return statusType;
    }

    public String getStatusType() {
        return statusType;
    }

    public void setStatusType(String statusType) {
        this.statusType = statusType;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
