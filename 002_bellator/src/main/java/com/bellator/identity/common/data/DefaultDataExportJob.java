/*
 * Holds one data export job's settings, run status and Quartz trigger schedule, and maps them to
 * XML as DataExportJobType on top of the remote copy settings kept by the base class. Copying goes
 * through setValues, which both the copy constructor and clone use. equals and hashCode work from
 * the same set of fields. Update listeners sit in a weak map and are called in turn, on the
 * caller's thread, by fireDataObjectUpdateEvent. setSchedule gives a trigger a default name and
 * group when it has none.
 */
package com.bellator.identity.common.data;

import com.bellator.common.util.ObjectUtil;
import com.bellator.common.util.StringUtil;
import com.bellator.identity.common.jaxb.adapters.TriggerAdapter;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.quartz.Trigger;
import org.quartz.impl.triggers.AbstractTrigger;
import org.quartz.spi.MutableTrigger;

@XmlType(name="DataExportJobType")
public class DefaultDataExportJob extends AbstractRemoteCopyable implements DataExportJob
{
    /**
     * Name and group given to a schedule trigger that arrives without them, so every stored
     * trigger has both set.
     */
    private static final String DEFAULT_SCHEDULE_NAME = "DefaultDataExportJob.Schedule";
    private static final String DEFAULT_SCHEDULE_GROUP = "DefaultDataExportJob.Group";

    private int id;
    private boolean systemObject;
    private boolean active;
    private boolean deleteAfter;
    private boolean ignoreWarnings;
    private boolean cumulative;
    private boolean incAuditData;
    private int sizeLimit;
    private int exportRetentionLength;
    private Trigger schedule;
    private Date lastUpdateTime;
    private Date lastExecutionTime;
    private String lastUpdateStatus;
    private Date exportStartDate;
    private Date exportEndDate;
    private Date lastPurgeDate;
    private String lastPurgeStatus;
    private boolean oneTime;
    /**
     * Created on first call to getTransientValues. As a transient field it is skipped by Java
     * serialization.
     */
    private transient Map transientValues;

    /**
     * Listeners are the keys and every value is null, so the map works as a weak set. A listener
     * that nothing else references can drop out without being removed. Every access locks on this
     * map.
     */
    private transient Map listeners = new WeakHashMap();

    public DefaultDataExportJob()
    {
        super();
    }

    /**
     * Builds an empty job and then fills it through setValues. If src is not a DataExportJob at
     * run time, the new job keeps its defaults.
     */
    public DefaultDataExportJob(final DataExportJob src)
    {
        this();
        setValues(src);
    }

    public String getExportLastPurgeStatus()
    { return lastPurgeStatus; }

    public void setExportLastPurgeStatus(final String lastPurgeStatus)
    { this.lastPurgeStatus = lastPurgeStatus; }

    public Date getExportLastPurgeDate()
    { return lastPurgeDate; }

    public void setExportLastPurgeDate(final Date lastPurgeDate)
    { this.lastPurgeDate = lastPurgeDate; }

    public boolean isOneTime()
    { return oneTime; }

    public void setOneTime(final boolean oneTime)
    { this.oneTime = oneTime; }

    /**
     * Does not call super.clone. The copy comes from the copy constructor, so its schedule trigger
     * and the copied dates are new objects.
     */
    public Object clone()
    {
        return new DefaultDataExportJob(this);
    }

    public Date getExportEndDate() {
        return exportEndDate;
    }

    public void setExportEndDate(Date exportEndDate) {
        this.exportEndDate = exportEndDate;
    }

    public Date getExportStartDate() {
        return exportStartDate;
    }

    public void setExportStartDate(Date exportStartDate) {
        this.exportStartDate = exportStartDate;
    }

    /**
     * Returns 0 for any argument, so every job compares as equal to every other. A stable sort of
     * jobs keeps their input order.
     */
    public int compareTo(final Object obj)
    {
        return 0;
    }

    public boolean equals(final Object obj)
    {
        boolean isEqual = false;

        if(this == obj)
        {
            isEqual = true;
        }
        else if(obj instanceof DataExportJob)
        {
            // The base class compares its own fields first. The id and the system flag are not
            // compared here, so jobs with ids 1 and 2 and the same settings are equal. Each
            // reference field is checked with the null-aware ObjectUtil or StringUtil helpers.
            isEqual = (super.equals(obj) &&
                       getExportActive() == ((DataExportJob)obj).getExportActive() &&
                       getExportDeleteAfter() == ((DataExportJob)obj).getExportDeleteAfter() &&
                       getExportIgnoreWarnings() == ((DataExportJob)obj).getExportIgnoreWarnings() &&
                       getExportSizeLimit() == ((DataExportJob)obj).getExportSizeLimit() &&
                       getExportCumulative() == ((DataExportJob)obj).getExportCumulative() &&
                       getExportAuditData() == ((DataExportJob)obj).getExportAuditData() &&
                       getExportRetentionLength() == ((DataExportJob)obj).getExportRetentionLength() &&
                       ObjectUtil.equals(getExportLastUpdateTime(), ((DataExportJob)obj).getExportLastUpdateTime()) &&
                       StringUtil.equals(getExportLastUpdateStatus(), ((DataExportJob)obj).getExportLastUpdateStatus()) &&
                       ObjectUtil.equals(getSchedule(), ((DataExportJob)obj).getSchedule()) &&
                       ObjectUtil.equals(getExportStartDate(), ((DataExportJob)obj).getExportStartDate()) &&
                       ObjectUtil.equals(getExportEndDate(), ((DataExportJob)obj).getExportEndDate()) &&
                       isOneTime() == ((DataExportJob)obj).isOneTime() &&
                       ObjectUtil.equals(getExportLastPurgeStatus(),((DataExportJob)obj).getExportLastPurgeStatus())&&
                       ObjectUtil.equals(getExportLastPurgeDate(),((DataExportJob)obj).getExportLastPurgeDate()) &&
                       ObjectUtil.equals(getLastExecutionTime(),((DataExportJob)obj).getLastExecutionTime()));
        }

        return(isEqual);
    }

