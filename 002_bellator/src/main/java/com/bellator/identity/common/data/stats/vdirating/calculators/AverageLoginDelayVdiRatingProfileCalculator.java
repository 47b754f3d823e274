/*
 * Averages login delay in milliseconds using only first records; every other login record yields
 * null and is skipped. The minimum increment is 1000.
 */
package com.bellator.identity.common.data.stats.vdirating.calculators;

import com.bellator.identity.common.data.stats.LoginStatistics;

public class AverageLoginDelayVdiRatingProfileCalculator extends
		AbstractAveragingLoginStatisticVdiRatingProfileCalculator {

	@Override
	protected Number getLoginStatisticValue(LoginStatistics loginStat) {
		return (loginStat.isFirstRecord() ? loginStat.getLoginDelayMs() : null);
	}

	@Override
	public Number getMinimumIncrement() {
		return 1000;
	}
	
}
