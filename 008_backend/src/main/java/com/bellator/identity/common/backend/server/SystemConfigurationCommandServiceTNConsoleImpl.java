/*
 * Serves appliance configuration, appliance information, version, password, manager-address and
 * DHCP requests as a document/literal SOAP endpoint, answering each from the injected
 * SystemConfigurationDao. The stored and running configurations both pass through
 * fixApplianceConfiguration before they are returned. That method Base64-encodes the login banner
 * text on a serialized copy, and SystemConfigurationServiceImpl decodes it after the SOAP call.
 * The DAO must be injected through its setter before any DAO-backed method runs.
 * isManagerAddressValid and isDhcpActive convert Spring data-access failures into
 * ServiceException.
 */
package com.bellator.identity.common.backend.server;

import com.bellator.common.logging.LoggingObject;
import com.bellator.identity.common.ServiceException;
import com.bellator.identity.common.backend.dao.SystemConfigurationDao;
import com.bellator.identity.common.backend.service.SystemConfigurationCommandService;
import com.bellator.identity.common.data.BridgeConfiguration;
import com.bellator.identity.common.data.DefaultApplianceConfiguration;
import com.bellator.identity.common.data.DefaultApplianceInformation;
import com.bellator.identity.common.data.DefaultAppliancePasswords;
import com.bellator.identity.common.data.DefaultInterface;

import java.util.Date;
import java.util.List;

import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.SerializationUtils;
import org.springframework.dao.DataAccessException;

/**
 * Command server implementation of the {@link SystemConfigurationCommandService}
 * interface.
 * 
 */
