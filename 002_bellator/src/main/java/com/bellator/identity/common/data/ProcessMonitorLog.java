/*
 * Holds one optimizer action as a mutable bean: each field is filled through its own setter, and
 * only the session id and session status can be read back through getters in this class.
 */
package com.bellator.identity.common.data;

import java.io.Serializable;
import java.util.Date;

/**
 * One action of a machine's process optimizer on a process, as its inspection report gives it:
 * the process, its session, its memory and CPU use before and after, and the action taken.
 */
public class ProcessMonitorLog extends AbstractObject implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The fields use boxed types, so each one stays null until its setter runs, and any setter can
	 * store null for a value the report leaves out.
	 */
	private Integer pid;
	private Integer sessionId;
	private Integer sessionStatus;
	/**
	 * This field and workingSetAfter are the process's memory before and after the action, so
	 * their difference is the change: 5000 before and 3000 after means 2000 less, in the report's
	 * units.
	 */
	private Integer workingSet;
	private Integer workingSetAfter;
	private Float currentCpuUsage;
	private Float processCpuUsage;
	private String action;
	/**
	 * The setter keeps the given Date object itself, so a caller that later changes that object
	 * also changes this record.
	 */
	private Date time;
	private String processName;
	private String processOwnerName;

	public void setPid(Integer pid) {
		this.pid = pid;
	}

	public Integer getSessionId() {
		return sessionId;
	}

	public void setSessionId(Integer sessionId) {
		this.sessionId = sessionId;
	}

	public Integer getSessionStatus() {
		return sessionStatus;
	}

	public void setSessionStatus(Integer sessionStatus) {
		this.sessionStatus = sessionStatus;
	}

	public void setWorkingSet(Integer workingSet) {
		this.workingSet = workingSet;
	}

	public void setWorkingSetAfter(Integer workingSetAfter) {
		this.workingSetAfter = workingSetAfter;
	}

	public void setCurrentCpuUsage(Float currentCpuUsage) {
		this.currentCpuUsage = currentCpuUsage;
	}

	public void setProcessCpuUsage(Float processCpuUsage) {
		this.processCpuUsage = processCpuUsage;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public void setTime(Date time) {
		this.time = time;
	}

	public void setProcessName(String processName) {
		this.processName = processName;
	}

	public void setProcessOwnerName(String processOwnerName) {
		this.processOwnerName = processOwnerName;
	}
}
