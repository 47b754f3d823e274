// Stand-in: replaces the vSphere Web Services SDK (vim25) data type HostSystemInfo that no registry
// serves. Written from its callers (the vc2x reader and connection in 026_backend, and the stand-in
// vCenter in stubs.vms); it carries only the members they use.
package com.vmware.vim25;

public class HostSystemInfo {

	protected String vendor;

	protected String model;

	protected String uuid;

	public String getVendor() {
		return vendor;
	}

	public void setVendor(String vendor) {
		this.vendor = vendor;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
}
