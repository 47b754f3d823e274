/*
 * Answers SystemConfigurationService SOAP requests by forwarding them to the
 * SystemConfigurationCommandService on the loopback address. afterPropertiesSet must run first,
 * because it builds the proxy factory and the JAXB service model. Each forwarding call then takes
 * the same steps: makeServiceEndpoint turns privEndpointTemplate into a URI,
 * createSystemConfigurationCommandService makes a new XFire proxy for that URI, and the call sets
 * the username and password from xfireUtil on the proxy's Client before the remote invocation.
 * Configurations that come back have their Base64 banner text decoded by
 * fixApplianceConfiguration. Supported time zones are read from a local text file instead of being
 * forwarded.
 */
package com.bellator.identity.common.backend.server;

import com.bellator.common.logging.LoggingObject;
import com.bellator.common.util.StringUtil;
import com.bellator.identity.common.ServiceException;
import com.bellator.identity.common.backend.service.SystemConfigurationCommandService;
import com.bellator.identity.common.backend.service.SystemConfigurationService;
import com.bellator.identity.common.backend.util.XFireUtil;
import com.bellator.identity.common.data.ApplianceConfiguration;
import com.bellator.identity.common.data.ApplianceInformation;
import com.bellator.identity.common.data.AppliancePasswords;
import com.bellator.identity.common.data.BridgeConfiguration;
import com.bellator.identity.common.data.DataObjectFactory;
import com.bellator.identity.common.data.DefaultApplianceConfiguration;
import com.bellator.identity.common.data.DefaultAppliancePasswords;
import com.bellator.identity.common.data.DefaultInterface;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

import org.apache.commons.codec.binary.Base64;
import org.codehaus.xfire.client.Client;
import org.codehaus.xfire.client.XFireProxy;
import org.codehaus.xfire.client.XFireProxyFactory;
import org.codehaus.xfire.service.Service;
import org.springframework.beans.factory.InitializingBean;

/**
 * Server implementation of the {@link SystemConfigurationService} interface.
 * 
 * Forwards configuration calls to the local {@link SystemConfigurationCommandService}.
 */
