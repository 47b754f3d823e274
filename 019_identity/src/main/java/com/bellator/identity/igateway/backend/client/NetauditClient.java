package com.bellator.identity.igateway.backend.client;

import com.bellator.common.logging.LoggingObject;
import com.bellator.common.security.EasyX509TrustManager;
import com.bellator.common.security.KeyUtil;
import com.bellator.common.security.SecurityUtil;
import com.bellator.common.util.FileUtil;
import com.bellator.common.util.RuntimeUtil;
import com.bellator.common.util.StringUtil;
import com.bellator.identity.common.ServiceException;
import com.bellator.identity.common.backend.dao.SystemConfigurationDao;
import com.bellator.identity.common.backend.util.CxfUtil;
import com.bellator.identity.common.data.ApplianceConfiguration;
import com.bellator.identity.common.data.ApplianceInformation;
import com.bellator.identity.common.data.AppliancePasswords;
import com.bellator.identity.common.data.AuditRecord;
import com.bellator.identity.common.data.BridgeConfiguration;
import com.bellator.identity.common.data.Interface;
import com.bellator.identity.common.data.NetauditDescriptor;
import com.bellator.identity.common.data.NetauditStatusV2;
import com.bellator.identity.imanager.backend.service.NetauditService;
import com.bellator.identity.imanager.backend.util.CidConstants;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.cxf.endpoint.Client;
import org.apache.cxf.transport.http.HTTPConduit;
import org.springframework.dao.DataAccessException;

/**
 * Support functionality for the client to send netaudit files
 */
public class NetauditClient extends LoggingObject {
	
	/**
	 * Token to replace with the actual address of the hub
	 */
	private static final String ADDRESS_TOKEN = "ADDRESS_TO_REPLACE";
	
	/**
	 * Pattern to use for matching audit file names 
	 */
	private static final Pattern AUDIT_FILE_PATTERN = Pattern.compile("^AUDDAT\\d+\\.\\d+.data$");
	
	/**
	 * Scheduled executor service to use for scheduling sends 
	 */
	private ScheduledExecutorService scheduledExecutorService;
	
	/**
	 * Full path to the netaudit daemon executable
	 */
	private String netauditDaemon;
	
	/**
	 * Command to flush the netaudit daemon
	 */
	private String netauditDaemonFlushCommand;
	
	/**
	 * Time in ms to wait for the netaudit daemon to finish flushing
	 */
	private long netauditDaemonFlushWaitPeriodMs;
	
	/**
	 * Audit directories to send
	 */
	private List<String> auditDirectories;
	
	/**
	 * Template of the netaudit webservice endpoint, contains ADDRESS_TO_REPLACE token
	 */
	private String endpointTemplate;
	
	/**
	 * DAO for accessing system configuration properties
	 */
	private SystemConfigurationDao systemConfigurationDao;
	
	/**
	 * Maximum number of digits for the system id
	 */
	private int maximumSidDigits;
	
	/**
	 * Character used to pad the system id
	 */
	private char sidPadCharacter;
	
	/**
	 * Path to the private key file
	 */
	private String privateKeyPath;
	
	/**
	 * Password for the private key file
	 */
	private String privateKeyPassword;
	
	/**
	 * Maximum number of failed post attempts before giving up (0 or less means unlimited - continue 
	 * forever)
	 */
	private int maxNumFailures;
	
	/**
	 * Utility class for creating CXF clients and servers
	 */
	private CxfUtil cxfUtil;
	
	/**
	 * Directory to move audit files to that cannot be parsed.
	 */
	private String misprocessedDirectory;
	
	/**
	 * Audit record digest algorithm to use for checksum validation
	 */
	private String digestAlgorithm;
	
	/**
	 * Number of milliseconds to wait between calls to check for async processing completion
	 */
	private long asyncStatusPollTimeMs;
	
	/**
	 * Number of times to check the status for completion before raising an error
	 */
	private long asyncStatusMaxChecks;
	
	/**
	 * Maximum number of files to send each run 
	 */
	private long maxFilesToSend = 5;
	
	/**
	 * @return the maxFilesToSend
	 */
	public long getMaxFilesToSend() {
		return maxFilesToSend;
	}

