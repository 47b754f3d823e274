/*
 * Declares the SOAP contract, in document/literal style with bare parameters, through which the
 * appliance configuration is read and changed, either as a whole or piece by piece. The pieces are
 * network settings (interfaces, DNS, NTP, bridge, manager address, mail relay), SNMP fields,
 * system time, named services, passwords and replay protection. Each operation's SOAP action
 * equals its method name, and every parameter and result element is named by annotation. Renaming
 * a Java parameter therefore leaves the wire format alone, while changing an annotation changes
 * it. Every operation declares ServiceException as its only checked failure.
 */
package com.bellator.identity.common.backend.service;

import com.bellator.identity.common.ServiceException;
import com.bellator.identity.common.data.ApplianceConfiguration;
import com.bellator.identity.common.data.ApplianceInformation;
import com.bellator.identity.common.data.AppliancePasswords;
import com.bellator.identity.common.data.BridgeConfiguration;
import com.bellator.identity.common.data.DefaultInterface;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

/**
 * The appliance configuration as the console and the manager see it. The implementation forwards
 * what needs privileges to {@link SystemConfigurationCommandService}.
 */
@WebService(
        name = "SystemConfigurationService",
        targetNamespace = "http://www.bellator.com/identity/common/backend")
@SOAPBinding(
        style = SOAPBinding.Style.DOCUMENT,
        use = SOAPBinding.Use.LITERAL,
        parameterStyle = SOAPBinding.ParameterStyle.BARE)
public interface SystemConfigurationService {

    /**
     * getConfiguration and getRunningConfiguration return the same type under the same result
     * element, applianceConfiguration, so on the wire the two are told apart only by their SOAP
     * actions.
     */
    @WebMethod(action = "getConfiguration")
    @WebResult(name = "applianceConfiguration")
    ApplianceConfiguration getConfiguration() throws ServiceException;

    @WebMethod(action = "getRunningConfiguration")
    @WebResult(name = "applianceConfiguration")
    ApplianceConfiguration getRunningConfiguration() throws ServiceException;

    /**
     * Takes the whole configuration in an element named applianceConfiguration, the same name the
     * two getters answer with, so a client can read one object, change it and send it back.
     */
    @WebMethod(action = "setConfiguration")
    void setConfiguration(
            @WebParam(name = "applianceConfiguration") ApplianceConfiguration applianceConfiguration)
            throws ServiceException;

    @WebMethod(action = "getInformation")
    @WebResult(name = "applianceInformation")
    ApplianceInformation getInformation() throws ServiceException;

    /**
     * All passwords go in as one AppliancePasswords object rather than one call per password; this
     * contract has no getter for them.
     */
    @WebMethod(action = "setAppliancePasswords")
    void setAppliancePasswords(
            @WebParam(name = "appliancePasswords") AppliancePasswords appliancePasswords)
            throws ServiceException;

    /**
     * The address is checked as a plain string and the answer is a boolean named valid;
     * setManagerAddress takes the same kind of string under the element managerAddress.
     */
    @WebMethod(action = "isManagerAddressValid")
    @WebResult(name = "valid")
    boolean isManagerAddressValid(@WebParam(name = "address") String address) throws ServiceException;

    @WebMethod(action = "isDhcpActive")
    @WebResult(name = "dhcpActive")
    boolean isDhcpActive() throws ServiceException;

    @WebMethod(action = "getVersion")
    @WebResult(name = "version")
    String getVersion() throws ServiceException;

    @WebMethod(action = "getSupportedTimeZones")
    @WebResult(name = "timeZones")
    Collection<String> getSupportedTimeZones() throws ServiceException;

    /**
     * disableService, enableService and isServiceEnabled all name their target by the same
     * serviceName string, so the three must agree on its spelling.
     */
    @WebMethod(action = "disableService")
    void disableService(@WebParam(name = "serviceName") String serviceName) throws ServiceException;

    @WebMethod(action = "enableService")
    void enableService(@WebParam(name = "serviceName") String serviceName) throws ServiceException;

    @WebMethod(action = "isServiceEnabled")
    @WebResult(name = "enabled")
    boolean isServiceEnabled(@WebParam(name = "serviceName") String serviceName) throws ServiceException;

    @WebMethod(action = "getBridgeConfiguration")
    @WebResult(name = "bridgeConfiguration")
    BridgeConfiguration getBridgeConfiguration() throws ServiceException;

