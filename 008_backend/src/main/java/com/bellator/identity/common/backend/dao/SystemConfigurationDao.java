package com.bellator.identity.common.backend.dao;

import com.bellator.identity.common.ServiceException;
import com.bellator.identity.common.data.ApplianceConfiguration;
import com.bellator.identity.common.data.ApplianceInformation;
import com.bellator.identity.common.data.AppliancePasswords;
import com.bellator.identity.common.data.BridgeConfiguration;
import com.bellator.identity.common.data.Interface;

import java.net.InetAddress;
import java.util.Date;
import java.util.List;

import org.springframework.dao.DataAccessException;

/**
 * Interface that exposes configuration parameters of the platform.
 */
public interface SystemConfigurationDao {
    /**
     * Gets the global appliance configuration.
     * 
     * @return ApplianceConfiguration object.
     * @throws ServiceException 
     */
    ApplianceConfiguration getApplianceConfiguration() throws ServiceException;

    /**
     * Gets the running appliance configuration.
     * 
     * @return ApplianceConfiguration object of the running configuration.
     * @throws ServiceException 
     */
    ApplianceConfiguration getRunningApplianceConfiguration() throws ServiceException;

    /**
     * Sets the global appliance configuration.
     * 
     * @param applianceConfiguration
     *            The ApplianceConfiguration object to be used.
     */
    void setApplianceConfiguration(ApplianceConfiguration applianceConfiguration);

    /**
     * Gets the appliance information.
     * 
     * @return ApplianceInformation configuration object from the interface.
     */
    ApplianceInformation getApplianceInformation() throws DataAccessException;

    /**
     * Sets the appliance passwords.
     * 
     * @param passwords
     *            The AppliancePasswords to be used.
     */
    void setAppliancePasswords(AppliancePasswords passwords);

    /**
     * disables the named system service on the underlying appliance.
     */
    void disableService(String serviceName) throws DataAccessException;

    /**
     * enables the named system service on the underlying appliance.
     */
    void enableService(String serviceName) throws DataAccessException;

    /**
     * Gets the running bridge configuration.
     * 
     * @return BridgeConfiguration object.
     */
    BridgeConfiguration getBridgeConfiguration() throws DataAccessException;

    /**
     * Returns a collection of configured DNS servers for this
     * <code>SystemConfiguration</code>
     * 
     * @return <code>List</code> of <code>InetAddress</code>s of DNS servers
     *         configured for this <code>SystemConfiguration</code>
     */
    List<InetAddress> getDnsServers() throws DataAccessException;

    /**
     * Gets the interface configuration.
     * 
     * @param interfaceName
     *            the name of the interface.
     * @param running
     *            true to get the running config, false for the saved config.
     * @return Interface configuration object from the server.
     */
    Interface getInterfaceConfiguration(String interfaceName, boolean running)
            throws DataAccessException;

    /**
     * Gets the remote manager address.
     * 
     * @return String The manager address.
     */
    String getManagerAddress() throws DataAccessException;

    /**
     * Returns a collection of configured NTP servers for this
     * <code>SystemConfiguration</code>
     * 
     * @return <code>List</code> of <code>InetAddress</code>s of NTP servers
     *         configured for this <code>SystemConfiguration</code>
     */
    List<InetAddress> getNtpServers() throws DataAccessException;

    /**
     * @return <code>String</code> community string for SNMP
     */
    String getSnmpCommunityString() throws DataAccessException;

    /**
     * @return <code>String</code> contact information for SNMP
     */
    String getSnmpContactInformation() throws DataAccessException;

    /**
     * @return <code>String</code> location for SNMP
     */
    String getSnmpLocation() throws DataAccessException;

    /**
     * @return <code>int</code> representing this <code>SystemConfiguration</code>
     *    identity
     */
    int getSystemIdentity() throws DataAccessException;

    /**
     * This method returns the system time.
     * 
     * @return the system time as Date
     */
    Date getSystemTime() throws DataAccessException;

    /**
     * Gets the appliance build version.
     * 
     * @return String application version string.
     */
    String getVersion() throws DataAccessException;

