/*
 * Sends a signed online notification to the manager at startup, but only when the appliance's
 * configured role (manager or gateway) matches an enabled flag. onStartup reads the appliance
 * configuration, manager address, software version and system identity from the configuration DAO.
 * createMessage fills in the message and signs fresh random bytes with a private key read through
 * the filesystem DAO. onStartup then builds a web-service proxy for an endpoint made from the URL
 * template and hands the send, with retries, to the executor. changeLocalFileGroup is a standalone
 * static helper that the rest of the class does not call.
 */
package com.bellator.identity.common.backend.startup;

import com.bellator.common.logging.LoggingObject;
import com.bellator.common.security.KeyUtil;
import com.bellator.common.security.SecurityUtil;
import com.bellator.common.util.StringUtil;
import com.bellator.identity.common.backend.dao.FilesystemDao;
import com.bellator.identity.common.backend.dao.SystemConfigurationDao;
import com.bellator.identity.common.backend.service.GatewayNotificationService;
import com.bellator.identity.common.backend.util.XFireUtil;
import com.bellator.identity.common.data.ApplianceConfiguration;
import com.bellator.identity.common.data.GatewayOnlineNotificationMessage;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Paths;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.util.Date;
import java.util.concurrent.ExecutorService;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.codehaus.xfire.client.Client;
import org.codehaus.xfire.client.XFireProxy;
import org.codehaus.xfire.client.XFireProxyFactory;

public class SetSoftwareVersionStartupAction extends LoggingObject implements StartupAction {

	private SystemConfigurationDao systemConfigurationDao;
	private boolean onGateway;
	private boolean onManager;
	private String notificationServiceUrlTemplate;
	/**
	 * Number of random bytes signed per message; with 32, each message carries 32 random bytes
	 * plus their signature.
	 */
	private int messageSignatureDataSize;
	private String commsKeyPath;
	private String privateKeyPath;
	/**
	 * Optional; when null, the key file is decoded without a password.
	 */
	private String privateKeyPassword;
	/**
	 * Used as a regular expression: every match in the URL template is replaced by the manager
	 * address.
	 */
	private String addressToReplaceToken;
	private FilesystemDao filesystemDao;
	private XFireUtil xfireUtil;
	private ExecutorService executorService;
	
	public ExecutorService getExecutorService() {
		return executorService;
	}

	public void setExecutorService(ExecutorService executorService) {
		this.executorService = executorService;
	}

	public XFireUtil getXfireUtil() {
		return xfireUtil;
	}

	public void setXfireUtil(XFireUtil xfireUtil) {
		this.xfireUtil = xfireUtil;
	}

	public FilesystemDao getFilesystemDao() {
		return filesystemDao;
	}

	public void setFilesystemDao(FilesystemDao filesystemDao) {
		this.filesystemDao = filesystemDao;
	}

	public String getAddressToReplaceToken() {
		return addressToReplaceToken;
	}

	public void setAddressToReplaceToken(String addressToReplaceToken) {
		this.addressToReplaceToken = addressToReplaceToken;
	}

	public String getPrivateKeyPassword() {
		return privateKeyPassword;
	}

	public void setPrivateKeyPassword(String privateKeyPassword) {
		this.privateKeyPassword = privateKeyPassword;
	}
	
	public String getNotificationServiceUrlTemplate() {
		return notificationServiceUrlTemplate;
	}

	public void setNotificationServiceUrlTemplate(
			String notificationServiceUrlTemplate) {
		this.notificationServiceUrlTemplate = notificationServiceUrlTemplate;
	}

	public boolean isOnGateway() {
		return onGateway;
	}

	public void setOnGateway(boolean onGateway) {
		this.onGateway = onGateway;
	}


	public boolean isOnManager() {
		return onManager;
	}

	public void setOnManager(boolean onManager) {
		this.onManager = onManager;
	}

	public SystemConfigurationDao getSystemConfigurationDao() {
		return systemConfigurationDao;
	}
	
	public void setSystemConfigurationDao(SystemConfigurationDao systemConfigurationDao) {
		this.systemConfigurationDao = systemConfigurationDao;
	}

	public String getCommsKeyPath() {
		return commsKeyPath;
	}

	public void setCommsKeyPath(String commsKeyPath) {
		this.commsKeyPath = commsKeyPath;
	}

	/**
	 * Puts the startup time, system identity, version and collector flags into the message, then
	 * attaches random bytes and their SHA256withRSA signature. The receiver needs both to check
	 * that the sender holds the private key.
	 */
	private GatewayOnlineNotificationMessage createMessage(ApplianceConfiguration config, int sid, String version) throws SignatureException, InvalidKeyException, NoSuchAlgorithmException, IOException, InvalidKeySpecException {
		GatewayOnlineNotificationMessage msg = new GatewayOnlineNotificationMessage();
		msg.setStartupTime(new Date());
		msg.setSystemId(sid);
		msg.setVersion(version);
		msg.setIsCidCollector(config.isCidCollector());
		msg.setIsNetworkCollector(config.isNetworkCollector());
		if(this.isTraceEnabled()) {
			this.trace("Creating online message: " + ToStringBuilder.reflectionToString(msg));
		}
		//Sign it
	    byte[] randomData = new byte[this.getMessageSignatureDataSize()];
	    SecurityUtil.SECURE_RANDOM.nextBytes(randomData);
	    InputStream keyIn = this.getFilesystemDao().read(this.getPrivateKeyPath());
	    // The buffer size is whatever available() reports for the stream, and the bytes become the
	    // key string using the platform default charset.
	    byte[] keyBytes = new byte[keyIn.available()];
	    keyIn.read(keyBytes);
	    byte[] signature = null;
	    String keyString = new String(keyBytes);
	    // The password is tried first. Only an IllegalArgumentException from decoding or signing
	    // falls through to the attempt without a password; any other exception goes to the caller.
	    if(this.getPrivateKeyPassword() != null) {
	    	try {
	    		signature = SecurityUtil.sign(randomData, (PrivateKey)KeyUtil.decodeKey(keyString, this.getPrivateKeyPassword().toCharArray()), "SHA256withRSA");
		    } catch(IllegalArgumentException e) {
		    	if(this.isTraceEnabled()) {
		    		this.trace("Failed to decrypt key with password, will try without");
		    	}
		    }
	    }
	    
	    // Reached when no password is set or the password attempt failed; an exception here goes
	    // to the caller.
	    if(signature == null) {
	    	signature = SecurityUtil.sign(randomData, (PrivateKey)KeyUtil.decodeKey(keyString, null), "SHA256withRSA");
	    }
	    
	    msg.setSignedData(randomData);
	    msg.setSignature(signature);
	    
		return msg;
	}
	
