package com.bellator.identity.imanager.backend.event;

/**
 * An event notifying the scheduler that jobs should be reloaded from the datastore.
 *
 */
public class SchedulerReloadJobsEvent extends AbstractSchedulerEvent {

	public SchedulerReloadJobsEvent(Object src) {
		// No single job applies, so getStorableJob() returns null.
		super(src, null);
	}

}
