package com.bellator.identity.common.data;

/** This interface optionally specifies a {@link BridgeConfiguration} that can be set on the implementer.
 */
@Deprecated
public interface BridgeDevice {
	/**
	 * Deprecated accessor pair for a device's bridge settings.
	 */
	@Deprecated
	public BridgeConfiguration getBridgeConfiguration();
	@Deprecated
	public void setBridgeConfiguration(BridgeConfiguration bridgeConfiguration);
}