	/**
	 * @param maxFilesToSend the maxFilesToSend to set
	 */
	public void setMaxFilesToSend(long maxFilesToSend) {
		this.maxFilesToSend = maxFilesToSend;
	}

	/**
	 * @return the asyncStatusMaxChecks
	 */
	public long getAsyncStatusMaxChecks() {
		return asyncStatusMaxChecks;
	}


	/**
	 * @param asyncStatusMaxChecks the asyncStatusMaxChecks to set
	 */
	public void setAsyncStatusMaxChecks(long asyncStatusMaxChecks) {
		this.asyncStatusMaxChecks = asyncStatusMaxChecks;
	}


	/**
	 * @return the asyncStatusPollTimeMs
	 */
	public long getAsyncStatusPollTimeMs() {
		return asyncStatusPollTimeMs;
	}


	/**
	 * @param asyncStatusPollTimeMs the asyncStatusPollTimeMs to set
	 */
	public void setAsyncStatusPollTimeMs(long asyncStatusPollTimeMs) {
		this.asyncStatusPollTimeMs = asyncStatusPollTimeMs;
	}


	/**
	 * @return the digestAlgorithm
	 */
	public String getDigestAlgorithm() {
		return digestAlgorithm;
	}


	/**
	 * @param digestAlgorithm the digestAlgorithm to set
	 */
	public void setDigestAlgorithm(String digestAlgorithm) {
		this.digestAlgorithm = digestAlgorithm;
	}


	/**
	 * @return the misprocessedDirectory
	 */
	public String getMisprocessedDirectory() {
		return misprocessedDirectory;
	}


	/**
	 * @param misprocessedDirectory the misprocessedDirectory to set
	 */
	public void setMisprocessedDirectory(String misprocessedDirectory) {
		this.misprocessedDirectory = misprocessedDirectory;
	}


	/**
	 * @return the cxfUtil
	 */
	public CxfUtil getCxfUtil() {
		return cxfUtil;
	}


	/**
	 * @param cxfUtil the cxfUtil to set
	 */
	public void setCxfUtil(CxfUtil cxfUtil) {
		this.cxfUtil = cxfUtil;
	}


	/**
	 * @return the maxNumFailures
	 */
	public int getMaxNumFailures() {
		return maxNumFailures;
	}


	/**
	 * @param maxNumFailures the maxNumFailures to set
	 */
	public void setMaxNumFailures(int maxNumFailures) {
		this.maxNumFailures = maxNumFailures;
	}


	/**
	 * @return the netaudit Daemon Flush Wait Period Ms
	 */
	public long getNetauditDaemonFlushWaitPeriodMs() {
		return netauditDaemonFlushWaitPeriodMs;
	}


	/**
	 * @param netauditDaemonFlushWaitPeriodMs the netauditDaemonFlushWaitPeriodMs to set
	 */
	public void setNetauditDaemonFlushWaitPeriodMs(long netauditDaemonFlushWaitPeriodMs) {
		this.netauditDaemonFlushWaitPeriodMs = netauditDaemonFlushWaitPeriodMs;
	}


	/**
	 * @return the privateKeyPassword
	 */
	public String getPrivateKeyPassword() {
		return privateKeyPassword;
	}


	/**
	 * @param privateKeyPassword the privateKeyPassword to set
	 */
	public void setPrivateKeyPassword(String privateKeyPassword) {
		this.privateKeyPassword = privateKeyPassword;
	}


	/**
	 * @return the privateKeyPath
	 */
	public String getPrivateKeyPath() {
		return privateKeyPath;
	}


	/**
	 * @param privateKeyPath the privateKeyPath to set
	 */
	public void setPrivateKeyPath(String privateKeyPath) {
		this.privateKeyPath = privateKeyPath;
	}


	/**
	 * @return the sidPadCharacter
	 */
	public char getSidPadCharacter() {
		return sidPadCharacter;
	}


	/**
	 * @param sidPadCharacter the sidPadCharacter to set
	 */
	public void setSidPadCharacter(char sidPadCharacter) {
		this.sidPadCharacter = sidPadCharacter;
	}


	/**
	 * @return the maximumSidDigits
	 */
	public int getMaximumSidDigits() {
		return maximumSidDigits;
	}


