/*
 * Contract for an identity configuration store: a generic string attribute read and write, plus
 * typed accessors for manager address, system identity, version and build.
 * AbstractInterfaceConfigurationStrategy uses the generic pair to resolve interface names and to
 * store the management address.
 */
package com.bellator.identity.common.backend.dao.impl.config;

public interface IdentityConfigurationStrategy {

    String getConfigurationValue(final String attributeName) throws ConfigurationException;

    String getManagerAddress() throws ConfigurationException;

    boolean isManagerAddressValid(String managerAddress) throws ConfigurationException;

    int getSystemIdentity() throws ConfigurationException;

    String getVersion() throws ConfigurationException;

    String getBuild() throws ConfigurationException;

    boolean isManager() throws ConfigurationException;

    void setConfigurationValue(String tagName, String value) throws ConfigurationException;

    void setManagerAddress(String managerIpAddress) throws ConfigurationException;

}
