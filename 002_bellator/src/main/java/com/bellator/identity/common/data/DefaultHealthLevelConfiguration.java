/*
 * Groups up to five optional health check components: firewall, anti-spyware, anti-virus,
 * remediation and OS patch, any of which may be null. The copy constructor clones each non-null
 * component, so the copy shares no component objects with its source, and clone is built on it.
 * equals, hashCode and toString each cover all five components, and equality accepts any
 * HealthLevelConfiguration implementation. Only the OS patch component names an XML adapter of its
 * own.
 */
package com.bellator.identity.common.data;

import com.bellator.common.util.ObjectUtil;
import com.bellator.identity.common.data.jaxb.adapters.OsPatchHealthCheckComponentAdapter;

import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlType(name="HealthLevelConfigurationType")
public class DefaultHealthLevelConfiguration implements HealthLevelConfiguration {

    /** Creates a new instance of DefaultHealthLevelConfiguration */
    public DefaultHealthLevelConfiguration() {}

    /**
     * Creates a deep copy of another HealthLevelConfiguration object.
     *
     * @param healthLevelConfiguration the configuration instance to copy
     */
    public DefaultHealthLevelConfiguration(HealthLevelConfiguration healthLevelConfiguration) {
        // Each component is cloned only when present. Absent ones keep the null field default, so
        // the copy has exactly the same components as its source.
        if(healthLevelConfiguration.getFirewallHealthCheckComponent() != null) {
            // The cast narrows the declared return type of clone back to the component type; the
            // next three components follow the same pattern.
            setFirewallHealthCheckComponent((FirewallHealthCheckComponent)healthLevelConfiguration.getFirewallHealthCheckComponent().clone());
        }
        if(healthLevelConfiguration.getAntiSpywareHealthCheckComponent() != null) {
            setAntiSpywareHealthCheckComponent((AntiSpywareHealthCheckComponent)healthLevelConfiguration.getAntiSpywareHealthCheckComponent().clone());
        }
        if(healthLevelConfiguration.getAntiVirusHealthCheckComponent() != null) {
            setAntiVirusHealthCheckComponent((AntiVirusHealthCheckComponent)healthLevelConfiguration.getAntiVirusHealthCheckComponent().clone());
        }
        if(healthLevelConfiguration.getRemediationHealthCheckComponent() != null) {
            setRemediationHealthCheckComponent((RemediationHealthCheckComponent)healthLevelConfiguration.getRemediationHealthCheckComponent().clone());
        }
        if(healthLevelConfiguration.getOsPatchHealthCheckComponent() != null) {
            // No cast is needed here, because the setter accepts the result of this component's
            // clone directly.
            setOsPatchHealthCheckComponent(healthLevelConfiguration.getOsPatchHealthCheckComponent().clone());
        }
    }

    /**
     * Deep copy through the copy constructor.
     */
    @Override
    public Object clone() {
        return new DefaultHealthLevelConfiguration(this);
    }

    @Override
    public boolean equals(Object obj) {
        if(this == obj) {
            return true;
        }

        if(!(obj instanceof HealthLevelConfiguration)) {
            return false;
        }

        HealthLevelConfiguration hlc =(HealthLevelConfiguration)obj;

        // Two configurations are equal only when all five components match through
        // ObjectUtil.equals; a single differing component makes them unequal.
        return ObjectUtil.equals(getFirewallHealthCheckComponent(), hlc.getFirewallHealthCheckComponent())
                && ObjectUtil.equals(getAntiSpywareHealthCheckComponent(), hlc.getAntiSpywareHealthCheckComponent())
                && ObjectUtil.equals(getAntiVirusHealthCheckComponent(), hlc.getAntiVirusHealthCheckComponent())
                && ObjectUtil.equals(getRemediationHealthCheckComponent(), hlc.getRemediationHealthCheckComponent()) 
                && ObjectUtil.equals(getOsPatchHealthCheckComponent(), hlc.getOsPatchHealthCheckComponent());
    }

