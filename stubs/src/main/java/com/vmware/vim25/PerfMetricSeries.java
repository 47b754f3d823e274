// Stand-in: replaces the vSphere Web Services SDK (vim25) data type PerfMetricSeries that no
// registry serves. Written from its callers (the vc2x reader and connection in 026_backend, and the
// stand-in vCenter in stubs.vms); it carries only the members they use.
package com.vmware.vim25;

public class PerfMetricSeries {

	protected PerfMetricId id;

	public PerfMetricId getId() {
		return id;
	}

	public void setId(PerfMetricId id) {
		this.id = id;
	}
}
