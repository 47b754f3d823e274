/*
 * Uses the average used figure of the report's system CPU statistics, unchanged, as the rated
 * value.
 */
package com.bellator.identity.common.data.stats.vdirating.calculators;

import com.bellator.identity.common.data.stats.SummaryReport;

public class AverageSystemCpuPercentVdiRatingProfileCalculator extends
		AbstractValueVdiRatingProfileCalculator {

	@Override
	public Number calculateValue(SummaryReport report) {
		return report.getSystemCpuStatistics().getAverageUsed();
	}

}
