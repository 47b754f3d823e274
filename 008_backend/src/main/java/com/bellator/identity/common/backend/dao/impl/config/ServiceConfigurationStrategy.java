/*
 * Contract to enable, disable or query a service by name; NetSnmpSnmpConfigurationStrategy checks
 * isEnabled before restarting snmpd.
 */
package com.bellator.identity.common.backend.dao.impl.config;

public interface ServiceConfigurationStrategy {

    void disable(String serviceName) throws ConfigurationException;

    void enable(String serviceName) throws ConfigurationException;

    boolean isEnabled(String serviceName) throws ConfigurationException;

}
