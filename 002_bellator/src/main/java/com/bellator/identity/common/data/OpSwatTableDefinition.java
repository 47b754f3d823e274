/*
 * Holds an OPSWAT table's name, version and vendor list as a JAXB-bound bean, which
 * OpSwatTableDefinitionSaxContentHandler fills while parsing.
 */
package com.bellator.identity.common.data;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

/**
 * Wrapper of an OPSWAT table details.
 */
@XmlType(name = "OpSwatTableDefinitionType")
public class OpSwatTableDefinition {

    /**
     * Stays null until set; the SAX handler creates this list only when the first Vendor element
     * ends.
     */
    private List<OpSwatVendorDefinition> vendors;
    private String name;
    private String version;

    public OpSwatTableDefinition() {
    }

    public String getName() {
        return name;
    }

    /**
     * Marshalled as a vendors wrapper element with one vendor element per entry; the stored list
     * itself is returned.
     */
    @XmlElementWrapper(name = "vendors")
    @XmlElement(name = "vendor")
    public List<OpSwatVendorDefinition> getVendors() {
        return vendors;
    }

    public String getVersion() {
        return version;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setVendors(List<OpSwatVendorDefinition> vendors) {
        this.vendors = vendors;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Null fields print as null, so a table with no vendors ends in Vendors = null.
     */
    public String toString() {
        StringBuffer stringBuff = new StringBuffer();
        stringBuff.append("OpSwatTableDefinition:");
        stringBuff.append("  Name = ").append(getName()).append(",");
        stringBuff.append(" Version = ").append(getVersion()).append(",");
        stringBuff.append(" Vendors = ").append(getVendors());
        return stringBuff.toString();
    }
}
