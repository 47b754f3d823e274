package com.bellator.identity.common.data;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * This is a workaround class to wrap the list of software packages.
 * This is required due to the JAXB reference restriction:
 *        <xs:element name="archive_software_packages" type="xs:IDREF"/>.
 */
@XmlRootElement
@XmlType(name = "SoftwarePackageListType")
public class SoftwarePackageContainer {

// Variables

    private List<SoftwarePackage> softwarePackages;

// Constructors

    public SoftwarePackageContainer() {
    }

    /**
     * Keeps the given list by reference.
     */
    public SoftwarePackageContainer(List<SoftwarePackage> softwarePackages) {
        setSoftwarePackages( softwarePackages );
    }

// Accessors

    public void setSoftwarePackages(List<SoftwarePackage> softwarePackages) {
        this.softwarePackages = softwarePackages;
    }

    /**
     * SoftwarePackage is a concrete JAXB type, so no adapter is needed; the output is a
     * softwarePackages wrapper holding softwarePackage elements.
     */
    @XmlElementWrapper(name="softwarePackages")
    @XmlElement(name="softwarePackage")
    public List<SoftwarePackage> getSoftwarePackages() {
        return softwarePackages;
    }
}
