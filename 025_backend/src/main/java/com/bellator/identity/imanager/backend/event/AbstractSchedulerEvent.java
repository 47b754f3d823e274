/*
 * A base scheduler event that pairs the event source with the StorableJob it concerns; the job may
 * be null, as the reload event shows.
 */
package com.bellator.identity.imanager.backend.event;

import com.bellator.identity.common.data.StorableJob;

import java.util.EventObject;

public abstract class AbstractSchedulerEvent extends EventObject implements SchedulerEvent {

	/**
	 * Set once by the constructor and never replaced.
	 */
	private StorableJob job;

	public AbstractSchedulerEvent(Object src, StorableJob job) {
		super(src);
		this.job = job;
	}

	public StorableJob getStorableJob() {
		return job;
	}

}
