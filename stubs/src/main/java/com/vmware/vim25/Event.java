// Stand-in: replaces the vSphere Web Services SDK (vim25) data type Event that no registry serves.
// Written from its callers (the vc2x reader and connection in 026_backend, and the stand-in vCenter
// in stubs.vms); it carries only the members they use.
package com.vmware.vim25;

import javax.xml.datatype.XMLGregorianCalendar;

public class Event {

	protected XMLGregorianCalendar createdTime;

	public XMLGregorianCalendar getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(XMLGregorianCalendar createdTime) {
		this.createdTime = createdTime;
	}
}
