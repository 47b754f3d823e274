package com.bellator.identity.common.backend.dao.impl.config.unix;

import com.bellator.common.logging.LoggingObject;
import com.bellator.identity.common.backend.dao.FilesystemDao;
import com.bellator.identity.common.backend.dao.SystemCommandDao;
import com.bellator.identity.common.backend.dao.impl.config.ConfigurationException;
import com.bellator.identity.common.backend.dao.impl.config.NtpConfigurationStrategy;
import com.bellator.identity.common.backend.dao.impl.config.ServiceConfigurationStrategy;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.dao.DataAccessException;

/**
 * Strategy for managing an ISC style NTPD.
 */
public class IscNtpdNtpConfigurationStrategy extends LoggingObject implements NtpConfigurationStrategy {

    /** Token for declaring an NTP server server. */
    private static final String NTP_SERVER_TOKEN = "server";

    /** Pattern used for parsing out NTP servers. */
    private static final Pattern NTP_SERVER_PATTERN = Pattern.compile("^" + NTP_SERVER_TOKEN + "\\s+([\\w\\.]+)$");

    /** Filesystem accessor for parsing config file. */
    private FilesystemDao filesystemDao;

    /** Strategy for interacting with physical process for reloading daemon. */
    private ServiceConfigurationStrategy serviceConfigurationStrategy;

    /** Location of the NTP configuration file. */
    private String configFilename;

    /** The name of the NTP daemon. */
    private String serviceName;

    /** The SystemCommandDao for executing OS commands. */
    private SystemCommandDao systemCommandDao;

    /**
     * Gets the location of the NTP configuration file.
     *
     * @return the path to the configuration file
     */
    public String getConfigFilename() {
        return this.configFilename;
    }

    /**
     * Gets the filesystem DAO used by this class.
     *
     * @return The DAO.
     */
    public FilesystemDao getFilesystemDao() {
        return this.filesystemDao;
    }

    /** {@inheritDoc} */
    @Override
    public List<InetAddress> getServers() throws ConfigurationException {
        final List<InetAddress> ntpServers = new ArrayList<InetAddress>();

        if (isDebugEnabled()) {
            debug("Getting NTP servers");
        }

        try {
            // The pattern accepts only "server", whitespace and a name made of word characters and
            // dots. Server lines with trailing options, hyphens or colons are neither returned
            // here nor replaced by setServers.
            final List strNtpServers = filesystemDao.searchTextFile(configFilename, NTP_SERVER_PATTERN);
            for (int i = 0; i < strNtpServers.size(); i++) {
                final String ntpServerValue = strNtpServers.get(i).toString();

                // exclude servers that are local
                if (!ntpServerValue.startsWith("127")) {
                    // A host name may be resolved through DNS here. UnknownHostException is an
                    // IOException, so it becomes the ConfigurationException below. The 127 check
                    // is textual and also skips names that begin with those digits.
                    ntpServers.add(InetAddress.getByName(ntpServerValue));
                }
            }
        } catch (final IOException e) {
            throw new ConfigurationException("Error reading NTP server list", e);
        }

        return ntpServers;
    }

    /**
     * Gets the strategy used to trigger reloading a service config file.
     *
     * @return the strategy to call when we need to reload our service
     */
    public ServiceConfigurationStrategy getServiceConfigurationStrategy() {
        return this.serviceConfigurationStrategy;
    }

    /**
     * Gets the service name to include in the call to reload the config.
     *
     * @return the name of the service whose config should be reloaded
     */
    public String getServiceName() {
        return this.serviceName;
    }

    /**
     * Gets the SystemCommandDao used to reload the service if needed.
     *
     * @return the command DAO to use if reloading
     */
    public SystemCommandDao getSystemCommandDao() {
        return this.systemCommandDao;
    }

    /**
     * Sets the location of the NTP configuration file.
     *
     * @param filename the path to the configuration file
     */
    public void setConfigFilename(final String filename) {
        this.configFilename = filename;
    }

