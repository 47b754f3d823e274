/*
 * Wraps another DataSource and hands out its connections only while the portal has a support
 * center server configured; otherwise it logs a warning and returns null. The portal is fetched
 * through the DAO on every call, so the check does not rely on state captured when the object was
 * built.
 */
package com.bellator.identity.imanager.backend.util;

import com.bellator.common.logging.LoggingObject;
import com.bellator.common.sql.DelegatingDataSource;
import com.bellator.identity.imanager.backend.dao.data.PortalDao;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * TNT Identity support center datasource implementation.  
 * 
 */
public class SupportCenterDataSourceDelegate extends DelegatingDataSource {

	/**
	 * Static logger
	 */
	private final static LoggingObject LOG = LoggingObject.createLog(SupportCenterDataSourceDelegate.class);
	
	/**
	 * Portal DAO
	 */
	private PortalDao portalDao;
	
	/**
	 * Constructor
	 *  
	 * @param delegate Delegate data source
	 */
	public SupportCenterDataSourceDelegate(DataSource delegate) {
		super(delegate);
	}
	
	public PortalDao getPortalDao() {
		return portalDao;
	}

	public void setPortalDao(PortalDao portalDao) {
		this.portalDao = portalDao;
	}

	/**
	 * {@inheritDoc}
	 */
	public Connection getConnection() throws SQLException {
		Connection conn = null;
		
		// Needs portalDao set and getPortal() non-null, or this throws NullPointerException;
		// callers must handle a null Connection.
		if (getPortalDao().getPortal().getSupportCenterServer() != null) {
			conn = super.getConnection();
		} else {
			LOG.warn("getConnection() called on SupportCenter datasource but not enabled");
		}
		return conn;
	}

	/**
	 * {@inheritDoc}
	 */
	public Connection getConnection(String username, String password) throws SQLException {
		Connection conn = null;
		
		if (getPortalDao().getPortal().getSupportCenterServer() != null) {
			// Passes the given credentials unchanged to the wrapped data source.
			conn = super.getConnection(username, password);
		} else {
			LOG.warn("getConnection() called on SupportCenter datasource but not enabled");
		}
		return conn;
	}

}
