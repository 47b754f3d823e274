/*
 * Backs the NTP strategy for the chrony daemon, run as the systemd service chronyd; it reports
 * support by asking the injected command DAO whether the chrony package is installed.
 */
package com.bellator.identity.common.backend.dao.impl.config.unix;

import com.bellator.identity.common.backend.dao.impl.config.ConfigurationException;
import com.bellator.identity.common.backend.dao.impl.config.NtpConfigurationStrategy;

import java.net.InetAddress;
import java.util.List;

import org.springframework.dao.DataAccessException;

public class ChronyNtpConfigurationStrategy extends AbstractSystemdServiceConfigurationStrategy implements NtpConfigurationStrategy {
    private static final String SERVICE_NAME = "chronyd";

    public ChronyNtpConfigurationStrategy() {
        // The base class uses this name in its systemctl is-enabled query.
        super(SERVICE_NAME);
    }

    @Override
    public List<InetAddress> getServers() throws ConfigurationException {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public void setServers(List<InetAddress> dnsServers) throws ConfigurationException {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public boolean isSupported() throws DataAccessException {
        // The constructor does not set the DAO, so setSystemCommandDao must be called before this
        // check runs.
        return getSystemCommandDao().isPackageInstalled("chrony");
    }
}
