package com.bellator.identity.common.data.stats;

/**
 * Health state that one named provider reports (a firewall, an anti-virus or anti-spyware product,
 * a disk encryption): the provider's name and whether it is enabled. Enabled is a primitive, so an
 * unreported state reads as false.
 */
public abstract class AbstractNamedHealthStatus extends AbstractStatistics {

	private String providerName;
	private boolean enabled;

	public String getProviderName() {
		return providerName;
	}

	public void setProviderName(String providerName) {
		this.providerName = providerName;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