	/**
	 * @param maximumSidDigits the maximumSidDigits to set
	 */
	public void setMaximumSidDigits(int maximumSidDigits) {
		this.maximumSidDigits = maximumSidDigits;
	}


	/**
	 * @return the systemConfigurationDao
	 */
	public SystemConfigurationDao getSystemConfigurationDao() {
		return systemConfigurationDao;
	}


	/**
	 * @param systemConfigurationDao the systemConfigurationDao to set
	 */
	public void setSystemConfigurationDao(SystemConfigurationDao systemConfigurationDao) {
		this.systemConfigurationDao = systemConfigurationDao;
	}


	/**
	 * @return the endpointTemplate
	 */
	public String getEndpointTemplate() {
		return endpointTemplate;
	}


	/**
	 * @param endpointTemplate the endpointTemplate to set
	 */
	public void setEndpointTemplate(String endpointTemplate) {
		this.endpointTemplate = endpointTemplate;
	}


	/**
	 * @return the netaudit daemon
	 */
	public String getNetauditDaemon() {
		return netauditDaemon;
	}


	/**
	 * @param netauditDaemon the netauditDaemon to set
	 */
	public void setNetauditDaemon(String netauditDaemon) {
		this.netauditDaemon = netauditDaemon;
	}


	/**
	 * @return the netauditDaemonFlushCommand
	 */
	public String getNetauditDaemonFlushCommand() {
		return netauditDaemonFlushCommand;
	}


	/**
	 * @param netauditDaemonFlushCommand the netauditDaemonFlushCommand to set
	 */
	public void setNetauditDaemonFlushCommand(String netauditDaemonFlushCommand) {
		this.netauditDaemonFlushCommand = netauditDaemonFlushCommand;
	}


	/**
	 * @return the auditDirectories
	 */
	public List<String> getAuditDirectories() {
		return auditDirectories;
	}


	/**
	 * @param auditDirectories the auditDirectories to set
	 */
	public void setAuditDirectories(List<String> auditDirectories) {
		this.auditDirectories = auditDirectories;
	}
	

	public void init() {
		if (StringUtil.defined(getNetauditDaemon()) && 
				new File(getNetauditDaemon()).exists()) {
			// Only schedule sends when the netaudit daemon is installed
			scheduleNetauditSend();
		}
	}
	
	/**
	 * @return the System ID of this appliance
	 */
	private int getSystemId() {
		return getSystemConfigurationDao().getSystemIdentity();
	}
	
	/**
	 * @return the IP address of the manager this appliance connects to
	 */
	private String getHubAddress() {
		return getSystemConfigurationDao().getManagerAddress();
	}

	/**
	 * @return the private key associated with this appliance
	 * @throws IOException
	 * @throws InvalidKeySpecException
	 * @throws NoSuchAlgorithmException
	 */
	private PrivateKey getPrivateKey() throws IOException, InvalidKeySpecException, NoSuchAlgorithmException {
		PrivateKey privateKey = null;
		String privateKeyContents = new String(FileUtil.readFile(getPrivateKeyPath()));
		if (getPrivateKeyPassword() != null) {
			// Password is set.  Next, try to decrypt.
			try {
				privateKey = (PrivateKey) KeyUtil.decodeKey(privateKeyContents, getPrivateKeyPassword().toCharArray());					
			} catch (IllegalArgumentException e) {
				// Failed to decrypt.  Try without password.
				if (isTraceEnabled()) {
					trace("Failed to decrypt key with password, will try without");
				}
			}
		}
		if (privateKey == null) {
			// No password/decryption.  Just try to read.
			privateKey = (PrivateKey) KeyUtil.decodeKey(privateKeyContents, null);
		}
		if (isTraceEnabled()) {
			trace("Loaded private key: " + (privateKey != null ? privateKey.getAlgorithm() : null));
		}
		return privateKey;
	}
	
	/**
	 * @return the number of milliseconds to wait between attempts to send netaudit data
	 */
	private long getNetauditWaitTimeMs() {
		return getSystemConfigurationDao().getAuditReportingThreshold() * 60000;
	}
	
