/*
 * Implements the system configuration DAO as a facade that forwards each read or write of
 * appliance settings to one of several injected strategy objects, one per area such as bridge,
 * DNS, identity, interfaces, NTP, services, SNMP and time. Most delegating methods share one
 * shape: they call the strategy inside a try, and on ConfigurationException pass a context message
 * to handleConfigurationException, which always throws a Spring
 * DataAccessResourceFailureException, so callers see one unchecked exception type. The strategy
 * fields are shared state set only through setters, and each must be set before any method that
 * delegates to it is called. isManagerAddressValid logs a failure instead of throwing, and
 * isNtpSupported answers false when the NTP strategy is missing.
 */
package com.bellator.identity.common.backend.dao.impl;

import com.bellator.common.logging.LoggingObject;
import com.bellator.common.util.StringUtil;
import com.bellator.identity.common.ServiceException;
import com.bellator.identity.common.backend.dao.SystemConfigurationDao;
import com.bellator.identity.common.backend.dao.impl.config.BridgeConfigurationStrategy;
import com.bellator.identity.common.backend.dao.impl.config.ConfigurationException;
import com.bellator.identity.common.backend.dao.impl.config.DnsConfigurationStrategy;
import com.bellator.identity.common.backend.dao.impl.config.IdentityConfigurationStrategy;
import com.bellator.identity.common.backend.dao.impl.config.InterfaceConfigurationStrategy;
import com.bellator.identity.common.backend.dao.impl.config.MailConfigurationStrategy;
import com.bellator.identity.common.backend.dao.impl.config.NtpConfigurationStrategy;
import com.bellator.identity.common.backend.dao.impl.config.ServiceConfigurationStrategy;
import com.bellator.identity.common.backend.dao.impl.config.SnmpConfigurationStrategy;
import com.bellator.identity.common.backend.dao.impl.config.TimeConfigurationStrategy;
import com.bellator.identity.common.data.ApplianceConfiguration;
import com.bellator.identity.common.data.ApplianceInformation;
import com.bellator.identity.common.data.AppliancePasswords;
import com.bellator.identity.common.data.BridgeConfiguration;
import com.bellator.identity.common.data.Interface;

import java.net.InetAddress;
import java.util.Date;
import java.util.List;

import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataAccessResourceFailureException;

/**
 * This class defines the default implementation of the SystemConfigurationDao interface.
 */
public class DefaultSystemConfigurationDaoImpl extends LoggingObject implements SystemConfigurationDao {

	/**
	 * Each strategy starts as null and is filled only by its setter; a delegating method called
	 * while its strategy is still null fails with NullPointerException, which
	 * handleConfigurationException does not convert.
	 */
	private BridgeConfigurationStrategy bridgeConfigurationStrategy = null;
	private DnsConfigurationStrategy dnsConfigurationStrategy = null;
	private IdentityConfigurationStrategy identityConfigurationStrategy = null;
	private InterfaceConfigurationStrategy interfaceConfigurationStrategy = null;
	private MailConfigurationStrategy mailConfigurationStrategy = null;
	private NtpConfigurationStrategy ntpConfigurationStrategy = null;
	private ServiceConfigurationStrategy serviceConfigurationStrategy = null;
	private SnmpConfigurationStrategy snmpConfigurationStrategy = null;
	private TimeConfigurationStrategy timeConfigurationStrategy = null;


	/* (non-Javadoc)
	 * @see com.bellator.identity.common.backend.dao.SystemConfigurationDao#disableService(java.lang.String)
	 */
	@Override
	public void disableService(String serviceName) throws DataAccessException {
		try {
			// The service name is forwarded unchecked, so a null or unknown name is whatever the
			// strategy makes of it; a ConfigurationException from it becomes a
			// DataAccessResourceFailureException whose message ends with the name, e.g. "Error
			// disabling service X".
			this.serviceConfigurationStrategy.disable(serviceName);
		} catch (ConfigurationException e) {
			handleConfigurationException("Error disabling service " + serviceName, e);
		}
	}

	/* (non-Javadoc)
	 * @see com.bellator.identity.common.backend.dao.SystemConfigurationDao#enableService(java.lang.String)
	 */
	@Override
	public void enableService(String serviceName) throws DataAccessException {
		try {
			// Mirrors disableService: the same strategy and the same conversion of failures, with
			// an enabling message.
			this.serviceConfigurationStrategy.enable(serviceName);
		} catch (ConfigurationException e) {
			handleConfigurationException("Error enabling service " + serviceName, e);
		}
	}

