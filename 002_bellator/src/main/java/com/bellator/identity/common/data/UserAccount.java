package com.bellator.identity.common.data;

import java.io.Serializable;
import java.util.Date;

/**
 * A local account on a machine, as the machine's inspection report gives it.
 */
public class UserAccount extends AbstractObject implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The state of a local account. The report's status text, upper-cased, names the constant.
	 */
	public enum Status {
	}

	private String name;
	private String domain;
	private Status status;
	private boolean admin;
	private Date lastLogin;

	public void setName(String name) {
		this.name = name;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public void setAdmin(boolean admin) {
		this.admin = admin;
	}

	public void setLastLogin(Date lastLogin) {
		this.lastLogin = lastLogin;
	}
}
