/*
 * Averages a subclass-chosen figure over all network records in the report. Records whose figure
 * is null are ignored by the inherited averager.
 */
package com.bellator.identity.common.data.stats.vdirating.calculators;

import com.bellator.identity.common.data.stats.NetworkStatistics;
import com.bellator.identity.common.data.stats.SummaryReport;

public abstract class AbstractAveragingNetworkStatisticVdiRatingProfileCalculator extends
		AbstractAveragingVdiRatingProfileCalculator {

	protected abstract Number getNetworkStatisticValue(NetworkStatistics netStat);
	
	@Override
	protected void averageValues(SummaryReport report) {
		// Without network statistics the average gets no values.
		if (report.getNetworkStatistics() != null) {
			for (NetworkStatistics netStat : report.getNetworkStatistics()) {
				addValueToAverage(getNetworkStatisticValue(netStat));
			}
		}
	}

}
