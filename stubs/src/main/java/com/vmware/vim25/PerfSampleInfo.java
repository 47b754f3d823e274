// Stand-in: replaces the vSphere Web Services SDK (vim25) data type PerfSampleInfo that no registry
// serves. Written from its callers (the vc2x reader and connection in 026_backend, and the stand-in
// vCenter in stubs.vms); it carries only the members they use.
package com.vmware.vim25;

import javax.xml.datatype.XMLGregorianCalendar;

public class PerfSampleInfo {

	protected XMLGregorianCalendar timestamp;

	public XMLGregorianCalendar getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(XMLGregorianCalendar timestamp) {
		this.timestamp = timestamp;
	}
}