    @Override
    public AntiSpywareHealthCheckComponent getAntiSpywareHealthCheckComponent() {
        return antiSpywareHealthCheckComponent;
    }

    @Override
    public AntiVirusHealthCheckComponent getAntiVirusHealthCheckComponent() {
        return antiVirusHealthCheckComponent;
    }

    @Override
    public FirewallHealthCheckComponent getFirewallHealthCheckComponent() {
        return firewallHealthCheckComponent;
    }

    @Override
    public RemediationHealthCheckComponent getRemediationHealthCheckComponent() {
        return remediationHealthCheckComponent;
    }

    /**
     * Starts from 0xa5c and XORs in the hash of each present component, with absent ones adding 0,
     * so a configuration with no components hashes to 0xa5c. Two components with equal hash codes
     * cancel each other out.
     */
    @Override
    public int hashCode() {
        return 0xa5c
                ^ (getFirewallHealthCheckComponent() != null ? getFirewallHealthCheckComponent().hashCode() : 0)
                ^ (getAntiSpywareHealthCheckComponent() != null ? getAntiSpywareHealthCheckComponent().hashCode() : 0)
                ^ (getAntiVirusHealthCheckComponent() != null ? getAntiVirusHealthCheckComponent().hashCode() : 0)
                ^ (getRemediationHealthCheckComponent() != null ? getRemediationHealthCheckComponent().hashCode() : 0)
                 ^ (getOsPatchHealthCheckComponent() != null ? getOsPatchHealthCheckComponent().hashCode() : 0);
    }

    @Override
    public void setAntiSpywareHealthCheckComponent(AntiSpywareHealthCheckComponent antiSpywareHealthCheckComponent) {
        this.antiSpywareHealthCheckComponent = antiSpywareHealthCheckComponent;
    }

    @Override
    public void setAntiVirusHealthCheckComponent(AntiVirusHealthCheckComponent antiVirusHealthCheckComponent) {
        this.antiVirusHealthCheckComponent = antiVirusHealthCheckComponent;
    }

    @Override
    public void setFirewallHealthCheckComponent(FirewallHealthCheckComponent firewallHealthCheckComponent) {
        this.firewallHealthCheckComponent = firewallHealthCheckComponent;
    }

    @Override
    public void setRemediationHealthCheckComponent(RemediationHealthCheckComponent remediationHealthCheckComponent) {
        this.remediationHealthCheckComponent = remediationHealthCheckComponent;
    }

    @Override
    public String toString() {
        // Prints in the order anti-virus, anti-spyware, firewall, remediation, OS patch, which
        // differs from the field order. Absent components print as null through string
        // concatenation.
        return "DefaultHealthLevelConfiguration:  av = " + getAntiVirusHealthCheckComponent()
                 + ", as = " + getAntiSpywareHealthCheckComponent()
                 + ", fw = " + getFirewallHealthCheckComponent()
                 + ", rem = " + getRemediationHealthCheckComponent()
                 + ", os = " + getOsPatchHealthCheckComponent();
    }

    /**
     * All five start null. A null component counts as absent for copying, equality and hashing
     * alike.
     */
    private AntiSpywareHealthCheckComponent antiSpywareHealthCheckComponent = null;
    private AntiVirusHealthCheckComponent antiVirusHealthCheckComponent = null;
    private FirewallHealthCheckComponent firewallHealthCheckComponent = null;
    private RemediationHealthCheckComponent remediationHealthCheckComponent = null;
    private OsPatchHealthCheckComponent osPatchHealthCheckComponent = null;

    /**
     * OsPatchHealthCheckComponentAdapter converts this component for XML binding.
     */
    @Override
    @XmlJavaTypeAdapter(OsPatchHealthCheckComponentAdapter.class)
    public OsPatchHealthCheckComponent getOsPatchHealthCheckComponent() {
        return osPatchHealthCheckComponent;
    }

    @Override
    public void setOsPatchHealthCheckComponent(OsPatchHealthCheckComponent osPatchHealthCheckComponent) {
        this.osPatchHealthCheckComponent = osPatchHealthCheckComponent;
    }
}
