/*
 * Averages each application's average page fault figure across all application records, skipping
 * records where that figure is null.
 */
package com.bellator.identity.common.data.stats.vdirating.calculators;

import com.bellator.identity.common.data.stats.ApplicationStatistics;

public class AverageApplicationPageFaultsVdiRatingProfileCalculator extends
		AbstractAveragingApplicationStatisticVdiRatingProfileCalculator {

	@Override
	protected Number getApplicationStatisticValue(ApplicationStatistics appStat) {
		return appStat.getAveragePageFault();
	}

}
