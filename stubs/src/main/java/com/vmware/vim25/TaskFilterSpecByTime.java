// Stand-in: replaces the vSphere Web Services SDK (vim25) data type TaskFilterSpecByTime that no
// registry serves. Written from its callers (the vc2x reader and connection in 026_backend, and the
// stand-in vCenter in stubs.vms); it carries only the members they use.
package com.vmware.vim25;

import javax.xml.datatype.XMLGregorianCalendar;

public class TaskFilterSpecByTime {

	protected TaskFilterSpecTimeOption timeType;

	protected XMLGregorianCalendar beginTime;

	protected XMLGregorianCalendar endTime;

	public void setTimeType(TaskFilterSpecTimeOption timeType) {
		this.timeType = timeType;
	}

	public XMLGregorianCalendar getBeginTime() {
		return beginTime;
	}

	public void setBeginTime(XMLGregorianCalendar beginTime) {
		this.beginTime = beginTime;
	}

	public XMLGregorianCalendar getEndTime() {
		return endTime;
	}

	public void setEndTime(XMLGregorianCalendar endTime) {
		this.endTime = endTime;
	}
}
