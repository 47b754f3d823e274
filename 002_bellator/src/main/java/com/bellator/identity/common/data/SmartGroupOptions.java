/*
 * Plain bean holding ten independent string sets, such as machine types, OS names and CIDR
 * addresses. Each getter returns the same set reference its setter stored, so the caller and this
 * object share one set and see each other's changes. No field is initialised, so every getter
 * returns null until its setter is called. Nothing is copied or validated.
 */
package com.bellator.identity.common.data;

import java.util.Set;

/**
 * Object used to contain the possible values for a SmartGroup object based
 *  on the scope of the TUnit or Domain.
 */
public class SmartGroupOptions {

// Variables

    private Set<String> machineTypes;
    private Set<String> chassisTypes;
    private Set<String> platformNames;
    private Set<String> osNames;
    private Set<String> makeTypes;
    private Set<String> cidVersions;
    private Set<String> vmDirectories;
    /**
     * Held as plain strings; nothing here parses or checks the address format.
     */
    private Set<String> cidrAddresses;
    private Set<String> serverRoles;
    private Set<String> osBuildVersions;

// Accessors

    public Set<String> getOsBuildVersions()
    {
        // Returns the stored reference itself, so changes the caller makes to the set show up
        // here.
        return osBuildVersions;
    }

    /**
     * Replaces the whole set rather than merging into it; passing null makes the getter return
     * null again.
     */
    public void setOsBuildVersions(Set<String> osBuildVersions)
    {
        this.osBuildVersions = osBuildVersions;
    }

    /**
     * Like every accessor pair in this class, it only stores and returns a reference, so an empty
     * set and null stay distinct.
     */
    public Set<String> getCidrAddresses() {
        return cidrAddresses;
    }

    public void setCidrAddresses(Set<String> cidrAddresses) {
        this.cidrAddresses = cidrAddresses;
    }

    public Set<String> getVmDirectories() {
        return vmDirectories;
    }

    public void setVmDirectories(Set<String> vmDirectories) {
        this.vmDirectories = vmDirectories;
    }

    public Set<String> getCidVersions() {
        return cidVersions;
    }

    public void setCidVersions(Set<String> cidVersions) {
        this.cidVersions = cidVersions;
    }

    public Set<String> getMachineTypes() {
        return machineTypes;
    }

    public void setMachineTypes(Set<String> machineTypes) {
        this.machineTypes = machineTypes;
    }

    public Set<String> getChassisTypes() {
        return chassisTypes;
    }

    public void setChassisTypes(Set<String> chassisTypes) {
        this.chassisTypes = chassisTypes;
    }

    public Set<String> getPlatformNames() {
        return platformNames;
    }

    public void setPlatformNames(Set<String> platformNames) {
        this.platformNames = platformNames;
    }

    public Set<String> getOsNames() {
        return osNames;
    }

    public void setOsNames(Set<String> osNames) {
        this.osNames = osNames;
    }

    public Set<String> getMakeTypes() {
        return makeTypes;
    }

    public void setMakeTypes(Set<String> makeTypes) {
        this.makeTypes = makeTypes;
    }

    public Set<String> getServerRoles() {
        return serverRoles;
    }

    public void setServerRoles(Set<String> serverRoles) {
        this.serverRoles = serverRoles;
    }
}
