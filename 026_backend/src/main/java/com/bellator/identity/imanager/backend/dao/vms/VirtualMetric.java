package com.bellator.identity.imanager.backend.dao.vms;

import java.util.Date;

/**
 * One sample of one metric for one virtual object. The instance names the device the sample is
 * for (a disk or a NIC); it is empty or null for the value summed over the whole object.
 */
public class VirtualMetric
{
    private AbstractVirtualObject source;

    private VirtualMetricType type;

    private Date time;

    private Number value;

    private String instance;

    public AbstractVirtualObject getSource()
    {
        return source;
    }

    public void setSource(AbstractVirtualObject source)
    {
        this.source = source;
    }

    public VirtualMetricType getType()
    {
        return type;
    }

    public void setType(VirtualMetricType type)
    {
        this.type = type;
    }

    public Date getTime()
    {
        return time;
    }

    public void setTime(Date time)
    {
        this.time = time;
    }

    public Number getValue()
    {
        return value;
    }

    public void setValue(Number value)
    {
        this.value = value;
    }

    public String getInstance()
    {
        return instance;
    }

    public void setInstance(String instance)
    {
        this.instance = instance;
    }

    @Override
    public String toString()
    {
        return "VirtualMetric: "
            + "type = " + getType()
            + ", time = " + getTime()
            + ", value = " + getValue()
            + ", instance = " + getInstance()
            + ", source = " + ((getSource() != null) ? getSource().getName() : null);
    }
}
