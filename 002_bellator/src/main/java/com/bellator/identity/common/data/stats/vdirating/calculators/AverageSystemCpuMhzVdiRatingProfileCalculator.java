/*
 * Supplies the system CPU average used figure as the percentage that the base class scales into
 * megahertz. A null report or missing statistics give null.
 */
package com.bellator.identity.common.data.stats.vdirating.calculators;

import com.bellator.identity.common.data.stats.SummaryReport;

public class AverageSystemCpuMhzVdiRatingProfileCalculator extends
		AbstractCpuMhzVdiRatingProfileCalculator {
	
	@Override
	protected Number getCpuUsagePercent(SummaryReport report) {
		return (report != null && report.getSystemCpuStatistics() != null) ? report.getSystemCpuStatistics().getAverageUsed() : null;
	}

}
