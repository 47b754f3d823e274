package com.bellator.identity.common.data;

import java.util.EventObject;

/**
 * Provides notification of a custom report that has been generated.
 */
public class CustomReportGeneratedEvent extends EventObject {
	/** The custom report that has been generated. */
	private CustomReport customReport;

	/** The report that has been archived. */
	private ArchivedReport archivedReport;

	/**
	 * Class constructor.
	 *
	 * @param source      The Object on which the Event occurred.
	 * @param customReport
	 *        The custom report that has been generated.
	 * @param archivedReport
	 *        The report that has been archived.
	 */
	public CustomReportGeneratedEvent(Object source,
			CustomReport customReport, ArchivedReport archivedReport) {
		// EventObject rejects a null source with IllegalArgumentException.
		super(source);
		// Neither report is checked for null. There are no setters, so both stay fixed after
		// construction.
		this.customReport = customReport;
		this.archivedReport = archivedReport;
	}

	/**
	 * Gets the custom report that has been generated.
	 *
	 * @return the custom report that has been generated.
	 */
	public CustomReport getCustomReport() {
		return customReport;
	}

	/**
	 * Gets the report that has been archived.
	 *
	 * @return the report that has been archived.
	 */
	public ArchivedReport getArchivedReport() {
		return archivedReport;
	}
}