    @WebMethod(action = "setBridgeConfiguration")
    void setBridgeConfiguration(
            @WebParam(name = "bridgeConfiguration") BridgeConfiguration bridgeConfiguration)
            throws ServiceException;

    /**
     * DNS servers are exchanged as one ordered list of strings in both directions, the same shape
     * used for NTP servers.
     */
    @WebMethod(action = "getDnsServers")
    @WebResult(name = "dnsServers")
    List<String> getDnsServers() throws ServiceException;

    @WebMethod(action = "setDnsServers")
    void setDnsServers(@WebParam(name = "dnsServers") List<String> dnsServers) throws ServiceException;

    /**
     * Unlike the other operations, this one sends two parameters, hwName and current, each as its
     * own element; the result comes back in an element named interface.
     */
    @WebMethod(action = "getInterfaceConfiguration")
    @WebResult(name = "interface")
    DefaultInterface getInterfaceConfiguration(@WebParam(name = "hwName") String hwName,
            @WebParam(name = "current") boolean current) throws ServiceException;

    /**
     * The interface to store travels in an element named interface, matching the result element of
     * getInterfaceConfiguration.
     */
    @WebMethod(action = "setInterfaceConfiguration")
    void setInterfaceConfiguration(@WebParam(name = "interface") DefaultInterface iface)
            throws ServiceException;

    @WebMethod(action = "getManagerAddress")
    @WebResult(name = "managerAddress")
    String getManagerAddress() throws ServiceException;

    @WebMethod(action = "setManagerAddress")
    void setManagerAddress(@WebParam(name = "managerAddress") String address) throws ServiceException;

    @WebMethod(action = "getMailRelay")
    @WebResult(name = "mailRelay")
    String getMailRelay() throws ServiceException;

    @WebMethod(action = "setMailRelay")
    void setMailRelay(@WebParam(name = "mailRelay") String mailRelay) throws ServiceException;

    @WebMethod(action = "getNtpServers")
    @WebResult(name = "ntpServers")
    List<String> getNtpServers() throws ServiceException;

    @WebMethod(action = "setNtpServers")
    void setNtpServers(@WebParam(name = "ntpServers") List<String> ntpServers) throws ServiceException;

    /**
     * The three SNMP fields (community string, contact information and location) each have their
     * own getter and setter and travel as plain strings.
     */
    @WebMethod(action = "getSnmpCommunityString")
    @WebResult(name = "snmpCommunityString")
    String getSnmpCommunityString() throws ServiceException;

    @WebMethod(action = "setSnmpCommunityString")
    void setSnmpCommunityString(@WebParam(name = "snmpCommunityString") String snmpCommunityString)
            throws ServiceException;

    @WebMethod(action = "getSnmpContactInformation")
    @WebResult(name = "snmpContactInformation")
    String getSnmpContactInformation() throws ServiceException;

    @WebMethod(action = "setSnmpContactInformation")
    void setSnmpContactInformation(
            @WebParam(name = "snmpContactInformation") String snmpContactInformation)
            throws ServiceException;

    @WebMethod(action = "getSnmpLocation")
    @WebResult(name = "snmpLocation")
    String getSnmpLocation() throws ServiceException;

    @WebMethod(action = "setSnmpLocation")
    void setSnmpLocation(@WebParam(name = "snmpLocation") String snmpLocation) throws ServiceException;

    @WebMethod(action = "getSystemIdentity")
    @WebResult(name = "systemIdentity")
    int getSystemIdentity() throws ServiceException;

    /**
     * The time goes over the wire as a java.util.Date, which JAXB maps to an xs:dateTime value in
     * both getSystemTime and setSystemTime.
     */
    @WebMethod(action = "getSystemTime")
    @WebResult(name = "systemTime")
    Date getSystemTime() throws ServiceException;

    @WebMethod(action = "setSystemTime")
    void setSystemTime(@WebParam(name = "systemTime") Date systemTime) throws ServiceException;

    @WebMethod(action = "isManager")
    @WebResult(name = "manager")
    boolean isManager() throws ServiceException;

    /**
     * Replay protection has a boolean getter and setter, and both use the element name
     * replayProtectionEnabled.
     */
    @WebMethod(action = "isReplayProtectionEnabled")
    @WebResult(name = "replayProtectionEnabled")
    boolean isReplayProtectionEnabled() throws ServiceException;

    @WebMethod(action = "setReplayProtectionEnabled")
    void setReplayProtectionEnabled(
            @WebParam(name = "replayProtectionEnabled") boolean replayProtectionEnabled)
            throws ServiceException;
}
