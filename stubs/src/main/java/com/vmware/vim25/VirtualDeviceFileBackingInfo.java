// Stand-in: replaces the vSphere Web Services SDK (vim25) data type VirtualDeviceFileBackingInfo
// that no registry serves. Written from its callers (the vc2x reader and connection in 026_backend,
// and the stand-in vCenter in stubs.vms); it carries only the members they use.
package com.vmware.vim25;

public class VirtualDeviceFileBackingInfo extends VirtualDeviceBackingInfo {

	protected String fileName;

	protected ManagedObjectReference datastore;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public ManagedObjectReference getDatastore() {
		return datastore;
	}

	public void setDatastore(ManagedObjectReference datastore) {
		this.datastore = datastore;
	}
}
