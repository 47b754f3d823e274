/*
 * Adds a filename to DefaultStatus; the copy constructor takes both the status code and the
 * filename from another instance.
 */
package com.bellator.identity.common.data;

import javax.xml.bind.annotation.XmlType;

@XmlType(name="NetauditStatusType")
public class NetauditStatus extends DefaultStatus {

    private String filename;

    public NetauditStatus() {

    }

    public NetauditStatus(NetauditStatus status) {
        this(status.getStatus());
        setFilename(status.getFilename());
    }

    public NetauditStatus(int status) {
        super(status);
    }

    /**
     * Chains to the status-only constructor, so the superclass gets the code before the filename
     * is stored.
     */
    public NetauditStatus(int status, String filename) {
        this(status);
        this.filename = filename;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }
}
