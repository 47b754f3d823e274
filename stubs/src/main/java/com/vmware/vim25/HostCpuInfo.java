// Stand-in: replaces the vSphere Web Services SDK (vim25) data type HostCpuInfo that no registry
// serves. Written from its callers (the vc2x reader and connection in 026_backend, and the stand-in
// vCenter in stubs.vms); it carries only the members they use.
package com.vmware.vim25;

public class HostCpuInfo {

	protected int numCpuPackages;

	protected int numCpuCores;

	protected long hz;

	public int getNumCpuPackages() {
		return numCpuPackages;
	}

	public void setNumCpuPackages(int numCpuPackages) {
		this.numCpuPackages = numCpuPackages;
	}

	public int getNumCpuCores() {
		return numCpuCores;
	}

	public void setNumCpuCores(int numCpuCores) {
		this.numCpuCores = numCpuCores;
	}

	public long getHz() {
		return hz;
	}

	public void setHz(long hz) {
		this.hz = hz;
	}
}