	/* (non-Javadoc)
	 * @see com.bellator.identity.common.backend.dao.SystemConfigurationDao#getBridgeConfiguration()
	 */
	@Override
	public BridgeConfiguration getBridgeConfiguration()
			throws DataAccessException {
		// The null initial value is never returned on failure, because
		// handleConfigurationException always throws; a null result can only come from the
		// strategy itself. The same holds for the placeholder values in the other getters.
		BridgeConfiguration bridgeConfiguration = null;
		try {
			bridgeConfiguration = this.bridgeConfigurationStrategy.getConfiguration();
		} catch (ConfigurationException e) {
			handleConfigurationException("Error getting bridge configuration", e);
		}
		return bridgeConfiguration;
	}

	/**
	 * @return the bridgeConfigurationStrategy
	 */
	public BridgeConfigurationStrategy getBridgeConfigurationStrategy() {
		return this.bridgeConfigurationStrategy;
	}

	/**
	 * @return the dnsConfigurationStrategy
	 */
	public DnsConfigurationStrategy getDnsConfigurationStrategy() {
		return this.dnsConfigurationStrategy;
	}

	/* (non-Javadoc)
	 * @see com.bellator.identity.common.backend.dao.SystemConfigurationDao#getDnsServers()
	 */
	@Override
	public List<InetAddress> getDnsServers() throws DataAccessException {
		List<InetAddress> dnsServers = null;
		try {
			dnsServers = this.dnsConfigurationStrategy.getServers();
		} catch (ConfigurationException e) {
			handleConfigurationException("Error getting DNS server list", e);
		}
		return dnsServers;
	}

	/**
	 * @return the identityConfigurationStrategy
	 */
	public IdentityConfigurationStrategy getIdentityConfigurationStrategy() {
		return this.identityConfigurationStrategy;
	}

	/* (non-Javadoc)
	 * @see com.bellator.identity.common.backend.dao.SystemConfigurationDao#getInterfaceConfiguration(java.lang.String, boolean)
	 */
	@Override
	public Interface getInterfaceConfiguration(String hwName, boolean current)	throws DataAccessException {
		Interface iface = null;
		try {
			// The current flag is passed through untouched, since this class gives it no meaning
			// of its own; hwName is used only to name the interface in the error message.
			iface = this.interfaceConfigurationStrategy.getConfiguration(hwName, current);
		} catch (ConfigurationException e) {
			handleConfigurationException("Error getting interface configuration for " + hwName, e);
		}
		return iface;
	}

	/**
	 * @return the interfaceConfigurationStrategy
	 */
	public InterfaceConfigurationStrategy getInterfaceConfigurationStrategy() {
		return this.interfaceConfigurationStrategy;
	}

	/**
	 * @return the mailConfigurationStrategy
	 */
	public MailConfigurationStrategy getMailConfigurationStrategy() {
		return this.mailConfigurationStrategy;
	}

	/* (non-Javadoc)
	 * @see com.bellator.identity.common.backend.dao.SystemConfigurationDao#getManagerAddress()
	 */
	@Override
	public String getManagerAddress() throws DataAccessException {
		String managerAddress = null;
		try {
			// The manager address comes back as a plain String with no parsing here;
			// isManagerAddressValid is the separate check for a candidate address.
			managerAddress = this.identityConfigurationStrategy.getManagerAddress();
		} catch (ConfigurationException e) {
			handleConfigurationException("Error getting manager address", e);
		}
		return managerAddress;
	}

	/**
	 * @return the ntpConfigurationStrategy
	 */
	public NtpConfigurationStrategy getNtpConfigurationStrategy() {
		return this.ntpConfigurationStrategy;
	}

	/* (non-Javadoc)
	 * @see com.bellator.identity.common.backend.dao.SystemConfigurationDao#getNtpServers()
	 */
	@Override
	public List<InetAddress> getNtpServers() throws DataAccessException {
		List<InetAddress> ntpServers = null;
		try {
			ntpServers = this.ntpConfigurationStrategy.getServers();
		} catch (ConfigurationException e) {
			handleConfigurationException("Error getting NTP server list", e);
		}
		return ntpServers;
	}

	/**
	 * @return the serviceConfigurationStrategy
	 */
	public ServiceConfigurationStrategy getServiceConfigurationStrategy() {
		return this.serviceConfigurationStrategy;
	}

