/*
 * Averages each application's system CPU average over the report's application records, leaving
 * records with a null figure out of the average.
 */
package com.bellator.identity.common.data.stats.vdirating.calculators;

import com.bellator.identity.common.data.stats.ApplicationStatistics;

public class AverageApplicationSystemCpuPercentVdiRatingProfileCalculator
		extends AbstractAveragingApplicationStatisticVdiRatingProfileCalculator {

	@Override
	protected Number getApplicationStatisticValue(ApplicationStatistics appStat) {
		return appStat.getSystemAverageCpu();
	}

}
