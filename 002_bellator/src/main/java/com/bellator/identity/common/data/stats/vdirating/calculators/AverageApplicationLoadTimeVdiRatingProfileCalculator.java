/*
 * Averages launch delay in milliseconds, counting only an application's first record; other
 * records return null and drop out. The minimum increment is 1000 instead of the inherited 1.
 */
package com.bellator.identity.common.data.stats.vdirating.calculators;

import com.bellator.identity.common.data.stats.ApplicationStatistics;

public class AverageApplicationLoadTimeVdiRatingProfileCalculator extends
		AbstractAveragingApplicationStatisticVdiRatingProfileCalculator {

	@Override
	protected Number getApplicationStatisticValue(ApplicationStatistics appStat) {
		return (appStat.isFirstRecord() ? appStat.getLaunchDelayMs() : null);
	}

	@Override
	public Number getMinimumIncrement() {
		return 1000;
	}
	
}