@WebService(endpointInterface = "com.bellator.identity.common.backend.service.SystemConfigurationService", serviceName = "SystemConfigurationService", portName = "SystemConfigurationService")
@SOAPBinding(style = SOAPBinding.Style.DOCUMENT, use = SOAPBinding.Use.LITERAL, parameterStyle = SOAPBinding.ParameterStyle.BARE)
public class SystemConfigurationServiceImpl extends LoggingObject implements
		SystemConfigurationService, InitializingBean {

	/**
	 * makeServiceEndpoint rejects any template that lacks this placeholder, and replaces it with
	 * the loopback address otherwise.
	 */
	private static final String ADDRESS_TOKEN = "ADDRESS_TO_REPLACE";

	/**
	 * Internal template URI. The configuration uses this in order to determine what host to use.
	 */
	protected String privEndpointTemplate;

	private DataObjectFactory dataObjectFactory = null;

	/**
	 * Created once in afterPropertiesSet and shared by every call, each of which uses it to build
	 * a new proxy.
	 */
	private XFireProxyFactory proxyFactory;

	/**
	 * The JAXB service model of the command interface is built once in afterPropertiesSet. It is
	 * passed to proxyFactory together with each endpoint URI.
	 */
	private Service commandServiceModel;

	/**
	 * Builds the JAXB service model and supplies the username and password that are set on every
	 * outgoing client.
	 */
	private XFireUtil xfireUtil;

	/**
	 * Path to a plain-text file that holds one time zone per line. It is read again on every
	 * getSupportedTimeZones call.
	 */
	private String supportedTimeZoneFile;

	/**
	 * Getter for the supportedTimeZoneFile bean.
	 * 
	 * @return the supportedTimeZoneFile
	 */
	public String getSupportedTimeZoneFile() {
		return supportedTimeZoneFile;
	}

	/**
	 * Setter for the supportedTimeZoneFile bean.
	 * 
	 * @param supportedTimeZoneFile
	 *            the supportedTimeZoneFile to set
	 */
	public void setSupportedTimeZoneFile(String supportedTimeZoneFile) {
		this.supportedTimeZoneFile = supportedTimeZoneFile;
	}

	/**
	 * Getter for the xfireUtil bean.
	 * 
	 * @return the xfireUtil
	 */
	public XFireUtil getXfireUtil() {
		return xfireUtil;
	}

	/**
	 * Setter for the xfireUtil bean.
	 * 
	 * @param xfireUtil
	 *            the xfireUtil to set
	 */
	public void setXfireUtil(XFireUtil xfireUtil) {
		this.xfireUtil = xfireUtil;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.springframework.beans.factory.InitializingBean#afterPropertiesSet()
	 */
	public void afterPropertiesSet() throws Exception {
		// Spring calls this after injection, so xfireUtil must already be set because it is
		// dereferenced here. Until this method runs, proxyFactory and commandServiceModel stay
		// null and every forwarding call fails with a NullPointerException.
		this.proxyFactory = new XFireProxyFactory();

		this.commandServiceModel =
				getXfireUtil().createJaxbService(SystemConfigurationCommandService.class);
	}

	/**
	 * Decodes the Base64-encoded login banner text of a configuration received from the
	 * command service.
	 * 
	 * @param config
	 *            the configuration loaded by the xfire Client that needs fixing up
	 * @return the same configuration with the banner text decoded
	 */
	protected ApplianceConfiguration fixApplianceConfiguration(ApplianceConfiguration config) {
		// Decodes in place with no copy. A null config throws a NullPointerException here, and a
		// banner on any type other than DefaultApplianceConfiguration fails at the cast. Example:
		// "SGk=" becomes "Hi" again.
		if (config.getLoginBannerText() != null) {
			if (isDebugEnabled()) {
				debug("Decoding login test on load: " + config.getLoginBannerText());
			}
			((DefaultApplianceConfiguration) config).setLoginBannerText(new String(Base64
					.decodeBase64(config.getLoginBannerText())));
			if (isDebugEnabled()) {
				debug("Decoded: " + config.getLoginBannerText());
			}
		}

		return config;
	}

	/**
	 * @see com.bellator.identity.common.backend.service.SystemConfigurationService#
	 *      getConfiguration()
	 */
	public ApplianceConfiguration getConfiguration() throws ServiceException {
		// A new proxy is built for every call, so the credentials must be set on its client each
		// time because nothing carries over from an earlier call.
		SystemConfigurationCommandService service = createSystemConfigurationCommandService();
		// Proxy.getInvocationHandler returns the handler of the JDK dynamic proxy from
		// XFireProxyFactory. The cast to XFireProxy exposes the underlying Client that the
		// credential properties are set on.
		Client client = ((XFireProxy) Proxy.getInvocationHandler(service)).getClient();
		client.setProperty("username", getXfireUtil().getUsername());
		client.setProperty("password", getXfireUtil().getPassword());
		ApplianceConfiguration applianceConfiguration = service.getConfiguration();
		return fixApplianceConfiguration(applianceConfiguration);
	}

	/**
	 * @see com.bellator.identity.common.backend.service.SystemConfigurationService#
	 *      getRunningConfiguration()
	 */
	public ApplianceConfiguration getRunningConfiguration() throws ServiceException {
		// Follows the same sequence as getConfiguration, including the banner decoding, but asks
		// for the running configuration.
		SystemConfigurationCommandService service = createSystemConfigurationCommandService();
		Client client = ((XFireProxy) Proxy.getInvocationHandler(service)).getClient();
		client.setProperty("username", getXfireUtil().getUsername());
		client.setProperty("password", getXfireUtil().getPassword());
		ApplianceConfiguration applianceConfiguration = service.getRunningConfiguration();
		return fixApplianceConfiguration(applianceConfiguration);
	}

	/**
	 * @see com.bellator.identity.common.backend.service.SystemConfigurationService#
	 *      setConfiguration(
	 *      com.bellator.identity.common.data.ApplianceConfiguration)
	 */
	public void setConfiguration(ApplianceConfiguration applianceConfiguration)
			throws ServiceException {
		SystemConfigurationCommandService service = createSystemConfigurationCommandService();
		Client client = ((XFireProxy) Proxy.getInvocationHandler(service)).getClient();
		client.setProperty("username", getXfireUtil().getUsername());
		client.setProperty("password", getXfireUtil().getPassword());
		try {
			// The cast is inside the try, so a configuration that is not a
			// DefaultApplianceConfiguration throws a ClassCastException, which the
			// RuntimeException handler below also catches. The banner text is sent as given,
			// without encoding.
			service.setConfiguration((DefaultApplianceConfiguration) applianceConfiguration);
		}
		catch (RuntimeException e) {
			// The RuntimeException is logged and not rethrown, so the caller sees a normal return
			// after a pause of 15000 ms, which is 15 seconds. A ServiceException from the remote
			// call is not caught here and propagates.
			error("Error", e);
			// Log the failure and wait before returning
			try {
				Thread.sleep(15000L);
			} catch (InterruptedException ie) {
				// An interruption ends the pause early. It is logged, and the method still returns
				// normally.
				error("Error", ie);
			}
		}
	}

	/**
	 * @see com.bellator.identity.common.backend.service.SystemConfigurationService#getInformation()
	 */
	public ApplianceInformation getInformation() throws ServiceException {
		SystemConfigurationCommandService service = createSystemConfigurationCommandService();
		Client client = ((XFireProxy) Proxy.getInvocationHandler(service)).getClient();
		client.setProperty("username", getXfireUtil().getUsername());
		client.setProperty("password", getXfireUtil().getPassword());
		return service.getInformation();
	}

	/**
	 * @see com.bellator.identity.common.backend.service.SystemConfigurationService#setAppliancePasswords(
	 *      com.bellator.identity.common.data.AppliancePasswords)
	 */
	public void setAppliancePasswords(AppliancePasswords appliancePasswords) throws ServiceException {
		SystemConfigurationCommandService service = createSystemConfigurationCommandService();
		Client client = ((XFireProxy) Proxy.getInvocationHandler(service)).getClient();
		client.setProperty("username", getXfireUtil().getUsername());
		client.setProperty("password", getXfireUtil().getPassword());
		// This cast is outside any try block, so an AppliancePasswords that is not a
		// DefaultAppliancePasswords throws a ClassCastException before the remote call is made.
		service.setAppliancePasswords((DefaultAppliancePasswords) appliancePasswords);
	}

	/**
	 * @return SystemConfigurationCommandService for the host specified in the private endpoint URI
	 * @throws ServiceException
	 */
	private SystemConfigurationCommandService createSystemConfigurationCommandService()
			throws ServiceException {
		// The URI is rebuilt from the template on every call, so a value set later through
		// setPrivEndpointTemplate takes effect on the next request.
		String privEndpointUri = makeServiceEndpoint();
		return createSystemConfigurationCommandService(privEndpointUri);
	}

	/**
	 * @param privEndpointUri
	 *            the endpoint URI of the command service
	 * @return SystemConfigurationCommandService for the passed-in host
	 * @throws ServiceException
	 */
	private SystemConfigurationCommandService createSystemConfigurationCommandService(
			String privEndpointUri) throws ServiceException {
		SystemConfigurationCommandService service = null;
		try {
			if (isDebugEnabled()) {
				debug("Creating service.");
			}
			// The factory combines the shared service model with this URI. A MalformedURLException
			// from a bad URI is wrapped in a ServiceException with the original as its cause.
			service =
					(SystemConfigurationCommandService) this.proxyFactory.create(
							this.commandServiceModel, privEndpointUri);
		} catch (MalformedURLException malformedURLException) {
			throw new ServiceException(1008,
					malformedURLException);
		}

		// The null result is logged and then turned into a ServiceException, so callers can rely
		// on a non-null proxy when no exception is thrown.
		if (service == null) {
			error("Service creation returned a value of null.");
			throw new ServiceException(1004);
		} else {
			return service;
		}
	}

	/**
	 * Builds the command service endpoint from the template URI by replacing the
	 * 'ADDRESS_TO_REPLACE' token with the loopback address.
	 * 
	 * @return the endpoint URI
	 * @throws ServiceException
	 *             if the template is missing or does not contain the token
	 */
	private String makeServiceEndpoint() throws ServiceException {
		// step 1: provide the defined target string value
		String templateEndpointUri =
				this.privEndpointTemplate == null ? null : new String(this.privEndpointTemplate);

		// validate before performing endpoint replacement
		if (templateEndpointUri == null) {
			// A missing template is reported as a ServiceException whose cause is a
			// NullPointerException naming the variable.
			throw new ServiceException(1001,
					new NullPointerException("templateEndpointUri"));
		}
		// A template without the placeholder is rejected, and the message includes the template so
		// the bad configuration can be seen.
		if (!templateEndpointUri.contains(ADDRESS_TOKEN)) {
			throw new ServiceException(1001,
					new NullPointerException("templateEndpointUri does not contain "
							+ ADDRESS_TOKEN + ": " + templateEndpointUri));
		}

		if (isDebugEnabled()) {
			debug("Template URI to contact for command: " + templateEndpointUri);
		}

		// step 2: replace the token with the loopback address
		String privEndpointUri =
				templateEndpointUri.replace(ADDRESS_TOKEN, "127.0.0.1");
		if (isDebugEnabled()) {
			debug("Actual URI to contact for command: " + privEndpointUri);
		}
		return privEndpointUri;
	}

	/**
	 * @return the privEndpointTemplate
	 */
	public String getPrivEndpointTemplate() {
		return this.privEndpointTemplate;
	}

	/**
	 * @param privEndpointTemplate
	 *            the privEndpointTemplate to set
	 */
	public void setPrivEndpointTemplate(String privEndpointTemplate) {
		// Trimming when the value is set keeps surrounding whitespace from the configured value
		// out of every endpoint URI built later.
		this.privEndpointTemplate = StringUtil.trimHead(privEndpointTemplate).trim();
	}

	/**
	 * @return the dataObjectFactory
	 */
	public DataObjectFactory getDataObjectFactory() {
		return this.dataObjectFactory;
	}

	/**
	 * @param dataObjectFactory
	 *            the dataObjectFactory to set
	 */
	public void setDataObjectFactory(DataObjectFactory dataObjectFactory) {
		this.dataObjectFactory = dataObjectFactory;
	}

	public void disableService(String serviceName) throws ServiceException {
		// No implementation
	}

	public void enableService(String serviceName) throws ServiceException {
		// No implementation
	}

	public BridgeConfiguration getBridgeConfiguration() throws ServiceException {
		return null;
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
		return 0;
	}

	public Date getSystemTime() throws ServiceException {
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.bellator.identity.common.backend.service.SystemConfigurationService
	 * #getVersion()
	 */
	public String getVersion() throws ServiceException {
		// Uses the same per-call proxy and credential setup as the other forwarding methods, and
		// returns the remote version string unchanged.
		SystemConfigurationCommandService service = createSystemConfigurationCommandService();
		Client client = ((XFireProxy) Proxy.getInvocationHandler(service)).getClient();
		client.setProperty("username", getXfireUtil().getUsername());
		client.setProperty("password", getXfireUtil().getPassword());
		return service.getVersion();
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
	 * @see com.bellator.identity.common.backend.service.SystemConfigurationService#isManagerAddressValid(java.lang.String)
	 */
	public boolean isManagerAddressValid(String address) throws ServiceException {
		SystemConfigurationCommandService service = createSystemConfigurationCommandService();
		Client client = ((XFireProxy) Proxy.getInvocationHandler(service)).getClient();
		client.setProperty("username", getXfireUtil().getUsername());
		client.setProperty("password", getXfireUtil().getPassword());

		// No wrapping or logging happens here, so a ServiceException or runtime failure from the
		// remote side reaches the caller as thrown.
		return service.isManagerAddressValid(address);
	}

	public boolean isDhcpActive() throws ServiceException {
		// The initial false is never returned on its own: the try either assigns the remote result
		// or throws.
		boolean dhcpActive = false;

		try {
			if(isDebugEnabled())
				debug("Calling isDhcpActive on command server");
			SystemConfigurationCommandService service = createSystemConfigurationCommandService();
			Client client = ((XFireProxy) Proxy.getInvocationHandler(service)).getClient();
			client.setProperty("username", getXfireUtil().getUsername());
			client.setProperty("password", getXfireUtil().getPassword());
			dhcpActive = service.isDhcpActive();
		} catch (ServiceException e) {
			error("Error calling command service for dhcp status", e);
			throw e;
		} catch (RuntimeException e) {
			error("Error calling command service for dhcp status", e);
			throw e;
		}
		if(isDebugEnabled())
			debug("DHCP active: " + dhcpActive);
		return dhcpActive;
	}

	/**
	 * @see com.bellator.identity.common.backend.service.SystemConfigurationService#getSupportedTimeZones()
	 */
	public Collection<String> getSupportedTimeZones() throws ServiceException {
		Collection<String> supportedTimeZones = null;

		// A null path or a missing file fails here, before any reading. If the file disappears
		// after this check, opening it throws an IOException that is wrapped below.
		if (getSupportedTimeZoneFile() == null || !new File(getSupportedTimeZoneFile()).exists()) {
			throw new ServiceException(1004,
					"Timezone file not found");
		}

		supportedTimeZones = new ArrayList<String>();
		// try-with-resources closes the reader both after a normal read and when an IOException
		// occurs.
		try (BufferedReader reader = new BufferedReader(new FileReader(getSupportedTimeZoneFile()))) {

			String tz = null;
			// Each line becomes one entry without its line terminator. Blank lines and duplicates
			// are kept in file order, and an empty file yields an empty list.
			while ((tz = reader.readLine()) != null) {
				supportedTimeZones.add(tz);
			}
		} catch (IOException e) {
			// Entries read before the failure are discarded, and the caller receives only the
			// wrapped IOException.
			throw new ServiceException(1002, e);
		}

		return supportedTimeZones;
	}
}