	/**
	 * Schedule netaudit data to be sent
	 */
	private void scheduleNetauditSend() {
		long waitTimeMs = getNetauditWaitTimeMs();
		if (isDebugEnabled()) {
			debug("Scheduling audit send in " + waitTimeMs + " ms");
		}
		getScheduledExecutorService().schedule(new Runnable() {
			@Override
			public void run() { 
				try {
					sendNetauditData();
				} catch (Throwable e) {
					error("Error in audit data send", e);
				} finally {
					scheduleNetauditSend();
				}
			}
		}, waitTimeMs, TimeUnit.MILLISECONDS);
	}
	
	/**
	 * @return a SOAP client to send netaudit files to the correct hub.
	 * @throws MalformedURLException
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeySpecException
	 * @throws SignatureException
	 * @throws IOException
	 * @throws InvalidKeyException
	 */
	private synchronized Client getNetauditService(int systemId) 
			throws MalformedURLException, NoSuchAlgorithmException, InvalidKeySpecException, SignatureException, IOException, InvalidKeyException {
		// default to localhost if address isn't defined
		String hubAddress = getHubAddress();
		if (isDebugEnabled()) {
			debug("System ID is " + systemId + ", hub address: " + hubAddress);
		}
		String endpointUri = getEndpointTemplate();
		if (endpointUri == null) {
			throw new NullPointerException("endpointTemplate");
		} else if (!endpointUri.contains(ADDRESS_TOKEN)) {
			throw new IllegalArgumentException("endpointTemplate does not contain " + ADDRESS_TOKEN + ": " + endpointUri);
		}
		if (isDebugEnabled()) {
			debug("Template hub URI to contact for netaudit: " + endpointUri);
		}
		String hubEndpointUri = endpointUri.replace(ADDRESS_TOKEN, 
				StringUtil.defined(hubAddress) ? hubAddress : "127.0.0.1");
		if (isDebugEnabled()) {
			debug("Actual manager URI to contact for netaudit: " + hubEndpointUri);
		}
		
		Client client = (Client) getCxfUtil().createClient(NetauditService.class, hubEndpointUri, true);
		StringBuffer paddedSid = new StringBuffer(Integer.toString(systemId));
		while (paddedSid.length() < getMaximumSidDigits()) {
			paddedSid.insert(0, getSidPadCharacter());
		}
		HTTPConduit http = (HTTPConduit) client.getConduit();
		http.getAuthorization().setUserName(Integer.toString(systemId));
		http.getAuthorization().setPassword(
				new String(Base64.encodeBase64(SecurityUtil.sign(paddedSid.toString().getBytes(), 
						getPrivateKey(), CidConstants.getSignatureAlgorithm()))));
		if (isTraceEnabled()) {
			trace("HTTP username set to " + http.getAuthorization().getUserName());
		}
		return client;
	}
	
