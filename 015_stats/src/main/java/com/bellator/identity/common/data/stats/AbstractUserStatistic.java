package com.bellator.identity.common.data.stats;

/**
 * Base of the statistics that belong to one user of the machine. T is the type of the user
 * object the statistic refers to; the user's name and id are kept beside it, as reported.
 */
public abstract class AbstractUserStatistic<T> extends AbstractStatistics {

	private T user;
	private String userName;
	private Integer userId;

	public T getUser() {
		return user;
	}

	public void setUser(T user) {
		this.user = user;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public Integer getUserId() {
		return userId;
	}

	public void setUserId(Integer userId) {
		this.userId = userId;
	}
}
