package com.bellator.identity.imanager.backend.event;

import com.bellator.identity.common.data.StorableJob;

/**
 * An event notifying the scheduler that a job should be removed.
 *
 */
public class SchedulerJobRemovalEvent extends AbstractSchedulerEvent {

	/**
	 * job is stored unchecked; null is not rejected here.
	 */
	public SchedulerJobRemovalEvent(Object src, StorableJob job) {
		super(src, job);
	}

}
