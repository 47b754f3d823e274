/*
 * Bundles one machine's health snapshot from five separate status objects: OS updates, firewall,
 * anti-virus, anti-spyware and security. Each is an independent nullable reference with a plain
 * getter and setter. Nothing here checks that all five are present, so readers must handle any of
 * them being null.
 */
package com.bellator.identity.common.data.stats;

public class MachineHealthStatistics extends AbstractStatistics {

    private static final long serialVersionUID = 2522293875644331673L;

    private OsUpdatesStatus osUpdateStatus;

    private FirewallStatus firewallStatus;

    private AntiVirusStatus antiVirusStatus;

    private AntiSpywareStatus antiSpywareStatus;

    /**
     * Unlike FirewallStatus, SecurityStatus extends AbstractStatistics rather than
     * AbstractNamedHealthStatus.
     */
    private SecurityStatus securityStatus;

    public OsUpdatesStatus getOsUpdateStatus() {
        return osUpdateStatus;
    }

    public void setOsUpdateStatus(OsUpdatesStatus osUpdateStatus) {
        this.osUpdateStatus = osUpdateStatus;
    }

    public FirewallStatus getFirewallStatus() {
        return firewallStatus;
    }

    public void setFirewallStatus(FirewallStatus firewallStatus) {
        this.firewallStatus = firewallStatus;
    }

    public AntiVirusStatus getAntiVirusStatus() {
        return antiVirusStatus;
    }

    public void setAntiVirusStatus(AntiVirusStatus antiVirusStatus) {
        this.antiVirusStatus = antiVirusStatus;
    }

    public AntiSpywareStatus getAntiSpywareStatus() {
        return antiSpywareStatus;
    }

    public void setAntiSpywareStatus(AntiSpywareStatus antiSpywareStatus) {
        this.antiSpywareStatus = antiSpywareStatus;
    }

    public SecurityStatus getSecurityStatus() {
        return securityStatus;
    }

    public void setSecurityStatus(SecurityStatus securityStatus) {
        this.securityStatus = securityStatus;
    }

}
