package com.bellator.identity.imanager.backend.service.api;

import org.codehaus.xfire.aegis.type.java5.XmlElement;

/**
 * A machine group and the station group (trusted network) it belongs to. A null station group
 * name means the default station group when the group is added.
 */
public class MachineGroup {

    private String name;
    private String stationGroupName;
    private String description;

    @XmlElement(nillable=false, minOccurs="1")
    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getStationGroupName() {
        return stationGroupName;
    }

    public void setStationGroupName(final String stationGroupName) {
        this.stationGroupName = stationGroupName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(final String description) {
        this.description = description;
    }
}
