/*
 * Rates the report's average incoming network response time directly, using a minimum increment of
 * 1000 rather than the default 1.
 */
package com.bellator.identity.common.data.stats.vdirating.calculators;

import com.bellator.identity.common.data.stats.SummaryReport;

public class AverageNetworkLatencyVdiRatingProfileCalculator extends
		AbstractValueVdiRatingProfileCalculator {

	@Override
	public Number calculateValue(SummaryReport report) {
		return report.getAverageIncomingNetworkResponseTime();
	}

	@Override
	public Number getMinimumIncrement() {
		return 1000;
	}
	
}
