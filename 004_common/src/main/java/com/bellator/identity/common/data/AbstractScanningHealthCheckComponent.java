/*
 * Holds the scan-related settings of a health check: a list of product definitions, the
 * last-scan-clean and real-time-protection flags, and two limits (since the last definition update
 * and since the last scan), each paired with a time unit code. The copy constructor reads every
 * setting from another ScanningHealthCheckComponent through the setters, so its unit codes pass
 * the same 0 to 4 check, and it clones each product definition into a new list. equals, hashCode
 * and toString cover only the non-transient settings.
 */
package com.bellator.identity.common.data;

import com.bellator.common.util.ObjectUtil;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "AbstractScanningHealthCheckComponentType")
public abstract class AbstractScanningHealthCheckComponent extends AbstractActivatableHealthCheckComponent implements ScanningHealthCheckComponent {

    private List<HealthProductDefinition> healthProductDefinitions;
    private boolean requiresLastScanClean;
    private boolean rtpProtectionEnabled;
    /**
     * The Interval fields store the unit codes returned by the getMaximumTimeUnit methods; the two
     * fields below store the amounts returned by the getMaximumTimeSince methods.
     */
    private int maxTimeIntervalSinceDefUpdate;
    private int maxTimeIntervalSinceLastScan;
    private int maxTimeSinceDefUpdate;
    private int maxTimeSinceLastScan;

    /**
     * These transient flags only have plain accessors at the end of the class; the copy
     * constructor, equals, hashCode and toString never touch them.
     */
    private transient boolean periodicScanRequired;
    private transient boolean periodicDefintionUpdateRequired;
    private transient boolean specificHealthProductsRequired;

    protected AbstractScanningHealthCheckComponent() {
    }

    /**
     * Copies through the setters after the superclass copy, so a source with a unit code outside 0
     * to 4 makes this constructor throw IllegalArgumentException. A null product list on the
     * source leaves this object's list null rather than empty.
     */
    protected AbstractScanningHealthCheckComponent(ScanningHealthCheckComponent shcComponent) {
        super(shcComponent);
        setMaximumTimeSinceDefinitionUpdate(shcComponent.getMaximumTimeSinceDefinitionUpdate());
        setMaximumTimeUnitSinceDefinitionUpdate(shcComponent.getMaximumTimeUnitSinceDefinitionUpdate());
        setMaximumTimeSinceLastScan(shcComponent.getMaximumTimeSinceLastScan());
        setMaximumTimeUnitSinceLastScan(shcComponent.getMaximumTimeUnitSinceLastScan());
        setRealTimeProtectionEnabled(shcComponent.isRealTimeProtectionEnabled());
        setLastScanCleanRequired(shcComponent.isLastScanCleanRequired());

        if (shcComponent.getHealthProductDefinitions() != null) {
            // The new list is sized to the source list and filled with clone results, so this copy
            // holds the objects clone returns instead of the source's own elements.
            List<HealthProductDefinition> prodDefList = new ArrayList<>(shcComponent.getHealthProductDefinitions().size());
            for (int i = 0; i < shcComponent.getHealthProductDefinitions().size(); i++) {
                prodDefList.add((HealthProductDefinition) shcComponent.getHealthProductDefinitions().get(i).clone());
            }
            setHealthProductDefinitions(prodDefList);
        }
    }

    /**
     * Accepts any AbstractScanningHealthCheckComponent subclass, so instances of two different
     * subclasses with the same settings are equal. The product lists go through ObjectUtil.equals,
     * then the active state and the six scalar settings are compared.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof AbstractScanningHealthCheckComponent)) {
            return false;
        }

        return ObjectUtil.equals(getHealthProductDefinitions(),
                ((AbstractScanningHealthCheckComponent) obj).getHealthProductDefinitions(), true)
                && isActive() == ((AbstractScanningHealthCheckComponent) obj).isActive()
                && isLastScanCleanRequired() == ((AbstractScanningHealthCheckComponent) obj).isLastScanCleanRequired()
                && isRealTimeProtectionEnabled() == ((AbstractScanningHealthCheckComponent) obj).isRealTimeProtectionEnabled()
                && getMaximumTimeSinceDefinitionUpdate() == ((AbstractScanningHealthCheckComponent) obj).getMaximumTimeSinceDefinitionUpdate()
                && getMaximumTimeSinceLastScan() == ((AbstractScanningHealthCheckComponent) obj).getMaximumTimeSinceLastScan()
                && getMaximumTimeUnitSinceDefinitionUpdate() == ((AbstractScanningHealthCheckComponent) obj).getMaximumTimeUnitSinceDefinitionUpdate()
                && getMaximumTimeUnitSinceLastScan() == ((AbstractScanningHealthCheckComponent) obj).getMaximumTimeUnitSinceLastScan();
    }

    /**
     * JAXB writes the list as a productDefinitions element wrapping one productDefinition element
     * per entry. The stored list itself is returned, and the setter keeps the caller's list as
     * given, so changes made through either reference show in this object.
     */
    @XmlElementWrapper(name = "productDefinitions")
    @XmlElement(name = "productDefinition")
    @Override
    public List<HealthProductDefinition> getHealthProductDefinitions() {
        return healthProductDefinitions;
    }

