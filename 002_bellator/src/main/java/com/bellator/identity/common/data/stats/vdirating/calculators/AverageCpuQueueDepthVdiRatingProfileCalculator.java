/*
 * Returns the average used figure of the report's CPU queue statistics directly, so a null value
 * rates 3.
 */
package com.bellator.identity.common.data.stats.vdirating.calculators;

import com.bellator.identity.common.data.stats.SummaryReport;

public class AverageCpuQueueDepthVdiRatingProfileCalculator extends
		AbstractValueVdiRatingProfileCalculator {

	@Override
	public Number calculateValue(SummaryReport report) {
		return report.getCpuQueueStatistics().getAverageUsed();
	}

}
