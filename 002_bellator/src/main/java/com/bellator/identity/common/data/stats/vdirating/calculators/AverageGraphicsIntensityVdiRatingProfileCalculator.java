/*
 * Averages each application's graphics intensity average over the report's application records,
 * leaving out records where that figure is null.
 */
package com.bellator.identity.common.data.stats.vdirating.calculators;

import com.bellator.identity.common.data.stats.ApplicationStatistics;

public class AverageGraphicsIntensityVdiRatingProfileCalculator extends
		AbstractAveragingApplicationStatisticVdiRatingProfileCalculator {

	@Override
	protected Number getApplicationStatisticValue(ApplicationStatistics appStat) {
		return appStat.getGraphicsIntensityAverage();
	}

}
