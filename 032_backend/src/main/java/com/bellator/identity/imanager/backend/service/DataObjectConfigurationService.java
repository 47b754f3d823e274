package com.bellator.identity.imanager.backend.service;

import com.bellator.identity.common.ServiceException;
import com.bellator.identity.common.data.stats.vdirating.VdiRatingProfile;

/**
 * Configuration operations on stored data objects, as used by the scheduled jobs.
 */
public interface DataObjectConfigurationService {

    /**
     * Works out new poor and fair thresholds for the named profile from the summary reports of the
     * last dayCount days. The stored profile is left unchanged; the recalculated copy is returned
     * for saveVdiRatingProfile.
     *
     * @param profileName name of the stored profile
     * @param dayCount number of days, back from now, whose reports are used
     * @param onlyWhenUserLoggedIn true to use only reports taken while a user was logged in
     * @return a copy of the profile carrying the new thresholds
     * @throws ServiceException 1001 when no profile has that name
     */
    public VdiRatingProfile recalculateVdiRatingProfileThresholds(String profileName, int dayCount, boolean onlyWhenUserLoggedIn)
            throws ServiceException;

    /**
     * Saves the profile.
     *
     * @param profile the profile to save
     * @return the saved profile
     * @throws ServiceException on a storage failure
     */
    public VdiRatingProfile saveVdiRatingProfile(VdiRatingProfile profile) throws ServiceException;
}
