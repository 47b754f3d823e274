package com.bellator.identity.common.data;

import com.bellator.common.security.SecurityUtil;

import java.util.Date;

/**
 * A password kept as its digest for an object (e.g. a user), with its history: a replaced
 * password gets a deletion time, an expiring one an expiration time.
 */
public class Password implements Identifiable<Integer> {

	private Integer id;

	private String password;

	private PasswordType type;

	private Integer associatedObjectId;

	private Date creationTime;

	private Date deletionTime;

	private Date expirationTime;

	/**
	 * Tells whether the plain-text password matches the stored digest.
	 */
	public static boolean checkPassword(String password, String digest) {
		return password != null && digest != null && digest.equals(SecurityUtil.digest(password));
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public PasswordType getType() {
		return type;
	}

	public void setType(PasswordType type) {
		this.type = type;
	}

	public Integer getAssociatedObjectId() {
		return associatedObjectId;
	}

	public void setAssociatedObjectId(Integer associatedObjectId) {
		this.associatedObjectId = associatedObjectId;
	}

	public Date getCreationTime() {
		return creationTime;
	}

	public void setCreationTime(Date creationTime) {
		this.creationTime = creationTime;
	}

	public Date getDeletionTime() {
		return deletionTime;
	}

	public void setDeletionTime(Date deletionTime) {
		this.deletionTime = deletionTime;
	}

	public Date getExpirationTime() {
		return expirationTime;
	}

	public void setExpirationTime(Date expirationTime) {
		this.expirationTime = expirationTime;
	}
}
