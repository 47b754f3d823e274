/*
 * Bean for a product name and version; the public no-argument constructor and the setters let JAXB
 * create and fill it.
 */
package com.bellator.identity.common.data;

import javax.xml.bind.annotation.XmlType;

/**
 * Wrapper of an OPSWAT Product: its name and version.
 */
@XmlType(name = "OpSwatProductDefinitionType")
public class OpSwatProductDefinition {

    private String name;
    private String version;

    /**
     * Creates a new instance.
     */
    public OpSwatProductDefinition() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * A name or version that was never set prints as null.
     */
    public String toString() {
        return "OpSwatProductDefinition:  Name = " + getName() + ", Version = " + getVersion();
    }
}
