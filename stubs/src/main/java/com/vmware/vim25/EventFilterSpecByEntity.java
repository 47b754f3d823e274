// Stand-in: replaces the vSphere Web Services SDK (vim25) data type EventFilterSpecByEntity that no
// registry serves. Written from its callers (the vc2x reader and connection in 026_backend, and the
// stand-in vCenter in stubs.vms); it carries only the members they use.
package com.vmware.vim25;

public class EventFilterSpecByEntity {

	protected ManagedObjectReference entity;

	protected EventFilterSpecRecursionOption recursion;

	public ManagedObjectReference getEntity() {
		return entity;
	}

	public void setEntity(ManagedObjectReference entity) {
		this.entity = entity;
	}

	public void setRecursion(EventFilterSpecRecursionOption recursion) {
		this.recursion = recursion;
	}
}
