package com.bellator.identity.common.data;

import com.bellator.identity.common.data.jaxb.adapters.HealthStatusAdapter;

import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * General device-info and status.
 *
 */
@XmlJavaTypeAdapter(HealthStatusAdapter.class)
public interface HealthStatus {

    /**
     * Returns the version string.
     * @return version string, not null.
     */
    String getVersion();

    /**
     * Sets the product version
     * @param version the new version, not null.
     */
    void setVersion(String version);

    /**
     * Returns the status date.
     * @return status date, not null.
     */
    Date getStatusDate();

    /**
     * Sets the status date.
     * @param date the new status date, not null.
     */
    void setStatusDate(Date date);

    /**
     * Returns the general status.
     * @return general status, not null.
     */
    String getGeneralStatus();

    /**
     * Sets the general status.
     * @param status the new general status, not null.
     */
    void setGeneralStatus(String status);

    /**
     * Returns list of status items.
     * @return List of status items, not null.
     */
    List<String> getStatusItems();

    /**
     * Sets the list of status items.
     * @param statusItems the new status items, not null.
     */
    void setStatusItems(List<String> statusItems);

    /**
     * Redeclared on the interface so code holding only a HealthStatus can call clone(). The result
     * is typed Object, so callers must cast it back to HealthStatus.
     */
    Object clone();
}
