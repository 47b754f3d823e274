/*
 * Backs IdentityConfigurationStrategy with a key/value configuration file accessed through
 * FilesystemDao. The parsed ConfigurationFile is cached and reloaded when the file's modification
 * time passes the last recorded time. Every read and write first goes through checkConfigFile; a
 * write then saves the whole file back and records the current time. The class also reads version
 * and build strings from their own files, extracts the manager host from a certificate file by
 * regex, and checks the manager by opening a TCP connection with the configured port and timeout.
 * The DAO, file names, port and timeout are injected through setters and must be set before use.
 */
package com.bellator.identity.common.backend.dao.impl.config;

import com.bellator.common.logging.LoggingObject;
import com.bellator.common.util.ConfigurationFile;
import com.bellator.common.util.FileUtil;
import com.bellator.common.util.StringUtil;
import com.bellator.identity.common.backend.dao.FilesystemDao;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;
import java.util.regex.Pattern;

import javax.net.SocketFactory;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataAccessResourceFailureException;

public abstract class AbstractIdentityConfigurationStrategy extends LoggingObject implements IdentityConfigurationStrategy {

    private static final Pattern MANAGER_CERT_ADDRESS_PATTERN = Pattern.compile("^.*\\/\\/(\\S+):.*$");

    /**
     * isManager treats the value "imanager" under this key as a manager install.
     */
    private static final String PORTAL_INSTALL_CONFIG_KEY = "APPTYPE";
    /**
     * Cached parse of the configuration file; null means the next access must load it.
     */
    private ConfigurationFile tntDbConfigFile = null;
    private FilesystemDao filesystemDao = null;
    private String configurationFilename = null;
    private String versionFilename = null;
    private String buildFilename = null;
    private String managerCertFilename = null;
    /**
     * Time of the last load or write; 0 until the first load, so any real modification time is
     * newer.
     */
    private long configFileModifiedTime = 0L;
    /**
     * Port that isManagerAddressValid connects to.
     */
    private int iManagerSoapCommunicationPort;
    /**
     * Connect timeout in milliseconds passed to Socket.connect, where 0 means wait without limit.
     */
    private int iManagerConnectionTimeout;


    /**
     * Reloads the configuration file if it has not been read yet or has changed on disk.
     */
    private synchronized void checkConfigFile() throws ConfigurationException {
        try {
            // Reloads when nothing is cached, which includes after setConfigurationFilename clears
            // the cache, or when the file is newer than the recorded time. The modification time
            // is fetched again after the read and stored.
            if (tntDbConfigFile == null || getConfigurationFileModificationTime(
                    configurationFilename) > configFileModifiedTime) {
                tntDbConfigFile = new ConfigurationFile(
                        filesystemDao.read(configurationFilename));
                configFileModifiedTime = getConfigurationFileModificationTime(
                        configurationFilename);
            }
        } catch (IOException e) {
            // Read failures become ConfigurationException so callers handle a single exception
            // type.
            throw new ConfigurationException(
                    "Error reading configuration file: " +
                            configurationFilename, e);
        }
    }

    private long getConfigurationFileModificationTime(String filename) {
        return (filesystemDao.getLastModifiedTime(filename));
    }

	public String getConfigurationFilename() {
        return configurationFilename;
    }

    /**
     *
     * @see com.bellator.identity.common.backend.dao.impl.config.IdentityConfigurationStrategy#getConfigurationValue(java.lang.String)
     */
    @Override
	public String getConfigurationValue(String key)
			throws ConfigurationException {
		// Refreshes first, so edits other processes make on disk are seen on the next read.
		checkConfigFile();
		return tntDbConfigFile.getConfigurationValue(key);
	}

    public FilesystemDao getFilesystemDao() {
        return (filesystemDao);
    }

    /**
     * @see com.bellator.identity.common.backend.dao.impl.config.IdentityConfigurationStrategy#getManagerAddress()
     */
    @Override
	public String getManagerAddress() throws ConfigurationException {
        try {
            // Only the first match is used; when no line matches, the method returns null instead
            // of throwing.
            final List managerAddress = filesystemDao.searchTextFile(
                    getManagerCertFilename(),
                    MANAGER_CERT_ADDRESS_PATTERN);
            return (managerAddress.size() > 0 ?
                    managerAddress.get(0).toString() : null);
        } catch (DataAccessException dae) {
            // DataAccessException from the DAO is rewrapped as ConfigurationException.
            throw new ConfigurationException("Failed to read " +
                    getManagerCertFilename(), dae);
        }
    }

