package com.bellator.identity.common.data;

/**
 * Responsible for handling all types of events that can be accepted by RSS
 * feeds.
 */
public interface RssEventHandler extends AlertGeneratedListener, LogRecordGeneratedListener,
		CustomReportGeneratedListener {
	// nothing defined here
}
