package com.bellator.identity.common.data;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

/**
 * A collection of export operation statuses.
 *
 */
@XmlType(name="DataExportStatusListType")
public class DataExportStatusContainer
{
	/**
	 * Null until set. The list is held as given, not copied, so later changes by the caller show
	 * through. In XML it is written as a dataExportStatuses wrapper with one dataExportStatus
	 * element per entry.
	 */
	private List<DataExportStatus> dataExportStatuses;
	
	/**
	 * Constructs a new, empty statuses container.
	 */
	public DataExportStatusContainer() {
		//do nothing
	}
	/**
	 * Constructs a new statuses container with the
	 * given export operation statuses.
	 *  
	 * @param dataCollectionStatuses  The list of statuses.
	 */
	public DataExportStatusContainer(List<DataExportStatus> dataCollectionStatuses) {
		setDataExportStatuses(dataCollectionStatuses);
	}

	/**
	 * Sets the export operation statuses
	 * in the container.
	 * 
	 * @param dataCollectionStatuses  The list of operation statuses.
	 */
	public void setDataExportStatuses(List<DataExportStatus> dataCollectionStatuses) {
		this.dataExportStatuses = dataCollectionStatuses;
	}

	/**
	 * Gets the export operation statuses
	 * in the container.
	 * 
	 * @return  The list of operation statuses.
	 */
	@XmlElementWrapper(name="dataExportStatuses")
	@XmlElement(name="dataExportStatus")
	public List<DataExportStatus> getDataExportStatuses() {
		return dataExportStatuses;
	}
}
