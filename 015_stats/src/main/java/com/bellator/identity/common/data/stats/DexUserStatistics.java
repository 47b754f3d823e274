/*
 * Holds the experience data of one user session, filled through setters, and each field stays null
 * until set. The toast collection and login time are kept as given, not copied, so later changes
 * to those objects show through the getters.
 */
package com.bellator.identity.common.data.stats;

import java.util.Collection;
import java.util.Date;

/**
 * The digital experience data of one user session: who was logged in, when, and the toasts the
 * user was shown.
 */
public class DexUserStatistics extends AbstractStatistics {

	private Integer userTuid;
	private String userName;
	/**
	 * An Integer here, while LoginEvent keeps its session ID as a String.
	 */
	private Integer sessionId;
	private Date loginTime;
	private Collection<DexToastStatistics> toastStatistics;

	public Integer getUserTuid() {
		return userTuid;
	}

	public void setUserTuid(Integer userTuid) {
		this.userTuid = userTuid;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public Integer getSessionId() {
		return sessionId;
	}

	public void setSessionId(Integer sessionId) {
		this.sessionId = sessionId;
	}

	public Date getLoginTime() {
		return loginTime;
	}

	public void setLoginTime(Date loginTime) {
		this.loginTime = loginTime;
	}

	public Collection<DexToastStatistics> getToastStatistics() {
		return toastStatistics;
	}

	public void setToastStatistics(Collection<DexToastStatistics> toastStatistics) {
		this.toastStatistics = toastStatistics;
	}
}
