package com.bellator.identity.common.data;

/**
 * Health check of a machine's operating system patches.
 */
public interface OsPatchHealthCheckComponent extends HealthCheckComponent {

	boolean isAutoUpdateRequired();

	void setAutoUpdateRequired(boolean autoUpdate);

	boolean isPatchesAppliedRequired();

	void setPatchesAppliedRequired(boolean patchesApplied);

	OsPatchHealthCheckComponent clone();
}