@WebService(endpointInterface = "com.bellator.identity.common.backend.service.SystemConfigurationCommandService", serviceName = "SystemConfigurationCommandService", portName = "SystemConfigurationCommandService")
@SOAPBinding(style = SOAPBinding.Style.DOCUMENT, use = SOAPBinding.Use.LITERAL, parameterStyle = SOAPBinding.ParameterStyle.BARE)
public class SystemConfigurationCommandServiceTNConsoleImpl extends LoggingObject implements
		SystemConfigurationCommandService {

	/** The SystemConfigurationDao. */
	private SystemConfigurationDao systemConfigurationDao;

	public void disableService(String serviceName) throws ServiceException {
		// No implementation
	}

	public void enableService(String serviceName) throws ServiceException {
		// No implementation
	}

	/**
	 * Returns a copy of the configuration with the login banner text Base64-encoded, or the
	 * configuration itself if it has no banner text.
	 * 
	 * @param config
	 *            the configuration to encode
	 * @return the encoded configuration
	 */
	private DefaultApplianceConfiguration fixApplianceConfiguration(
			DefaultApplianceConfiguration config) {
		// When there is no banner text, the DAO's own object is returned unchanged. Only the
		// banner case pays for a copy, so this method never alters the instance the DAO handed
		// out.
		DefaultApplianceConfiguration fixedConfig = config;
		if(fixedConfig.getLoginBannerText() != null) {
			// SerializationUtils.clone makes a deep copy through Java serialization, so the
			// configuration and everything it references must be Serializable or a
			// SerializationException is thrown. Encoding the copy leaves the DAO's object with its
			// plain text.
			fixedConfig = (DefaultApplianceConfiguration) SerializationUtils.clone(fixedConfig);
			if(isDebugEnabled())
				debug("Encoding login text on load: " + fixedConfig.getLoginBannerText());
			// Example: a banner of "Hi" leaves here as "SGk=". The text is turned into bytes with
			// the platform default charset, and SystemConfigurationServiceImpl rebuilds the String
			// with the default charset too.
			fixedConfig.setLoginBannerText(new String(Base64.encodeBase64(
					fixedConfig.getLoginBannerText().getBytes())));
			
			if(isDebugEnabled())
				debug("Encoded: " + fixedConfig.getLoginBannerText());
		}
		
		return fixedConfig;
	}
	
	/**
	 * @see com.bellator.identity.common.backend.service.SystemConfigurationCommandService#getConfiguration()
	 */
	public DefaultApplianceConfiguration getConfiguration() throws ServiceException {
		// The cast assumes the DAO returns a DefaultApplianceConfiguration, otherwise a
		// ClassCastException is thrown. A null from the DAO fails with a NullPointerException at
		// the banner check in fixApplianceConfiguration.
		return fixApplianceConfiguration(
			(DefaultApplianceConfiguration) systemConfigurationDao.getApplianceConfiguration());
	}

	/**
	 * @see com.bellator.identity.common.backend.service.SystemConfigurationCommandService#getRunningConfiguration()
	 */
	public DefaultApplianceConfiguration getRunningConfiguration() throws ServiceException {
		// Follows the same path as getConfiguration but reads the running configuration, so
		// callers decode both results the same way.
		return fixApplianceConfiguration(
			(DefaultApplianceConfiguration) systemConfigurationDao.getRunningApplianceConfiguration());
	}

	/**
	 * @see com.bellator.identity.common.backend.service.SystemConfigurationCommandService#setConfiguration(com.bellator.identity.common.data.DefaultApplianceConfiguration)
	 */
	public void setConfiguration(DefaultApplianceConfiguration applianceConfiguration)
			throws ServiceException {
		systemConfigurationDao.setApplianceConfiguration(applianceConfiguration);
	}

	/**
	 * @see com.bellator.identity.common.backend.service.SystemConfigurationCommandService#getInformation()
	 */
	public DefaultApplianceInformation getInformation() throws ServiceException {
		// The cast requires the DAO's ApplianceInformation to be a DefaultApplianceInformation,
		// otherwise a ClassCastException reaches the caller.
		return (DefaultApplianceInformation) systemConfigurationDao.getApplianceInformation();
	}

	public void setAppliancePasswords(DefaultAppliancePasswords appliancePasswords)
			throws ServiceException {
		systemConfigurationDao.setAppliancePasswords(appliancePasswords);
	}

	public BridgeConfiguration getBridgeConfiguration() throws ServiceException {
		return null;
	}

	/**
	 * @see com.bellator.identity.common.backend.service.SystemConfigurationCommandService#isManagerAddressValid(java.lang.String)
	 */
	public boolean isManagerAddressValid(String address) throws ServiceException {
		try {
			// DataAccessException is unchecked. Catching it here turns a DAO failure into the
			// checked ServiceException that the interface declares, with the original kept as the
			// cause.
			return getSystemConfigurationDao().isManagerAddressValid(address);
		} catch (DataAccessException dae) {
			throw new ServiceException(1002, dae);
		}
	}

	public List<String> getDnsServers() throws ServiceException {
		return null;
	}

	public DefaultInterface getInterfaceConfiguration(String hwName, boolean current)
			throws ServiceException {
		return null;
	}

	public String getMailRelay() throws ServiceException {
		return null;
	}

	public String getManagerAddress() throws ServiceException {
		return null;
	}

	public List<String> getNtpServers() throws ServiceException {
		return null;
	}

	public String getSnmpCommunityString() throws ServiceException {
		return null;
	}

	public String getSnmpContactInformation() throws ServiceException {
		return null;
	}

	public String getSnmpLocation() throws ServiceException {
		return null;
	}

	public int getSystemIdentity() throws ServiceException {
		return -1;
	}

	public Date getSystemTime() throws ServiceException {
		return null;
	}

	/**
	 * @see com.bellator.identity.common.backend.service.SystemConfigurationCommandService#getVersion()
	 */
	public String getVersion() throws ServiceException {
		// No DataAccessException wrapping happens here, unlike isManagerAddressValid and
		// isDhcpActive, so such a failure reaches the caller unchanged.
		return systemConfigurationDao.getVersion();
	}

	public boolean isManager() throws ServiceException {
		return false;
	}

	public boolean isReplayProtectionEnabled() throws ServiceException {
		return false;
	}

	public boolean isServiceEnabled(String serviceName) throws ServiceException {
		return false;
	}

	public void setBridgeConfiguration(BridgeConfiguration bridgeConfiguration)
			throws ServiceException {
		// No implementation
	}

	public void setDnsServers(List<String> dnsServers) throws ServiceException {
		// No implementation
	}

	public void setInterfaceConfiguration(DefaultInterface iface) throws ServiceException {
		// No implementation
	}

	public void setMailRelay(String mailRelay) throws ServiceException {
		// No implementation
	}

	public void setManagerAddress(String address) throws ServiceException {
		// No implementation
	}

	public void setNtpServers(List<String> ntpServers) throws ServiceException {
		// No implementation
	}

	public void setReplayProtectionEnabled(boolean replayProtectionEnabled)
			throws ServiceException {
		// No implementation
	}

	public void setSnmpCommunityString(String snmpCommunityString) throws ServiceException {
		// No implementation
	}

	public void setSnmpContactInformation(String snmpContactInformation) throws ServiceException {
		// No implementation
	}

	public void setSnmpLocation(String snmpLocation) throws ServiceException {
		// No implementation
	}

	public void setSystemTime(Date systemTime) throws ServiceException {
		// No implementation
	}

	/**
	 * Setter for the SystemConfigurationDao bean.
	 * 
	 * @param systemConfigurationDao
	 *            the SystemConfigurationDao to set
	 */
	public void setSystemConfigurationDao(SystemConfigurationDao systemConfigurationDao) {
		// Every DAO-backed method dereferences this field, so the setter must run before the first
		// request or those methods throw NullPointerException.
		this.systemConfigurationDao = systemConfigurationDao;
	}

	/**
	 * @return the SystemConfigurationDao
	 */
	public SystemConfigurationDao getSystemConfigurationDao() {
		return systemConfigurationDao;
	}

	public boolean isDhcpActive() throws ServiceException {
		try {
			if(isDebugEnabled())
				debug("Calling isDhcpActive in systemConfigDao");
			// Uses the same wrapping as isManagerAddressValid: an unchecked data-access failure
			// leaves as a ServiceException carrying the original as its cause.
			return systemConfigurationDao.isDhcpActive();
		} catch (DataAccessException dae) {
			throw new ServiceException(1002, dae);
		}

	}
}
