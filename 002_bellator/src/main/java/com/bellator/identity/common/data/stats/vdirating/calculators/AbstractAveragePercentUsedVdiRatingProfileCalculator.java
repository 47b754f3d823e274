/*
 * Rates usage as the percentage of allocated bytes that are used on average. A subclass hook
 * supplies the statistic, and 100 is reported as the maximum value.
 */
package com.bellator.identity.common.data.stats.vdirating.calculators;

import com.bellator.identity.common.data.stats.AbstractByteTotalAveragePeakStatistics;
import com.bellator.identity.common.data.stats.SummaryReport;

public abstract class AbstractAveragePercentUsedVdiRatingProfileCalculator<T extends AbstractByteTotalAveragePeakStatistics> extends
		AbstractValueVdiRatingProfileCalculator {

	private static final Double MAX_PERCENT = 100d;
	
	protected abstract T getStatistic(SummaryReport report);
	
	@Override
	public Number calculateValue(SummaryReport report) {
		// This stays null when the statistic or either figure is missing, and the base rating then
		// falls back to 3.
		Float percentUsed = null;
		
		AbstractByteTotalAveragePeakStatistics statistic = getStatistic(report);
		if (statistic != null && statistic.getTotalAllocated() != null && statistic.getAverageUsed() != null) {
			// Float division is scaled by 100, so 512 used out of 2048 allocated gives 25.0.
			percentUsed =
					((statistic.getAverageUsed().floatValue()/statistic.getTotalAllocated().floatValue()) * 100F);
		}
		
		return percentUsed;
	}
	
	@Override
	public Number getMaximumValue() {
		return MAX_PERCENT;
	}

}
