package com.bellator.identity.common.backend.dao.impl.config.unix.linux;

import com.bellator.common.logging.LoggingObject;
import com.bellator.identity.common.backend.dao.SystemCommandDao;
import com.bellator.identity.common.backend.dao.impl.config.ConfigurationException;
import com.bellator.identity.common.backend.dao.impl.config.ServiceConfigurationStrategy;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataAccessResourceFailureException;

/**
 * Implementation of the ServiceConfigurationStrategy interface that
 * uses the chkconfig command to manage service configuration
 * information.
 * 
 */
public class ChkConfigServiceConfigurationStrategy extends LoggingObject
		implements ServiceConfigurationStrategy {

	/* Command templates */
	private static final String SERVICE_NAME_TOKEN = "%service%";
	
	private static final String CHKCONFIG_LOCATION_TOKEN = "%chkconfig%";
	
	/**
	 * Each template is filled by replacing the tokens in executeCommand or isEnabled.
	 */
	private static final String SERVICE_DISABLE_COMMAND_TEMPLATE = CHKCONFIG_LOCATION_TOKEN +
			" " + SERVICE_NAME_TOKEN + " off";

	private static final String SERVICE_DELETE_COMMAND_TEMPLATE = CHKCONFIG_LOCATION_TOKEN +
			" --del " + SERVICE_NAME_TOKEN;

	private static final String SERVICE_ENABLE_COMMAND_TEMPLATE = CHKCONFIG_LOCATION_TOKEN +
			" " + SERVICE_NAME_TOKEN + " on";

	private static final String SERVICE_ADD_COMMAND_TEMPLATE = CHKCONFIG_LOCATION_TOKEN + 
			" --add " + SERVICE_NAME_TOKEN;
	
	private static final String SERVICE_ENABLED_COMMAND_TEMPLATE = CHKCONFIG_LOCATION_TOKEN + 
		" --list " + SERVICE_NAME_TOKEN;

	/* Pattern for determining if chkconfig --list was active. */
	private static final Pattern SERVICE_ACTIVE_PATTERN = Pattern.compile(".*\\d{1}\\:on.*", Pattern.MULTILINE | Pattern.DOTALL);

	/* Chkconfig utility location. */
	private String chkConfigLocation;

	private SystemCommandDao systemCommandDao;

	/**
	 * Disables the given service at boot.
	 * 
	 * @param serviceName
	 * @throws ConfigurationException
	 * @see com.bellator.identity.common.backend.dao.impl.config.ServiceConfigurationStrategy#disable(
	 * java.lang.String)
	 */
	@Override
	public void disable(String serviceName) throws ConfigurationException {

		if (isDebugEnabled()) {
			debug("Disabling service: " + serviceName);
		}

		/* Stop the service before disabling it. */
		systemCommandDao.stopService(serviceName);
		
		/* Disabling the service. */
		executeCommand(
				SERVICE_DISABLE_COMMAND_TEMPLATE, serviceName, "Failed to disable service " + serviceName);
		
		/* Deleting the service from the service list. */
		executeCommand(
				SERVICE_DELETE_COMMAND_TEMPLATE, serviceName, "Failed to delete service " + serviceName);
	}

	/**
	 * Enables the given service to start at boot.
	 * 
	 * @param serviceName
	 * @throws ConfigurationException
	 * @see com.bellator.identity.common.backend.dao.impl.config.ServiceConfigurationStrategy#enable(
	 * java.lang.String)
	 */
	@Override
	public void enable(String serviceName) throws ConfigurationException {

		if (isDebugEnabled()) {
			debug("Enabling service: " + serviceName);
		}

		/* Add the service to the service list. */
		executeCommand(
				SERVICE_ADD_COMMAND_TEMPLATE, serviceName, "Failed to add service " + serviceName);
		
		/* Enable the service. */
		executeCommand(
				SERVICE_ENABLE_COMMAND_TEMPLATE, serviceName, "Failed to enable service " + serviceName);
		
		/* Start the service. */
		systemCommandDao.startService(serviceName);
	}

	/*
	 * Returns the output of the command requested with simple token substitution.
	 */
	private String executeCommand(String cmdTemplate, String serviceName, String errorMessage) 
	throws DataAccessException {

		final StringBuffer strbf = new StringBuffer();
		final StringBuffer error = new StringBuffer();

		// The values are used as replaceAll replacement strings, so a "$" or "\" in the location
		// or service name is read as a group reference or escape.
		final int rv = systemCommandDao.executeCommand(cmdTemplate.replaceAll(CHKCONFIG_LOCATION_TOKEN,
				chkConfigLocation).replaceAll(SERVICE_NAME_TOKEN, serviceName), strbf, error, true);

		if (rv != 0) {
			// This is Spring's unchecked exception, not a ConfigurationException, so enable() and
			// disable() callers get a runtime exception when a command fails.
			throw new DataAccessResourceFailureException(
					errorMessage + ": " + strbf.toString() + error.toString());
		}

		return strbf.toString();
	}

	/**
	 * Returns the location of the chkconfig utility.
	 * 
	 * @return
	 */
	public String getChkConfigLocation() {
		return chkConfigLocation;
	}

	/**
	 * Returns the system command dao.
	 * 
	 * @return
	 */
	public SystemCommandDao getSystemCommandDao() {
		return systemCommandDao;
	}

	/**
	 * Queries if the given service is enabled and therefore active.
	 * 
	 * @param serviceName
	 * @return
	 * @throws ConfigurationException
	 */
	@Override
	public boolean isEnabled(String serviceName) throws ConfigurationException {

		if (isDebugEnabled()) {
			debug("Determining of service " + serviceName + " is enabled");
		}

		final StringBuffer output = new StringBuffer();
		final StringBuffer error = new StringBuffer();
		final int rv = systemCommandDao.executeCommand(SERVICE_ENABLED_COMMAND_TEMPLATE.replaceAll(
				CHKCONFIG_LOCATION_TOKEN, chkConfigLocation).replaceAll(SERVICE_NAME_TOKEN, serviceName),
				output, error, true);

		if (rv != 0) {
			// A non-zero exit throws instead of reporting the service as disabled.
			throw new ConfigurationException("Error getting service enabled state: " + error);
		}

		final Matcher m = SERVICE_ACTIVE_PATTERN.matcher(output);
		
		if (isDebugEnabled())
		{
			debug("Service " + serviceName + " active: " + m.matches());
		}

		return m.matches();
	}

	/**
	 * Sets the location of the chkconfig utility.
	 * 
	 * @param chkConfigLocation
	 */
	public void setChkConfigLocation(String chkConfigLocation) {
		this.chkConfigLocation = chkConfigLocation;
	}

	/**
	 * Sets the system command dao.
	 * 
	 * @param systemCommandDao
	 */
	public void setSystemCommandDao(SystemCommandDao systemCommandDao) {
		this.systemCommandDao = systemCommandDao;
	}
}
