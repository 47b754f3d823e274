/*
 * Averages each application's user CPU average across the report's application records, with null
 * figures excluded by the inherited averager.
 */
package com.bellator.identity.common.data.stats.vdirating.calculators;

import com.bellator.identity.common.data.stats.ApplicationStatistics;

public class AverageApplicationUserCpuPercentVdiRatingProfileCalculator extends
		AbstractAveragingApplicationStatisticVdiRatingProfileCalculator {

	@Override
	protected Number getApplicationStatisticValue(ApplicationStatistics appStat) {
		return appStat.getUserAverageCpu();
	}

}
