/*
 * Groups the five health check parts, anti-spyware, anti-virus, firewall, OS patch and
 * remediation, into one serializable configuration, with a getter and a setter for each.
 * Implementations must offer a public clone, so a configuration can be copied as a whole.
 */
package com.bellator.identity.common.data;

import java.io.Serializable;

public interface HealthLevelConfiguration extends Cloneable, Serializable {

    /**
     * Declared public and returning Object, so callers cast the result back to the configuration
     * type.
     */
    public Object clone();

    public AntiSpywareHealthCheckComponent getAntiSpywareHealthCheckComponent();

    public AntiVirusHealthCheckComponent getAntiVirusHealthCheckComponent();

    public FirewallHealthCheckComponent getFirewallHealthCheckComponent();

    public OsPatchHealthCheckComponent getOsPatchHealthCheckComponent();

    public RemediationHealthCheckComponent getRemediationHealthCheckComponent();

    public void setAntiSpywareHealthCheckComponent(
            AntiSpywareHealthCheckComponent antiSpywareHealthCheckComponent);

    public void setAntiVirusHealthCheckComponent(
            AntiVirusHealthCheckComponent antiVirusHealthCheckComponent);

    public void setFirewallHealthCheckComponent(
            FirewallHealthCheckComponent firewallHealthCheckComponent);

    public void setRemediationHealthCheckComponent(
            RemediationHealthCheckComponent remediationHealthCheckComponent);

    public void setOsPatchHealthCheckComponent(
            OsPatchHealthCheckComponent osPatchHealthCheckComponent);
}
