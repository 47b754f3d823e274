/*
 * Pairs a software update descriptor with its update file, a Quartz Trigger as its schedule, and
 * the last execution time. The copy constructor, which clone also uses, shares the descriptor and
 * file references but makes its own copies of the trigger and the date. The copy's scheduling
 * state can therefore change without touching the source. The schedule is marshalled to XML
 * through TriggerAdapter.
 */
package com.bellator.identity.common.data;

import com.bellator.common.util.ObjectUtil;
import com.bellator.identity.common.jaxb.adapters.TriggerAdapter;

import java.io.File;
import java.util.Date;

import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.quartz.Trigger;
import org.quartz.spi.MutableTrigger;

@XmlType(name = "SoftwareUpdateJobType")
public class DefaultSoftwareUpdateJob implements SoftwareUpdateJob {

	private SoftwareUpdateDescriptor descriptor;
	
	private File updateFile;
	
	private Trigger schedule;
	
	private Date lastExecutionTime;
	
    /**
     * Contructor
     */
    public DefaultSoftwareUpdateJob() {}
    
    /**
     * Contructor
     */        
    public DefaultSoftwareUpdateJob(SoftwareUpdateJob job) {
    	// The descriptor and update file references are shared with the source, not copied.
    	this.setDescriptor(job.getDescriptor());
    	this.setUpdateFile(job.getUpdateFile());
    	// This cast requires the source's trigger to implement MutableTrigger; cloning it gives
    	// the copy a separate trigger, and a null schedule stays null.
    	this.setSchedule(job.getSchedule() != null ? (Trigger) ((MutableTrigger) job.getSchedule()).clone() : null);
    	// A new Date holding the same millisecond value keeps later changes to either date apart.
    	this.setLastExecutionTime(job.getLastExecutionTime() != null ? new Date(job.getLastExecutionTime().getTime()) : null);
    }
    
	/**
	 * {@inheritDoc}
	 */
    @Override
	public SoftwareUpdateDescriptor getDescriptor() {
		return this.descriptor;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setDescriptor(SoftwareUpdateDescriptor descriptor) {
		this.descriptor = descriptor;
	}

	/**
	 * {@inheritDoc}
	 */
    @Override
    public File getUpdateFile() {
		return this.updateFile;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setUpdateFile(File updateFile) {
		this.updateFile = updateFile;
	}			

	/**
	 * {@inheritDoc}
	 */
	@Override
	@XmlJavaTypeAdapter(TriggerAdapter.class)
	public Trigger getSchedule() {
		return this.schedule;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setSchedule(Trigger schedule) {
		this.schedule = schedule;
	}		

    /**
     * {@inheritDoc}
     */
    @Override
    public Object clone() {
        return new DefaultSoftwareUpdateJob(this);
    }
	
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SoftwareUpdateJob)) {
            return false;
        }
        // The descriptor, schedule and last execution time are compared; the update file is not.
        return super.equals(obj)
        &&
        ObjectUtil.equals(this.getDescriptor(), ((SoftwareUpdateJob) obj).getDescriptor())
        &&
        ObjectUtil.equals(this.getSchedule(), ((SoftwareUpdateJob) obj).getSchedule())
        &&
        ObjectUtil.equals(this.getLastExecutionTime(), ((SoftwareUpdateJob) obj).getLastExecutionTime());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        return super.hashCode()
        ^
        (this.getDescriptor() != null ? this.getDescriptor().hashCode() : 0)
        ^
        (this.getSchedule() != null ? this.getSchedule().hashCode() : 0)
        ^
        (this.getLastExecutionTime() != null ? this.getLastExecutionTime().hashCode() : 0);
    }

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

}
