// Stand-in: replaces the vSphere Web Services SDK (vim25) data type PerfMetricId that no registry
// serves. Written from its callers (the vc2x reader and connection in 026_backend, and the stand-in
// vCenter in stubs.vms); it carries only the members they use.
package com.vmware.vim25;

public class PerfMetricId {

	protected int counterId;

	protected String instance;

	public int getCounterId() {
		return counterId;
	}

	public void setCounterId(int counterId) {
		this.counterId = counterId;
	}

	public String getInstance() {
		return instance;
	}

	public void setInstance(String instance) {
		this.instance = instance;
	}
}