	/**
	 * Send one audit file
	 * @param auditFile - audit file to send
	 * @param systemId - system id
	 * @param client - SOAP client to use
	 */
	private Exception sendNetauditData(File auditFile, int systemId, Client client) {
		Exception error = null;
		if (isDebugEnabled()) {
			debug("Sending netaudit file: " + auditFile);
		}
		NetauditDescriptor nd = new NetauditDescriptor();
		nd.setFilename(auditFile.getName());
		nd.setId(systemId);
		FileInputStream fis = null;
		BufferedInputStream bis = null;
		try {
			if (isTraceEnabled()) {
				trace("Validating checksum in file: " + auditFile);
			}
			if (!AuditRecord.isValidStream(bis = new BufferedInputStream(fis = new FileInputStream(auditFile)), getDigestAlgorithm())) {
				warn("Local checksum check failed for file: " + auditFile);
				throw new ServiceException(2203);
			}
			
			Object[] result = null;
			if (getAsyncStatusPollTimeMs() > 0) {
				// Async processing enabled.  Send, then poll.
				result = client.invoke("processSingleNetauditAsync", 
						new Object[] { nd, new DataHandler(new FileDataSource(auditFile)) });
				String id = (String)result[0];
				
				if (isTraceEnabled()) {
					trace("Async processing began for data: " + id);
				}
				
				NetauditStatusV2 status = null;
				int checkCount = 0;
				do {
					Thread.currentThread().sleep(getAsyncStatusPollTimeMs());
					status = (NetauditStatusV2) client.invoke("getAsyncNetauditStatus", new Object[] { id })[0];
					if (status == null) {
						throw new IllegalStateException("Status not found for async id: " + id);
					}
					if (isTraceEnabled()) {
						trace("Status is: " + status.getStatus() + ", completion time: " + status.getEndTimeMs() + ", error: " + status.getError());
					}
					if (getAsyncStatusMaxChecks() > 0) {
						checkCount++;
						if (checkCount > getAsyncStatusMaxChecks()) {
							throw new IllegalStateException("Exceeded maximum number of checks for completed status");
						}
					}
				} while (status.getEndTimeMs() <= 0);
				if (status.getError() != null) {
					throw status.getError();
				}
			} else {
				// process synchronously.
				result = client.invoke("processSingleNetaudit", 
						new Object[] { nd, new DataHandler(new FileDataSource(auditFile)) });
			}
			if (isTraceEnabled()) {
				trace("File " + auditFile + " sent successfully");
			}
			
			// Success.  Cleanup resources and file.
			if (bis != null) {
				IOUtils.closeQuietly(bis);
				bis = null;
			}
			if (fis != null) {
				IOUtils.closeQuietly(fis);
				fis = null;
			}
			auditFile.delete();
		} catch (Exception e) {
			if (e instanceof ServiceException && ((ServiceException)e).getErrorCode() == 2203) {
				// Special case: the file contains invalid data.  Move
				// the file to the misprocessed bucket.
				if (StringUtil.defined(getMisprocessedDirectory())) {
					error("File contains bad data.  Will move aside");
					try {
						FileUtils.moveFileToDirectory(auditFile, new File(getMisprocessedDirectory()), false);
					} catch (IOException ioE) {
						error("Failed to move file to misprocessed.  Deleting to prevent further processing", ioE);
						auditFile.delete();
					}
				}
			}
			error = e;
		} finally {
			if (bis != null) {
				IOUtils.closeQuietly(bis);
			}
			if (fis != null) {
				IOUtils.closeQuietly(fis);
			}
		}
		return error;
	}
	
	/**
	 * Send netaudit files in the given directory
	 * @param dir - directory to send
	 * @param systemId - system id
	 * @param client - SOAP client to use
	 */
	private void sendNetauditData(String dir, int systemId, Client client) {
		File auditDir = new File(dir);
		if (isDebugEnabled()) {
			debug("Sending netaudit data in directory: " + auditDir + ", exists: " + auditDir.exists() + 
					", directory: " + auditDir.isDirectory() + ", readable: " + auditDir.canRead());
		}
		if (auditDir.exists() && auditDir.canRead() && auditDir.isDirectory()) {
			File[] auditFiles = auditDir.listFiles(new FileFilter() {
				@Override
				public boolean accept(File file) {
					return AUDIT_FILE_PATTERN.matcher(file.getName()).matches();
				}
			});
			if (auditFiles != null) {
				if (isDebugEnabled()) {
					debug("Found " + auditFiles.length + " audit files to send");
				}
				List<File> auditFileCol = new ArrayList<File>(auditFiles.length);
				Collections.addAll(auditFileCol, auditFiles);
				Collections.sort(auditFileCol, new Comparator<File>() {
					@Override
					public int compare(File first, File second) {
						return new Long(second.lastModified()).compareTo(first.lastModified());
					}
				});
				Exception error = null;
				int errorCount = 0;
				int sendCount = 0;
				for (File auditFile : auditFileCol) {
					error = sendNetauditData(auditFile, systemId, client);
					if (error != null) {
						error("Error sending netaudit file: " + auditFile, error);
						errorCount++;
						if (getMaxNumFailures() > 0 && errorCount >= getMaxNumFailures()) {
							error("Maximum number of failures reached");
							return;
						}
					} else { 
						sendCount++;
						if (sendCount >= getMaxFilesToSend()) {
							// Limit the number of audit files to send each run
							return;
						}
					}
				}
			}
		} else {
			// Audit path isn't a directory.
			warn("Path " + dir + " either doesn't exist, isn't a directory, or isn't readable");
		}
	}
	