    /**
     * @see com.bellator.identity.common.backend.dao.impl.config.IdentityConfigurationStrategy#getBuild()
     */
    @Override
	public String getBuild() throws ConfigurationException {
        // Reads the build file directly with FileReader, not through filesystemDao. The last
        // "Build:" line wins, and its value is the text after the final space, trimmed to null;
        // for example "Build: 1234" gives "1234". An empty or null file name returns null without
        // reading.
        if (isTraceEnabled()) {
            trace("Retrieving current version information from file: " + getBuildFilename());
        }
        String currentBuild = null;
        BufferedReader reader = null;
        try {
        	if (StringUtils.isNotEmpty(getBuildFilename())) {
        		String line = null;
        		reader = new BufferedReader(new FileReader(getBuildFilename()));
        		while ((line = reader.readLine()) != null) {
        			if (isTraceEnabled()) {
        				trace("Reading build line: " + line);
        			}
        			if (line.startsWith("Build:")) {
        				currentBuild = StringUtils.trimToNull(line.substring(line.lastIndexOf(" ")));
        			}
        		}
        	}
        } catch (IOException ioe) {
            // Unlike the configuration methods, this throws DataAccessResourceFailureException
            // rather than ConfigurationException.
            throw (new DataAccessResourceFailureException("Failed to retrieve the current build from " +
            		getBuildFilename(), ioe));
        } finally {
        	if (reader != null) {
        		// closeQuietly drops close errors so they can't replace the result or the original
        		// exception.
        		IOUtils.closeQuietly(reader);
        	}
        }
        return currentBuild;
    }

    /**
     * @see com.bellator.identity.common.backend.dao.impl.config.IdentityConfigurationStrategy#getVersion()
     */
    @Override
	public String getVersion() throws ConfigurationException {
        // Reads the whole version file through the DAO, decoded with the platform charset, and
        // keeps the text after the last space, trimmed. For example "Version 5.2\n" becomes "
        // 5.2\n" and then "5.2". If no bytes come back, the result is null.
        if (isTraceEnabled()) {
            trace("Retrieving current version information from file: " +
                    versionFilename);
        }
        String currentVersion = null;
        try {
            byte[] temp = FileUtil.readFile(filesystemDao.read(versionFilename));
            if (temp != null) {
                String version = new String(temp);
                currentVersion = version.substring(version.lastIndexOf(" "));
            }
        } catch (IOException ioe) {
            throw (new DataAccessResourceFailureException(
                    "Failed to retrieve the current version from " +
                            versionFilename, ioe));
        }
        return (currentVersion != null ? currentVersion.trim() : null);
    }

    public String getVersionFilename() {
        return (versionFilename);
    }

    public String getBuildFilename() {
        return (buildFilename);
    }

    /**
     * @see com.bellator.identity.common.backend.dao.impl.config.IdentityConfigurationStrategy#isManager()
     */
    @Override
	public boolean isManager() throws ConfigurationException {
        // Reads through getConfigurationValue, so the file is reloaded first if it changed.
        final String portalInstalled = getConfigurationValue(PORTAL_INSTALL_CONFIG_KEY);
        return (StringUtil.equals(portalInstalled, "imanager"));
    }

    /**
     * @param configurationFilename the configurationFilename to set
     */
    public void setConfigurationFilename(String configurationFilename) {
        this.configurationFilename = configurationFilename;
        // Clearing the cache forces the new file to load on next access, whatever its modification
        // time.
        tntDbConfigFile = null;
    }

