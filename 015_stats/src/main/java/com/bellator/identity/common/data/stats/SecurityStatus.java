/*
 * Security snapshot as a statistics record: six status values kept as free-form strings, plus a
 * collection of disk encryption statuses. None of the strings is checked or limited to a set of
 * values, so comparisons must match the exact text, and every field may be null.
 */
package com.bellator.identity.common.data.stats;

import java.util.Collection;

public class SecurityStatus extends AbstractStatistics {

    private static final long serialVersionUID = -1546484848193043734L;

    /**
     * Free text rather than an enum, so whatever value a collector sends is stored as is,
     * including null or empty.
     */
    private String coreIsolationMemoryIntegrityStatus;
    private String credentialGuardStatus;
    private String deviceGuardStatus;
    private String secureBootStatus;
    private String securityProcessorAttestationStatus;
    private String securityProcessorStorageStatus;

    /**
     * A null collection and an empty one are kept apart here, so readers must check for both.
     */
    private Collection<DiskEncryptionStatus> diskEncryptionStatus;

    public String getCoreIsolationMemoryIntegrityStatus() {
        return coreIsolationMemoryIntegrityStatus;
    }

    public void setCoreIsolationMemoryIntegrityStatus(String coreIsolationMemoryIntegrityStatus) {
        this.coreIsolationMemoryIntegrityStatus = coreIsolationMemoryIntegrityStatus;
    }

    public String getCredentialGuardStatus() {
        return credentialGuardStatus;
    }

    public void setCredentialGuardStatus(String credentialGuardStatus) {
        this.credentialGuardStatus = credentialGuardStatus;
    }

    public String getDeviceGuardStatus() {
        return deviceGuardStatus;
    }

    public void setDeviceGuardStatus(String deviceGuardStatus) {
        this.deviceGuardStatus = deviceGuardStatus;
    }

    public String getSecureBootStatus() {
        return secureBootStatus;
    }

    public void setSecureBootStatus(String secureBootStatus) {
        this.secureBootStatus = secureBootStatus;
    }

    public String getSecurityProcessorAttestationStatus() {
        return securityProcessorAttestationStatus;
    }

    public void setSecurityProcessorAttestationStatus(String securityProcessorAttestationStatus) {
        this.securityProcessorAttestationStatus = securityProcessorAttestationStatus;
    }

    public String getSecurityProcessorStorageStatus() {
        return securityProcessorStorageStatus;
    }

    public void setSecurityProcessorStorageStatus(String securityProcessorStorageStatus) {
        this.securityProcessorStorageStatus = securityProcessorStorageStatus;
    }

    public Collection<DiskEncryptionStatus> getDiskEncryptionStatus() {
        return diskEncryptionStatus;
    }

    /**
     * The setter keeps the caller's collection and the getter hands back that same instance, so
     * changes made on either side show through.
     */
    public void setDiskEncryptionStatus(Collection<DiskEncryptionStatus> diskEncryptionStatus) {
        this.diskEncryptionStatus = diskEncryptionStatus;
    }
}
