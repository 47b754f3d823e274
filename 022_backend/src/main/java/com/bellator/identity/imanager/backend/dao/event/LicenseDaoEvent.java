package com.bellator.identity.imanager.backend.dao.event;

import com.bellator.identity.common.data.License;

/**
 * Dao event for use in spring's event functionally.
 * 
 * 
 */
public class LicenseDaoEvent extends AbstractDaoEvent<License> {

	/**
	 * Constructor.
	 * 
	 * @param source source
	 * @param daoObject dao object
	 */
	public LicenseDaoEvent(Object source, License daoObject) {
		// Fixes the payload type to License, so listeners read it without casting.
		super(source, daoObject);
	}
}
