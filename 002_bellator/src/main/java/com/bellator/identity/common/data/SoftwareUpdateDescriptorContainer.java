/*
 * JAXB wrapper for a list of update descriptors, written as a softwareUpdateDescriptors element
 * with one softwareUpdateDescriptor child per item, each passed through
 * SoftwareUpdateDescriptorAdapter. Unlike the component container it carries no XmlRootElement, so
 * it is marshalled as part of an enclosing type rather than as a document of its own.
 */
package com.bellator.identity.common.data;

import com.bellator.identity.common.data.jaxb.adapters.SoftwareUpdateDescriptorAdapter;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * This is a workaround class to wrap the list of software update descriptors.
 * This is required due to the JAXB reference restriction.
 */
@XmlType(name = "SoftwareUpdateDescriptorListType")
public class SoftwareUpdateDescriptorContainer {

// Variables

    private List<SoftwareUpdateDescriptor> softwareUpdateDescriptors;

// Constructors

    public SoftwareUpdateDescriptorContainer() {
    }

    /**
     * Delegates to the setter, so the list is held by reference and not copied.
     */
    public SoftwareUpdateDescriptorContainer(
                                List<SoftwareUpdateDescriptor> softwareUpdateDescriptors) {
        setSoftwareUpdateDescriptors( softwareUpdateDescriptors );
    }

// Accessors

    public void setSoftwareUpdateDescriptors(
                                List<SoftwareUpdateDescriptor> softwareUpdateDescriptors) {
        this.softwareUpdateDescriptors = softwareUpdateDescriptors;
    }

    /**
     * The annotations sit on the getter, so JAXB reads and writes through this accessor pair. A
     * null list omits the wrapper element on output.
     */
    @XmlElementWrapper(name="softwareUpdateDescriptors")
    @XmlElement(name="softwareUpdateDescriptor")
    @XmlJavaTypeAdapter(SoftwareUpdateDescriptorAdapter.class)
    public List<SoftwareUpdateDescriptor> getSoftwareUpdateDescriptors() {
        return softwareUpdateDescriptors;
    }
}
