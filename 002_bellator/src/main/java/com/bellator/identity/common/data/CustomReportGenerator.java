package com.bellator.identity.common.data;

import java.util.Set;

/**
 * Models the procedure for providing notification of a custom report that a
 * generation event has occurred.
 */
public interface CustomReportGenerator {

	/**
	 * Adds a generation listener to the collection of listeners.
	 *
	 * @param listener the generation listener to add.
	 */
	public void addCustomReportGeneratedListener(final CustomReportGeneratedListener listener);

	/**
	 * Removes a generation listener from the collection of listeners.
	 *
	 * @param listener the generation listener to remove.
	 */
	public void removeCustomReportGeneratedListener(final CustomReportGeneratedListener listener);

	/**
     * Sets the custom report generation listeners.
     *
     * @param crgListeners the custom report generation listeners
     */
    public void setCustomReportGeneratedListeners(final Set<CustomReportGeneratedListener> crgListeners);

    /**
     * Gets the custom report generation listeners.
     *
     * @return the custom report generation listeners
     */
    public Set<CustomReportGeneratedListener> getCustomReportGeneratedListeners();

    /**
	 * Notifies the listeners of a custom report that has been generated.
	 *
	 * @param customReport
	 * 		the custom report that has been generated.
	 * @param archivedReport
	 * 		the report that has been archived.
	 */
	public void customReportGenerated(final CustomReport customReport,
			final ArchivedReport archivedReport);
}
