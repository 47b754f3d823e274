// Stand-in: replaces the vSphere Web Services SDK (vim25) enumeration PerfSummaryType that no
// registry serves. Written from its callers (the vc2x reader and connection in 026_backend, and the
// stand-in vCenter in stubs.vms); it carries only the members they use.
package com.vmware.vim25;

public enum PerfSummaryType {
	NONE("none"),
	AVERAGE("average"),
	SUMMATION("summation"),
	LATEST("latest");

	private final String value;

	PerfSummaryType(String value) {
		this.value = value;
	}

	/**
	 * The name the server uses on the wire.
	 */
	public String value() {
		return value;
	}
}
