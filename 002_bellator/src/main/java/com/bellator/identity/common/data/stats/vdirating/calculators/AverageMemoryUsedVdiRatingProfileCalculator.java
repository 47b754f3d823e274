/*
 * Takes the average used figure from the report's memory statistics as the rated value, with no
 * averaging over records.
 */
package com.bellator.identity.common.data.stats.vdirating.calculators;

import com.bellator.identity.common.data.stats.SummaryReport;

public class AverageMemoryUsedVdiRatingProfileCalculator extends
		AbstractValueVdiRatingProfileCalculator {

	@Override
	public Number calculateValue(SummaryReport report) {
		return report.getMemoryStatistics().getAverageUsed();
	}

}
