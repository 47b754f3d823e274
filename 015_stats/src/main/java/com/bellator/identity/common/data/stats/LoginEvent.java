/*
 * Holds one timed event of a login breakdown, filled through setters only. Every numeric field is
 * a boxed Integer or Float, so a value the report left out stays null, and code that unboxes one
 * must check for null first. The setters check nothing, so a value outside the range a name
 * suggests, such as a percentage above 100, is kept as given.
 */
package com.bellator.identity.common.data.stats;

import java.net.InetAddress;
import java.util.Date;
import java.util.List;

/**
 * One event of a login breakdown: what ran, when and for how long (in timeUnit), the process and
 * connection it belongs to, and the machine and process load while it ran.
 */
public class LoginEvent extends AbstractStatistics {

	private Integer id;
	private String name;
	/**
	 * The float fields hold bare numbers and only this field tells their unit, so the durations of
	 * two events with different units must be converted before they are compared.
	 */
	private StatisticUnit timeUnit;
	/**
	 * A String, unlike the Integer session ID of DexUserStatistics, so the two cannot be matched
	 * without conversion.
	 */
	private String sessionId;
	private Integer userId;
	private Date startTime;
	/**
	 * Float, so fractional durations fit, with the usual single-precision rounding on large
	 * values.
	 */
	private Float duration;
	private Float opTime;
	private Float index;
	private Integer processId;
	private Integer parentProcessId;
	private String ownerName;
	private Integer subscriberId;
	/**
	 * Stored as a bare Integer; this class defines no scale or allowed values for it.
	 */
	private Integer severity;
	private String comment;
	private String details;
	/**
	 * Stored and returned as given, without a copy, so a caller that changes the list after
	 * setFiles changes this event too.
	 */
	private List<String> files;
	/**
	 * Each end of the connection is split into an InetAddress and a separate Integer port, and
	 * either half can be null on its own.
	 */
	private InetAddress localIp;
	private Integer localPort;
	private InetAddress remoteIp;
	private Integer remotePort;
	/**
	 * These are machine-wide measures, while the fields from processCpuPercentage on belong to
	 * processId alone; nothing in this class ties the two groups together.
	 */
	private Float systemCpuPercentage;
	private Float systemMemoryPercentage;
	private Float systemDiskIops;
	private Float systemNetworkIops;
	private Float processCpuPercentage;
	/**
	 * An absolute amount, unlike systemMemoryPercentage, which is a share, so the two cannot be
	 * compared without the machine's total memory.
	 */
	private Float processMemoryKB;
	private Float processIops;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public StatisticUnit getTimeUnit() {
		return timeUnit;
	}

	public void setTimeUnit(StatisticUnit timeUnit) {
		this.timeUnit = timeUnit;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public Integer getUserId() {
		return userId;
	}

	public void setUserId(Integer userId) {
		this.userId = userId;
	}

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public Float getDuration() {
		return duration;
	}

	public void setDuration(Float duration) {
		this.duration = duration;
	}

	public Float getOpTime() {
		return opTime;
	}

	public void setOpTime(Float opTime) {
		this.opTime = opTime;
	}

	public Float getIndex() {
		return index;
	}

	public void setIndex(Float index) {
		this.index = index;
	}

	public Integer getProcessId() {
		return processId;
	}

	public void setProcessId(Integer processId) {
		this.processId = processId;
	}

	public Integer getParentProcessId() {
		return parentProcessId;
	}

	public void setParentProcessId(Integer parentProcessId) {
		this.parentProcessId = parentProcessId;
	}

	public String getOwnerName() {
		return ownerName;
	}

	public void setOwnerName(String ownerName) {
		this.ownerName = ownerName;
	}

	public Integer getSubscriberId() {
		return subscriberId;
	}

	public void setSubscriberId(Integer subscriberId) {
		this.subscriberId = subscriberId;
	}

	public Integer getSeverity() {
		return severity;
	}

	public void setSeverity(Integer severity) {
		this.severity = severity;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getDetails() {
		return details;
	}

	public void setDetails(String details) {
		this.details = details;
	}

	public List<String> getFiles() {
		return files;
	}

	public void setFiles(List<String> files) {
		this.files = files;
	}

	public InetAddress getLocalIp() {
		return localIp;
	}

	public void setLocalIp(InetAddress localIp) {
		this.localIp = localIp;
	}

	public Integer getLocalPort() {
		return localPort;
	}

	public void setLocalPort(Integer localPort) {
		this.localPort = localPort;
	}

	public InetAddress getRemoteIp() {
		return remoteIp;
	}

	public void setRemoteIp(InetAddress remoteIp) {
		this.remoteIp = remoteIp;
	}

	public Integer getRemotePort() {
		return remotePort;
	}

	public void setRemotePort(Integer remotePort) {
		this.remotePort = remotePort;
	}

	public Float getSystemCpuPercentage() {
		return systemCpuPercentage;
	}

	public void setSystemCpuPercentage(Float systemCpuPercentage) {
		this.systemCpuPercentage = systemCpuPercentage;
	}

	public Float getSystemMemoryPercentage() {
		return systemMemoryPercentage;
	}

	public void setSystemMemoryPercentage(Float systemMemoryPercentage) {
		this.systemMemoryPercentage = systemMemoryPercentage;
	}

	public Float getSystemDiskIops() {
		return systemDiskIops;
	}

	public void setSystemDiskIops(Float systemDiskIops) {
		this.systemDiskIops = systemDiskIops;
	}

	public Float getSystemNetworkIops() {
		return systemNetworkIops;
	}

	public void setSystemNetworkIops(Float systemNetworkIops) {
		this.systemNetworkIops = systemNetworkIops;
	}

	public Float getProcessCpuPercentage() {
		return processCpuPercentage;
	}

	public void setProcessCpuPercentage(Float processCpuPercentage) {
		this.processCpuPercentage = processCpuPercentage;
	}

	public Float getProcessMemoryKB() {
		return processMemoryKB;
	}

	public void setProcessMemoryKB(Float processMemoryKB) {
		this.processMemoryKB = processMemoryKB;
	}

	public Float getProcessIops() {
		return processIops;
	}

	public void setProcessIops(Float processIops) {
		this.processIops = processIops;
	}
}
