package com.bellator.identity.common.data;

/**
 * The context of the current service call: the user who makes it.
 */
public class ServiceContext {

	private User user;

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}
}
