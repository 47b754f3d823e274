/*
 * Supplies the report's memory statistics to the percent-used calculation, giving average used
 * memory as a percentage of total allocated, with a maximum value of 100.
 */
package com.bellator.identity.common.data.stats.vdirating.calculators;

import com.bellator.identity.common.data.stats.MemoryStatistics;
import com.bellator.identity.common.data.stats.SummaryReport;

public class AveragePercentPhysicalMemoryUsedVdiRatingProfileCalculator extends
		AbstractAveragePercentUsedVdiRatingProfileCalculator<MemoryStatistics> {

	@Override
	protected MemoryStatistics getStatistic(SummaryReport report) {
		return report.getMemoryStatistics();
	}
	
}
