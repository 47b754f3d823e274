package com.bellator.identity.common.data;

/**
 * Health check of a scanning product (anti-virus, anti-spyware): how recent its definitions and
 * its last scan must be, and what it must have found. The times are counted in the given time
 * units.
 */
public interface ScanningHealthCheckComponent extends HealthCheckComponent, Activatable, DefineableProductHealthCheckComponent {

	int getMaximumTimeSinceDefinitionUpdate();

	void setMaximumTimeSinceDefinitionUpdate(int maxTimeSinceDefUpdate);

	int getMaximumTimeUnitSinceDefinitionUpdate();

	void setMaximumTimeUnitSinceDefinitionUpdate(int timeUnit);

	int getMaximumTimeSinceLastScan();

	void setMaximumTimeSinceLastScan(int maxTimeSinceLastScan);

	int getMaximumTimeUnitSinceLastScan();

	void setMaximumTimeUnitSinceLastScan(int timeUnit);

	boolean isLastScanCleanRequired();

	void setLastScanCleanRequired(boolean lastScanClean);

	boolean isRealTimeProtectionEnabled();

	void setRealTimeProtectionEnabled(boolean rtpEnabled);

	boolean isPeriodicDefinitionUpdateRequired();

	void setPeriodicDefinitionUpdateRequired(boolean periodicDefinitionUpdateRequired);

	boolean isPeriodicScanRequired();

	void setPeriodicScanRequired(boolean periodicScanRequired);
}
