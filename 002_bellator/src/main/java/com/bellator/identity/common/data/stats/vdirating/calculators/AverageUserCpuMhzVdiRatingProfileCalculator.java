/*
 * Gives the CPU MHz base class the report's average used user CPU value as the usage percent, or
 * null when the report or its user CPU statistics are missing.
 */
package com.bellator.identity.common.data.stats.vdirating.calculators;

import com.bellator.identity.common.data.stats.SummaryReport;

public class AverageUserCpuMhzVdiRatingProfileCalculator extends
        AbstractCpuMhzVdiRatingProfileCalculator {

    @Override
    protected Number getCpuUsagePercent(SummaryReport report) {
        return report != null && report.getUserCpuStatistics() != null ? report
                .getUserCpuStatistics().getAverageUsed() : null;
    }

}
