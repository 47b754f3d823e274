/*
 * Sums a subclass-chosen figure over every application record in the report. It uses the inherited
 * running sum, which ignores nulls, and a null application collection adds nothing.
 */
package com.bellator.identity.common.data.stats.vdirating.calculators;

import com.bellator.identity.common.data.stats.ApplicationStatistics;
import com.bellator.identity.common.data.stats.SummaryReport;

public abstract class AbstractSummingApplicationStatisticVdiRatingProfileCalculator extends
		AbstractSummingVdiRatingProfileCalculator {

	protected abstract Number getApplicationStatisticValue(ApplicationStatistics appStat);
	
	@Override
	protected void sumValues(SummaryReport report) {
		if (report.getApplicationStatistics() != null) {
			for (ApplicationStatistics appStat : report.getApplicationStatistics()) {
				addValueToSum(getApplicationStatisticValue(appStat));
			}
		}
	}

}
