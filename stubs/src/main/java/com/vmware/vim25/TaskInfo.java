// Stand-in: replaces the vSphere Web Services SDK (vim25) data type TaskInfo that no registry
// serves. Written from its callers (the vc2x reader and connection in 026_backend, and the stand-in
// vCenter in stubs.vms); it carries only the members they use.
package com.vmware.vim25;

import javax.xml.datatype.XMLGregorianCalendar;

public class TaskInfo {

	protected String descriptionId;

	protected String entityName;

	protected TaskInfoState state;

	protected XMLGregorianCalendar startTime;

	protected XMLGregorianCalendar completeTime;

	public String getDescriptionId() {
		return descriptionId;
	}

	public void setDescriptionId(String descriptionId) {
		this.descriptionId = descriptionId;
	}

	public String getEntityName() {
		return entityName;
	}

	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}

	public TaskInfoState getState() {
		return state;
	}

	public void setState(TaskInfoState state) {
		this.state = state;
	}

	public XMLGregorianCalendar getStartTime() {
		return startTime;
	}

	public void setStartTime(XMLGregorianCalendar startTime) {
		this.startTime = startTime;
	}

	public XMLGregorianCalendar getCompleteTime() {
		return completeTime;
	}

	public void setCompleteTime(XMLGregorianCalendar completeTime) {
		this.completeTime = completeTime;
	}
}