	/* (non-Javadoc)
	 * @see com.bellator.identity.common.backend.dao.SystemConfigurationDao#getSnmpCommunityString()
	 */
	@Override
	public String getSnmpCommunityString() throws DataAccessException {
		String snmpCommunity = null;
		try {
			// The community string, contact information and location all come from the one SNMP
			// strategy, so replacing it with setSnmpConfigurationStrategy changes all three
			// answers together.
			snmpCommunity = this.snmpConfigurationStrategy.getCommunityString();
		} catch (ConfigurationException e) {
			handleConfigurationException("Error getting SNMP community string", e);
		}
		return snmpCommunity;
	}

	/**
	 * @return the snmpConfigurationStrategy
	 */
	public SnmpConfigurationStrategy getSnmpConfigurationStrategy() {
		return this.snmpConfigurationStrategy;
	}

	/* (non-Javadoc)
	 * @see com.bellator.identity.common.backend.dao.SystemConfigurationDao#getSnmpContactInformation()
	 */
	@Override
	public String getSnmpContactInformation() throws DataAccessException {
		String snmpContactInformation = null;
		try {
			snmpContactInformation = this.snmpConfigurationStrategy.getContactInformation();
		} catch (ConfigurationException e) {
			handleConfigurationException("Error getting SNMP contact information", e);
		}
		return snmpContactInformation;
	}

	/* (non-Javadoc)
	 * @see com.bellator.identity.common.backend.dao.SystemConfigurationDao#getSnmpLocation()
	 */
	@Override
	public String getSnmpLocation() throws DataAccessException {
		String snmpLocation = null;
		try {
			snmpLocation = this.snmpConfigurationStrategy.getLocation();
		} catch (ConfigurationException e) {
			handleConfigurationException("Error getting SNMP location", e);
		}
		return snmpLocation;
	}

	/* (non-Javadoc)
	 * @see com.bellator.identity.common.backend.dao.SystemConfigurationDao#getSystemIdentity()
	 */
	@Override
	public int getSystemIdentity() throws DataAccessException {
		// -1 is only a placeholder: on failure handleConfigurationException throws before the
		// return, so a caller receives -1 only if the strategy itself returns it.
		int sid = -1;
		try {
			sid = this.identityConfigurationStrategy.getSystemIdentity();
		} catch (ConfigurationException e) {
			handleConfigurationException("Error getting system identity", e);
		}
		return sid;
	}

	/* (non-Javadoc)
	 * @see com.bellator.identity.common.backend.dao.SystemConfigurationDao#getSystemTime()
	 */
	@Override
	public Date getSystemTime() throws DataAccessException {
		Date systemTime = null;
		try {
			// The time strategy also serves getTimeZone and setTimeZone, so the clock and the zone
			// both depend on this single field.
			systemTime = this.timeConfigurationStrategy.getSystemTime();
		} catch (ConfigurationException e) {
			handleConfigurationException("Error getting system time", e);
		}
		return systemTime;
	}

	/**
	 * @return the timeConfigurationStrategy
	 */
	public TimeConfigurationStrategy getTimeConfigurationStrategy() {
		return this.timeConfigurationStrategy;
	}

	/* (non-Javadoc)
	 * @see com.bellator.identity.common.backend.dao.SystemConfigurationDao#getVersion()
	 */
	@Override
	public String getVersion() throws DataAccessException {
		String version = null;
		try {
			// A ConfigurationException here throws through handleConfigurationException, so the
			// build step below is reached only after the version was read.
			version = this.identityConfigurationStrategy.getVersion();
		} catch (ConfigurationException e) {
			this.handleConfigurationException("Error getting identity version", e);
		}

		// The build lookup catches every Exception, not only ConfigurationException, so a failure
		// here only logs a warning and the version from the first step is returned without a build
		// suffix.
		try {
			String build = this.identityConfigurationStrategy.getBuild();
			if (StringUtil.defined(build) == false) {
				warn("Could not determine sofware build");
			} else {
				// With version V and build B the result is "V (B)"; when StringUtil.defined
				// rejects the build, only a warning is logged and the version is left as it is.
				version = version + " (" + build + ")";
			}
		} catch (Exception e) {
			warn("Fail to get system build information", e);
		}
		return version;
	}

	/**
	 * Handle a configuration exception by converting it to a suitable data
	 * access exception, whose cause is accessible if required, and throw it.
	 *
	 * @param message	the highest level error message describing the problem
	 * @param e	the configuration exception that caused the problem
	 * @throws DataAccessException
	 */
	private void handleConfigurationException(String message, ConfigurationException e)
																throws DataAccessException {
		// Unwraps one level: if the ConfigurationException has a cause, that cause becomes the new
		// exception's cause, otherwise the ConfigurationException itself does. For example, a
		// ConfigurationException wrapping an IOException yields a
		// DataAccessResourceFailureException whose cause is the IOException. Because this method
		// always throws, every caller's code after its catch block runs only on success.
		throw new DataAccessResourceFailureException(message, (e.getCause() != null) ? e.getCause() : e);
	}

