package com.bellator.identity.imanager.backend.dao.reporting;

import com.bellator.identity.common.data.CustomReportStatus;

import java.util.EventObject;
import java.util.concurrent.Callable;

/**
 * {@link RunCustomReportEvent} indicates that a report should be run.
 *
 */
public class RunCustomReportEvent extends EventObject {
    /**
     * Readable both directly and through the getter. The event only carries the task and never
     * runs it; a listener that calls it gets the report's status.
     */
    public Callable<CustomReportStatus> reportStatusCallable;
    /**
     * Constructor for {@link RunCustomReportEvent}.
     *
     * @param source the object which triggered the event
     * @param reportStatusCallable the task that runs the report and yields its status
     */
    public RunCustomReportEvent(Object source, Callable<CustomReportStatus> reportStatusCallable) {
        super(source);
        this.reportStatusCallable = reportStatusCallable;
    }

    /**
     * Return the task that runs the report.
     *
     * @return the report status callable
     */
    public Callable<CustomReportStatus> getReportStatusCallable() {
        return reportStatusCallable;
    }
}
