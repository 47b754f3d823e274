/*
 * Contract for reading and replacing the full list of DNS server addresses as one unit.
 */
package com.bellator.identity.common.backend.dao.impl.config;

import java.net.InetAddress;
import java.util.List;

public interface DnsConfigurationStrategy {

    List<InetAddress> getServers() throws ConfigurationException;

    void setServers(List<InetAddress> dnsServers) throws ConfigurationException;

}
