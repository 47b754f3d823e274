/*
 * Represents a stored job (name, command, active and cron flags, last status, an attribute map, a
 * Quartz Trigger schedule and timestamps) on top of a soft-deletable data object parent. Values
 * flow in through setValues, which lets the parent copy its fields first. Then, when the source is
 * a StorableJob, it copies the job fields and takes fresh copies of the attribute map, the trigger
 * and the last execution date. setSchedule fills a missing trigger name or group with fixed
 * defaults. equals and hashCode combine the parent's result with the job fields.
 */
package com.bellator.identity.common.data;

import com.bellator.common.util.ObjectUtil;
import com.bellator.common.util.StringUtil;
import com.bellator.identity.common.jaxb.adapters.TriggerAdapter;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.quartz.Trigger;
import org.quartz.impl.triggers.AbstractTrigger;
import org.quartz.spi.MutableTrigger;

@XmlType(name = "StorableJobType")
public class DefaultStorableJob extends AbstractSoftDeletableDataObject implements StorableJob {

    /**
     * These are the fallback trigger identity that setSchedule applies; a trigger that already has
     * a name or group keeps it.
     */
    private static final String DEFAULT_SCHEDULE_NAME = "DefaultStorableJob.Schedule";
    private static final String DEFAULT_SCHEDULE_GROUP = "DefaultStorableJob.Group";

    /**
     * lastUpdate is set only through setLastUpdate; setValues leaves it alone.
     */
    private Date lastUpdate;

    /**
     * A raw Map; hasAttribute treats a null map as having no keys.
     */
    private Map attributes;

    private String command;

    private String lastStatus;

    private String name;

    private Trigger schedule;

    private boolean active;

    /**
     * usesCron is only stored, copied and compared here; nothing in this class builds a trigger
     * from it.
     */
    private boolean usesCron;
    
    /** Last execution time */
    private Date lastExecutionTime;
    
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Date getLastExecutionTime() {
		return this.lastExecutionTime;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setLastExecutionTime(Date lastExecutionTime) {
		this.lastExecutionTime = lastExecutionTime;
	}    

    /**
     * Contructor
     */
    public DefaultStorableJob() {}

    /**
     * Contructor
     */
    public DefaultStorableJob(StorableJob job) {
        // Copying uses the inherited one-argument setValues, with the job fields filled by the
        // two-argument override further down.
        this.setValues(job);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof StorableJob)) {
            return false;
        }
        StorableJob job = (StorableJob) obj;
        // Parent equality is checked first, then the name, command, both flags, last status,
        // attributes, schedule and last execution time.
        return super.equals(job)
        &&
        StringUtil.equals(this.getName(), job.getName())
        &&
        StringUtil.equals(this.getCommand(), job.getCommand())
        &&
        this.isActive() == job.isActive()
        &&
        this.getUsesCron() == job.getUsesCron()
        &&
        StringUtil.equals(this.getLastStatus(), job.getLastStatus())
        &&
        ObjectUtil.equals(this.getAttributes(), job.getAttributes())
        &&
        ObjectUtil.equals(this.getSchedule(), job.getSchedule())
        &&
        ObjectUtil.equals(this.getLastExecutionTime(), job.getLastExecutionTime());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map getAttributes() {
        return this.attributes;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasAttribute(Object key) {
        // A null map yields false rather than throwing.
        return this.attributes != null ? this.attributes.containsKey(key) : false;
    }

    /**
     * @return command
     */
    @Override
    public String getCommand() {
        return command;
    }

    /**
     * @return lastStatus
     */
    @Override
    public String getLastStatus() {
        return lastStatus;
    }

    /**
     * @return lastUpdate
     */
    public Date getLastUpdate() {
        return lastUpdate;
    }

    /**
     * @return name
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * @return schedule
     */
    @Override
    @XmlJavaTypeAdapter(TriggerAdapter.class)
    public Trigger getSchedule() {
        return schedule;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // The two flags use different constants, 0x62A7 (25255) and 0x62A7 + 10000 (35255), so a
        // job with only active set hashes differently from one with only usesCron set; null fields
        // add 0.
        return super.hashCode()
        ^
        (this.getName() != null ? this.getName().hashCode() : 0)
        ^
        (this.getCommand() != null ? this.getCommand().hashCode() : 0)
        ^
        (this.isActive() ? 0x62A7 : 0)
        ^
        (this.getUsesCron() ? (0x62A7 + 10000) : 0)
        ^
        (this.getLastUpdate() != null ? this.getLastUpdate().hashCode() : 0)
        ^
        (this.getLastStatus() != null ? this.getLastStatus().hashCode() : 0)
        ^
        (this.getAttributes() != null ? this.getAttributes().hashCode() : 0)
        ^
        (this.getSchedule() != null ? this.getSchedule().hashCode() : 0)
        ^
        (this.getLastExecutionTime() != null ? this.getLastExecutionTime().hashCode() : 0);
    }

    /**
     * @return active
     */
    @Override
    public boolean isActive() {
        return active;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setAttributes(Map attributes) {
        this.attributes = attributes;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setCommand(String command) {
        this.command = command;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setLastStatus(String lastStatus) {
        this.lastStatus = lastStatus;
    }

    /**
     * {@inheritDoc}
     */
    public void setLastUpdate(Date lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setName(String name) {
        this.name = name;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setSchedule(Trigger schedule) {
        // The given trigger is stored as it is and then changed in place, so the caller's object
        // sees a null name or group replaced by the defaults. The trigger must be an
        // AbstractTrigger or the cast throws ClassCastException; a null trigger skips the
        // defaults.
        this.schedule = schedule;
        if (this.schedule == null)
            return;
        if (((AbstractTrigger) this.schedule).getName() == null)
            ((AbstractTrigger) this.schedule).setName(DEFAULT_SCHEDULE_NAME);
        if (((AbstractTrigger) this.schedule).getGroup() == null)
            ((AbstractTrigger) this.schedule).setGroup(DEFAULT_SCHEDULE_GROUP);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setUsesCron(boolean usesCron) {
        this.usesCron = usesCron;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setValues(final DataObject obj, final boolean resetOwnedObjects) {
        // Parent fields are copied first; a source that is not a StorableJob stops there and
        // leaves the job fields untouched.
        super.setValues(obj, resetOwnedObjects);

        if (!(obj instanceof StorableJob)) {
            return;
        }

        StorableJob job = (StorableJob) obj;

        this.setName(job.getName());
        this.setCommand(job.getCommand());
        this.setActive(job.isActive());
        this.setUsesCron(job.getUsesCron());
        this.setLastStatus(job.getLastStatus());

        // The new HashMap is a shallow copy: later puts on either map stay separate, but the keys
        // and values are shared.
        this.setAttributes(job.getAttributes() != null ? new HashMap(job.getAttributes()) : null);
        // Cloning before setSchedule means the default name and group are written onto the copy,
        // not onto the source's trigger.
        this.setSchedule(job.getSchedule() != null ? (Trigger) ((MutableTrigger) job.getSchedule()).clone() : null);
        this.setLastExecutionTime(job.getLastExecutionTime() != null ? new Date(job.getLastExecutionTime().getTime()) : null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean getUsesCron() {
        return usesCron;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Object[] getAuditMessageValues() {
        // Returns null rather than an array, so no job-specific values are offered for audit
        // messages.
        return null;
    }
}
