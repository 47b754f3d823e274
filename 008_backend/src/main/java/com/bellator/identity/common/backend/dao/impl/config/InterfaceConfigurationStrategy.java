package com.bellator.identity.common.backend.dao.impl.config;

import com.bellator.identity.common.data.Interface;

public interface InterfaceConfigurationStrategy {

    /**
     * When current is true, the values are live; when it is false, they are configured.
     */
    Interface getConfiguration(String hwName, boolean current) throws ConfigurationException;

    /**
     * Returns DHCP status.
     *
     * @return DHCP status
     * @throws ConfigurationException
     *             on configuration exception
     */
    boolean isDhcpActive() throws ConfigurationException;

    /**
     * The abstract base persists only the "MGMT_IF" interface.
     */
    void setConfiguration(Interface iface) throws ConfigurationException;

}
