/*
 * Averages one per-application figure, chosen by subclasses, over every application record in the
 * report. The shared averager skips nulls, so a subclass returns null to leave a record out.
 */
package com.bellator.identity.common.data.stats.vdirating.calculators;

import com.bellator.identity.common.data.stats.ApplicationStatistics;
import com.bellator.identity.common.data.stats.SummaryReport;

public abstract class AbstractAveragingApplicationStatisticVdiRatingProfileCalculator extends
		AbstractAveragingVdiRatingProfileCalculator {

	protected abstract Number getApplicationStatisticValue(ApplicationStatistics appStat);
	
	@Override
	protected void averageValues(SummaryReport report) {
		// A null application collection adds nothing to the average.
		if (report.getApplicationStatistics() != null) {
			for (ApplicationStatistics appStat : report.getApplicationStatistics()) {
				addValueToAverage(getApplicationStatisticValue(appStat));
			}
		}
	}

}
