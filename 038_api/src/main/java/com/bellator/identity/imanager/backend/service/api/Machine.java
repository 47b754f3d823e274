package com.bellator.identity.imanager.backend.service.api;

import java.util.HashSet;
import java.util.Set;

/**
 * A machine as the API sees it: its names, one IP address in text form and the names of the
 * machine groups it belongs to. A find looks it up by fqmn, or by IP address when fqmn is null,
 * so no field is marked required in the XML mapping.
 */
public class Machine {

    private String name;
    private String fqmn;
    private String description;
    private String ipaddress;
    /**
     * Starts as an empty mutable set, so converters add group names straight to it.
     */
    private Set<String> groups = new HashSet<String>();

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getFqmn() {
        return fqmn;
    }

    public void setFqmn(final String fqmn) {
        this.fqmn = fqmn;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    public String getIpaddress() {
        return ipaddress;
    }

    public void setIpaddress(final String ipaddress) {
        this.ipaddress = ipaddress;
    }

    /**
     * Returns the held set itself, so callers that add names change this machine.
     */
    public Set<String> getGroups() {
        return groups;
    }

    public void setGroups(final Set<String> groups) {
        this.groups = groups;
    }
}