	/* (non-Javadoc)
	 * @see com.bellator.identity.common.backend.dao.SystemConfigurationDao#isManager()
	 */
	@Override
	public boolean isManager() throws DataAccessException {
		boolean isManager = false;
		try {
			// false is only a placeholder; a failed lookup throws instead of reporting that the
			// system is not a manager.
			isManager = this.identityConfigurationStrategy.isManager();
		} catch (ConfigurationException e) {
			handleConfigurationException("Error getting manager status", e);
		}
		return isManager;
	}

	/* (non-Javadoc)
	 * @see com.bellator.identity.common.backend.dao.SystemConfigurationDao#isReplayProtectionEnabled()
	 */
	@Override
	public boolean isReplayProtectionEnabled() throws DataAccessException {
		boolean replayProtectionEnabled = false;
		try {
			// Replay protection is read through the bridge strategy, the same one that supplies
			// getBridgeConfiguration, so both fail together when that strategy is unset.
			replayProtectionEnabled = this.bridgeConfigurationStrategy.isReplayProtectionEnabled();
		} catch (ConfigurationException e) {
			handleConfigurationException("Error getting replay protection status", e);
		}
		return replayProtectionEnabled;
	}

	/* (non-Javadoc)
	 * @see com.bellator.identity.common.backend.dao.SystemConfigurationDao#isServiceEnabled(java.lang.String)
	 */
	@Override
	public boolean isServiceEnabled(String serviceName) throws DataAccessException {
		boolean enabled = false;
		try {
			enabled = this.serviceConfigurationStrategy.isEnabled(serviceName);
		} catch (ConfigurationException e) {
			handleConfigurationException("Error enabling service " + serviceName, e);
		}
		return enabled;
	}

	/* (non-Javadoc)
	 * @see com.bellator.identity.common.backend.dao.SystemConfigurationDao#setBridgeConfiguration(com.bellator.identity.common.data.BridgeConfiguration)
	 */
	@Override
	public void setBridgeConfiguration(BridgeConfiguration bridgeConfiguration)	throws DataAccessException {
		try {
			// The whole BridgeConfiguration goes to the strategy in one call, and this class does
			// no validation of it.
			this.bridgeConfigurationStrategy.setConfiguration(bridgeConfiguration);
		} catch (ConfigurationException e) {
			handleConfigurationException("Error setting bridge configuration", e);
		}
	}

	/**
	 * @param bridgeConfigurationStrategy the bridgeConfigurationStrategy to set
	 */
	public void setBridgeConfigurationStrategy(BridgeConfigurationStrategy bridgeConfigurationStrategy) {
		// Each strategy setter replaces its field outright with no null check, so passing null
		// makes the matching delegating methods fail with NullPointerException.
		this.bridgeConfigurationStrategy = bridgeConfigurationStrategy;
	}

	/**
	 * @param dnsConfigurationStrategy the dnsConfigurationStrategy to set
	 */
	public void setDnsConfigurationStrategy(DnsConfigurationStrategy dnsConfigurationStrategy) {
		this.dnsConfigurationStrategy = dnsConfigurationStrategy;
	}

	/* (non-Javadoc)
	 * @see com.bellator.identity.common.backend.dao.SystemConfigurationDao#setDnsServers(java.util.List)
	 */
	@Override
	public void setDnsServers(List<InetAddress> dnsServers) throws DataAccessException {
		try {
			// The list is handed to the strategy as given; an empty or null list is not screened
			// here.
			this.dnsConfigurationStrategy.setServers(dnsServers);
		} catch (ConfigurationException e) {
			handleConfigurationException("Error setting DNS server list", e);
		}
	}

	/**
	 * @param identityConfigurationStrategy the identityConfigurationStrategy to set
	 */
	public void setIdentityConfigurationStrategy(IdentityConfigurationStrategy identityConfigurationStrategy) {
		this.identityConfigurationStrategy = identityConfigurationStrategy;
	}

