/*
 * Holds one process's totals as a mutable bean that is filled through setters only. All fields use
 * boxed types, so any total can stay null when the report does not give it. The class does no
 * arithmetic: each count, average and total is stored exactly as given.
 */
package com.bellator.identity.common.data;

import java.io.Serializable;

/**
 * The totals of a machine's process optimizer for one process over a report period, as its
 * inspection report gives them: action counts, priority counts, CPU use, memory saved and time
 * in the foreground.
 */
public class ProcessMonitorLogSummary extends AbstractObject implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer pid;
	private Integer sessionId;
	private String processName;
	private String processOwnerName;
	private String profileName;
	/**
	 * The total is stored as reported and is not derived from the four action counts below it.
	 * Nothing here checks that trim, terminate, raise and lower add up to it.
	 */
	private Integer totalActionCount;
	private Integer trimMemoryActionCount;
	private Integer terminateActionCount;
	private Integer raiseActionCount;
	private Integer lowerActionCount;
	private Integer windowForegroundCount;
	/**
	 * There are five priority counts, one for each priority class from low to high. Each is set on
	 * its own, and no field holds their sum.
	 */
	private Integer lowPriorityCount;
	private Integer belowNormalPriorityCount;
	private Integer normalPriorityCount;
	private Integer aboveNormalPriorityCount;
	private Integer highPriorityCount;
	private Float avgCpuPercent;
	/**
	 * The two averages are Integer, while the total saving below is Long because a sum over many
	 * actions can outgrow int. For example, 3,000 actions saving 1,000,000 each come to
	 * 3,000,000,000, which is above Integer.MAX_VALUE of 2,147,483,647.
	 */
	private Integer averageMemoryBefore;
	private Integer averageMemorySaving;
	private Long totalMemorySaving;
	/**
	 * The foreground time is a whole number of seconds, so 90 minutes in front is stored as 5400.
	 */
	private Integer foregroundTimeSeconds;

	public void setPid(Integer pid) {
		this.pid = pid;
	}

	public void setSessionId(Integer sessionId) {
		this.sessionId = sessionId;
	}

	public void setProcessName(String processName) {
		this.processName = processName;
	}

	public void setProcessOwnerName(String processOwnerName) {
		this.processOwnerName = processOwnerName;
	}

	public void setProfileName(String profileName) {
		this.profileName = profileName;
	}

	public void setTotalActionCount(Integer totalActionCount) {
		this.totalActionCount = totalActionCount;
	}

	public void setTrimMemoryActionCount(Integer trimMemoryActionCount) {
		this.trimMemoryActionCount = trimMemoryActionCount;
	}

	public void setTerminateActionCount(Integer terminateActionCount) {
		this.terminateActionCount = terminateActionCount;
	}

	public void setRaiseActionCount(Integer raiseActionCount) {
		this.raiseActionCount = raiseActionCount;
	}

	public void setLowerActionCount(Integer lowerActionCount) {
		this.lowerActionCount = lowerActionCount;
	}

	public void setWindowForegroundCount(Integer windowForegroundCount) {
		this.windowForegroundCount = windowForegroundCount;
	}

	public void setLowPriorityCount(Integer lowPriorityCount) {
		this.lowPriorityCount = lowPriorityCount;
	}

	public void setBelowNormalPriorityCount(Integer belowNormalPriorityCount) {
		this.belowNormalPriorityCount = belowNormalPriorityCount;
	}

	public void setNormalPriorityCount(Integer normalPriorityCount) {
		this.normalPriorityCount = normalPriorityCount;
	}

	public void setAboveNormalPriorityCount(Integer aboveNormalPriorityCount) {
		this.aboveNormalPriorityCount = aboveNormalPriorityCount;
	}

	public void setHighPriorityCount(Integer highPriorityCount) {
		this.highPriorityCount = highPriorityCount;
	}

	public void setAvgCpuPercent(Float avgCpuPercent) {
		this.avgCpuPercent = avgCpuPercent;
	}

	public void setAverageMemoryBefore(Integer averageMemoryBefore) {
		this.averageMemoryBefore = averageMemoryBefore;
	}

	public void setAverageMemorySaving(Integer averageMemorySaving) {
		this.averageMemorySaving = averageMemorySaving;
	}

	public void setTotalMemorySaving(Long totalMemorySaving) {
		this.totalMemorySaving = totalMemorySaving;
	}

	public void setForegroundTimeSeconds(Integer foregroundTimeSeconds) {
		this.foregroundTimeSeconds = foregroundTimeSeconds;
	}
}
