/*
 * Names either one machine or one machine group: the type field tells which, and fqmnOrGroupName
 * holds that name. Both getters are marked required and non-nillable for the XML binding, but
 * nothing here checks that the name fits the type.
 */
package com.bellator.identity.imanager.backend.service.api;

import org.codehaus.xfire.aegis.type.java5.XmlElement;

public class PolicyNode {

    public enum NodeTypeEnum {
        MACHINE,
        MACHINE_GROUP,
    }
    
    private NodeTypeEnum type;
    private String fqmnOrGroupName;
    
    @XmlElement(nillable=false, minOccurs="1")
    public NodeTypeEnum getType() {
        return type;
    }

    public void setType(final NodeTypeEnum type) {
        this.type = type;
    }

    @XmlElement(nillable=false, minOccurs="1")
    public String getFqmnOrGroupName() {
        return fqmnOrGroupName;
    }

    public void setFqmnOrGroupName(final String fqmnOrGroupName) {
        this.fqmnOrGroupName = fqmnOrGroupName;
    }
}
