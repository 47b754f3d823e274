/*
 * Contract for three SNMP agent settings (community string, contact information and location),
 * each with a getter and setter; NetSnmpSnmpConfigurationStrategy implements it over a snmpd
 * configuration file.
 */
package com.bellator.identity.common.backend.dao.impl.config;

public interface SnmpConfigurationStrategy {

    String getCommunityString() throws ConfigurationException;

    String getContactInformation() throws ConfigurationException;

    String getLocation() throws ConfigurationException;

    void setCommunityString(final String snmpCommunityString) throws ConfigurationException;

    void setContactInformation(final String snmpContactInformation) throws ConfigurationException;

    void setLocation(final String snmpLocation) throws ConfigurationException;

}
