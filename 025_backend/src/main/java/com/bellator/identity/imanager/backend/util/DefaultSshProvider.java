package com.bellator.identity.imanager.backend.util;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.UserInfo;
import com.bellator.common.logging.LoggingObject;
import com.bellator.common.util.FileUtil;

import java.io.IOException;
import java.util.Date;
import java.util.Properties;

import org.apache.commons.pool.ObjectPool;

/**
 * Default SSH provider implementation that handles session management details but cannot
 * execute any actual methods.
 * 
 */
public class DefaultSshProvider extends LoggingObject implements SshProvider {
	
	/**
	 * Miliseconds to wait for channels to be established/shutdown
	 */
	private static final long JSCH_START_STOP_WAIT_MS = 200;	
	
	/**
	 * JSch lock to ensure synchronized access
	 */
	private final byte[] JSCH_LOCK = new byte[0];	
	
	/**
	 * SSH session
	 */
	private Session sshSession = null;	
	
	/**
	 * Hostname
	 */
	private String hostName = null;
	
	/**
	 * Hostname property key
	 */
	private String hostNamePropertyKey = null;
	
	/**
	 * Username
	 */
	private String userName = null;
	
	/**
	 * Username property key
	 */
	private String userNamePropertyKey = null;
	
	/**
	 * Private key file
	 */
	private String keyFileName = null;
	
	/**
	 * Key password file
	 */
	private String keyPasswordFileName = null;
	
	/**
	 * SFTP pool to be used for file transfer operations
	 */
	private ObjectPool sftpPool;
	
	/**
	 * Provider name for debugging purposes
	 */
	private String name;
	
	/**
	 * Last time the provider was reset
	 */
	private long lastResetTimeMs;
	
	/**
	 * Boolean indicating if we are available
	 */
	private boolean available = false;
	
	/**
	 * {@inheritDoc}
	 */
	public String getName() {
		return name;
	}

	/**
	 * Setter for name property
	 * 
	 * @param name Provider name
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * {@inheritDoc}
	 */
	public void reset() {
		boolean doSleep = false;
		
		synchronized (JSCH_LOCK) {
			if (System.currentTimeMillis() - lastResetTimeMs > 2 * JSCH_START_STOP_WAIT_MS) {
				if (isDebugEnabled()) debug("Resetting");
				if (sshSession != null) {
					sshSession.disconnect();
					sshSession = null;
					doSleep = true;
				}
				lastResetTimeMs = System.currentTimeMillis();						
			} else {
				if (isDebugEnabled()) debug("Provider was reset at " + new Date(lastResetTimeMs) + ", not resetting");
				doSleep = true;
			}
		}
		
		if (doSleep) { 
			try {
				Thread.currentThread().sleep(JSCH_START_STOP_WAIT_MS);
			} catch (InterruptedException ie) {
				warn("Interrupted waiting for jsch to shutdown", ie);				
			}
		}		
	}
	
	/**
	 * {@inheritDoc}
	 */
	public Session getSshSession() throws SshException {
		return getSshSession(false);
	}	
	
