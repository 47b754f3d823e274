package com.bellator.identity.common.data;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

/**
 * This is a workaround class to wrap the list of asynchronous statuses.
 * This is required due to the JAXB reference restriction:
 *        <xs:element name="archive_asynchronous_statuses" type="xs:IDREF"/>.
 */
@XmlType(name = "SoftwareUpdateStatusListType")
public class SoftwareUpdateStatusContainer {

// Variables

    private List<SoftwareUpdateStatus> softwareUpdateStatuses;

// Constructors

    public SoftwareUpdateStatusContainer() {
    }

    /**
     * Keeps the given list by reference without copying.
     */
    public SoftwareUpdateStatusContainer(List<SoftwareUpdateStatus> softwareUpdateStatuses) {
        setSoftwareUpdateStatuses( softwareUpdateStatuses );
    }

// Accessors

    public void setSoftwareUpdateStatuses(List<SoftwareUpdateStatus> softwareUpdateStatuses) {
        this.softwareUpdateStatuses = softwareUpdateStatuses;
    }

    /**
     * SoftwareUpdateStatus is a concrete class, so no adapter is needed for these elements.
     */
    @XmlElementWrapper(name="softwareUpdateStatuses")
    @XmlElement(name="softwareUpdateStatus")
    public List<SoftwareUpdateStatus> getSoftwareUpdateStatuses() {
        return softwareUpdateStatuses;
    }
}
