/*
 * Root-level JAXB wrapper that lets a list of component descriptors be marshalled as one document.
 * The list is written as a softwareComponentDescriptors element with one
 * softwareComponentDescriptor child per item, each converted by
 * SoftwareComponentDescriptorAdapter. The no-argument constructor serves JAXB and leaves the list
 * null. The other constructor routes through the setter.
 */
package com.bellator.identity.common.data;

import com.bellator.identity.common.data.jaxb.adapters.SoftwareComponentDescriptorAdapter;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * This is a workaround class to wrap the list of software components.
 * This is required due to the JAXB reference restriction:
 *        <xs:element name="archive_software_components" type="xs:IDREF"/>.
 */
@XmlRootElement
@XmlType(name = "SoftwareComponentDescriptorListType")
public class SoftwareComponentDescriptorContainer {

// Variables

    private List<SoftwareComponentDescriptor> softwareComponentDescriptors;

// Constructors

    public SoftwareComponentDescriptorContainer() {
    }

    /**
     * Keeps the caller's list itself rather than a copy, so later changes to that list show up
     * when marshalling.
     */
    public SoftwareComponentDescriptorContainer(
                            List<SoftwareComponentDescriptor> softwareComponentDescriptors) {
        setSoftwareComponentDescriptors( softwareComponentDescriptors );
    }

// Accessors

    public void setSoftwareComponentDescriptors(
                        List<SoftwareComponentDescriptor> softwareComponentDescriptors) {
        this.softwareComponentDescriptors = softwareComponentDescriptors;
    }

    /**
     * The annotations sit on the getter, so JAXB uses this getter and setter pair. A null list
     * writes no wrapper element, while an empty list writes an empty wrapper.
     */
    @XmlElementWrapper(name="softwareComponentDescriptors")
    @XmlElement(name="softwareComponentDescriptor")
    @XmlJavaTypeAdapter(SoftwareComponentDescriptorAdapter.class)
    public List<SoftwareComponentDescriptor> getSoftwareComponentDescriptors() {
        return softwareComponentDescriptors;
    }
}
