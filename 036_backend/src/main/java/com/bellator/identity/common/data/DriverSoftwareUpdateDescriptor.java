package com.bellator.identity.common.data;

import java.io.Serializable;

/**
 * One driver download offered to an agent in an update response: the file name, the title of the
 * driver pack it comes from, its version and the URL to fetch it from.
 */
public class DriverSoftwareUpdateDescriptor implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;

    private String title;

    private String version;

    private String url;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String toString() {
        return "DriverSoftwareUpdateDescriptor[name=" + name + ", title=" + title + ", version=" + version
                + ", url=" + url + "]";
    }
}
