// Stand-in: replaces the vSphere Web Services SDK (vim25) data type VirtualDevice that no registry
// serves. Written from its callers (the vc2x reader and connection in 026_backend, and the stand-in
// vCenter in stubs.vms); it carries only the members they use.
package com.vmware.vim25;

public class VirtualDevice {

	protected Integer unitNumber;

	protected VirtualDeviceBackingInfo backing;

	public Integer getUnitNumber() {
		return unitNumber;
	}

	public void setUnitNumber(Integer unitNumber) {
		this.unitNumber = unitNumber;
	}

	public VirtualDeviceBackingInfo getBacking() {
		return backing;
	}

	public void setBacking(VirtualDeviceBackingInfo backing) {
		this.backing = backing;
	}
}
