package com.bellator.identity.common.data;

/**
 * Models the information that identifies a potential custom report parameter.
 */
public enum CustomReportParameter {

	/** Identifies the start time attribute. */
	START_TIME,
	
	/** Identifies the end time attribute. */
	END_TIME,
	
	/** Identifies the start time attribute for custom report comparison. */
	COMPARE_START_TIME,
	
	/** Identifies the end time attribute for custom report comparison. */
	COMPARE_END_TIME,
	
	/** Identifies the user group attribute. */
	USER_GROUP,
	
	/** Identifies the grouping of a set of hosts. */
	STATION_GROUP,
	
	/** Identifies a threshold value. */
	THRESHOLD_VALUE,
	
	/** Identifies a group of mac addresses. */
	MACHINE_GROUP,
	
	/** Identifies the offset of a requesting client. */
	GMT_OFFSET_MS,
	
	/** Identifies the date a custom report should produce data until. */
	REPORT_RUN_EPOCH_TIME_MS,
	
	/** Identifies a string representation of a time zone. */
	TIME_ZONE,

	/** Identifies the application status bits that must be true in order to match. */
	APPLICATION_STATUS_ON_BITS,

	/** Identifies the application status bits that must be false in order to match. */
	APPLICATION_STATUS_OFF_BITS
}
