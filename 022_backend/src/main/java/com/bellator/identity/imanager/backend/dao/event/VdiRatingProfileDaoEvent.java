package com.bellator.identity.imanager.backend.dao.event;

import com.bellator.identity.common.data.stats.vdirating.VdiRatingProfile;

/**
 * Dao event for use in spring's event functionally.
 * 
 * 
 */
public class VdiRatingProfileDaoEvent extends AbstractDaoEvent<VdiRatingProfile> {

	/**
	 * Constructor.
	 * 
	 * @param source source
	 * @param daoObject dao object
	 */
	public VdiRatingProfileDaoEvent(Object source, VdiRatingProfile daoObject) {
		// Fixes the payload type to VdiRatingProfile, so listeners read it without casting.
		super(source, daoObject);
	}
}
