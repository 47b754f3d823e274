package com.bellator.identity.common.data;

/**
 * Provides notification of a custom report that has been generated.
 */
public interface CustomReportGeneratedListener {
	/**
	 * Notification of a custom report that has been generated.
	 *
	 * @param event the custom report generated event.
	 */
	public void customReportGenerated(final CustomReportGeneratedEvent event);
}