    /**
     * This method gets the active status of the Manager component.
     * 
     * @return true, if the Manager component is active, else false
     */
    boolean isManager() throws DataAccessException;

    /**
     * Gets the running replay protection status configuration.
     * 
     * @return boolean enabled or not.
     */
    boolean isReplayProtectionEnabled() throws DataAccessException;

    /**
     * Returns the state of a given system service.
     * 
     * @param serviceName
     *            the named service.
     * @return whether the service is enabled or not.
     */
    boolean isServiceEnabled(String serviceName) throws DataAccessException;

    /**
     * Returns the currently set timezone
     * 
     * @return String containing the active timezone setting.
     */
    String getTimeZone() throws DataAccessException;

    /**
     * Sets the timeZone.
     * 
     * @param timeZone
     *            timezone string
     */
    void setTimeZone(String timeZone) throws DataAccessException;

    /**
     * Sets the running bridge configuration.
     * 
     * @param bridgeConfig -
     *            bridge configuration.
     */
    void setBridgeConfiguration(BridgeConfiguration bridgeConfig)
            throws DataAccessException;

    /**
     * Sets the list of configured DNS servers for this
     * <code>SystemConfiguration</code>
     * 
     * @param dnsServers
     *            <code>List</code> of <code>InetAddress</code>s of DNS servers
     *            configured for this <code>SystemConfiguration</code>
     */
    void setDnsServers(List<InetAddress> dnsServers)
            throws DataAccessException;

    /**
     * Sets the interface configuration.
     * 
     * @param interfaceConfig
     *            interface configuration.
     */
    void setInterfaceConfiguration(Interface interfaceConfig)
            throws DataAccessException;

    /**
     * Sets the remote manager address.
     * 
     * @param managerAddress
     */
    void setManagerAddress(String managerAddress) throws DataAccessException;

    /**
     * This method determines a manager address is valid
     * 
     * @param address -
     *            a remote manager address to validate
     * @return true, if the address is valid, false otherwise
     */
    boolean isManagerAddressValid(String address) throws DataAccessException;

    /**
     * Sets the list of configured NTP servers for this
     * <code>SystemConfiguration</code>
     * 
     * @param ntpServers
     *            <code>List</code> of <code>InetAddress</code>s of NTP servers
     *            configured for this <code>SystemConfiguration</code>
     */
    void setNtpServers(List<InetAddress> ntpServers)
            throws DataAccessException;

    /**
     * Sets the running replay protection status configuration.
     * 
     * @param enabled -
     *            replay protection.
     */
    void setReplayProtectionEnabled(boolean enabled)
            throws DataAccessException;

    /**
     * Sets the community string for SNMP
     * 
     * @param communityString -
     *            <code>String</code>
     */
    void setSnmpCommunityString(String communityString)
            throws DataAccessException;

    /**
     * Sets the contact information for SNMP
     * 
     * @param contactInformation -
     *            <code>String</code>
     */
    void setSnmpContactInformation(String contactInformation)
            throws DataAccessException;

    /**
     * Sets the location for SNMP
     * 
     * @param location -
     *            <code>String</code>
     */
    void setSnmpLocation(String location) throws DataAccessException;

    /**
     * This method sets the system time.
     * 
     * @param time
     *            the value to be set as the system time
     */
    void setSystemTime(Date time) throws DataAccessException;

    /**
     * this method determines whether dhcp is active or not.
     * 
     * @return true, if dhcp is active, else false
     */
    boolean isDhcpActive() throws DataAccessException;

    /**
     * Gets the audit reporting threshold.
     * 
     * @return int audit reporting threshold.
     */
    int getAuditReportingThreshold() throws DataAccessException;

    /**
     * Sets the audit reporting threshold.
     * 
     * @param auditReportingThreshold -
     *            audit reporting threshold.
     */
    void setAuditReportingThreshold(int auditReportingThreshold)
            throws DataAccessException;

    /**
     * determines whether NTP is supported.
     * 
     * @return true if Ntp time server is responding
     */
    boolean isNtpSupported() throws DataAccessException;
}
