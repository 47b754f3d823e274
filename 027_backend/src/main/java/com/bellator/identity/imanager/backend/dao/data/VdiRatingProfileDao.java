/*
 * Declares data access for VdiRatingProfile objects, joining the id lookup, change and search
 * contracts of the extended interfaces with a lookup by name.
 */
package com.bellator.identity.imanager.backend.dao.data;

import com.bellator.identity.common.data.stats.vdirating.VdiRatingProfile;

import org.springframework.dao.DataAccessException;

/**
 * 
 * <p>Interface for {@link VdiRatingProfile} DAOs.</p>
 *
 */
public interface VdiRatingProfileDao extends
	IdentifiableDao<VdiRatingProfile>,
	MutableDao<VdiRatingProfile>,
	SearchableDao<VdiRatingProfile>
{

	public VdiRatingProfile getByName(String name) throws DataAccessException;

}
