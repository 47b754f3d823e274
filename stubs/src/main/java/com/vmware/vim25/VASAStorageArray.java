// Stand-in: replaces the vSphere Web Services SDK (vim25) data type VASAStorageArray that no
// registry serves. Written from its callers (the vc2x reader and connection in 026_backend, and the
// stand-in vCenter in stubs.vms); it carries only the members they use.
package com.vmware.vim25;

public class VASAStorageArray {

	protected String name;

	protected String modelId;

	protected String vendorId;

	public String getName() {
		return name;
	}

	public String getModelId() {
		return modelId;
	}

	public String getVendorId() {
		return vendorId;
	}
}