    @Override
    public int getMaximumTimeSinceDefinitionUpdate() {
        return maxTimeSinceDefUpdate;
    }

    @Override
    public int getMaximumTimeSinceLastScan() {
        return maxTimeSinceLastScan;
    }

    @Override
    public int getMaximumTimeUnitSinceDefinitionUpdate() {
        return maxTimeIntervalSinceDefUpdate;
    }

    @Override
    public int getMaximumTimeUnitSinceLastScan() {
        return maxTimeIntervalSinceLastScan;
    }

    /**
     * Combines the superclass hash with each setting by XOR, and a null list or a false flag adds
     * 0. Equal int settings cancel out: with both maximum times set to 30, 30 ^ 30 is 0, the same
     * result as both being 0.
     */
    @Override
    public int hashCode() {
        return super.hashCode()
                ^ (getHealthProductDefinitions() != null ? getHealthProductDefinitions().hashCode() : 0)
                ^ (isLastScanCleanRequired() ? 902262 : 0)
                ^ (isRealTimeProtectionEnabled() ? 72362 : 0)
                ^ getMaximumTimeSinceDefinitionUpdate()
                ^ getMaximumTimeSinceLastScan()
                ^ getMaximumTimeUnitSinceDefinitionUpdate()
                ^ getMaximumTimeUnitSinceLastScan();
    }

    @Override
    public boolean isLastScanCleanRequired() {
        return requiresLastScanClean;
    }

    @Override
    public boolean isRealTimeProtectionEnabled() {
        return rtpProtectionEnabled;
    }

    @Override
    public void setHealthProductDefinitions(List<HealthProductDefinition> healthProductDefinitions) {
        this.healthProductDefinitions = healthProductDefinitions;
    }

    @Override
    public void setLastScanCleanRequired(boolean lastScanClean) {
        requiresLastScanClean = lastScanClean;
    }

    @Override
    public void setMaximumTimeSinceDefinitionUpdate(int maxMinutesSinceDefUpdate) {
        maxTimeSinceDefUpdate = maxMinutesSinceDefUpdate;
    }

    @Override
    public void setMaximumTimeSinceLastScan(int minutes) {
        maxTimeSinceLastScan = minutes;
    }

    @Override
    public void setMaximumTimeUnitSinceDefinitionUpdate(int timeInterval) {
        // Validation runs before the assignment, so a rejected code leaves the previous unit in
        // place.
        validateIntervalUnit(timeInterval);
        maxTimeIntervalSinceDefUpdate = timeInterval;
    }

    @Override
    public void setMaximumTimeUnitSinceLastScan(int timeInterval) {
        validateIntervalUnit(timeInterval);
        maxTimeIntervalSinceLastScan = timeInterval;
    }

    @Override
    public void setRealTimeProtectionEnabled(boolean rtpEnabled) {
        rtpProtectionEnabled = rtpEnabled;
    }

    @Override
    public String toString() {
        // A null product list prints as null through string concatenation.
        return ObjectUtil.getShortClassName(getClass()) + ": active = " + isActive()
                + ", req scan clean = " + isLastScanCleanRequired() + ", req rtp = "
                + isRealTimeProtectionEnabled() + ", max time since last scan = "
                + getMaximumTimeSinceLastScan() + ", max time since last scan interval = "
                + getMaximumTimeUnitSinceLastScan() + ", max time since last update = "
                + getMaximumTimeSinceDefinitionUpdate()
                + ", max time since last update interval = "
                + getMaximumTimeUnitSinceDefinitionUpdate() + ", products = "
                + getHealthProductDefinitions();
    }

    // Only time unit codes 0 to 4 are accepted
    private void validateIntervalUnit(int intervalUnit) {
        // Both unit setters call this check. For example, 4 falls through to break, while 5 or -1
        // reaches default and throws.
        switch (intervalUnit) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                break;
            default:
                throw new IllegalArgumentException("Invalid time interval");
        }
    }

    @Override
    public boolean isPeriodicDefinitionUpdateRequired() {
        return periodicDefintionUpdateRequired;
    }

    @Override
    public void setPeriodicDefinitionUpdateRequired(boolean periodicDefintionUpdateRequired) {
        this.periodicDefintionUpdateRequired = periodicDefintionUpdateRequired;
    }

    @Override
    public boolean isPeriodicScanRequired() {
        return periodicScanRequired;
    }

    @Override
    public void setPeriodicScanRequired(boolean periodicScanRequired) {
        this.periodicScanRequired = periodicScanRequired;
    }

    @Override
    public boolean isSpecificHealthProductsRequired() {
        return specificHealthProductsRequired;
    }

    @Override
    public void setSpecificHealthProductsRequired(boolean specificHealthProductsRequired) {
        this.specificHealthProductsRequired = specificHealthProductsRequired;
    }
}
