/*
 * Authenticates a JAAS subject by building a LoginContext from a configured entry name and an
 * optional callback handler, then calling login. Before each attempt it may point the JVM-wide
 * JAAS configuration system property at a configured file. It refuses when a different file is
 * already set and override is off. Setup failures become DataAccessResourceFailureException, while
 * ordinary login failures are logged and reported as false.
 */
package com.bellator.identity.common.dao.impl;

import com.bellator.common.logging.LoggingObject;
import com.bellator.common.util.StringUtil;
import com.bellator.identity.common.dao.AuthenticationDao;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataAccessResourceFailureException;

public class JaasAuthenticationDaoImpl extends LoggingObject implements AuthenticationDao {

	/**
	 * This system property names the JAAS login configuration file and is shared by all code
	 * running in the same JVM.
	 */
	private static final String JAAS_CONFIG_SYSTEM_PROPERTY_KEY = "java.security.auth.login.config";
	
	private String jaasConfigurationFile;

	private CallbackHandler loginContextCallbackHandler;

	private String loginContextConfigurationIndexName;
	
	/**
	 * When false, a different file already named in the system property makes authenticate fail
	 * rather than replacing it.
	 */
	private boolean allowJaasConfigurationFileOverride = false;
		
	public boolean authenticate(Subject subject) throws DataAccessException {
		boolean loginResult = false;
		LoginContext loginContext = null;
		
		try {
			setupJaasConfigurationFile();
			// Without a handler the two-argument constructor is used, leaving the choice of
			// callback handler to JAAS.
			loginContext = (getLoginContextCallbackHandler() != null) ? 
					new LoginContext(getLoginContextConfigurationIndexName(), subject, getLoginContextCallbackHandler()) :
						new LoginContext(getLoginContextConfigurationIndexName(), subject);
		} catch (LoginException le) {
			// This covers errors such as a missing configuration entry, and no login is attempted.
			throw new DataAccessResourceFailureException("Failed to construct LoginContext", le);
		}
				
		try {	
			loginContext.login();	
			loginResult = true;
		} catch (LoginException le) {
			// A login module may wrap a DataAccessException in the LoginException. It is rethrown
			// unwrapped so that infrastructure failures propagate instead of looking like rejected
			// credentials.
			if (le.getCause() != null && le.getCause() instanceof DataAccessException) {
				throw (DataAccessException) le.getCause();
			} else {
				// Any other LoginException, such as rejected credentials, is only logged, and
				// authenticate returns false.
				error("Login failed for " + subject + ": " + le);
			}
		}
		
		return loginResult;		
	}

	public String getJaasConfigurationFile() {
		return jaasConfigurationFile;
	}

	public CallbackHandler getLoginContextCallbackHandler() {
		return loginContextCallbackHandler;
	}

	public String getLoginContextConfigurationIndexName() {
		return loginContextConfigurationIndexName;
	}

	public boolean isAllowJaasConfigurationFileOverride() {
		return allowJaasConfigurationFileOverride;
	}

	public void setAllowJaasConfigurationFileOverride(
			boolean allowJaasConfigurationFileOverride) {
		this.allowJaasConfigurationFileOverride = allowJaasConfigurationFileOverride;
	}

	public void setJaasConfigurationFile(String jaasConfigurationFile) {
		this.jaasConfigurationFile = jaasConfigurationFile;
	}

	public void setLoginContextCallbackHandler(
			CallbackHandler loginContextCallbackHandler) {
		this.loginContextCallbackHandler = loginContextCallbackHandler;
	}

	public void setLoginContextConfigurationIndexName(
			String loginContextConfigurationIndexName) {
		this.loginContextConfigurationIndexName = loginContextConfigurationIndexName;
	}
	
	/**
	 * Runs before every LoginContext is built; with no configured file the system property is left
	 * as it is.
	 */
	private void setupJaasConfigurationFile() throws DataAccessException {
		// If the jaasConfigurationFile is null, don't do anything
		if (getJaasConfigurationFile() != null) {
			String currentJaasConfigurationFile = System.getProperty(JAAS_CONFIG_SYSTEM_PROPERTY_KEY);
			
			// If we have a JAAS configuration file and it differs from the one requested, 
			// We may throw an exception. We do this if we DO NOT allow the override
			if(StringUtil.defined(currentJaasConfigurationFile) &&
					!allowJaasConfigurationFileOverride &&
					!StringUtil.equals(currentJaasConfigurationFile, getJaasConfigurationFile())) {
				
				// For example, if the property is already a.conf, the requested file is b.conf and
				// override is false, this error and the exception follow. With override true, or
				// the property unset, b.conf is written instead.
				error("Current JAAS configuration file is: " + currentJaasConfigurationFile + ".  Request configuration file is : " + getJaasConfigurationFile() + " but override is turned off");
				throw new DataAccessResourceFailureException("JAAS configuration property defined and different than requested.  Override not allowed");
			}
			// Also reached when both values already match, so the same value is simply written
			// again.
			System.setProperty(JAAS_CONFIG_SYSTEM_PROPERTY_KEY, getJaasConfigurationFile());
		}	
	}
}
