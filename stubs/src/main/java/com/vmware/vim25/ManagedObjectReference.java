// Stand-in: replaces the vSphere Web Services SDK (vim25) data type ManagedObjectReference that no
// registry serves. Written from its callers (the vc2x reader and connection in 026_backend, and the
// stand-in vCenter in stubs.vms); it carries only the members they use.
package com.vmware.vim25;

/**
 * Names one object on the server by its type and its server-side id. Two references are equal when
 * both match, so a reference the server sends back finds the one a caller keyed a map with.
 */
public class ManagedObjectReference {

	protected String type;

	protected String value;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof ManagedObjectReference)) {
			return false;
		}
		ManagedObjectReference other = (ManagedObjectReference) obj;
		return (type == null ? other.type == null : type.equals(other.type))
				&& (value == null ? other.value == null : value.equals(other.value));
	}

	@Override
	public int hashCode() {
		return (type != null ? type.hashCode() : 0) * 31 + (value != null ? value.hashCode() : 0);
	}

	@Override
	public String toString() {
		return type + ":" + value;
	}
}
