/*
 * Rates on the report's average used user CPU value as it is stored.
 */
package com.bellator.identity.common.data.stats.vdirating.calculators;

import com.bellator.identity.common.data.stats.SummaryReport;

public class AverageUserCpuPercentVdiRatingProfileCalculator extends
        AbstractValueVdiRatingProfileCalculator {

    @Override
    public Number calculateValue(SummaryReport report) {
        // This variant has no null guards, so a null report or null user CPU statistics throws
        // NullPointerException.
        return report.getUserCpuStatistics().getAverageUsed();
    }

}