	/**
	 * Send all netaudit data
	 * @throws Exception
	 */
	private void sendNetauditData() throws Exception {
		Client client = null;
		try {
			if (isDebugEnabled()) {
				debug("Sending netaudit data");
			}
			
			if (StringUtil.defined(getNetauditDaemonFlushCommand())) {
				if (isDebugEnabled()) {
					debug("Telling netaudit daemon to flush via command: " + getNetauditDaemonFlushCommand());
				}
				RuntimeUtil.executeCommand(getNetauditDaemon() + " " + getNetauditDaemonFlushCommand(), 
						null, null, null, false, getScheduledExecutorService());
				if (getNetauditDaemonFlushWaitPeriodMs() > 0) {
					if (isDebugEnabled()) {
						debug("Sleeping " + getNetauditDaemonFlushWaitPeriodMs() + " ms after netaudit flush");
					}
					Thread.currentThread().sleep(getNetauditDaemonFlushWaitPeriodMs());
				}
			}

			if (getAuditDirectories() != null) {
				int systemId = getSystemId();
				client = getNetauditService(systemId);
				for (String dirName : getAuditDirectories()) {
					sendNetauditData(dirName, systemId, client);
				}
			}
		} finally {
			if (client != null) {
				client.destroy();
			}
		}
	}	

	public ScheduledExecutorService getScheduledExecutorService() {
		return scheduledExecutorService;
	}

	public void setScheduledExecutorService(ScheduledExecutorService scheduledExecutorService) {
		this.scheduledExecutorService = scheduledExecutorService;
	}
	
