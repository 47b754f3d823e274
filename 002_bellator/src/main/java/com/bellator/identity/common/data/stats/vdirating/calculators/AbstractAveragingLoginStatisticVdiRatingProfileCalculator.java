/*
 * Averages one per-login figure, chosen by subclasses, across all login records of the report. The
 * inherited averager skips null figures.
 */
package com.bellator.identity.common.data.stats.vdirating.calculators;

import com.bellator.identity.common.data.stats.LoginStatistics;
import com.bellator.identity.common.data.stats.SummaryReport;

public abstract class AbstractAveragingLoginStatisticVdiRatingProfileCalculator extends
		AbstractAveragingVdiRatingProfileCalculator {

	protected abstract Number getLoginStatisticValue(LoginStatistics loginStat);
	
	@Override
	protected void averageValues(SummaryReport report) {
		// A null login collection contributes nothing to the average.
		if (report.getLoginStatistics() != null) {
			for (LoginStatistics loginStat : report.getLoginStatistics()) {
				addValueToAverage(getLoginStatisticValue(loginStat));
			}
		}
	}

}
