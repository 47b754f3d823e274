package com.bellator.identity.imanager.backend.util;

import com.bellator.common.logging.LoggingObject;
import com.bellator.common.security.SeedSource;
import com.bellator.identity.imanager.backend.dao.data.PortalDao;

/**
 * Simple implementor of SeedSource that uses the portal's activation key as the seed source 
 */
public class PortalPrivateKeySeedSource extends LoggingObject implements SeedSource {

	/**
	 * Portal DAO
	 */
	private PortalDao portalDao;
	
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
	 * @param portalDao Portal dao
	 */
	public void setPortalDao(PortalDao portalDao) {
		this.portalDao = portalDao;
	}

	
	public byte[] getSeed() {
		return getPortalDao().getPortal().getActivationKey().getEncoded();
	}

}