	/**
	 * Main test class version
	 * @param args
	 * @throws Exception
	 */
	public static final void main(String[] args) throws Exception {
		if (args.length < 5) {
			System.err.println("Usage: java NetauditClient <hub address> <audit dir> <sid> <private key file> <private key password> [<loop count>] <sleep interval sec> <concurrency>]");
			System.exit(-1);
		}
		final String hubAddress = args[0];
		final String auditDir = args[1];
		final int sid = Integer.parseInt(args[2]);
		final String privateKeyFilePath = args[3];
		final String privateKeyPassword = args[4];
		final AtomicInteger loopCount = new AtomicInteger(1);
		final AtomicLong loopSleepS = new AtomicLong(-1);
		final AtomicInteger threadCount = new AtomicInteger(1);
		if (args.length >= 7) {
			loopCount.set(Integer.parseInt(args[5]));
			loopSleepS.set(Long.parseLong(args[6]));
		}
		if (args.length == 8) {
			threadCount.set(Integer.parseInt(args[7]));
		}
		
		for (int i = 0; i < threadCount.get(); i++) {
			final int myId = i;
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Sleep a random time
					long sleepMs = new Double(Math.random() * 10000.0d * threadCount.doubleValue()).longValue();
					System.out.println(myId + " - Sleeping " + sleepMs + "ms before starting");
					try {
						Thread.sleep(sleepMs);
					} catch (InterruptedException e) {
						// Ignore error
					}
					NetauditClient client = new NetauditClient();
					client.setAuditDirectories(Arrays.asList(new String[] { auditDir }));
					client.setPrivateKeyPath(privateKeyFilePath);
					client.setPrivateKeyPassword(privateKeyPassword);
					// The system property netaudit.endpointTemplate points the client at another hub service
					client.setEndpointTemplate(System.getProperty("netaudit.endpointTemplate",
							"https://ADDRESS_TO_REPLACE:5502/services/reporting/NetauditService"));
					// The system property netaudit.asyncStatusPollTimeMs (above 0) sends the files for
					// processing in the background and polls their status at that interval
					client.setAsyncStatusPollTimeMs(Long.getLong("netaudit.asyncStatusPollTimeMs", 0L));
					client.setSidPadCharacter('0');
					client.setMaximumSidDigits(7);
					client.setDigestAlgorithm("SHA-1");
					client.setMisprocessedDirectory("/dev/null");
					
					CxfUtil cxfUtil = new CxfUtil();
					// CxfUtil installs its socket factory as the JVM's default on every client it makes
					cxfUtil.setSslSocketFactory(HttpsURLConnection.getDefaultSSLSocketFactory());
					try {
						cxfUtil.setTrustManager(new EasyX509TrustManager(null, true));
					} catch (Exception e) {
						// Ignore
					}
					client.setCxfUtil(cxfUtil);
					
					client.setSystemConfigurationDao(new SystemConfigurationDao() {
						public boolean isNtpSupported() throws DataAccessException {
							return false;
						}
						
						public void setTimeZone(String timezone) throws DataAccessException {
						}
						
						public void setSystemTime(Date systemTime) throws DataAccessException {
						}
						
						public void setSnmpLocation(String snmpLocation) throws DataAccessException {
						}
						
						public void setSnmpContactInformation(String snmpContactInformation)
								throws DataAccessException {
						}
						
						public void setSnmpCommunityString(String snmpCommunityString)
								throws DataAccessException {
						}
						
						public void setReplayProtectionEnabled(boolean replayProtectionEnabled)
								throws DataAccessException {
						}
						
						public void setNtpServers(List<InetAddress> ntpServers)
								throws DataAccessException {
						}

						public void setManagerAddress(String address) throws DataAccessException {
						}
						
						public void setInterfaceConfiguration(Interface iface)
								throws DataAccessException {
						}
						
						public void setDnsServers(List<InetAddress> dnsServers)
								throws DataAccessException {
						}
						
						public void setBridgeConfiguration(BridgeConfiguration bridgeConfiguration)
								throws DataAccessException {
						}
						
						public void setAuditReportingThreshold(int auditReportingThreshold)
								throws DataAccessException {
						}
						
						public void setAppliancePasswords(AppliancePasswords appliancePasswords) {
						}
						
						public void setApplianceConfiguration(ApplianceConfiguration applianceConfiguration) {
						}
						
						public boolean isServiceEnabled(String serviceName) throws DataAccessException {
							return false;
						}
						
						public boolean isReplayProtectionEnabled() throws DataAccessException {
							return false;
						}
						
						public boolean isManagerAddressValid(String address)
								throws DataAccessException {
							return false;
						}
						
						public boolean isManager() throws DataAccessException {
							return false;
						}
						
						public boolean isDhcpActive() throws DataAccessException {
							return false;
						}
						
						public String getVersion() throws DataAccessException {
							return null;
						}
						
						public String getTimeZone() throws DataAccessException {
							return null;
						}
						
						public Date getSystemTime() throws DataAccessException {
							return null;
						}
						
						@Override
						public int getSystemIdentity() throws DataAccessException {
							return sid;
						}
						
						public String getSnmpLocation() throws DataAccessException {
							return null;
						}
						
						public String getSnmpContactInformation() throws DataAccessException {
							return null;
						}
						
						public String getSnmpCommunityString() throws DataAccessException {
							return null;
						}

						public ApplianceConfiguration getRunningApplianceConfiguration()
								throws ServiceException {
							return null;
						}
						
						public List<InetAddress> getNtpServers() throws DataAccessException {
							return null;
						}
						
						@Override
						public String getManagerAddress() throws DataAccessException {
							return hubAddress;
						}
						
						public Interface getInterfaceConfiguration(String hwName, boolean current)
								throws DataAccessException {
							return null;
						}
						
						public List<InetAddress> getDnsServers() throws DataAccessException {
							return null;
						}
						
						public BridgeConfiguration getBridgeConfiguration() throws DataAccessException {
							return null;
						}
						
						@Override
						public int getAuditReportingThreshold() throws DataAccessException {
							return 0;
						}
						
						public ApplianceInformation getApplianceInformation() {
							return null;
						}
						
						public ApplianceConfiguration getApplianceConfiguration() throws ServiceException {
							return null;
						}
						
						public void enableService(String serviceName) throws DataAccessException {
						}
						
						public void disableService(String serviceName) throws DataAccessException {
						}
					});
					
					for (int j = 0; j < loopCount.get(); j++) {
						try {
							System.out.println(myId + " - " + new Date() + " - Sending audit files");
							client.sendNetauditData();
							if (loopSleepS.get() > 0) {
								Thread.sleep(loopSleepS.get() * 1000);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}).start();
		}
	}
}
