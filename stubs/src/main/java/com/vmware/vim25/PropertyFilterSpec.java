// Stand-in: replaces the vSphere Web Services SDK (vim25) data type PropertyFilterSpec that no
// registry serves. Written from its callers (the vc2x reader and connection in 026_backend, and the
// stand-in vCenter in stubs.vms); it carries only the members they use.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class PropertyFilterSpec {

	protected List<PropertySpec> propSet;

	protected List<ObjectSpec> objectSet;

	public List<PropertySpec> getPropSet() {
		if (propSet == null) {
			propSet = new ArrayList<PropertySpec>();
		}
		return propSet;
	}

	public List<ObjectSpec> getObjectSet() {
		if (objectSet == null) {
			objectSet = new ArrayList<ObjectSpec>();
		}
		return objectSet;
	}
}
