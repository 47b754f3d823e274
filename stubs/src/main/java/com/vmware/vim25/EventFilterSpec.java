// Stand-in: replaces the vSphere Web Services SDK (vim25) data type EventFilterSpec that no
// registry serves. Written from its callers (the vc2x reader and connection in 026_backend, and the
// stand-in vCenter in stubs.vms); it carries only the members they use.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class EventFilterSpec {

	protected EventFilterSpecByEntity entity;

	protected EventFilterSpecByTime time;

	protected List<String> type;

	public EventFilterSpecByEntity getEntity() {
		return entity;
	}

	public void setEntity(EventFilterSpecByEntity entity) {
		this.entity = entity;
	}

	public EventFilterSpecByTime getTime() {
		return time;
	}

	public void setTime(EventFilterSpecByTime time) {
		this.time = time;
	}

	public List<String> getType() {
		if (type == null) {
			type = new ArrayList<String>();
		}
		return type;
	}
}