    public boolean getExportActive()
    {
        return(active);
    }

    public boolean getExportAuditData()
    {
        return(incAuditData);
    }

    public boolean getExportCumulative()
    {
        return(cumulative);
    }

    public boolean getExportDeleteAfter()
    {
        return(deleteAfter);
    }

    public boolean getExportIgnoreWarnings()
    {
        return(ignoreWarnings);
    }

    public String getExportLastUpdateStatus()
    {
        return(lastUpdateStatus);
    }

    public Date getExportLastUpdateTime()
    {
        return(lastUpdateTime);
    }

    public int getExportSizeLimit()
    {
        return(sizeLimit);
    }

    public int getId()
    {
        return id;
    }

    /**
     * The adapter changes the Quartz trigger to and from a form that JAXB can write.
     */
    @XmlJavaTypeAdapter(TriggerAdapter.class)
    public Trigger getSchedule()
    {
        return(schedule);
    }

    public int hashCode()
    {
        // Each flag adds one of two constants. Each reference field adds its own hash, or 0 when
        // it is null. The int fields go in raw, so a size limit of 5 and a retention length of 5
        // cancel each other under XOR and hash the same as 0 and 0. The same fields are used as in
        // equals, which keeps equal jobs at equal hashes.
        return(super.hashCode() ^
            (getExportActive() ? 23425 : 624) ^
            (getExportDeleteAfter() ? 62135 : 231) ^
            (getExportIgnoreWarnings() ? 262626 : 7292) ^
            getExportSizeLimit() ^
            (getExportCumulative() ? 216335 : 75213) ^
            (getExportAuditData() ? 86282 : 992151) ^
            (getExportLastUpdateTime() != null ?
                getExportLastUpdateTime().hashCode() : 0) ^
            getExportRetentionLength() ^
            (getExportLastUpdateStatus() != null
                ? getExportLastUpdateStatus().hashCode() : 0) ^
            (getSchedule() != null ? getSchedule().hashCode() : 0) ^
            (getExportStartDate() != null ? getExportStartDate().hashCode() : 0)^
            (getExportEndDate() != null ? getExportEndDate().hashCode() : 0) ^
            (isOneTime() ? 929292 : 0)^
            (getExportLastPurgeStatus() != null ? getExportLastPurgeStatus().hashCode() : 0)^
            (getExportLastPurgeDate() != null ? getExportLastPurgeDate().hashCode() : 0)^
            (getLastExecutionTime()!= null ? getLastExecutionTime().hashCode() : 0));
    }

    public void setExportActive(final boolean active)
    {
        this.active = active;
    }

    public void setExportAuditData(final boolean incAuditData)
    {
        this.incAuditData = incAuditData;
    }

    public void setExportCumulative(final boolean cumulative)
    {
        this.cumulative = cumulative;
    }

    public void setExportDeleteAfter(final boolean deleteAfter)
    {
        this.deleteAfter = deleteAfter;
    }

    public void setExportIgnoreWarnings(final boolean ignoreWarnings)
    {
        this.ignoreWarnings = ignoreWarnings;
    }

    public void setExportLastUpdateStatus(final String lastUpdateStatus)
    {
        this.lastUpdateStatus = lastUpdateStatus;
    }

    public void setExportLastUpdateTime(final Date lastUpdateTime)
    {
        this.lastUpdateTime = lastUpdateTime;
    }

    public void setExportSizeLimit(final int sizeLimit)
    {
        this.sizeLimit = sizeLimit;
    }

    public void setId(final int id)
    {
        this.id = id;
    }

    /**
     * A non-null trigger must be an AbstractTrigger, or the casts below throw ClassCastException.
     * The default name and group are written into the passed trigger itself, not into a copy.
     * Passing null clears the schedule and stops at the check below.
     */
    public void setSchedule(final Trigger schedule)
    {
        this.schedule = schedule;

        if(this.schedule == null)
        {
            return;
        }

        if(((AbstractTrigger) this.schedule).getName() == null)
        {
            ((AbstractTrigger) this.schedule).setName(DEFAULT_SCHEDULE_NAME);
        }

        if(((AbstractTrigger) this.schedule).getGroup() == null)
        {
            ((AbstractTrigger) this.schedule).setGroup(DEFAULT_SCHEDULE_GROUP);
        }
    }

