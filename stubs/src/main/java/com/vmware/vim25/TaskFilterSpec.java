// Stand-in: replaces the vSphere Web Services SDK (vim25) data type TaskFilterSpec that no registry
// serves. Written from its callers (the vc2x reader and connection in 026_backend, and the stand-in
// vCenter in stubs.vms); it carries only the members they use.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class TaskFilterSpec {

	protected TaskFilterSpecByEntity entity;

	protected TaskFilterSpecByTime time;

	protected List<TaskInfoState> state;

	public TaskFilterSpecByEntity getEntity() {
		return entity;
	}

	public void setEntity(TaskFilterSpecByEntity entity) {
		this.entity = entity;
	}

	public TaskFilterSpecByTime getTime() {
		return time;
	}

	public void setTime(TaskFilterSpecByTime time) {
		this.time = time;
	}

	public List<TaskInfoState> getState() {
		if (state == null) {
			state = new ArrayList<TaskInfoState>();
		}
		return state;
	}
}
