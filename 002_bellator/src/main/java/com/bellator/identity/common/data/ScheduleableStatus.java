package com.bellator.identity.common.data;

/**
 * Defines the contract for a Status which adds an additional status, <b><u>Scheduled</u></b>, which indicates that the
 * report has been scheduled.
 * 
 */
public interface ScheduleableStatus extends Status {
    /**
     * Indicates a report is scheduled. This status is used when the report is for a specified
     * date range and the report is not started until the specified date range has lapsed.
     */
    public static final int SCHEDULED = 200;
}
