/*
 * Holds the settings for copying to a remote host: host, user, password, path and transfer method.
 * The transfer method is usually one of three predefined constants, indexed 0 to 2 and collected
 * in AVAILABLE_METHODS. equals and hashCode cover all five settings against any RemoteCopyable.
 * toString hands the object to ObjectUtil.toString, logging failures through the inherited
 * LoggingObject methods.
 */
package com.bellator.identity.common.data;

import com.bellator.common.logging.LoggingObject;
import com.bellator.common.util.ObjectUtil;
import com.bellator.common.util.StringUtil;

import java.lang.reflect.InvocationTargetException;

import javax.xml.bind.annotation.XmlType;

/**
 * Abstract base class for classes implementing RemoteCopyable.
 */
@XmlType(name = "RemoteCopyableType")
public abstract class AbstractRemoteCopyable extends LoggingObject implements RemoteCopyable {

	/** Secure copy. */
	public static final RemoteCopyMethod SECURE_COPY = 
		new DefaultRemoteCopyMethod(0, "SECURE-COPY", "Secure Copy", "scp");
	
	/** Active ftp. */
	public static final RemoteCopyMethod ACTIVE_FTP = 
		new DefaultRemoteCopyMethod(1, "FTP-ACTIVE", "Active FTP", "ftp");
	
	/** Passive ftp. */
	public static final RemoteCopyMethod PASSIVE_FTP = 
		new DefaultRemoteCopyMethod(2, "FTP-PASSIVE", "Passive FTP", "pftp");
	
	/** Available copy methods. */
	public static final RemoteCopyMethod[] AVAILABLE_METHODS = {
		SECURE_COPY, ACTIVE_FTP, PASSIVE_FTP };
	
	/**
	 * Plain transfer settings with no validation in the setters. All five take part in equals and
	 * hashCode, the password included.
	 */
	private String remoteHost;
	private String remoteUser;
	private String remotePassword;
	private String remotePath;
	private RemoteCopyMethod remoteCopyMethod;

	/*
	 * (non-Javadoc).
	 * @see com.bellator.identity.common.data.RemoteCopyable#getRemoteHost()
	 */
	@Override
	public String getRemoteHost() {
		
		return remoteHost;
	
	}

	/*
	 * (non-Javadoc).
	 * @see com.bellator.identity.common.data.RemoteCopyable#setRemoteHost(java.lang.String)
	 */
	@Override
	public void setRemoteHost(String remoteHost) {
		
		this.remoteHost = remoteHost;
	
	}

	/*
	 * (non-Javadoc).
	 * @see com.bellator.identity.common.data.RemoteCopyable#getRemoteUser()
	 */
	@Override
	public String getRemoteUser() {
		
		return remoteUser;
	
	}

	/*
	 * (non-Javadoc).
	 * @see com.bellator.identity.common.data.RemoteCopyable#setRemoteUser(java.lang.String)
	 */
	@Override
	public void setRemoteUser(String user) {
		
		this.remoteUser = user;
	
	}

	/*
	 * (non-Javadoc).
	 * @see com.bellator.identity.common.data.RemoteCopyable#getRemotePassword()
	 */
	@Override
	public String getRemotePassword() {
		
		return remotePassword;
	
	}

	/*
	 * (non-Javadoc).
	 * @see com.bellator.identity.common.data.RemoteCopyable#setRemotePassword(java.lang.String)
	 */
	@Override
	public void setRemotePassword(String pass) {
		
		this.remotePassword = pass;
	
	}

	/*
	 * (non-Javadoc).
	 * @see com.bellator.identity.common.data.RemoteCopyable#getRemotePath()
	 */
	@Override
	public String getRemotePath() {
		
		return remotePath;
	
	}

	/*
	 * (non-Javadoc).
	 * @see com.bellator.identity.common.data.RemoteCopyable#setRemotePath(java.lang.String)
	 */
	@Override
	public void setRemotePath(String path) {
		
		this.remotePath = path;
	
	}
	
	/*
	 * (non-Javadoc).
	 * @see com.bellator.identity.common.data.RemoteCopyable#getRemoteCopyMethod()
	 */
	@Override
	public RemoteCopyMethod getRemoteCopyMethod() {

		return remoteCopyMethod;

	}

	/*
	 * (non-Javadoc).
	 * @see com.bellator.identity.common.data.RemoteCopyable#setRemoteCopyMethod(com.bellator.identity.common.data.RemoteCopyMethod)
	 */
	@Override
	public void setRemoteCopyMethod(RemoteCopyMethod method) {

		this.remoteCopyMethod = method;

	}
	
	/*
	 * (non-Javadoc).
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		
		if (obj == this) {
			
			return true;
			
		}
		
		// Any RemoteCopyable can compare equal; the strings go through StringUtil.equals and the
		// copy method through ObjectUtil.equals.
		if (!(obj instanceof RemoteCopyable)) {
			
			return false;
			
		}
		
		return StringUtil.equals(getRemoteHost(), ((RemoteCopyable)obj).getRemoteHost()) &&
			StringUtil.equals(getRemoteUser(), ((RemoteCopyable)obj).getRemoteUser()) && 
			StringUtil.equals(getRemotePassword(), ((RemoteCopyable)obj).getRemotePassword()) &&
			StringUtil.equals(getRemotePath(), ((RemoteCopyable)obj).getRemotePath()) &&
			ObjectUtil.equals(getRemoteCopyMethod(), ((RemoteCopyable)obj).getRemoteCopyMethod()); 
	}
	
	/*
	 * (non-Javadoc).
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		
		// Null fields add 0, and the five fields match those compared in equals, so equal objects
		// hash alike.
		return (getRemoteHost() != null ? getRemoteHost().hashCode() : 0) ^
			(getRemoteUser() != null ? getRemoteUser().hashCode() : 0) ^
			(getRemotePassword() != null ? getRemotePassword().hashCode() : 0) ^
			(getRemotePath() != null ? getRemotePath().hashCode() : 0) ^
			(getRemoteCopyMethod() != null ? getRemoteCopyMethod().hashCode() : 0);
		
	}
	
	/*
	 * (non-Javadoc).
	 * @see com.bellator.common.logging.LoggingObject#toString()
	 */
	@Override
	public String toString() {
		
		String toString = null;
		
		try {
			
			// ObjectUtil.toString builds the text from this object. An IllegalAccessException or
			// InvocationTargetException is logged through the inherited error method, and then
			// null is returned instead of text.
			toString = ObjectUtil.toString(this);
			
		} catch (IllegalAccessException e) {
			
			error("Error", e);
			
		} catch (InvocationTargetException e) {
			
			error("Error", e);
			
		}
		
		return toString;
		
	}
	
}
