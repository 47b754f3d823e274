/*
 * Recalculates the thresholds of one named VDI rating profile and saves the result. The profile
 * name, day count and logged-in flag are read as strings from the stored job's attributes; all
 * three are required.
 */
package com.bellator.identity.imanager.backend.job;

import com.bellator.identity.common.data.stats.vdirating.VdiRatingProfile;
import com.bellator.identity.imanager.backend.service.DataObjectConfigurationService;

import org.quartz.StatefulJob;

/**
 * Quartz job recalculate the thresholds for one of the profiles.
 * 
 * 
 */
public class QuartzCalculateVdiProfileThresholdJob extends AbstractQuartzStorableJobExecutionAction implements StatefulJob {

	/**
	 * Name of the profile to use.
	 */
	public static final String PROFILE_NAME_ATTR_KEY = "ProfileName";

	/**
	 * Number of days over which to do the queries.
	 */
	public static final String DAY_COUNT_ATTR_KEY = "DayCount";

	/**
	 * Only when users are logged in.
	 */
	public static final String ONLY_WHEN_USER_LOGGED_IN_ATTR_KEY = "OnlyUserLoggedIn";

	/**
	 * Falls back to the "dataObjectConfigurationService" bean from the application context when
	 * not injected.
	 */
	private DataObjectConfigurationService dataObjectConfigurationService;

	/**
	 * @return Returns the dataObjectConfigurationService.
	 */
	public DataObjectConfigurationService getDataObjectConfigurationService() {
		return dataObjectConfigurationService;
	}

	/**
	 * @param dataObjectConfigurationService The dataObjectConfigurationService to set.
	 */
	public void setDataObjectConfigurationService(DataObjectConfigurationService dataObjectConfigurationService) {
		this.dataObjectConfigurationService = dataObjectConfigurationService;
	}

	@Override
	protected Object executeImpl() throws Exception {
		if (getDataObjectConfigurationService() == null) {
			setDataObjectConfigurationService((DataObjectConfigurationService) getApplicationContext().getBean("dataObjectConfigurationService"));
		}

		// Each missing attribute ends the run with an IllegalStateException before anything is
		// recalculated.
		String profileName = (String) getStorableJob().getAttributes().get(PROFILE_NAME_ATTR_KEY);
		if (profileName == null) {
			throw new IllegalStateException("Missing profile name");
		}

		String dayCountString = (String) getStorableJob().getAttributes().get(DAY_COUNT_ATTR_KEY);
		if (dayCountString == null) {
			throw new IllegalStateException("Missing num days");
		}

		String onlyWhenUserLoggedInString = (String) getStorableJob().getAttributes().get(ONLY_WHEN_USER_LOGGED_IN_ATTR_KEY);
		if (onlyWhenUserLoggedInString == null) {
			throw new IllegalStateException("Missing when users logged in");
		}

		// A non-numeric day count throws NumberFormatException; the flag is true only for "true"
		// in any letter case, so "yes" gives false. The recalculated profile is only stored by the
		// save call that follows.
		VdiRatingProfile recalcProfile = getDataObjectConfigurationService().recalculateVdiRatingProfileThresholds(profileName, Integer.parseInt(dayCountString), Boolean.parseBoolean(onlyWhenUserLoggedInString));
		getDataObjectConfigurationService().saveVdiRatingProfile(recalcProfile);

		// The job reports no result.
		return null;
	}
}
