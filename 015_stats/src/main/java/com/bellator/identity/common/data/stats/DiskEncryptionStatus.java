package com.bellator.identity.common.data.stats;

/**
 * Encryption state of one disk: its name beside the provider and enabled state.
 */
public class DiskEncryptionStatus extends AbstractNamedHealthStatus {

	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