	/**
	 * Looks up the group by name and sets it on the path itself, not on a symlink target. An
	 * unknown group raises UserPrincipalNotFoundException. Where the file system has no POSIX
	 * view, getFileAttributeView returns null.
	 */
	public static void changeLocalFileGroup(String path, String group) throws IOException {
		UserPrincipalLookupService lookupService = FileSystems.getDefault().getUserPrincipalLookupService();
        PosixFileAttributeView view = Files.getFileAttributeView(Paths.get(path),PosixFileAttributeView.class,LinkOption.NOFOLLOW_LINKS);
        GroupPrincipal groupPrincipal = lookupService.lookupPrincipalByGroupName(group);
        view.setGroup(groupPrincipal);
    }

	/**
	 * Any exception while building the message or proxy is logged, not rethrown, so the remaining
	 * startup actions still run. The send itself runs later on the executor.
	 */
	public void onStartup() throws Exception {
		Client client = null;
		try {
			ApplianceConfiguration config = this.getSystemConfigurationDao().getApplianceConfiguration();
			boolean isManager = config.isManager();
			// A manager sends only if onManager is set, and a gateway only if onGateway is set.
			// For example, a gateway with onGateway=false returns here.
			if(isManager && ! this.isOnManager()) {
				return;
			} else if (!isManager && !this.isOnGateway()) {
				return;
			}

			String mgrIp = this.getSystemConfigurationDao().getManagerAddress();
			if(!StringUtil.defined(mgrIp)) {
				this.warn("No manager IP address defined.  Doing nothing");
				return;
			}
			if(this.isTraceEnabled()) {
				this.trace("Manager IP address is: " + mgrIp);
			}
			String version = this.getSystemConfigurationDao().getVersion();
			if(!StringUtil.defined(version)) {
				this.warn("Could not determine sofware version");
				return;
			}
			// Only a non-negative identity is sent; a negative one is logged as a warning and
			// skipped.
			int sid = this.getSystemConfigurationDao().getSystemIdentity();
			if(sid >= 0) {
				this.debug("Building online message");
				final GatewayOnlineNotificationMessage msg = this.createMessage(config,sid,version);
				if(this.isTraceEnabled()) {
					this.trace("Created message: " + msg);
				}
				// replaceAll treats the token as a regex and the address as a replacement string,
				// so '$' or '\' in either takes on a special meaning.
				final String endpointUri = new String(this.getNotificationServiceUrlTemplate()).replaceAll(this.getAddressToReplaceToken(),mgrIp);
				if(this.isTraceEnabled()) {
					this.trace("Service URI is: " + endpointUri);
				}

				// The proxy's invocation handler exposes the underlying client, so default client
				// properties can be applied before any call is made.
				final GatewayNotificationService service = (GatewayNotificationService)new XFireProxyFactory().create(this.getXfireUtil().createJaxbService(GatewayNotificationService.class), endpointUri);
				Object handler = Proxy.getInvocationHandler(service);
				client = ((XFireProxy) handler).getClient();
				this.getXfireUtil().addDefaultClientProperties(client);
				// Retry the notification every minute until it succeeds or the thread is interrupted
				this.getExecutorService().submit(new Runnable() {
					public void run() {
						int i = 0;
						while(true) {
							try {
								service.notify(msg);
								return;
							} catch(Exception e) {
								// The counter is incremented before logging, so the first failure
								// reports attempt 1.
								SetSoftwareVersionStartupAction.this.warn("Failed to set software version, attempt " + (++i + ", trying again in 1m"), e);
								try {
									Thread.sleep(60000);
								} catch(InterruptedException e2) {
									SetSoftwareVersionStartupAction.this.error("Interrupted on sleep", e2);
									return;
								}
							}
						}
					}
				});
			} else {
				this.warn("Invalid sid: " + sid);
			}
		} catch(Exception e) {
			this.error("Failed notify of software version",e);
		} finally {
			// client is non-null only once the proxy has been built.
			if(client != null) {
				this.getXfireUtil().closeClient(client);
			}
		}
		
	}

	public int getMessageSignatureDataSize() {
		return messageSignatureDataSize;
	}

	public void setMessageSignatureDataSize(int messageSignatureDataSize) {
		this.messageSignatureDataSize = messageSignatureDataSize;
	}

	public String getPrivateKeyPath() {
		return privateKeyPath;
	}

	public void setPrivateKeyPath(String privateKeyPath) {
		this.privateKeyPath = privateKeyPath;
	}	
}
