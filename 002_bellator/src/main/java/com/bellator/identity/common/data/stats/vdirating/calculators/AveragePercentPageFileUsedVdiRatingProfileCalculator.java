/*
 * Feeds the report's swap statistics into the percent-used calculation, so the value is average
 * used swap as a percentage of allocated swap.
 */
package com.bellator.identity.common.data.stats.vdirating.calculators;

import com.bellator.identity.common.data.stats.SummaryReport;
import com.bellator.identity.common.data.stats.SwapStatistics;

public class AveragePercentPageFileUsedVdiRatingProfileCalculator extends
		AbstractAveragePercentUsedVdiRatingProfileCalculator<SwapStatistics> {

	@Override
	protected SwapStatistics getStatistic(SummaryReport report) {
		return report.getSwapStatistics();
	}
	
}