	/* (non-Javadoc)
	 * @see com.bellator.identity.common.backend.dao.SystemConfigurationDao#setInterfaceConfiguration(com.bellator.identity.common.data.Interface)
	 */
	@Override
	public void setInterfaceConfiguration(Interface iface) throws DataAccessException {
		try {
			this.interfaceConfigurationStrategy.setConfiguration(iface);
		} catch (ConfigurationException e) {
			// The error message reads the hardware name from the interface that was passed in.
			handleConfigurationException("Error setting interface configuration for " + iface.getHardwareName(), e);
		}
	}

	/**
	 * @param interfaceConfigurationStrategy the interfaceConfigurationStrategy to set
	 */
	public void setInterfaceConfigurationStrategy(InterfaceConfigurationStrategy interfaceConfigurationStrategy) {
		this.interfaceConfigurationStrategy = interfaceConfigurationStrategy;
	}

	/**
	 * @param mailConfigurationStrategy the mailConfigurationStrategy to set
	 */
	public void setMailConfigurationStrategy(MailConfigurationStrategy mailConfigurationStrategy) {
		this.mailConfigurationStrategy = mailConfigurationStrategy;
	}

	/* (non-Javadoc)
	 * @see com.bellator.identity.common.backend.dao.SystemConfigurationDao#setManagerAddress(java.lang.String)
	 */
	@Override
	public void setManagerAddress(String address) throws DataAccessException {
		try {
			this.identityConfigurationStrategy.setManagerAddress(address);
		} catch (ConfigurationException e) {
			handleConfigurationException("Error setting I-Manager IP address", e);
		}
	}

	/**
	 * @param ntpConfigurationStrategy the ntpConfigurationStrategy to set
	 */
	public void setNtpConfigurationStrategy(NtpConfigurationStrategy ntpConfigurationStrategy) {
		this.ntpConfigurationStrategy = ntpConfigurationStrategy;
	}

	/* (non-Javadoc)
	 * @see com.bellator.identity.common.backend.dao.SystemConfigurationDao#setNtpServers(java.util.List)
	 */
	@Override
	public void setNtpServers(List<InetAddress> ntpServers) throws DataAccessException {
		try {
			// As with DNS, the server list reaches the NTP strategy unscreened.
			this.ntpConfigurationStrategy.setServers(ntpServers);
		} catch (ConfigurationException e) {
			handleConfigurationException("Error setting NTP server list", e);
		}
	}

	/* (non-Javadoc)
	 * @see com.bellator.identity.common.backend.dao.SystemConfigurationDao#setReplayProtectionEnabled(boolean)
	 */
	@Override
	public void setReplayProtectionEnabled(boolean replayProtectionEnabled) throws DataAccessException {
		try {
			this.bridgeConfigurationStrategy.setReplayProtectionEnabled(replayProtectionEnabled);
		} catch (ConfigurationException e) {
			handleConfigurationException("Error setting replay protection status", e);
		}
	}

	/**
	 * @param serviceConfigurationStrategy the serviceConfigurationStrategy to set
	 */
	public void setServiceConfigurationStrategy(ServiceConfigurationStrategy serviceConfigurationStrategy) {
		this.serviceConfigurationStrategy = serviceConfigurationStrategy;
	}

	/* (non-Javadoc)
	 * @see com.bellator.identity.common.backend.dao.SystemConfigurationDao#setSnmpCommunityString(java.lang.String)
	 */
	@Override
	public void setSnmpCommunityString(String snmpCommunityString) throws DataAccessException {
		try {
			this.snmpConfigurationStrategy.setCommunityString(snmpCommunityString);
		} catch (ConfigurationException e) {
			handleConfigurationException("Error setting SNMP community string", e);
		}
	}

	/**
	 * @param snmpConfigurationStrategy the snmpConfigurationStrategy to set
	 */
	public void setSnmpConfigurationStrategy(SnmpConfigurationStrategy snmpConfigurationStrategy) {
		this.snmpConfigurationStrategy = snmpConfigurationStrategy;
	}

	/* (non-Javadoc)
	 * @see com.bellator.identity.common.backend.dao.SystemConfigurationDao#setSnmpContactInformation(java.lang.String)
	 */
	@Override
	public void setSnmpContactInformation(String snmpContactInformation)	throws DataAccessException {
		try {
			this.snmpConfigurationStrategy.setContactInformation(snmpContactInformation);
		} catch (ConfigurationException e) {
			handleConfigurationException("Error setting SNMP contact information", e);
		}
	}

