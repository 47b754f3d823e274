package com.bellator.identity.common.backend.dao.impl.config;

import java.net.InetAddress;
import java.util.List;

import org.springframework.dao.DataAccessException;

/**
 * isSupported throws Spring's unchecked DataAccessException, not ConfigurationException like the
 * other methods.
 */
public interface NtpConfigurationStrategy {

    List<InetAddress> getServers() throws ConfigurationException;

    /**
     * @return true, if supported, false otherwise
     * @throws DataAccessException on data access failure
     */
    boolean isSupported() throws DataAccessException;

    void setServers(List<InetAddress> ntpServers) throws ConfigurationException;

}
