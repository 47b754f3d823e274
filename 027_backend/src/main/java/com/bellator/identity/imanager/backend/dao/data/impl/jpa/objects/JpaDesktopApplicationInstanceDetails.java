/*
 * Entity over tnt_config.desktop_app_instance_details that adds aggregated per-application
 * statistics to the base desktop-application columns. The statistics include node count, averages,
 * install date range and minor version details. Every added column is mapped with
 * insertable=false, so these values are read from the table and never written on insert. detach
 * builds the base copy and puts each non-null statistic into its instanceValues map under a fixed
 * key. Consumers read the statistics by key, not through typed getters.
 */
package com.bellator.identity.imanager.backend.dao.data.impl.jpa.objects;

import com.bellator.identity.common.data.DesktopApplication;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name = "desktop_app_instance_details",schema = "tnt_config")
public class JpaDesktopApplicationInstanceDetails extends AbstractJpaDesktopApplication
{
    /**
     * These fields have plain getters and setters, and detach reads them to fill the
     * instance-values map.
     */
    private Integer nodeCount;
    private Float averageSize;
    private Float averageNumberServicesProvided;
    private Float averageNumberServicesRequired;
    private Float averageNumberDriversProvided;
    private Date earliestInstallDate;
    private Date latestInstallDate;
    private String minorVersionDetails;

    public JpaDesktopApplicationInstanceDetails()
    {
    }

    public JpaDesktopApplicationInstanceDetails(DesktopApplication app)
    {
        super(app);
    }

    @Override
    public DesktopApplication detach()
    {
        // Starts from the base copy and adds the statistics, which the base detach does not carry.
        DesktopApplication da = super.detach();
        // Example: nodeCount 12 with every other statistic null gives the map {"numMachines": 12}.
        // Null statistics are left out, so their keys are missing rather than mapped to null.
        Map<String,Object> instanceValues = new HashMap<String, Object>();
        da.setInstanceValues(instanceValues);
        if (this.getNodeCount()!=null)
            instanceValues.put("numMachines",this.getNodeCount());
        if (this.getAverageSize()!=null)
            instanceValues.put("averageSize",this.getAverageSize());
        if (this.getAverageNumberDriversProvided()!=null)
            instanceValues.put("averageNumDriversProvided",this.getAverageNumberDriversProvided());
        if (this.getAverageNumberServicesProvided()!=null)
            instanceValues.put("averageNumServicesProvided",this.getAverageNumberServicesProvided());
        if (this.getAverageNumberServicesRequired()!=null)
            instanceValues.put("averageNumServicesRequired",this.getAverageNumberServicesRequired());
        if (this.getEarliestInstallDate()!=null)
            instanceValues.put("minInstallTime", this.getEarliestInstallDate());
        if (this.getLatestInstallDate()!=null)
            instanceValues.put("maxInstallTime", this.getLatestInstallDate());
        if (this.getMinorVersionDetails()!=null)
            instanceValues.put("minorVersionDetails",this.getMinorVersionDetails());
        return da;
    }

    @Basic
    @Column(name="node_count",insertable = false)
    public Integer getNodeCount()
    {
        return nodeCount;
    }

    public void setNodeCount(Integer nodeCount)
    {
        this.nodeCount = nodeCount;
    }

    @Basic
    @Column(name="avg_size",insertable = false)
    public Float getAverageSize()
    {
        return averageSize;
    }

    public void setAverageSize(Float averageSize)
    {
        this.averageSize = averageSize;
    }

    @Basic
    @Column(name="avg_svc_provided",insertable = false)
    public Float getAverageNumberServicesProvided()
    {
        return averageNumberServicesProvided;
    }

    public void setAverageNumberServicesProvided(Float averageNumberServicesProvided)
    {
        this.averageNumberServicesProvided = averageNumberServicesProvided;
    }

    @Basic
    @Column(name="avg_svc_required",insertable = false)
    public Float getAverageNumberServicesRequired()
    {
        return averageNumberServicesRequired;
    }

    public void setAverageNumberServicesRequired(Float averageNumberServicesRequired)
    {
        this.averageNumberServicesRequired = averageNumberServicesRequired;
    }

    @Basic
    @Column(name="avg_drv_provided",insertable = false)
    public Float getAverageNumberDriversProvided()
    {
        return averageNumberDriversProvided;
    }

    public void setAverageNumberDriversProvided(Float averageNumberDriversProvided)
    {
        this.averageNumberDriversProvided = averageNumberDriversProvided;
    }

    @Basic
    @Column(name="min_install_date",insertable = false)
    public Date getEarliestInstallDate()
    {
        return earliestInstallDate;
    }

    public void setEarliestInstallDate(Date earliestInstallDate)
    {
        this.earliestInstallDate = earliestInstallDate;
    }

    @Basic
    @Column(name="max_install_date",insertable = false)
    public Date getLatestInstallDate()
    {
        return latestInstallDate;
    }

    public void setLatestInstallDate(Date latestInstallDate)
    {
        this.latestInstallDate = latestInstallDate;
    }

    @Basic
    @Column(name="minor_version_details",insertable = false)
    public String getMinorVersionDetails()
    {
        return minorVersionDetails;
    }

    public void setMinorVersionDetails(String minorVersionDetails)
    {
        this.minorVersionDetails = minorVersionDetails;
    }
}
