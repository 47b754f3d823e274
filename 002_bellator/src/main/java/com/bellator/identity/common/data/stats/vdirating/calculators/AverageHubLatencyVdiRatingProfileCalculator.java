/*
 * Returns the report's average center network response time as the value, with a minimum increment
 * of 1000 in place of the default 1.
 */
package com.bellator.identity.common.data.stats.vdirating.calculators;

import com.bellator.identity.common.data.stats.SummaryReport;

public class AverageHubLatencyVdiRatingProfileCalculator extends
		AbstractValueVdiRatingProfileCalculator {

	@Override
	public Number calculateValue(SummaryReport report) {
		return report.getAverageCenterNetworkResponseTime();
	}

	@Override
	public Number getMinimumIncrement() {
		return 1000;
	}
	
}
