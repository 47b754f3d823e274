package com.bellator.identity.common.data;

import javax.xml.bind.annotation.XmlType;

/**
 * Describes an audit data file sent to the hub: the file's name and the system ID of the
 * appliance that recorded it.
 */
@XmlType(name = "NetauditDescriptorType")
public class NetauditDescriptor {

    private String filename;

    private int id;

    public NetauditDescriptor() {
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    /**
     * @return the system ID of the sending appliance
     */
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
