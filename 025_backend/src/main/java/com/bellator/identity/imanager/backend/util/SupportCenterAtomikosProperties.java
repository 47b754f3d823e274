/*
 * Builds the Properties entries for an Atomikos data source from injected settings and the current
 * portal. The database name, user, port and portal DAO setters must be called before init(), which
 * copies those values, plus the portal's support center server and password when present, under
 * the property keys. The entries are stored in this object itself, since the class is a Properties
 * map.
 */
package com.bellator.identity.imanager.backend.util;

import com.bellator.common.logging.LoggingObject;
import com.bellator.identity.common.data.Portal;
import com.bellator.identity.imanager.backend.dao.data.PortalDao;

import java.util.Properties;

/**
 * Specialized properties loader that sets the database properties that atomikos needs for initialization,
 * calculated from configuration and the portal object
 * 
 * TODO: Encrypt the password property
 */
public class SupportCenterAtomikosProperties extends Properties {
	
	/**
	 * Static logger
	 */
	private final static LoggingObject LOG = LoggingObject.createLog(SupportCenterAtomikosProperties.class);
	
	/**
	 * Property keys 
	 */
	private static final String DATABASE_PASSWORD_PROP_KEY = "password";
	private static final String DATABASE_SERVER_PROP_KEY = "serverName";	
	private static final String DATABASE_USER_PROP_KEY = "user";
	private static final String DATABASE_NAME_PROP_KEY = "databaseName";	
	private static final String DATABSE_PORT_PROP_KEY = "portNumber";	
	
	/**
	 * Portal DAO
	 */
	private transient PortalDao portalDao;
	
	private String databaseName;
	private String databaseUser;
	/**
	 * Defaults to 0 when never set, and init() then stores the string "0".
	 */
	private int portNumber;
		
	
	public int getPortNumber() {
		return portNumber;
	}

	public void setPortNumber(int portNumber) {
		this.portNumber = portNumber;
	}

	/**
	 * Getter for portalDao property
	 * 
	 * @return PortalDao
	 */
	public PortalDao getPortalDao() {
		return portalDao;
	}

	/**
	 * Setter for portalDao property
	 * 
	 * @param portalDao PortalDao
	 */
	public void setPortalDao(PortalDao portalDao) {
		this.portalDao = portalDao;
	}

	public String getDatabaseName() {
		return databaseName;
	}

	public void setDatabaseName(String databaseName) {
		this.databaseName = databaseName;
	}

	public String getDatabaseUser() {
		return databaseUser;
	}

	public void setDatabaseUser(String databaseUser) {
		this.databaseUser = databaseUser;
	}

	public void init() {
		if (LOG.isTraceEnabled()) LOG.trace("Initializing properties");
		
		Portal portal = getPortal();
		
		// setProperty goes to Hashtable.put, which throws NullPointerException on a null value, so
		// the database name and user must be set to non-null values before init().
		setProperty(DATABASE_NAME_PROP_KEY, getDatabaseName());
		setProperty(DATABASE_USER_PROP_KEY, getDatabaseUser());		
		
		// Server and password are stored only when non-null, so a missing one leaves no entry and
		// a value from an earlier init() call stays.
		if (portal.getSupportCenterServer() != null) {
			setProperty(DATABASE_SERVER_PROP_KEY, portal.getSupportCenterServer());
		}
		
		if (portal.getSupportCenterPassword() != null) {
			setProperty(DATABASE_PASSWORD_PROP_KEY, portal.getSupportCenterPassword());
		}
		setProperty(DATABSE_PORT_PROP_KEY, Integer.toString(getPortNumber()));

		
		if (LOG.isTraceEnabled()) LOG.trace("Properties initialized, entries: " + entrySet());
	}
			

	/**
	 * Throws IllegalStateException rather than returning null, so init() fails before it sets any
	 * entry.
	 */
	private Portal getPortal() {
		Portal portal = getPortalDao().getPortal(); 
		if (portal == null) {
			throw new IllegalStateException("No portal object found");
		}
		return portal;
	}
	

}