    public boolean isSystemObject()
    { return systemObject; }

    public void setSystemObject(final boolean systemObject)
    { this.systemObject = systemObject; }

    public void setValues(final DataObject obj)
    {
        setValues(obj, false);
    }

    /**
     * Does nothing when obj is not a DataExportJob. The remote copy fields go through the base
     * class setters.
     */
    public void setValues(final DataObject obj, final boolean ignoreNonlocals)
    {
        if(obj instanceof DataExportJob)
        {
            final DataExportJob dataObj = (DataExportJob)obj;
            setId(dataObj.getId());
            setSystemObject(dataObj.isSystemObject());
            setExportActive(dataObj.getExportActive());
            setExportDeleteAfter(dataObj.getExportDeleteAfter());
            setExportIgnoreWarnings(dataObj.getExportIgnoreWarnings());
            setExportSizeLimit(dataObj.getExportSizeLimit());
            setExportCumulative(dataObj.getExportCumulative());
            setExportAuditData(dataObj.getExportAuditData());
            setRemoteHost(dataObj.getRemoteHost());
            setExportRetentionLength(dataObj.getExportRetentionLength());
            setRemoteUser(dataObj.getRemoteUser());
            setRemotePassword(dataObj.getRemotePassword());
            setRemotePath(dataObj.getRemotePath());
            setRemoteCopyMethod(dataObj.getRemoteCopyMethod());

            // The trigger is cloned through MutableTrigger so the two jobs do not share one
            // trigger object. Any default name or group from setSchedule then goes onto the clone,
            // and the source trigger is left unchanged. The execution, start and end dates are
            // copied into new Date objects for the same reason.
            setSchedule(dataObj.getSchedule() != null ?
                (Trigger)((MutableTrigger)dataObj.getSchedule()).clone() : null);
            setLastExecutionTime(dataObj.getLastExecutionTime()!=null ?
                                new Date(dataObj.getLastExecutionTime().getTime()): null);
            setExportStartDate(dataObj.getExportStartDate()!= null?
                               new Date(dataObj.getExportStartDate().getTime()):null);
            setExportEndDate(dataObj.getExportEndDate()!= null?
                              new Date(dataObj.getExportEndDate().getTime()):null);
            setOneTime(dataObj.isOneTime());
            setExportLastPurgeStatus(dataObj.getExportLastPurgeStatus());
            setExportLastPurgeDate(dataObj.getExportLastPurgeDate());
        }
    }

    /**
     * Delegates to setValues with the same fields copied, including the system flag, whatever
     * overwriteSystemFlag holds.
     */
    public void setLocalValues(final DataObject obj, final boolean overwriteSystemFlag)
    {
        setValues(obj);
    }

    /**
     * A listener added twice is stored once, because it is a map key.
     */
    public void addDataObjectUpdateListener(final DataObjectUpdateListener l)
    {
        synchronized(listeners)
        {
            listeners.put(l, null);
        }
    }

    public void removeDataObjectUpdateListener(final DataObjectUpdateListener l)
    {
        synchronized(listeners)
        {
            listeners.remove(l);
        }
    }

    public void fireDataObjectUpdateEvent()
    {
        // One event object is built and handed to every listener. Listeners run while the map lock
        // is held. If a callback adds or removes a listener on this same job, the map changes
        // during iteration and the iterator throws ConcurrentModificationException.
        final DataObjectUpdateEvent evt = new DataObjectUpdateEvent(this);

        synchronized(listeners)
        {
            final Iterator iter = listeners.keySet().iterator();

            while(iter.hasNext())
            {
                final DataObjectUpdateListener l = (DataObjectUpdateListener)iter.next();
                l.dataObjectUpdated(evt);
            }
        }
    }

    /**
     * Kept out of XML. The getter never returns null, because it creates an empty HashMap on first
     * use. That map is kept and returned again on later calls.
     */
    @XmlTransient
    public Map getTransientValues()
    {
        if(transientValues == null)
        {
            transientValues = new HashMap();
        }

        return(transientValues);
    }

    /**
     * Replaces the map that getTransientValues would return. Passing null makes the next
     * getTransientValues call create a fresh empty map.
     */
    public void setTransientValues(Map transientValues)
    {
        this.transientValues = transientValues;
    }

    /**
     * Gives the same text as toString() for both values of showAll.
     */
    public String toString(boolean showAll)
    {
        return toString();
    }

    public int getExportRetentionLength()
    {
        return(exportRetentionLength);
    }

    public void setExportRetentionLength(int exportRetentionLength)
    {
        this.exportRetentionLength = exportRetentionLength;
    }

    /**
     * Compared in equals and hashCode, and copied into a new Date by setValues.
     */
    public Date getLastExecutionTime()
    { return (lastExecutionTime); }

    public void setLastExecutionTime(Date lastExecutionTime)
    { this.lastExecutionTime = lastExecutionTime; }
}