	/* (non-Javadoc)
	 * @see com.bellator.identity.common.backend.dao.SystemConfigurationDao#setSnmpLocation(java.lang.String)
	 */
	@Override
	public void setSnmpLocation(String snmpLocation) throws DataAccessException {
		try {
			this.snmpConfigurationStrategy.setLocation(snmpLocation);
		} catch (ConfigurationException e) {
			handleConfigurationException("Error setting SNMP location", e);
		}
	}

	/* (non-Javadoc)
	 * @see com.bellator.identity.common.backend.dao.SystemConfigurationDao#setSystemTime(java.util.Date)
	 */
	@Override
	public void setSystemTime(Date systemTime) throws DataAccessException {
		try {
			// The Date is passed straight to the time strategy; failures surface as
			// DataAccessResourceFailureException like every other setter here.
			this.timeConfigurationStrategy.setSystemTime(systemTime);
		} catch (ConfigurationException e) {
			handleConfigurationException("Error setting system time", e);
		}
	}

	/**
	 * @param timeConfigurationStrategy the timeConfigurationStrategy to set
	 */
	public void setTimeConfigurationStrategy(TimeConfigurationStrategy timeConfigurationStrategy) {
		this.timeConfigurationStrategy = timeConfigurationStrategy;
	}

	@Override
	public ApplianceConfiguration getApplianceConfiguration()
			throws ServiceException {
		return null;
	}

	@Override
	public void setApplianceConfiguration(
			ApplianceConfiguration applianceConfiguration) {

	}

	@Override
	public ApplianceInformation getApplianceInformation() {
		return null;
	}

	@Override
	public void setAppliancePasswords(AppliancePasswords appliancePasswords) {

	}

	@Override
	public boolean isManagerAddressValid(String address) throws DataAccessException {
		boolean isValid = false;
		try {
			// The address is judged only by whether this call throws. A normal return marks it
			// valid, and a ConfigurationException marks it invalid, is logged as a warning and is
			// not rethrown, unlike in the other methods here.
			this.getIdentityConfigurationStrategy().isManagerAddressValid(address);
			isValid = true;
		} catch (ConfigurationException e) {
			warn("Error", e);
		}
		
		return isValid;
	}

	@Override
	public ApplianceConfiguration getRunningApplianceConfiguration()
			throws ServiceException {
		return null;
	}

	@Override
	public String getTimeZone() throws DataAccessException {
		String timezone = null;
		try {
			timezone = this.timeConfigurationStrategy.getTimeZone();
		} catch (ConfigurationException e) {
			handleConfigurationException("Error getting system timezone", e);
		}
		return timezone;
	}

	@Override
	public void setTimeZone(String timezone) throws DataAccessException {
		try {
			// The zone string is passed as given; any parsing or checking of it happens in the
			// time strategy.
			this.timeConfigurationStrategy.setTimeZone(timezone);
		} catch (ConfigurationException e) {
			handleConfigurationException("Error setting system timezone", e);
		}
		
	}

	@Override
	public boolean isDhcpActive() throws DataAccessException {
		boolean dhcpActive = false;
		try {
			// The debug message is built only when debug logging is on, which avoids string work
			// otherwise.
			if (isDebugEnabled()) debug("Checking dhcp-active in interface config");
			// The answer comes from the interface strategy with no interface name, unlike
			// getInterfaceConfiguration, which asks about one hardware name.
			dhcpActive = this.interfaceConfigurationStrategy.isDhcpActive();
		} catch (ConfigurationException e) {
			handleConfigurationException("Failed to determine DHCP status", e);
		}
		return dhcpActive;
	}

	@Override
	public int getAuditReportingThreshold() throws DataAccessException {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public void setAuditReportingThreshold(int auditReportingThreshold)
			throws DataAccessException {
		throw new UnsupportedOperationException("Not implemented");
		
	}

	@Override
	public boolean isNtpSupported() throws DataAccessException {
		// Unlike the other NTP methods, this one checks for a missing strategy and answers false
		// instead of failing; the debug line prints the strategy through string concatenation,
		// which shows "null" when it is unset.
		if (isDebugEnabled()) {
			debug("Fetching ntp-supported status, ntp config strategy: " + 
					this.getNtpConfigurationStrategy());
		}
		boolean ntpSupported = false;
		if (this.getNtpConfigurationStrategy() != null) {
			// isSupported is called outside any try, so its result is not routed through
			// handleConfigurationException.
			ntpSupported = this.getNtpConfigurationStrategy().isSupported();
		}
		
		return ntpSupported;
	}



	public boolean isFullStoryActive() {
		return false;
	}

	public void setFullStoryActive(boolean fullStoryActive) {
	}	

}
