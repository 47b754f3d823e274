package com.bellator.identity.common.data;

import java.io.Serializable;
import java.util.Date;

/**
 * The BIOS of a host: vendor, SMBIOS version, BIOS version and revision, release date, and whether
 * it can boot through UEFI and does. Stored as a map of its properties.
 */
public class BiosInformation extends AbstractStringMappable implements Serializable {

    private String vendor;
    private String smbBios;
    private String version;
    private String revision;
    private Date releaseDate;
    private boolean uefiCapable;
    private Boolean uefiEnabled;

    /**
     * The map keeps the property names as they are, so that populateFromMap finds the mixed-case
     * properties (smbBios, releaseDate, uefiCapable, uefiEnabled) again.
     */
    @Override
    protected boolean doLowerCaseFieldNames() {
        return false;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public String getSmbBios() {
        return smbBios;
    }

    public void setSmbBios(String smbBios) {
        this.smbBios = smbBios;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getRevision() {
        return revision;
    }

    public void setRevision(String revision) {
        this.revision = revision;
    }

    public Date getReleaseDate() {
        return releaseDate;
    }

    public void setReleaseDate(Date releaseDate) {
        this.releaseDate = releaseDate;
    }

    public boolean isUefiCapable() {
        return uefiCapable;
    }

    public void setUefiCapable(boolean uefiCapable) {
        this.uefiCapable = uefiCapable;
    }

    public Boolean getUefiEnabled() {
        return uefiEnabled;
    }

    public void setUefiEnabled(Boolean uefiEnabled) {
        this.uefiEnabled = uefiEnabled;
    }
}