	/**
	 * Get an SSH session
	 * 
	 * @param forceNew Boolean indicating if a new SSH session should be forced
	 * 
	 * @return Session
	 */
	private Session getSshSession(boolean forceNew) throws SshException {
		Session localSshSession = null;
		try {
			synchronized (JSCH_LOCK) {	
				if (forceNew || sshSession == null ) {
					
					if (isDebugEnabled()) debug("Initializing remote ssh channel");
					JSch jSch = new JSch();
					
					jSch.addIdentity(getUserName(), 
							         FileUtil.readFile(getKeyFileName()), 
							         null, 
							         getKeyPasswordFileName() != null ? FileUtil.readFile(getKeyPasswordFileName()) : null);
					
					localSshSession = jSch.getSession(getUserName(), getHostName(), 22);
					
					localSshSession.setDaemonThread(true);
					
					localSshSession.setServerAliveInterval(15000);
					localSshSession.setServerAliveCountMax(3);
					
					Properties props = new Properties() ;
					// force ssh to ignore unknown hosts
					props.setProperty("StrictHostKeyChecking", "no");
					
					localSshSession.setConfig(props);

					localSshSession.setUserInfo(new UserInfo() {
						public void showMessage(String message) {}						
						public boolean promptYesNo(String question) {return false;}						
						public boolean promptPassword(String message) { return false; }						
						public boolean promptPassphrase(String message) {return false;}						
						public String getPassword() {return null;}						
						public String getPassphrase() {return null;}
					});
					
				} else {
					localSshSession = sshSession;
				}				
								
				if (!localSshSession.isConnected()) {
					localSshSession.connect();
				}
				
				try {
					Thread.currentThread().sleep(JSCH_START_STOP_WAIT_MS);
				} catch (InterruptedException ie) {
					warn("Interrupted waiting for jsch to start", ie);				
				}
				
				if (!forceNew) {
					sshSession = localSshSession;
				}
			}
		} catch (IOException e) {
			handleJSchException("Failed to establish ssh connection", e);
		} catch (JSchException e) {
			handleJSchException("Failed to establish ssh connection", e);
		}
		return localSshSession;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public ChannelSftp getSftpChannel() throws SshException {
		ChannelSftp sftpChannel = null;
		try {
			synchronized (JSCH_LOCK) {
				sftpChannel = (ChannelSftp)getSshSession().openChannel("sftp");
				sftpChannel.connect();
			}
		} catch (JSchException e) {
			handleJSchException("Failed to open SFTP channel", e);
		}
		return sftpChannel;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public ChannelExec getExecChannel() throws SshException {
		ChannelExec execChannel = null;
		
		try {
			synchronized (JSCH_LOCK) {
				execChannel = (ChannelExec)getSshSession().openChannel("exec");
			}
		} catch (JSchException e) {
			handleJSchException("Failed to open SFTP channel", e);
		}
		return execChannel;
	}
	
	/**
	 * Handle a JSch error.  This method will reset the provider and throw an exception to the caller
	 * 
	 * @param msg
	 * @param e
	 * @throws SshException
	 */
	private void handleJSchException(String msg, Exception e) throws SshException {
		if (isTraceEnabled()) trace("Handling exception: " + e);
		reset();
		throw new SshException(msg, e);
	}
	
	
	/**
	 * Initialize the provider
	 */
	public void init() throws Exception {
		if (isDebugEnabled()) debug("Initializing");
		
		if (getHostName() == null && getHostNamePropertyKey() != null) {
			setHostName(System.getProperty(getHostNamePropertyKey()));
		}
		
		if (getHostName() == null) {
			throw new IllegalStateException("No hostname defined");
		}
		
		if (getUserName() == null && getUserNamePropertyKey() != null) {
			setUserName(System.getProperty(getUserNamePropertyKey()));
		}
		
		if (getUserName() == null) {
			throw new IllegalStateException("No username defined");
		}
		
		if (isDebugEnabled()) debug("Hostname is: " + getHostName() + ", username: " + getUserName());
		
		if (getHostName().equals("127.0.0.1")) {
			if (isDebugEnabled()) debug("Host is localhost.  Nothing to do");
		} else {
			available = true;
		}
	}	
	
	/**
	 * Getter for hostName property
	 * 
	 * @return String
	 */
	public String getHostName() {
		return hostName;
	}

	/**
	 * Setter for hostName property
	 * 
	 * @param hostName
	 */
	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	/**
	 * Getter for hostNamePropertyKey property
	 * 
	 * @return String
	 */
	public String getHostNamePropertyKey() {
		return hostNamePropertyKey;
	}

	/**
	 * Setter for HostNamePropertyKey property
	 * 
	 * @param hostNamePropertyKey Hostname property key
	 */
	public void setHostNamePropertyKey(String hostNamePropertyKey) {
		this.hostNamePropertyKey = hostNamePropertyKey;
	}

	/**
	 * Getter for userName property
	 * 
	 * @return String
	 */
	public String getUserName() {
		return userName;
	}

	/**
	 * Setter for username property
	 * 
	 * @param userName Username
	 */
	public void setUserName(String userName) {
		this.userName = userName;
	}

	/**
	 * Getter for userNamePropertyKey property
	 * 
	 * @return String
	 */
	public String getUserNamePropertyKey() {
		return userNamePropertyKey;
	}

	/**
	 * Setter for userNamePropertyKey property
	 * 
	 * @param userNamePropertyKey Username property key
	 */
	public void setUserNamePropertyKey(String userNamePropertyKey) {
		this.userNamePropertyKey = userNamePropertyKey;
	}

	/**
	 * Getter for keyFileName property
	 * 
	 * @return String
	 */
	public String getKeyFileName() {
		return keyFileName;
	}

	/**
	 * Setter for keyFileName property
	 * 
	 * @param keyFileName Key file name
	 */
	public void setKeyFileName(String keyFileName) {
		this.keyFileName = keyFileName;
	}

	/**
	 * Getter for keyPasswordFileName property
	 * 
	 * @return String
	 */
	public String getKeyPasswordFileName() {
		return keyPasswordFileName;
	}

	/**
	 * Setter for keyPasswordFileName property
	 * 
	 * @param keyPasswordFileName Key password file name
	 */
	public void setKeyPasswordFileName(String keyPasswordFileName) {
		this.keyPasswordFileName = keyPasswordFileName;
	}	

	/**
	 * {@inheritDoc}
	 */
	public boolean isAvailable() {
		return available;
	}
}
