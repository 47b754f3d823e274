// Stand-in: replaces the vSphere Web Services SDK (vim25) data type EventFilterSpecByTime that no
// registry serves. Written from its callers (the vc2x reader and connection in 026_backend, and the
// stand-in vCenter in stubs.vms); it carries only the members they use.
package com.vmware.vim25;

import javax.xml.datatype.XMLGregorianCalendar;

public class EventFilterSpecByTime {

	protected XMLGregorianCalendar beginTime;

	protected XMLGregorianCalendar endTime;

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
