package com.bellator.identity.common.data;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlType;

/**
 * The health status message returned by a service.
 */
@XmlType(name = "HealthStatusType")
public class DefaultHealthStatus implements HealthStatus
{
    /**
     * These fields are package-private, so classes in this package can read and change them
     * without going through the setters.
     */
    Date statusDate;

    List<String> statusItems;

    String generalStatus;

    String version;

    /**
     * Creates a new DefaultHealthStatus object.
     */
    public DefaultHealthStatus()
    {
        // A new status reads "UNKNOWN", with an empty modifiable item list and no date or version.
        this("UNKNOWN", new ArrayList<String>());
    }

    /**
     * Creates a new DefaultHealthStatus object.
     *
     * @param status the general status
     * @param statusItems the status items
     */
    public DefaultHealthStatus(String status, List<String> statusItems)
    {
        this.generalStatus = status;
        // The list is stored as given, so later changes the caller makes to it show through this
        // object.
        this.statusItems = statusItems;
    }

    @Override
    public Object clone()
    {
        HealthStatus newHealthStatus = new DefaultHealthStatus();
        newHealthStatus.setGeneralStatus(this.getGeneralStatus());
        newHealthStatus.setVersion(this.getVersion());
        // The date is copied into a new Date, so changing the clone's date does not alter this
        // object's date, or the reverse. A null date stays null.
        newHealthStatus.setStatusDate((this.getStatusDate() != null)
                                             ? new Date(this.getStatusDate().getTime()) : null);

        return newHealthStatus;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.bellator.identity.common.data.HealthStatus#getGeneralStatus()
     */
    public String getGeneralStatus()
    {
        return generalStatus;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.bellator.identity.common.data.HealthStatus#getStatusDate()
     */
    public Date getStatusDate()
    {
        return statusDate;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.bellator.identity.common.data.HealthStatus#getStatusItems()
     */
    public List<String> getStatusItems()
    {
        return statusItems;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.bellator.identity.common.data.HealthStatus#getVersion()
     */
    public String getVersion()
    {
        return version;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.bellator.identity.common.data.HealthStatus#setGeneralStatus(java.lang .String)
     */
    public void setGeneralStatus(String generalStatus)
    {
        this.generalStatus = generalStatus;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.bellator.identity.common.data.HealthStatus#setStatusDate(java.util .Date)
     */
    public void setStatusDate(Date statusDate)
    {
        this.statusDate = statusDate;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.bellator.identity.common.data.HealthStatus#setStatusItems(java.util .List)
     */
    public void setStatusItems(List<String> statusItems)
    {
        this.statusItems = statusItems;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.bellator.identity.common.data.HealthStatus#setVersion(java.lang .String)
     */
    public void setVersion(String version)
    {
        this.version = version;
    }
}
