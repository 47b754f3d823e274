package com.bellator.identity.common.data.stats;

import java.util.Date;

/**
 * State of the operating system's updates: the status text, when updates were last checked for
 * and last applied, and how many are pending.
 */
public class OsUpdatesStatus extends AbstractStatistics {

	private String status;
	private Date lastCheckTime;
	private Date lastUpdateTime;
	private Integer pendingUpdateCount;

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public Date getLastCheckTime() {
		return lastCheckTime;
	}

	public void setLastCheckTime(Date lastCheckTime) {
		this.lastCheckTime = lastCheckTime;
	}

	public Date getLastUpdateTime() {
		return lastUpdateTime;
	}

	public void setLastUpdateTime(Date lastUpdateTime) {
		this.lastUpdateTime = lastUpdateTime;
	}

	public Integer getPendingUpdateCount() {
		return pendingUpdateCount;
	}

	public void setPendingUpdateCount(Integer pendingUpdateCount) {
		this.pendingUpdateCount = pendingUpdateCount;
	}
}
