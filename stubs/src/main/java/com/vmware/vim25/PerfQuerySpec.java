// Stand-in: replaces the vSphere Web Services SDK (vim25) data type PerfQuerySpec that no registry
// serves. Written from its callers (the vc2x reader and connection in 026_backend, and the stand-in
// vCenter in stubs.vms); it carries only the members they use.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;
import javax.xml.datatype.XMLGregorianCalendar;

public class PerfQuerySpec {

	protected ManagedObjectReference entity;

	protected XMLGregorianCalendar startTime;

	protected XMLGregorianCalendar endTime;

	protected Integer intervalId;

	protected String format;

	protected List<PerfMetricId> metricId;

	public ManagedObjectReference getEntity() {
		return entity;
	}

	public void setEntity(ManagedObjectReference entity) {
		this.entity = entity;
	}

	public XMLGregorianCalendar getStartTime() {
		return startTime;
	}

	public void setStartTime(XMLGregorianCalendar startTime) {
		this.startTime = startTime;
	}

	public XMLGregorianCalendar getEndTime() {
		return endTime;
	}

	public void setEndTime(XMLGregorianCalendar endTime) {
		this.endTime = endTime;
	}

	public Integer getIntervalId() {
		return intervalId;
	}

	public void setIntervalId(Integer intervalId) {
		this.intervalId = intervalId;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public List<PerfMetricId> getMetricId() {
		if (metricId == null) {
			metricId = new ArrayList<PerfMetricId>();
		}
		return metricId;
	}
}