    /**
     * Sets the filesystem DAO.
     *
     * @param dao  the new DAO
     */
    public void setFilesystemDao(final FilesystemDao dao) {
        this.filesystemDao = dao;
    }

    /** {@inheritDoc} */
    @Override
    public void setServers(final List<InetAddress> ntpServers) throws ConfigurationException {
        if (isDebugEnabled()) {
            debug("Setting NTP servers: " + ntpServers);
        }

        boolean newServersWritten = false;
        String line = null;
        BufferedReader oldConfig;
        ByteArrayOutputStream baos;
        BufferedWriter writer;
        try {
            // The whole file is rebuilt in memory and written back in a single call, using the
            // platform default charset for both reading and writing.
            oldConfig = new BufferedReader(new InputStreamReader(this.filesystemDao.read(this.configFilename)));

            baos = new ByteArrayOutputStream();
            writer = new BufferedWriter(new OutputStreamWriter(baos));

            // copy all lines over to the new file except for the NTP server lines.  The
            // NTP server lines will be written out (all of them) the first time we hit
            // any.
            while ((line = oldConfig.readLine()) != null) {
                final Matcher m = NTP_SERVER_PATTERN.matcher(line);
                // Servers starting with 127 stay in place and do not count as the first server
                // line.
                if (!m.matches() || m.group(1).startsWith("127")) {
                    // non-server lines and local servers are kept as they are
                    writer.write(line);
                } else {
                    // If no other server line exists, the new servers are never written. Each
                    // dropped line still gets its newline below, so an empty list or later server
                    // lines leave blank lines.
                    if (!newServersWritten) {
                        // write the new servers in place of the first server line found;
                        // any later server lines are dropped.
                        for (int i = 0; i < ntpServers.size(); i++) {
                            if (i > 0) {
                                writer.newLine();
                            }
                            // getHostName may do a reverse DNS lookup for an address created
                            // without a name, so a host name can be written instead of the literal
                            // address.
                            writer.write(NTP_SERVER_TOKEN + " "
                                    + (ntpServers.get(i).getHostName() == null
                                            ? ntpServers.get(i).getHostAddress() : ntpServers.get(i).getHostName()));
                        }

                        newServersWritten = true;
                    }
                }
                // The platform line separator follows every input line, so the result always ends
                // with one.
                writer.newLine();
            }

            oldConfig.close();
            // Flushing before toByteArray is required; otherwise buffered text would be missing
            // from the written file.
            writer.flush();
            writer.close();

            // update the configuration
            this.filesystemDao.write(this.configFilename, new ByteArrayInputStream(baos.toByteArray()));

            // make sure the service is on, and if so then reload it
            if (serviceConfigurationStrategy != null && serviceName != null) {
                // An enabled service is restarted, while a disabled one is only enabled. Both the
                // strategy and the name must be set for either to happen, and the restart goes
                // through systemCommandDao.
                if (!serviceConfigurationStrategy.isEnabled(serviceName)) {
                    serviceConfigurationStrategy.enable(serviceName);
                } else {
                    systemCommandDao.restartService(serviceName);
                }
            }

        } catch (final IOException e) {
            throw new ConfigurationException("Error writing new NTP server configuration", e);
        }
    }

    /**
     * Sets the strategy for managing a service.
     *
     * @param strategy service management strategy
     */
    public void setServiceConfigurationStrategy(final ServiceConfigurationStrategy strategy) {
        this.serviceConfigurationStrategy = strategy;
    }

    /**
     * Sets the name of the service for reloading.
     *
     * @param serviceName name of the service to reload
     */
    public void setServiceName(final String serviceName) {
        this.serviceName = serviceName;
    }

    /**
     * Sets the DAO used to execute system commands.
     *
     * @param strategy command DAO
     */
    public void setSystemCommandDao(final SystemCommandDao strategy) {
        this.systemCommandDao = strategy;
    }

    @Override
    public boolean isSupported() throws DataAccessException {
        // Support means only that the "ntp" package is installed.
        return getSystemCommandDao().isPackageInstalled("ntp");
    }
}
