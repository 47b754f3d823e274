/*
 * Named health status extended with three independent on/off flags, one each for the domain,
 * public and private firewall profiles.
 */
package com.bellator.identity.common.data.stats;

public class FirewallStatus extends AbstractNamedHealthStatus {

    private static final long serialVersionUID = 4576308148428934595L;

    /**
     * Primitive booleans default to false, so any flag that is never set reads as disabled rather
     * than unknown.
     */
    private boolean domainEnabled;

    private boolean publicEnabled;

    private boolean privateEnabled;

    public boolean isDomainEnabled() {
        return domainEnabled;
    }

    public void setDomainEnabled(boolean domainEnabled) {
        this.domainEnabled = domainEnabled;
    }

    public boolean isPublicEnabled() {
        return publicEnabled;
    }

    public void setPublicEnabled(boolean publicEnabled) {
        this.publicEnabled = publicEnabled;
    }

    public boolean isPrivateEnabled() {
        return privateEnabled;
    }

    public void setPrivateEnabled(boolean privateEnabled) {
        this.privateEnabled = privateEnabled;
    }

}