    /**
     *
     * @see com.bellator.identity.common.backend.dao.impl.config.IdentityConfigurationStrategy#setConfigurationValue(java.lang.String, java.lang.String)
     */
    @Override
	public void setConfigurationValue(String key, String value)
			throws ConfigurationException {
		// Refreshes first so the change is applied to the latest on-disk contents, then saves the
		// whole file as default-charset bytes.
		checkConfigFile();
		tntDbConfigFile.setConfigurationValue(key, value);
		filesystemDao.write(configurationFilename, new ByteArrayInputStream(
				tntDbConfigFile.getContentsAsString().getBytes()));
		// Records the write time instead of reading the file's timestamp, so only a later on-disk
		// modification triggers a reload.
		configFileModifiedTime = System.currentTimeMillis();
	}

    /**
     * @param filesystemDao the filesystemDao to set
     */
    public void setFilesystemDao(FilesystemDao filesystemDao) {
        this.filesystemDao = filesystemDao;
    }

    /**
     * @see com.bellator.identity.common.backend.dao.impl.config.IdentityConfigurationStrategy#setManagerAddress(java.lang.String)
     */
    @Override
	public void setManagerAddress(String address)
            throws ConfigurationException {
    }

    /**
     * @param versionFilename the versionFilename to set
     */
    public void setVersionFilename(String versionFilename) {
        this.versionFilename = versionFilename;
    }

    /**
     * @param buildFilename the buildFilename to set
     */
    public void setBuildFilename(String buildFilename) {
        this.buildFilename = buildFilename;
    }

    /**
     * Getter for property 'iManagerSoapCommunicationPort'.
     *
     * @return Value for property 'iManagerSoapCommunicationPort'.
     */
    public int getIManagerSoapCommunicationPort() {
        return (iManagerSoapCommunicationPort);
    }

    /**
     * Setter for property 'iManagerSoapCommunicationPort'.
     *
     * @param managerSoapCommunicationPort Value to set for property 'iManagerSoapCommunicationPort'.
     */
    public void setIManagerSoapCommunicationPort(int managerSoapCommunicationPort) {
        this.iManagerSoapCommunicationPort = managerSoapCommunicationPort;
    }

    /**
     * @see IdentityConfigurationStrategy#isManagerAddressValid(String)
     */
    @Override
	public boolean isManagerAddressValid(String address) throws ConfigurationException {
        // Resolves the name, so an unknown host raises UnknownHostException, and then connects
        // with the configured port and timeout. Every IOException becomes ConfigurationException,
        // so the method returns true or throws and never returns false.
        boolean valid = false;
        if (isDebugEnabled()) {
            debug("Determining of manager address " + address +
                    " is valid");
        }
        Socket socket = null;
        try {
            socket = SocketFactory.getDefault().createSocket();
            socket.connect(new InetSocketAddress(
                    InetAddress.getByName(address),
                    getIManagerSoapCommunicationPort()),
                    getIManagerConnectionTimeout());
            valid = true;
            if (isDebugEnabled()) {
                debug("I-Manager successfully contacted");
            }
        } catch (IOException ioe) {
            throw (new ConfigurationException("Failed to contact manager at " +
                    address, ioe));
        } finally {
            // The socket is only a reachability probe and is closed right away; a close failure is
            // just logged.
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ioe) {
                    warn("Error", ioe);
                }
            }
        }
        return (valid);
    }

    /**
     * Getter for property 'iManagerConnectionTimeout'.
     *
     * @return Value for property 'iManagerConnectionTimeout'.
     */
    public int getIManagerConnectionTimeout() {
        return (iManagerConnectionTimeout);
    }

    /**
     * Setter for property 'iManagerConnectionTimeout'.
     *
     * @param managerConnectionTimeout Value to set for property 'iManagerConnectionTimeout'.
     */
    public void setIManagerConnectionTimeout(int managerConnectionTimeout) {
        this.iManagerConnectionTimeout = managerConnectionTimeout;
    }

    /**
     * Getter for property 'managerCertFilename'.
     *
     * @return Value for property 'managerCertFilename'.
     */
    public String getManagerCertFilename() {
        return (managerCertFilename);
    }

    /**
     * Setter for property 'managerCertFilename'.
     *
     * @param managerCertFilename Value to set for property 'managerCertFilename'.
     */
    public void setManagerCertFilename(String managerCertFilename) {
        this.managerCertFilename = managerCertFilename;
    }
}
