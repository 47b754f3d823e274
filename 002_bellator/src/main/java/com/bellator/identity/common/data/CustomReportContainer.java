package com.bellator.identity.common.data;

import com.bellator.identity.common.data.jaxb.adapters.CustomReportAdapter;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Represents an aggregation of lightweight custom reports.
 */
@XmlType(name = "CustomReportListType")
public class CustomReportContainer {
	/**
	 * List of lightweight custom reports.
	 */
	private List<CustomReport> customReports;

	/**
	 * Class constructor.
	 */
	public CustomReportContainer() {
	}

	/**
	 * Class constructor.
	 *
	 * @param customReports
	 * 		the custom reports.
	 */
	public CustomReportContainer(List<CustomReport> customReports) {
		// Goes through the setter so both ways of filling the container store the list the same
		// way.
		setCustomReports(customReports);
	}

	/**
	 * Specifies the custom reports.
	 *
	 * @param customReports
	 * 		the custom reports.
	 */
	public void setCustomReports(List<CustomReport> customReports) {
		// Keeps the caller's list without a copy; null is accepted.
		this.customReports = customReports;
	}

	/**
	 * Gets the lightweight custom reports.
	 *
	 * @return the custom reports.
	 */
	@XmlElementWrapper(name = "customReports")
	@XmlElement(name = "customReport")
	@XmlJavaTypeAdapter(CustomReportAdapter.class)
	public List<CustomReport> getCustomReports() {
		// Each report is written as a "customReport" element inside a "customReports" wrapper, and
		// the adapter converts it because JAXB cannot bind the interface directly.
		return customReports;
	}
}
