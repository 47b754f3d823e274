package com.bellator.identity.imanager.backend.util;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.Session;

/**
 * Interface that defines functionality that SSH providers must have
 * 
 */
public interface SshProvider {

	/**
	 * Get an SSH session
	 * 
	 * @return Session
	 * 
	 * @throws SshException
	 */
	public Session getSshSession() throws SshException;

	/**
	 * Get a new SFTP channel for the SSH session
	 * 
	 * @return ChannelSftp
	 */
	public ChannelSftp getSftpChannel() throws SshException;
	
	/**
	 * Get a new exec channel
	 * 
	 * @return ChannelExec
	 */	
	public ChannelExec getExecChannel() throws SshException;
	
	/**
	 * Boolean indicating if the provider is available
	 */
	public boolean isAvailable();
	
	/**
	 * Reset the connection
	 */
	public void reset();
	
	/**
	 * Getter for the name property
	 * 
	 * @return String
	 */
	public String getName();
	
	
}
