/*
 * Holds one profile disk's description and sizes as reported, filled through setters.
 */
package com.bellator.identity.common.data.stats;

import java.util.List;

/**
 * One profile disk (container) of the machine: its identity, its allocated and average used size
 * and the users whose profiles it holds.
 */
public class ProfileDiskStatistics extends AbstractStatistics {

	private String name;
	private String label;
	private String version;
	private String deviceId;
	/**
	 * Both sizes are boxed Longs, so an unreported size stays null rather than zero. The code
	 * fixes no unit, so the reporter's unit carries through unchanged.
	 */
	private Long totalAllocated;
	private Long averageUsed;
	/**
	 * The user list is stored and returned as given, without a copy; a null list and an empty one
	 * are both kept as they are.
	 */
	private List<ProfileUser> users;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public Long getTotalAllocated() {
		return totalAllocated;
	}

	public void setTotalAllocated(Long totalAllocated) {
		this.totalAllocated = totalAllocated;
	}

	public Long getAverageUsed() {
		return averageUsed;
	}

	public void setAverageUsed(Long averageUsed) {
		this.averageUsed = averageUsed;
	}

	public List<ProfileUser> getUsers() {
		return users;
	}

	public void setUsers(List<ProfileUser> users) {
		this.users = users;
	}
}
