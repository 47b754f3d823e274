package com.bellator.identity.common.data;

import javax.xml.bind.annotation.XmlType;

/**
 * Models the status for a custom report that is executing or has executed.
 */
@XmlType(name = "CustomReportStatusType")
public class CustomReportStatus extends AbstractAsynchronousStatus {
	/**
	 * The created custom report.
	 */
	private ArchivedReport archivedReport;

	/**
	 * The custom report that has been generated.
	 */
	private CustomReport customReport;

	/**
	 * For JAXB, which builds the status it reads over SOAP.
	 */
	public CustomReportStatus() {
		super(100);
	}

	/**
	 * Class constructor.
	 *
	 * @param customReport
	 *        the custom report that has been generated.
	 */
	public CustomReportStatus(CustomReport customReport) {
		super(100);
		// There is no setter, so the report is fixed for the life of this status.
		this.customReport = customReport;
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
	 * Gets the created custom report.
	 *
	 * @return the created custom report.
	 */
	public ArchivedReport getArchivedReport() {
		// Null until setArchivedReport is called.
		return archivedReport;
	}

	/**
	 * Sets the created custom report.
	 *
	 * @param archivedReport
	 *        the created custom report.
	 */
	public void setArchivedReport(ArchivedReport archivedReport) {
		this.archivedReport = archivedReport;
	}

}
