package com.bellator.identity.imanager.backend.event;

import com.bellator.identity.common.data.StorableJob;

/**
 * Common view of scheduler events; the job is null for reload requests.
 */
public interface SchedulerEvent {

    /**
     * Returns the job associated with the event.
     *
     * @return the job associated with the event
     */
    public StorableJob getStorableJob();

}
