// Stand-in: replaces the vSphere Web Services SDK (vim25) data type ObjectContent that no registry
// serves. Written from its callers (the vc2x reader and connection in 026_backend, and the stand-in
// vCenter in stubs.vms); it carries only the members they use.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class ObjectContent {

	protected ManagedObjectReference obj;

	protected List<DynamicProperty> propSet;

	public ManagedObjectReference getObj() {
		return obj;
	}

	public void setObj(ManagedObjectReference obj) {
		this.obj = obj;
	}

	public List<DynamicProperty> getPropSet() {
		if (propSet == null) {
			propSet = new ArrayList<DynamicProperty>();
		}
		return propSet;
	}
}
