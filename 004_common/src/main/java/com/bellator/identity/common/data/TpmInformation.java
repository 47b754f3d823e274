package com.bellator.identity.common.data;

import java.io.Serializable;

/**
 * The trusted platform module of a host: its maker, specification and version, and whether it
 * is active, enabled and owned. Stored as a map of its properties.
 */
public class TpmInformation extends AbstractStringMappable implements Serializable {

    private String manufacturer;
    private String specification;
    private String version;
    private boolean active;
    private boolean enabled;
    private boolean owned;

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public String getSpecification() {
        return specification;
    }

    public void setSpecification(String specification) {
        this.specification = specification;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isOwned() {
        return owned;
    }

    public void setOwned(boolean owned) {
        this.owned = owned;
    }
}
